package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.App;
import app.services.JobService;
import app.services.RadioChannelPlayerService;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.wls.CommandReceiver;

import static android.app.PendingIntent.FLAG_CANCEL_CURRENT;
import static java.lang.System.currentTimeMillis;

/**
 * Listens to network connectivity changes, so that the last play of {@link RadioChannelPlayerService} is resumed
 * when the network comes back.
 * <p>
 * This component is disabled in the manifest. {@link RadioChannelPlayerService} enables it when playback reaches
 * the playing state, and disables it when the service is destroyed with nothing to resume.
 * </p>
 */
public final class NetworkConnectivityReceiver extends BroadcastReceiver {

    /**
     * Also the command's signature. Changing it per call would stop a burst of broadcasts from
     * replacing each other's alarm.
     */
    private static final String CLASSNAME = NetworkConnectivityReceiver.class.getName();

    private final Go go = App.newGo("NetworkConnectivityReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the return of a connected network matters; losing it is handled by the player itself.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || !Networks.isNetworkAvailable(context))
            return;

        go.i("#onReceive() >> network is available >> scheduling to resume last play...");
        // The same route as CommonReceiver's call-idle case: the resume command goes through a JobService runner one
        // second later. The player service itself checks the stored resume target and the call state, and ignores a
        // play request for the stream that is already playing. A fixed signature lets a burst of broadcasts replace
        // each other's alarm.
        CommandReceiver.scheduleCommand(context,
                JobService.IntentBuilder.newPendingIntentRunner(context,
                        RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context)
                                .buildPendingIntent(0, FLAG_CANCEL_CURRENT))
                        .buildPendingIntent(0, FLAG_CANCEL_CURRENT),
                CLASSNAME,
                currentTimeMillis() + 1000L, 3 * 1000L);
    }

}
