/*
 * Shows a non-cancellable loading screen, usually as a dialog, while it binds to
 * RadioChannelPlayerService and watches its state. On connection it records the time and registers
 * a listener. The listener posts each check onto uiHandler, which dismisses the screen once the
 * player is idle or past the connecting and buffering stages, keeping it visible for at least one
 * second after connection. A separate poll, every 300 ms, dismisses it anyway about two seconds
 * after the fragment was built. onDestroy clears the queued messages, unregisters the listener and
 * unbinds.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.services.RadioChannelPlayerService;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

/**
 * Use this fragment to load {@link RadioChannelPlayerService}, this<br>
 * class will take care to show a loading dialog while the radio<br>
 * player service is loading.<br>
 */
public final class RadioChannelPlayerServiceLoadingFragment extends BaseFragment implements ServiceConnection {
    private static final Go GO = App.newGo("RadioChannelPlayerServiceLoadingFragment");
    private static final String CLASSNAME = RadioChannelPlayerServiceLoadingFragment.class.getName();

    @NonNull
    public static final String DIALOG_TAG = "3e9a32a4-c0e6-42e6-a561-3d366f335d29";

    /**
     * Interval of the polling message that enforces the two-second limit.
     */
    private static final long UI_HANDLER_TTL_CHECK_PERIOD = 300;

    private static final int INTERNAL_MSG__DISMISS = 0;
    private static final int INTERNAL_MSG__CHECK_TTL_TO_DISMISS = 1;

    @Nullable
    public static <T extends RadioChannelPlayerServiceLoadingFragment> T showAsDialog(@NonNull FragmentManager fragmentManager) {
        RadioChannelPlayerServiceLoadingFragment fragment = newInstance();
        fragment.setShowsDialog(true);

        try {
            fragment.show(fragmentManager, DIALOG_TAG);
        } catch (Throwable t) {
            GO.e(t);
            fragment = null;
        }

        return (T) fragment;
    }

    @NonNull
    public static <T extends RadioChannelPlayerServiceLoadingFragment> T newInstance() {
        // Non-cancellable, with the loading text and a dismiss-listener Message.
        return (T) new RadioChannelPlayerServiceLoadingFragment()
                .setCancellable(false)
                .setMessage(R.string.text__loading_please_wait_a_moment)
                .setOnDismissListener(Message.obtain(null, -13));
    }

    private final Go go = App.newGo(GO.subTag);

    /**
     * Set in onServiceConnected; checkToDismiss measures the one-second minimum display from it.
     */
    private long serviceConnectionTime;

    private IWakeLockService radioChannelPlayerService;

    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment, so posted
     * checks and dismissals run there and not on the thread that delivers the service callbacks.
     */
    private final Handler uiHandler = new Handler() {
        private final long MAX_TTL = 2000;

        // Fixed when the fragment instance is constructed, not when it is shown, so the limit also
        // counts the time before onCreate.
        private final long startTime = System.currentTimeMillis();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case INTERNAL_MSG__DISMISS:
                    dismissAllowingStateLoss();
                    break;// INTERNAL_MSG__DISMISS

                case INTERNAL_MSG__CHECK_TTL_TO_DISMISS:
                    // With 300 ms polls the first check at or past 2000 ms, about the seventh,
                    // dismisses the screen whatever state the player is in.
                    if (System.currentTimeMillis() - startTime >= MAX_TTL) {
                        // The user may have left the screen, and its state been saved, meanwhile.
                        dismissAllowingStateLoss();
                    } else {
                        sendMessageDelayed(Message.obtain(this, INTERNAL_MSG__CHECK_TTL_TO_DISMISS),
                                           UI_HANDLER_TTL_CHECK_PERIOD);
                    }
                    break;// INTERNAL_MSG__CHECK_TTL_TO_DISMISS
            }
        }
    };

    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onMessage(Message msg) throws RemoteException {
            switch (msg.what) {
                case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE:
                    checkPlayerStateToDismiss(msg.getData());
                    break;// case
            }// switch
        }

        @Override
        public void onStateChanged(int newState) throws RemoteException {
            checkPlayerStateToDismiss(radioChannelPlayerService.getBundleValue("PLAYER_STATE"));
        }

        // Both service callbacks end here: one passes the message's bundle, the other asks the
        // service for its current player state.
        private void checkPlayerStateToDismiss(@Nullable final Bundle playerState) {
            uiHandler.post(new Runnable() {
                private void checkToDismiss() {
                    long timePassed = System.currentTimeMillis() - serviceConnectionTime;

                    // For example, a state arriving 400 ms after connection schedules the
                    // dismissal 600 ms later. hasMessages keeps a second state change from queuing
                    // another one.
                    if (timePassed < 1000) {
                        // Make sure the loading dialog shows at least 1 second to avoid blink screens
                        if (!uiHandler.hasMessages(INTERNAL_MSG__DISMISS)) {
                            uiHandler.sendMessageDelayed(
                                    Message.obtain(uiHandler, INTERNAL_MSG__DISMISS),
                                    1000 - timePassed);
                        }
                    } else if (!uiHandler.hasMessages(INTERNAL_MSG__DISMISS)) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void run() {
                    try {
                        // Service states other than working and idle cause no action, so the
                        // screen then stays until a later event or the two-second poll.
                        switch (radioChannelPlayerService.getServiceState()) {
                            case WakeLockService.SERVICE_STATE_WORKING:
                                Radio.RadioState radioState = null;
                                if (playerState != null)
                                    radioState = (Radio.RadioState) playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                                // A working service that reports no radio state is treated like a
                                // finished one and may dismiss.
                                if (radioState == null) {
                                    checkToDismiss();
                                    break;
                                }

                                switch (radioState) {
                                    case RADIO_STATE_CONNECTING:
                                        // fall through
                                    case RADIO_STATE_BUFFERING:
                                        // Do nothing. Always keep this dialog open
                                        // when playing is in progress.
                                        break;// case

                                    default:
                                        checkToDismiss();
                                        break;// default:
                                }
                                break;// case

                            case WakeLockService.SERVICE_STATE_IDLE:
                                checkToDismiss();
                                break;// case
                        }
                    } catch (Throwable t) {
                        go.e(t);
                    }
                }// run()
            });
        }// checkPlayerStateToDismiss()

    };// radioChannelPlayerServiceEventListener

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // onServiceConnected.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
                                 this,
                                 Context.BIND_AUTO_CREATE);
        // Starts the poll, which reschedules itself until the two-second limit dismisses the
        // screen.
        uiHandler.sendMessageDelayed(Message.obtain(uiHandler, INTERNAL_MSG__CHECK_TTL_TO_DISMISS),
                                     UI_HANDLER_TTL_CHECK_PERIOD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // As a dialog the layout is inflated only when isUsedForAlertDialog reports true;
        // otherwise no view is returned.
        return getShowsDialog() && !isUsedForAlertDialog(inflater)
                ? null
                : inflater.inflate(R.layout.fragment__radio_channel_player_service_loading, parent, false);
    }

    @Override
    public void onDestroy() {
        // Checks and dismissals still queued are for this fragment, which is gone.
        uiHandler.removeCallbacksAndMessages(null);
        try {
            // The service keeps the listener, and with it this fragment, until it is unregistered.
            if (radioChannelPlayerService != null)
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
        } catch (Throwable t) {
            go.e(t);
        }
        // unbindService throws when the connection is not registered, so the failure is logged and
        // super.onDestroy() still runs.
        try {
            getContext().unbindService(this);
        } catch (Throwable t) {
            go.e(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Recorded before registering, since the first state event can already be measured against
        // it.
        serviceConnectionTime = System.currentTimeMillis();

        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);

        try {
            // If registration fails there are no state events, and only the two-second poll will
            // dismiss the screen.
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (Throwable t) {
            go.e(t);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
        } catch (Throwable t) {
            go.e(t);
        }

        // Cleared so onDestroy skips unregistering on a service that is gone.
        radioChannelPlayerService = null;
    }

}
