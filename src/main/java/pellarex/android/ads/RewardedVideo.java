/*
 * Provider-neutral contract for a rewarded video ad, with lifecycle forwarding, loading and
 * showing.
 */
package pellarex.android.ads;

public interface RewardedVideo {
    String name();
    void setEventListener(RewardedVideoEventListener listener);
    void resume();
    void pause();
    void destroy();
    void loadAd();
    boolean isLoaded();
    void show();
}
