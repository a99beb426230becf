/*
 * Provider-neutral contract for a banner-style ad: loading, lifecycle forwarding, a view to embed,
 * and event reporting.
 */
package pellarex.android.ads;

import android.view.View;

public interface AdView {
    String name();
    void setEventListener(AdViewEventListener listener);
    void resume();
    void pause();
    void destroy();
    void loadAd();
    boolean isLoaded();
    View getView();
    void fillAdContent();
    int getWidth();
}
