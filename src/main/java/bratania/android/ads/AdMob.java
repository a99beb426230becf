package bratania.android.ads;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.AdRequest;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AdMob Ads.
 *
 */
public class AdMob {

    /**
     * Checks if AdMob is supported.
     *
     * @return {@code true} if AdMob is supported, or {@code false} otherwise.
     */
    public static boolean isSupported() {
        // Returns false below API 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Modifies {@link AdRequest}.
     *
     */
    public interface AdRequestBuilderModifier {

        /**
         * Modifies the {@link AdRequest}.
         *
         * @param builder the builder.
         */
        void modify(@NonNull AdRequest.Builder builder);

    }

    /**
     * @return a new request with default values.
     */
    @NonNull
    public static AdRequest newAdRequest(@Nullable final AdRequestBuilderModifier modifier,
                                         @Nullable String... moreTestDeviceIds) {
        // The emulator is always a test device, before the fixed IDs and any caller IDs are added.
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        for (String deviceId : TEST_DEVICE_IDS)
            builder.addTestDevice(deviceId);

        // A null varargs array is skipped; a null element inside it is passed straight to the
        // builder.
        if (moreTestDeviceIds != null)
            for (String deviceId : moreTestDeviceIds)
                builder.addTestDevice(deviceId);

        // The modifier runs last, so it sees and can override all test devices added above.
        if (modifier != null)
            modifier.modify(builder);

        /* At the end.*/
        return builder.build();
    }

    /**
     * @see #newAdRequest(AdRequestBuilderModifier, String...)
     */
    @NonNull
    public static AdRequest newAdRequest(@Nullable String... moreTestDeviceIds) {
        return newAdRequest(null, moreTestDeviceIds);
    }

    protected AdMob() {}

    /**
     * Regular expression for checking app ID.
     *
     */
    @NonNull
    public static final String REGEX_APP_IDS
            = "^ca-app-pub-[0-9]+~[0-9]+$";

    /**
     * Regular expression for checking ad unit IDs.
     *
     */
    @NonNull
    public static final String REGEX_AD_UNIT_IDS
            = "^ca-app-pub-[0-9]+/[0-9]+$";

    /**
     * List of test-device IDs.
     *
     */
    @NonNull
    public static final Set<String> TEST_DEVICE_IDS;

    private static final AtomicReference<Boolean> IS_TEST_DEVICE;

    /**
     * @return {@code true} if this device is test device.
     */
    public static boolean isTestDevice(@NonNull Context context) {
        Boolean rs = IS_TEST_DEVICE.get();
        if (rs != null)
            return rs;
        // Builds a throwaway request only to ask the SDK whether this device counts as a test
        // device.
        rs = newAdRequest().isTestDevice(context);
        // Losing the race returns the value another thread stored, so every caller gets the same
        // answer; the result is computed once and cached for the process.
        return IS_TEST_DEVICE.compareAndSet(null, rs) ? rs : IS_TEST_DEVICE.get();
    }

    /**
     * Test app and ad unit IDs.
     *
     */
    public static final class TestApp {

        /**
         * Application ID for test only.
         *
         */
        @NonNull
        public static final String ID = "ca-app-pub-3940256099942544~3347511713";

        /**
         * Ad unit ID for test only.
         *
         */
        @NonNull
        public static final String NATIVE_AD_ADVANCED_ID = "ca-app-pub-3940256099942544/2247696110";

        /**
         * Ad unit ID for test only.
         *
         */
        @NonNull
        public static final String REWARDED_VIDEO_AD_ID = "ca-app-pub-3940256099942544/5224354917";

        private TestApp() {}

    }

    static {
        final String[] TEST_DEVICE_IDS_ = {
                "784D1D621525543268065F3009C2741A",
                "1CA34E41D21B5418CF8CB26132818310",
                "9607F5E87F920F4217CEDD00427CF6BB",
        };
        // Synchronized because the set is public and mutable, so callers may add IDs from any
        // thread.
        TEST_DEVICE_IDS = Collections.synchronizedSet(new HashSet<String>());
        for (String id : TEST_DEVICE_IDS_)
            TEST_DEVICE_IDS.add(id);

        IS_TEST_DEVICE = new AtomicReference<>();
    }

}
