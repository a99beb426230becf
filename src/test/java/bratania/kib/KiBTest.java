package bratania.kib;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class KiBTest {

    @Test
    public void formatPicksTheUnitBelowTheValue() {
        Locale.setDefault(Locale.US);
        assertEquals("1023 bytes", KiB.format(1023.9));
        assertEquals("-500 bytes", KiB.format(-500.7));
        assertEquals("1.50 KiB", KiB.format(1536));
        assertEquals("3.00 MiB", KiB.format(3 * KiB.MIB));
        assertEquals("-2.00 GiB", KiB.format(-2.0 * KiB.GIB));
        assertEquals("1024.00 YiB", KiB.format(Math.pow(1024, 9)));
    }
}
