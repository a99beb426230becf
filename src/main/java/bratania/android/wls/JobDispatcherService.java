package bratania.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Runs a {@link PendingIntent} as a job, so that receivers on Android O and above do not start
 * services from the background themselves.
 */
public class JobDispatcherService extends JobIntentService
{

    private static final String CLASSNAME = JobDispatcherService.class.getName();

    /**
     * Job id of this service's work; it must differ from the app's other job ids (JobService uses 0).
     */
    private static final int JOB_ID = 0x4c470c59;

    /**
     * Extra param: the {@link PendingIntent} to send.
     */
    @Param(dataTypes = {
        PendingIntent.class
    }, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_PENDING_INTENT = CLASSNAME + ".PENDING_INTENT";

    /**
     * Queues {@code pendingIntent} to be sent by this service.
     */
    public static void dispatchJob(@NonNull Context context, @NonNull PendingIntent pendingIntent)
    {
        // Every call uses the same JOB_ID, as enqueueWork requires for one service class. The jobs
        // queue up under it.
        enqueueWork(context, JobDispatcherService.class, JOB_ID,
                new Intent(context, JobDispatcherService.class).putExtra(EXTRA_PENDING_INTENT, pendingIntent));
    }// dispatchJob()

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        // A missing extra leaves nothing to send, and the work ends quietly.
        if (pendingIntent == null) return;
        try {
            // A cancelled pending intent is only logged, so the job still completes.
            pendingIntent.send();
        } catch (final PendingIntent.CanceledException e) {
            Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
        }
    }// onHandleWork()
}
