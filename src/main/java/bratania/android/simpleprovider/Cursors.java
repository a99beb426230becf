package bratania.android.simpleprovider;

import android.database.Cursor;
import android.util.Log;

import bratania.android.underdogs.Beta;
import bratania.android.underdogs.Nullable;

/**
 * Provide some useful cursor methods, like getting number of rows (called count).
 * <ul>
 * <li>All methods are <b>{@linkplain bratania.android.underdogs.Beta beta}</b>. They can be changed later.</li>
 * </ul>
 */
@Beta
public final class Cursors
{

  /**
   * Gets the count of the specified cursor. Note if the cursor is closed, this method will return {@code 0}.
   * 
   * @param cursor
   *          the specified cursor, maybe {@code null}.
   * @return the count of the specified cursor. If the cursor is closed or {@code null}, return {@code 0}.
   */
  public static int getCount(@Nullable Cursor cursor)
  {
    // A closed or null cursor counts as empty, so getCount is never called on it.
    if (cursor == null || cursor.isClosed()) return 0;
    int result = 0;
    try
    {
      // Any failure here is logged and 0 is returned, so callers never receive an exception from
      // this method.
      result = cursor.getCount();
    }
    catch (Throwable t)
    {
      Log.e("SP::EAFFE9CF::31.9.1", t.getMessage(), t);
    }
    return result;
  }// getCount()

  private Cursors()
  {}

}
