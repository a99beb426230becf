package app.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.App;
import app.R;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

/**
 * This fragment contains a spinner icon and text information, to give user feedback when he is
 * waiting for something.
 *
 */
public final class LoadingFragment extends BaseFragment implements ServiceConnection {

    /**
     * Fixed tag passed to show(), so the dialog can be found in the fragment manager by this tag.
     */
    @NonNull
    public static final String DIALOG_TAG = "1fdfbaad-266e-4216-811d-b6963fb4c919";

    private static final String CLASSNAME = LoadingFragment.class.getName();
    /**
     * Accepts either a string resource id (int) or the text itself.
     */
    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    /**
     * Use this param to pass a {@link Class class} of an implementation of {@link WakeLockService} to bind to.
     * This is useful when you want to dismiss the dialog when service stops working.
     */
    @Param(dataTypes = Class.class, type = Param.Type.INPUT)
    public static final String EXTRA_WAKE_LOCK_SERVICE_CLASS = CLASSNAME + ".WAKE_LOCK_SERVICE_CLASS";

    private static final Go GO = App.newGo("LoadingFragment");

    private final Go go = App.newGo(GO.subTag);

    private TextView textMsg;

    private IWakeLockService wakeLockService;
    private final Handler uiHandler = new Handler();

    /**
     * For dismissing the dialog on stop.
     */
    private final IWakeLockServiceEventListener wakeLockServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onMessage(Message message) {
        }

        @Override
        public void onStateChanged(int newState) {
            // -1: the service has stopped
            if (newState == WakeLockService.SERVICE_STATE_IDLE) {
                // Binder callbacks arrive on a binder thread, so dismissal is posted to the UI
                // thread.
                uiHandler.post(() -> {
                    // Dismisses only while still attached and not already being removed. Any
                    // failure, for example after state was saved, is logged rather than thrown.
                    if ((isAdded() || isResumed()) && !isRemoving() && !isDetached()) {
                        try {
                            dismiss();
                        } catch (final Throwable t) {
                            go.e(t);
                        }
                    }
                });
            }
        }

    };

    /**
     * <p>Use this method to display {@link LoadingFragment loading fragment}.</p>
     *
     * @param fragmentManager     the fragment manager.
     * @param msg                 any message to display.{@code null} to not to show.
     * @param wakeLockServiceClass pass an implementation of {@link WakeLockService} that you want
     *                            the loading to respond to the service's state changes.
     *                            The loading will stop when the service stops working.
     * @param <T>                 the type of the returned fragment.
     * @return the showing of loading fragment, or {@code null} if something went wrong (e.g., the method
     * did not display).
     */
    @Nullable
    public static <T extends LoadingFragment> T showAsDialog(@NonNull final FragmentManager fragmentManager,
                                                             @Nullable final CharSequence msg,
                                                             @Nullable
                                                             final Class<? extends WakeLockService> wakeLockServiceClass) {
        // Not cancellable, so the user cannot close the dialog; it is closed by the caller or when
        // the service stops. The cast is unchecked: the object is always a plain LoadingFragment.
        @SuppressWarnings("unchecked")
        T result = (T) new LoadingFragment().setCancellable(false);

        // Add parameters
        final Bundle args = new Bundle();
        args.putCharSequence(EXTRA_MESSAGE, msg);
        // A null class is stored as-is, and then no service is bound.
        args.putSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS, wakeLockServiceClass);
        result.setArguments(args);

        result.setMessage(null);
        result.setShowsDialog(true);

        // show() can throw, for example after the host's state was saved. The caller then gets
        // null instead of an exception.
        try {
            result.show(fragmentManager, DIALOG_TAG);
        } catch (final Throwable t) {
            GO.e(t);
            result = null;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Class<?> wakeLockServiceClass = (Class<?>) getArguments().getSerializable(
                EXTRA_WAKE_LOCK_SERVICE_CLASS);
        if (wakeLockServiceClass != null) {
            // Binding in onCreate is paired with unbinding in onDestroy, guarded by the same
            // argument check.
            getContext().bindService(new Intent(getContext(), wakeLockServiceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;

        // As a plain dialog, no content view is inflated, so textMsg stays null unless the
        // fragment is embedded or used for an alert dialog.
        if (!getShowsDialog() || isUsedForAlertDialog(inflater)) {
            result = inflater.inflate(R.layout.fragment__loading, container, false);
            textMsg = Views.findById(result, R.id.text__message);
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //--------------------------
        // Initialize the message.
        //--------------------------

        Object msg = getArguments().get(EXTRA_MESSAGE);
        if (msg != null) {
            // An Integer message is treated as a string resource id and resolved here.
            if (msg instanceof Integer) {
                msg = getString((Integer) msg);
            }
            textMsg.setText((CharSequence) msg);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLockService != null) {
                wakeLockService.unregisterEventListener(wakeLockServiceEventListener);
            }
        } catch (final Throwable t) {
            go.e(t);
        }
        try {
            if (getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS) != null) {
                getContext().unbindService(this);
            }
        } catch (final Throwable t) {
            go.e(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // If registering fails, it is only logged, and the dialog will then not close when the
        // service stops.
        wakeLockService = IWakeLockService.Stub.asInterface(service);
        try {
            wakeLockService.registerEventListener(wakeLockServiceEventListener);
        } catch (final Throwable t) {
            go.e(t);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The remote side may already be gone, so unregistering can fail; that is logged and the
        // reference is cleared regardless.
        try {
            if (wakeLockService != null) {
                wakeLockService.unregisterEventListener(wakeLockServiceEventListener);
            }
        } catch (final Throwable t) {
            go.e(t);
        }
        wakeLockService = null;
    }
}
