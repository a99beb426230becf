package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Service that will execute an {@link Intent} on wake lock.
 * <p>
 * In addition, the service sends its post pending intents after the target
 * intent is executed.
 * </p>
 */
public class IntentExecutorService extends WakeLockService
{
    /**
     * Name of this class.
     */
    private static final String CLASSNAME = IntentExecutorService.class.getName();

    /**
     * Action: executes the target intent.
     */
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /**
     * Extra param: the target {@link Intent}. Pass {@link Intent}.
     */
    @Param(dataTypes = {
        Intent.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /**
     * Extra param: the target {@link IntentType}.
     */
    @Param(dataTypes = {
        IntentType.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * Extra param: signature of the command (command signature, later will be
     * called {@code signature}).
     */
    @Param(dataTypes = {
        String.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent goes to WakeLockService's handling unchanged.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            // Work runs through executeCommand as an IntentExecutor, carrying the flags and
            // startId.
            executeCommand(new IntentExecutor(intent, flags, startId));
            // Not sticky, so the service is not restarted to redo a command after being killed.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * Private class to execute the intent.
     */
    private class IntentExecutor extends CommandHandler
    {
        /** Target intent. */
        @NonNull
        private final Intent targetIntent;

        /** Intent type. */
        @NonNull
        private final IntentType intentType;

        /**
         * Creates new instance with specified data.
         * 
         * @param commandIntent
         *            command's intent.
         * @param flags
         *            flags.
         * @param startId
         *            startId.
         */
        public IntentExecutor(@NonNull Intent commandIntent,
            int flags,
            int startId)
        {
            super(commandIntent, flags, startId);
            // Both extras are read once at construction. Neither is checked here; the catch in
            // run() is the only guard when one is missing.
            targetIntent = commandIntent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType) commandIntent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }// IntentExecutor()

        @Override
        public void run()
        {
            try
            {
                // Only these three types dispatch anything.
                switch (intentType) {
                    case ACTIVITY:
                    {
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context. It is added to the caller's intent object itself.
                        IntentExecutorService.this.startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    }// ACTIVITY

                    case BROADCAST:
                    {
                        IntentExecutorService.this.sendBroadcast(targetIntent);
                        break;
                    }// BROADCAST

                    case SERVICE:
                    {
                        IntentExecutorService.this.startService(targetIntent);
                        break;
                    }// SERVICE

                    default:
                        break;
                }// switch

                // Post pending intents are sent only after the target was dispatched without an
                // exception. Any throwable skips them.
                sendPostPendingIntents();
            } catch (final Throwable t) {
                // Every failure, including a missing extra, is logged rather than propagated.
                Log.e("WLS::AA65E7A2::12.13.0", t.getMessage(), t);
            }
        }// run()
    }// IntentExecutor

    /**
     * Builds {@link Intent} for starting
     * {@link IntentExecutorService IntentExecutorService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        /**
         * Please make sure the {@code signature} is unique.
         * 
         * @param context
         *            context.
         * @param signature
         *            signature of the command (later will be called
         *            {@code signature})
         */
        public IntentBuilder(@NonNull Context context, @NonNull Object signature) {
            // The base action ACTION_EXECUTE_INTENT routes the intent to the executor branch in
            // onStartCommand.
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            // The pending-intent URI is built automatically so builders with different signatures
            // are told apart.
            setAutoBuildUriForPendingIntent(true);
            // Calling the final setter from the constructor means a subclass cannot change how the
            // signature is stored.
            setSignature(signature);
        }// IntentBuilder()

        /**
         * Sets {@link Intent} that will be started by
         * {@link IntentExecutorService IntentExecutorService}.
         * 
         * @param targetIntent
         *            the target {@link Intent}, puts into extra
         *            {@link #EXTRA_TARGET_INTENT}.
         * @return this object.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent)
        {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);
            // Unchecked cast for fluent chaining. The caller's chosen T must actually be this
            // builder's type.
            return (T) this;
        }// setTargetIntent()

        /**
         * Sets {@link IntentType}.
         * 
         * @param intentType
         *            {@link IntentType}, puts into extra
         *            {@link #EXTRA_INTENT_TYPE}.
         * @return this object.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setIntentType(@NonNull IntentType intentType)
        {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);
            return (T) this;
        }// setIntentType()

        /**
         * Sets target {@link Intent} and {@link IntentType}.
         * 
         * @param targetIntent
         *            see {@link #setTargetIntent(Intent)}.
         * @param intentType
         *            see {@link #setIntentType(IntentType)}.
         * @return this object.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent targetIntent, @NonNull IntentType intentType)
        {
            // Sets both extras through the two setters above.
            return setTargetIntent(targetIntent).setIntentType(intentType);
        }// setTargetIntent()

        /**
         * Sets signature of the command (later this will be called
         * {@code signature}), puts into extra {@link #EXTRA_SIGNATURE}.
         * 
         * @param signature
         *            signature of the command. Cannot be {@code null}.
         * @return this object.
         * @throws NullPointerException
         *             if {@code signature} is {@code null}.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public final <T extends IntentBuilder> T setSignature(@NonNull Object signature)
        {
            // Stored as signature.toString(), so two objects with the same string form share a
            // signature.
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            return (T) this;
        }
    }

    /**
     * Simple flag for running the {@link Intent} object.
     */
    public enum IntentType {
        /** Start the {@link Intent} object as a {@link android.app.Activity}. */
        ACTIVITY,

        /** Broadcast {@link Intent}. */
        BROADCAST,

        /** Start the {@link Intent} object as a {@link android.app.Service}. */
        SERVICE
    }// IntentType
}
