package bratania.android.fad7;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * A {@link Handler} for internal use of {@link Fad7}s.
 */
public class Fad7Handler extends Handler {

    @Nullable
    private       Object host;

    public Fad7Handler() {/* Empty */}

    public Fad7Handler(Callback callback) {
        super(callback);
    }

    public Fad7Handler(Looper looper) {
        super(looper);
    }

    public Fad7Handler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean ignore = false;
        // Only messages whose obj is a Fad7 reach the typed handler; other messages stop after the
        // base handling above.
        if (msg.obj instanceof Fad7) {
            if (host instanceof Fragment) {
                final Fragment hostFragment = (Fragment) host;
                // The message is dropped unless the host fragment is added or resumed, and is
                // neither detached nor being removed. With no host or an unsupported host, ignore
                // stays false and every Fad7 message is delivered.
                ignore = !((hostFragment.isAdded() || hostFragment.isResumed())
                        && !hostFragment.isDetached()
                        && !hostFragment.isRemoving());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && host instanceof android.app.Fragment) {
                final android.app.Fragment hostFragment = (android.app.Fragment) host;
                // Fragment.isDetached() exists only from API 13, so on API 11 and 12 the detached
                // check is skipped and counts as passing.
                ignore = !((hostFragment.isAdded() || hostFragment.isResumed())
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 || !hostFragment.isDetached())
                        && !hostFragment.isRemoving());
            }
            if (!ignore)
                handleMessage((Fad7) msg.obj, ((Fad7) msg.obj).getTaskId(), msg);
        }
    }

    /**
     * Handles {@code msg}.
     *
     * @param task the task sent the message.
     * @param taskId the task id.
     * @param msg the message.
     */
    public void handleMessage(@NonNull Fad7 task, int taskId, @NonNull Message msg) {/* Empty */}

    /**
     * Sets the host of this {@code Handler}.
     * <p>The list of supported hosts:</p>
     * <ul>
     * <li>{@code android.app.Fragment}, version&gt;=11</li>
     * <li>{@code android.support.v4.app.Fragment}</li>
     * </ul>
     * <p>If host is other types, it is ignored and the logic becomes the same as {@code host == null}.</p>
     *
     * @param host the host.
     * @return this object.
     */
    @NonNull
    public Fad7Handler setHost(@Nullable @Param(dataTypes = {android.app.Fragment.class, Fragment.class},
            type = Param.Type.INPUT) Object host) {
        // Platform fragments count only on API 11 and later; null clears the stored host, and any
        // other type is just logged, leaving the stored host as it was.
        boolean isHostSupport = (host instanceof Fragment)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && host instanceof android.app.Fragment);
        if (isHostSupport || host == null)
            this.host = host;
        else if (host != null)
            Log.i("FAD7::F5F48CCD::41.1.0", getClass().getName() + "#setHost() >> host is not supported: " + host);

        // Returned as Fad7Handler: a generic T here makes new Messenger(handler.setHost(x))
        // ambiguous between Messenger(Handler) and Messenger(IBinder).
        return this;
    }// setHost()

    @Nullable
    public Object getHost() {
        return host;
    }
}// Fad7Handler
