/* Small replacement of the Android support library's ActionBar, which can't be had here: the framework's
 * ActionBar does the work. */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar real;

    ActionBar(android.app.ActionBar real) {
        this.real = real;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        real.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        real.setTitle(title);
    }

    public void setTitle(int resId) {
        real.setTitle(resId);
    }
}
