/*
 * Provider-neutral contract for a full-screen ad that is loaded, checked, then shown.
 */
package pellarex.android.ads;

public interface Interstitial {
    String name();
    void setEventListener(InterstitialEventListener listener);
    void load();
    boolean isLoaded();
    void show();
    void destroy();
}
