/*
 * Callbacks for a rewarded video's load, playback, reward and close events; the reward is passed
 * untyped.
 */
package pellarex.android.ads;

public interface RewardedVideoEventListener {
    void onLoaded();
    void onFailedToLoad(int code);
    void onOpened();
    void onStarted();
    void onCompleted();
    void onRewarded(Object reward);
    void onClosed();
}
