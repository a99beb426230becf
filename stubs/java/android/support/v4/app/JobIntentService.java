/* Small replacement of the Android support library's JobIntentService, which can't be had here: enqueueWork starts
 * the service, which runs each work Intent's onHandleWork, one after another, on its own worker thread and stops
 * itself when the last one is done. */
package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {

    private ExecutorService worker;

    /** Queues {@code work} for {@code cls}; {@code jobId} is not needed here. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // Unlike the support library, startService on API 26+ throws IllegalStateException from
        // the background.
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (worker == null) worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            onHandleWork(intent);
            stopSelf(startId);
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (worker != null) worker.shutdown();
        super.onDestroy();
    }

    /** Runs on the worker thread. */
    protected abstract void onHandleWork(Intent intent);
}
