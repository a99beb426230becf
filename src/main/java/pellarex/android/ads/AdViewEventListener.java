/*
 * Callbacks raised by AdView implementations for load success, load failure and video end.
 */
package pellarex.android.ads;

public interface AdViewEventListener {
    void onLoaded();
    void onFailedToLoad(int code);
    void onVideoEnded();
}
