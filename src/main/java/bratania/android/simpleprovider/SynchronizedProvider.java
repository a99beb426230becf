package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of {@link SimpleProvider} that synchronizes its actions.
 * 
 */
public class SynchronizedProvider extends SimpleProvider
{

  /**
   * The flag is true while insert, update or delete runs. It is not reentrant, so an onInsert,
   * onUpdate or onDelete override that calls insert, update or delete on this provider would spin
   * forever.
   */
  private final AtomicBoolean lock = new AtomicBoolean(false);

  /**
   * Waits until the lock is acquired.
   * 
   * @return {@code true} if the action is locked, {@code false} if interrupted while waiting.
   */
  protected final boolean lock()
  {
    // Polls every millisecond until the flag flips from false to true. Only one thread can win
    // each flip.
    while (!lock.compareAndSet(false, true))
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {
        Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
        // On interrupt the lock is not taken, so callers must skip the action and must not unlock.
        return false;
      }
    return true;
  }// lock()

  /**
   * Calls {@link AtomicBoolean#compareAndSet(boolean, boolean) compareAndSet(true, false)}.
   */
  protected final boolean unlock()
  {
    // Returns false if the lock was not held.
    return lock.compareAndSet(true, false);
  }// unlock()

  /**
   * {@inheritDoc}
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  @Override
  public final Uri insert(Uri uri, ContentValues initialValues)
  {
    // If interrupted while waiting, the insert is skipped and null is returned.
    if (!lock()) return null;
    try
    {
      return onInsert(uri, initialValues);
    }
    finally
    {
      // Releasing in finally keeps an exception from onInsert from leaving the lock held and
      // blocking later writers.
      unlock();
    }
  }// insert()

  /**
   * Called by {@link #insert(Uri, ContentValues)} while locked.
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  @Nullable
  protected Uri onInsert(@NonNull Uri uri, @Nullable ContentValues initialValues)
  {
    return super.insert(uri, initialValues);
  }// onInsert()

  /**
   * {@inheritDoc}
   */
  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // Queries take no lock and can run alongside a locked write.
    return onQuery(uri, projection, selection, selectionArgs, sortOrder);
  }// query()

  /**
   * Returns the super's result.
   * 
   * @see #query(Uri, String[], String, String[], String)
   */
  @Nullable
  protected Cursor onQuery(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
      @Nullable String[] selectionArgs, @Nullable String sortOrder)
  {
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }// onQuery()

  /**
   * {@inheritDoc}
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    // If interrupted, nothing is updated and 0 rows are reported.
    if (!lock()) return 0;
    try
    {
      return onUpdate(uri, values, selection, selectionArgs);
    }
    finally
    {
      unlock();
    }
  }// update()

  /**
   * Called by {@link #update(Uri, ContentValues, String, String[])} while locked.
   */
  @TargetApi(Build.VERSION_CODES.FROYO)
  @Api(level = Build.VERSION_CODES.FROYO)
  protected int onUpdate(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
      @Nullable String[] selectionArgs)
  {
    return super.update(uri, values, selection, selectionArgs);
  }// onUpdate()

  /**
   * {@inheritDoc}
   */
  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs)
  {
    // If interrupted, nothing is deleted and 0 rows are reported.
    if (!lock()) return 0;
    try
    {
      return onDelete(uri, selection, selectionArgs);
    }
    finally
    {
      unlock();
    }
  }// delete()

  /**
   * Called by {@link #delete(Uri, String, String[])} while locked.
   */
  protected int onDelete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
  {
    return super.delete(uri, selection, selectionArgs);
  }// onDelete()

}
