/*
 * Callbacks raised by Interstitial implementations for load, failure, open and close.
 */
package pellarex.android.ads;

public interface InterstitialEventListener {
    void onLoaded();
    void onFailedToLoad(int code);
    void onOpened();
    void onClosed();
}
