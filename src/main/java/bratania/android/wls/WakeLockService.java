package bratania.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Permissions;

/**
 * Base service that runs its commands on worker threads.
 * <p>
 * <ul>
 * <li>While any command runs, the service state is {@link #SERVICE_STATE_WORKING}, otherwise
 * {@link #SERVICE_STATE_IDLE}; bound clients hear every change through
 * {@link IWakeLockServiceEventListener}.</li>
 * <li>While working, a partial wake lock is held, if the manifest's meta-data
 * {@link #METADATA_SHOULD_USE_WAKE_LOCK} of the service and {@link #shouldUseWakeLock()} allow it
 * and the app holds {@code WAKE_LOCK}.</li>
 * <li>Having been idle for {@link #IDLE_TIMEOUT} ms, the service stops itself.</li>
 * </ul>
 * </p>
 */
@Permissions(names = { android.Manifest.permission.WAKE_LOCK }, required = false, description = "Held while commands run")
public class WakeLockService extends Service
{

    private static final String CLASSNAME = WakeLockService.class.getName();

    /** Service state: no command is running. */
    public static final int SERVICE_STATE_IDLE = -1;

    /** Service state: at least one command is running. */
    public static final int SERVICE_STATE_WORKING = -2;

    /**
     * Boolean meta-data of the service's {@code <service>} element in the manifest; {@code false}
     * turns the wake lock off. Default is {@code true}.
     */
    public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

    /** Time an idle service waits before it stops itself, in milliseconds. */
    private static final long IDLE_TIMEOUT = 10 * 1000;

    // A cached pool runs each command at once on an idle or new thread. The number of concurrent
    // commands has no limit.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // Besides holding listeners, this object is the lock for commandCount and serviceState.
    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Number of commands submitted and not yet ended. Guarded by {@code listeners}, as is the state. */
    private int commandCount = 0;

    // Volatile, so binder threads and idleStopper can read the state without taking the lock.
    private volatile int serviceState = SERVICE_STATE_IDLE;

    /** The wake lock, or {@code null} if it is not to be used. */
    @Nullable
    private PowerManager.WakeLock wakeLock;

    /** Stops the service if it is still idle. Runs on the main thread. */
    private final Runnable idleStopper = new Runnable() {
        @Override
        public void run()
        {
            // A command may have started since this was posted. The check keeps a working service
            // alive.
            if (serviceState == SERVICE_STATE_IDLE) stopSelf();
        }
    };

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException
        {
            if (listener == null) return;
            // The new listener hears the current state at once, before any later change.
            synchronized (listeners) {
                listeners.register(listener);
                // Sent under the lock, so no setServiceState broadcast can slip in between
                // register and this call. The call is one-way and does not block on the client.
                listener.onStateChanged(serviceState);
            }
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener)
        {
            if (listener != null) listeners.unregister(listener);
        }

        @Override
        public int getServiceState()
        {
            return serviceState;
        }

        @Override
        public Bundle getBundleValue(String id)
        {
            return WakeLockService.this.getBundleValue(id);
        }

        @Override
        public int getIntValue(String id)
        {
            return WakeLockService.this.getIntValue(id);
        }
    };

    /**
     * Says whether the service may hold a wake lock while working. It is asked once, in
     * {@link #onCreate()}; the manifest's meta-data {@link #METADATA_SHOULD_USE_WAKE_LOCK} must
     * allow it too.
     *
     * @return {@code true} by default.
     */
    protected boolean shouldUseWakeLock()
    {
        return true;
    }// shouldUseWakeLock()

    @Override
    public void onCreate()
    {
        super.onCreate();

        // shouldUseWakeLock() is asked first, so returning false skips the manifest lookup.
        // Without WAKE_LOCK, acquire would throw SecurityException, so wakeLock stays null.
        if (shouldUseWakeLock() && isWakeLockAllowedByManifest()
                && checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Not reference counted: one release undoes any number of acquires, which pairs the
            // single acquire in commandStarted with releaseWakeLock.
            wakeLock.setReferenceCounted(false);
        }

        // A service started with a command that runs no command stops after the timeout too.
        handler.postDelayed(idleStopper, IDLE_TIMEOUT);
    }// onCreate()

    /**
     * Handles a null intent and unknown actions: there is nothing to do, so the service is not
     * restarted for them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The timer is re-armed only while idle, so each start gets the full IDLE_TIMEOUT. While
        // working, commandEnded arms it. Example: starts at 0 s and 8 s with no command stop the
        // service at 18 s.
        if (serviceState == SERVICE_STATE_IDLE) {
            handler.removeCallbacks(idleStopper);
            handler.postDelayed(idleStopper, IDLE_TIMEOUT);
        }
        return START_NOT_STICKY;
    }// onStartCommand()

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }// onBind()

    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(idleStopper);
        // Interrupts running commands.
        executor.shutdownNow();
        // After kill, later broadcasts, such as from commands still ending, reach no listener.
        listeners.kill();
        // Commands ending after this call releaseWakeLock again, which isHeld turns into a no-op.
        releaseWakeLock();

        super.onDestroy();
    }// onDestroy()

    /**
     * @return this service.
     */
    @NonNull
    public Context getContext()
    {
        return this;
    }// getContext()

    /**
     * Runs a command on a worker thread. A {@link CommandHandler} is a {@link Runnable} too.
     */
    protected void executeCommand(@NonNull Runnable command)
    {
        submitCommand(command);
    }// executeCommand()

    /**
     * Runs a command on a worker thread.
     *
     * @return the command's future. Cancelling it before the command starts ends the command too.
     */
    @NonNull
    protected Future<?> submitCommand(@NonNull Runnable command)
    {
        final Command task = new Command(command);
        // Counted before execute. A quick command could otherwise end and count down before it was
        // counted.
        commandStarted();
        executor.execute(task);
        return task;
    }// submitCommand()

    /**
     * Gives a value that clients read through {@link IWakeLockService#getBundleValue(String)}.
     *
     * @param id the value's id.
     * @return {@code null} for ids the service does not know.
     */
    @Nullable
    protected Bundle getBundleValue(@NonNull String id)
    {
        return null;
    }// getBundleValue()

    /**
     * Gives a value that clients read through {@link IWakeLockService#getIntValue(String)}.
     *
     * @param id the value's id.
     * @return {@code 0} for ids the service does not know.
     */
    protected int getIntValue(@NonNull String id)
    {
        return 0;
    }// getIntValue()

    /**
     * Sends a message to every bound listener ({@link IWakeLockServiceEventListener#onMessage(Message)}).
     */
    protected void sendMsg(@NonNull Message msg)
    {
        synchronized (listeners) {
            // RemoteCallbackList allows one broadcast at a time, and every beginBroadcast needs
            // its finishBroadcast. The lock keeps sendMsg and setServiceState from nesting.
            for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    listeners.getBroadcastItem(i).onMessage(msg);
                } catch (final Throwable t) {
                    Log.e("WLS::AA65E7A2::12.13.0", t.getMessage(), t);
                }
            }
            listeners.finishBroadcast();
        }
    }// sendMsg()

    /**
     * See {@link IntentBuilder#sendPostPendingIntents(Intent)}.
     */
    protected static void sendPostPendingIntents(@Nullable Intent intent)
    {
        IntentBuilder.sendPostPendingIntents(intent);
    }// sendPostPendingIntents()

    /**
     * Acquires a partial wake lock that is released after {@code durationMs}. Does nothing if the
     * app does not hold {@code WAKE_LOCK}.
     *
     * @param context    the context.
     * @param signature  names the wake lock.
     * @param durationMs how long the wake lock is held, in milliseconds.
     */
    public static void acquirePartialWakeLock(@NonNull Context context, @NonNull Object signature, long durationMs)
    {
        // Without the permission, acquire would throw SecurityException, so this returns silently.
        // Each call makes a new lock that the system releases after durationMs.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            return;
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, signature.toString())
                .acquire(durationMs);
    }// acquirePartialWakeLock()

    //==============================================================================================

    /**
     * Reads {@link #METADATA_SHOULD_USE_WAKE_LOCK} from the service's meta-data; {@code true} if
     * it is missing.
     */
    private boolean isWakeLockAllowedByManifest()
    {
        try {
            final ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
                    PackageManager.GET_META_DATA);
            // No meta-data at all, or no such key, means the wake lock is allowed.
            return serviceInfo.metaData == null || serviceInfo.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
            // A service not found in the manifest is logged and the wake lock is allowed.
            return true;
        }
    }// isWakeLockAllowedByManifest()

    private void commandStarted()
    {
        synchronized (listeners) {
            // Only the count's step from 0 to 1 acquires and broadcasts. Example: three commands
            // submitted give counts 1, 2 and 3, and only the first acquires.
            if (commandCount++ > 0) return;
            if (wakeLock != null) wakeLock.acquire();
            setServiceState(SERVICE_STATE_WORKING);
        }
        // Outside the lock. Handler.removeCallbacks may be called from any thread.
        handler.removeCallbacks(idleStopper);
    }// commandStarted()

    private void commandEnded()
    {
        synchronized (listeners) {
            // Only the step from 1 to 0 goes idle. With three commands, only the third end
            // broadcasts IDLE and releases.
            if (--commandCount > 0) return;
            setServiceState(SERVICE_STATE_IDLE);
            releaseWakeLock();
        }
        // Re-armed each time the count reaches 0, so the service stops IDLE_TIMEOUT after its last
        // command.
        handler.postDelayed(idleStopper, IDLE_TIMEOUT);
    }// commandEnded()

    private void releaseWakeLock()
    {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (final Throwable t) {
            Log.e("WLS::AA65E7A2::12.13.0", t.getMessage(), t);
        }
    }// releaseWakeLock()

    /**
     * Sets the state and tells every listener. Called holding {@code listeners}.
     */
    private void setServiceState(int state)
    {
        // Set before the broadcast, so getServiceState() already matches what listeners hear.
        serviceState = state;
        for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
            try {
                listeners.getBroadcastItem(i).onStateChanged(state);
            } catch (final Throwable t) {
                Log.e("WLS::AA65E7A2::12.13.0", t.getMessage(), t);
            }
        }
        listeners.finishBroadcast();
    }// setServiceState()

    /**
     * A command on its way through the pool; it ends once, when its run ends or when it is
     * cancelled before it started.
     */
    private final class Command extends FutureTask<Object>
    {

        /**
         * Written on a pool thread and read in done(), which can run on the thread that cancels.
         */
        private volatile boolean started = false;

        private final AtomicBoolean ended = new AtomicBoolean(false);

        Command(@NonNull Runnable command)
        {
            super(command, null);
        }

        @Override
        public void run()
        {
            // Set before super.run(). A cancel during the run then leaves end() to the finally
            // below, not to done().
            started = true;
            try {
                super.run();
            } finally {
                // Also reached when a task cancelled before starting is run later by the pool. The
                // compareAndSet in end() keeps that from counting twice.
                end();
            }
        }

        @Override
        protected void done()
        {
            // Cancelled before any pool thread took it, so run() has not reached end().
            if (!started) end();
        }

        private void end()
        {
            // Ensures commandEnded() runs once per Command, whichever of run() and done() comes
            // first.
            if (ended.compareAndSet(false, true)) commandEnded();
        }
    }// Command

    //==============================================================================================

    /**
     * Builds intents for a {@link WakeLockService}.
     * <p>
     * The intent can carry post pending intents ({@link #addPostPendingIntents(PendingIntent...)}),
     * which the service sends, in order, when the command is done
     * ({@link #sendPostPendingIntents(Intent)}).
     * </p>
     */
    public static class IntentBuilder extends ServiceBuilder
    {

        /**
         * Extra param: post pending intents, an array of {@link PendingIntent}.
         */
        @Param(dataTypes = {
            PendingIntent[].class
        }, type = Param.Type.INPUT)
        public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

        public IntentBuilder(@NonNull Context context,
            @NonNull Class<? extends Service> cls,
            @Nullable String action,
            @Nullable Uri data)
        {
            super(context, new Intent(context, cls).setAction(action).setData(data));
        }// IntentBuilder()

        /**
         * @param intent the intent to build on. It is kept, not copied.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Intent intent)
        {
            super(context, intent);
        }// IntentBuilder()

        /**
         * Adds pending intents to be sent after the command is done, after those already added.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents)
        {
            final List<Parcelable> list = new ArrayList<>();
            // After parceling the array comes back as Parcelable[], so items are read as
            // Parcelable and cast when sent.
            final Parcelable[] current = getIntent().getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
            if (current != null) list.addAll(Arrays.asList(current));
            // New items go after the ones already present, keeping the send order.
            list.addAll(Arrays.asList(pendingIntents));
            getIntent().putExtra(EXTRA_POST_PENDING_INTENTS, list.toArray(new PendingIntent[0]));
            // The caller picks T. A wrong T throws ClassCastException at the call site.
            return (T) this;
        }// addPostPendingIntents()

        /**
         * Starts the service, see {@link #start()}.
         */
        @Nullable
        public ComponentName startService()
        {
            return start();
        }// startService()

        /**
         * Sends the post pending intents of {@code intent}, in order. One that fails is logged and
         * the others are still sent.
         *
         * @param intent the command's intent, can be {@code null}.
         */
        public static void sendPostPendingIntents(@Nullable Intent intent)
        {
            if (intent == null) return;
            final Parcelable[] pendingIntents = intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
            if (pendingIntents == null) return;
            for (final Parcelable p : pendingIntents) {
                // An element that is not a PendingIntent, or one that was cancelled, is logged,
                // and the rest are still sent.
                try {
                    ((PendingIntent) p).send();
                } catch (final Throwable t) {
                    Log.e("WLS::AA65E7A2::12.13.0", t.getMessage(), t);
                }
            }
        }// sendPostPendingIntents()
    }// IntentBuilder
}
