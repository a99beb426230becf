package pellarex.android.ads;

public final class R {
}
