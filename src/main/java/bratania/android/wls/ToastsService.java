/*
 * Shows a toast for a string resource in one of two ways. The toast methods post it straight to
 * the main looper. The startToShow methods start this service with the action and extras, and
 * onStartCommand then calls the same helper and stops. Either way, makeText runs on the main
 * thread with the application context.
 */
package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;

/**
 * Shows toasts: at once ({@code toast*()}, safe from any thread), or through this service
 * ({@code startToShow*Toast()}), which works from background services too.
 */
public class ToastsService extends Service
{

    private static final String CLASSNAME = ToastsService.class.getName();

    /** Action: shows the toast {@link #EXTRA_TEXT_RES_ID} for {@link #EXTRA_DURATION}. */
    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    @Param(dataTypes = {
        int.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_TEXT_RES_ID = CLASSNAME + ".TEXT_RES_ID";

    /** {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}. */
    @Param(dataTypes = {
        int.class
    }, type = Param.Type.INPUT)
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    /**
     * The four public methods differ only in the duration constant and in whether the toast goes
     * through the service.
     */
    public static void toastShort(@NonNull Context context, @StringRes int textResId)
    {
        toast(context, textResId, Toast.LENGTH_SHORT);
    }// toastShort()

    public static void toastLong(@NonNull Context context, @StringRes int textResId)
    {
        toast(context, textResId, Toast.LENGTH_LONG);
    }// toastLong()

    public static void startToShowShortToast(@NonNull Context context, @StringRes int textResId)
    {
        startToShowToast(context, textResId, Toast.LENGTH_SHORT);
    }// startToShowShortToast()

    public static void startToShowLongToast(@NonNull Context context, @StringRes int textResId)
    {
        startToShowToast(context, textResId, Toast.LENGTH_LONG);
    }// startToShowLongToast()

    /**
     * Shows the toast on the main thread.
     */
    private static void toast(@NonNull Context context, @StringRes final int textResId, final int duration)
    {
        // The posted Runnable keeps the application context rather than the caller's, which may be
        // an activity or a service that ends before the toast shows.
        final Context appContext = context.getApplicationContext();
        // A handler on the main looper lets callers on any thread, even one without a looper,
        // queue the toast; it shows after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(appContext, textResId, duration).show();
            }
        });
    }// toast()

    private static void startToShowToast(@NonNull Context context, @StringRes int textResId, int duration)
    {
        // The intent carries no data URI; it only names the action, the component and the two
        // extras.
        context.startService(new Intent(ACTION_SHOW_TOAST, null, context, ToastsService.class)
                .putExtra(EXTRA_TEXT_RES_ID, textResId)
                .putExtra(EXTRA_DURATION, duration));
    }// startToShowToast()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Missing extras fall back to resource id 0 and LENGTH_SHORT; intents with any other
        // action show nothing.
        if (intent != null && ACTION_SHOW_TOAST.equals(intent.getAction()))
            toast(this, intent.getIntExtra(EXTRA_TEXT_RES_ID, 0), intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT));
        // Stops only if this start is the latest, so toasts queued by later starts are still
        // handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }// onStartCommand()

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service cannot be bound and works only through started intents.
        return null;
    }// onBind()
}
