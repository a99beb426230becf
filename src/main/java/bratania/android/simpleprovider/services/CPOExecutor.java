package bratania.android.simpleprovider.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.simpleprovider.Sp;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Runs batches of {@link ContentProviderOperation}s on a worker thread, one intent at a time, then sends the intent's
 * result pending intent and its post pending intents. Build the intents with {@link IntentBuilder}.
 */
public class CPOExecutor extends BaseIntentService
{

  private static final String CLASSNAME = CPOExecutor.class.getName();

  /**
   * {@link ArrayList} of {@link ContentProviderOperation}s. Absent until an operation is added.
   */
  public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

  private static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";

  private static final String EXTRA_PENDING_INTENT_RESULT = CLASSNAME + ".PENDING_INTENT_RESULT";

  private static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

  public CPOExecutor()
  {
    super(CLASSNAME);
  }// <init>()

  @Override
  protected void onHandleIntent(@Nullable Intent intent)
  {
    // A null intent carries no batch and no pending intents, so there is nothing to do.
    if (intent == null) return;

    final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
    // An absent or empty list skips the batch, but the pending intents below are still sent.
    if (operations != null && !operations.isEmpty())
      try
      {
        // Any failure is only logged. The pending intents below are sent either way, so being sent
        // does not mean the batch succeeded.
        getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
      }
      catch (Throwable t)
      {
        Log.e(Sp.TAG, t.getMessage(), t);
      }

    // The send order is the result first, then the post pending intents in the order they were
    // added.
    final ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
    final PendingIntent result = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
    if (result != null) pendingIntents.add(result);
    final ArrayList<PendingIntent> posts = intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    if (posts != null) pendingIntents.addAll(posts);
    for (PendingIntent pi : pendingIntents)
      try
      {
        // A cancelled pending intent is logged and skipped, and the remaining ones are still sent.
        pi.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        Log.e(Sp.TAG, e.getMessage(), e);
      }
  }// onHandleIntent()

  /**
   * Builds the intents of {@link CPOExecutor}.
   */
  public static class IntentBuilder
  {

    private final Context context;

    private final Intent intent;

    /**
     * The builder owns these lists. Each add puts the whole list into the intent again, so the
     * extra always holds everything added so far.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    private final ArrayList<PendingIntent> postPendingIntents = new ArrayList<PendingIntent>();

    protected IntentBuilder(@NonNull Context context, @NonNull Intent intent)
    {
      this.context = context;
      this.intent = intent;
    }// <init>()

    /**
     * @param taskId
     *          if given, it goes into the intent's data, so that pending intents of different batches stay apart.
     * @param authority
     *          the authority of the provider to run the operations on.
     */
    @NonNull
    public static IntentBuilder newBatchOperations(@NonNull Context context, @Nullable String taskId,
        @NonNull String authority)
    {
      final Intent intent = new Intent(context, CPOExecutor.class).putExtra(EXTRA_AUTHORITY, authority);
      // Intent.filterEquals ignores extras. Without distinct data, pending intents of two batches
      // with the same request code would match each other.
      if (taskId != null)
        intent.setData(new Uri.Builder().scheme("cpo").authority(authority).appendPath(taskId).build());
      return new IntentBuilder(context, intent);
    }// newBatchOperations()

    @NonNull
    public IntentBuilder addOperations(@NonNull ContentProviderOperation... operations)
    {
      return addOperations(Arrays.asList(operations));
    }// addOperations()

    @NonNull
    public IntentBuilder addOperations(@NonNull Collection<ContentProviderOperation> operations)
    {
      this.operations.addAll(operations);
      // The extra exists only after a first call, even if that call adds an empty collection.
      intent.putParcelableArrayListExtra(EXTRA_OPERATIONS, this.operations);
      return this;
    }// addOperations()

    /**
     * The pending intents are sent after the batch, in this order.
     */
    @NonNull
    public IntentBuilder addPostPendingIntents(@NonNull PendingIntent... pendingIntents)
    {
      Collections.addAll(postPendingIntents, pendingIntents);
      intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, postPendingIntents);
      return this;
    }// addPostPendingIntents()

    /**
     * The pending intent is sent first after the batch.
     */
    @NonNull
    public IntentBuilder setPendingIntentResult(@Nullable PendingIntent pendingIntent)
    {
      // A null here leaves no result to send.
      intent.putExtra(EXTRA_PENDING_INTENT_RESULT, pendingIntent);
      return this;
    }// setPendingIntentResult()

    @NonNull
    public Intent getIntent()
    {
      return intent;
    }// getIntent()

    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags)
    {
      return PendingIntent.getService(context, requestCode, intent, flags);
    }// buildPendingIntent()

    /**
     * Starts the service.
     */
    @Nullable
    public ComponentName start()
    {
      // Returns null if the service cannot be found.
      return context.startService(intent);
    }// start()

    /**
     * Same as {@link #start()}.
     */
    @Nullable
    public ComponentName startService()
    {
      return start();
    }// startService()

  }// IntentBuilder

}
