package bratania.android.wls;

import android.content.Intent;

import bratania.android.underdogs.NonNull;

/**
 * A command built from an {@link Intent}: holds the intent, and the cancelled and finished flags
 * that its {@link #run()} polls and sets.
 * <p>
 * It does not depend on {@link WakeLockService}, so any service can run it (or call {@link #run()}
 * itself).
 * </p>
 */
public abstract class CommandHandler implements Runnable
{

    /** The command's intent. */
    @NonNull
    private final Intent intent;

    /**
     * These flags are volatile because cancel() and finish() may run on another thread than the
     * one polling them in run().
     */
    private volatile boolean cancelled = false;

    private volatile boolean finished = false;

    public CommandHandler(@NonNull Intent intent)
    {
        this(intent, 0, 0);
    }// CommandHandler()

    public CommandHandler(@NonNull Intent intent, int flags)
    {
        this(intent, flags, 0);
    }// CommandHandler()

    public CommandHandler(@NonNull Intent intent, int flags, int startId)
    {
        // The flags and start id of onStartCommand() are accepted for the callers' sake; the
        // command needs only its intent.
        this.intent = intent;
    }// CommandHandler()

    /**
     * @return the command's intent; it is the live object, changes to it are seen by the command.
     */
    @NonNull
    public Intent getIntent()
    {
        return intent;
    }// getIntent()

    /**
     * @return the interrupt flag of the current thread, which is the thread running {@link #run()}
     *         when called from the command itself.
     */
    public boolean isInterrupted()
    {
        // This reads the calling thread. Called from any thread other than the one running run(),
        // it says nothing about the command.
        return Thread.currentThread().isInterrupted();
    }// isInterrupted()

    /**
     * Marks this command as cancelled. The running code polls {@link #isCancelled()}, so this stops
     * commands whose thread ignores interrupts.
     */
    public void cancel()
    {
        // This only sets the flag. It neither interrupts nor stops anything; run() has to check
        // isCancelled().
        cancelled = true;
    }// cancel()

    public boolean isCancelled()
    {
        return cancelled;
    }// isCancelled()

    /**
     * Marks this command as finished.
     */
    public void finish()
    {
        // Finishing does not send the post pending intents; call sendPostPendingIntents() for
        // that.
        finished = true;
    }// finish()

    public boolean isFinished()
    {
        return finished;
    }// isFinished()

    /**
     * Sends the post pending intents carried by {@link #getIntent()}.
     */
    public void sendPostPendingIntents()
    {
        WakeLockService.IntentBuilder.sendPostPendingIntents(intent);
    }// sendPostPendingIntents()
}
