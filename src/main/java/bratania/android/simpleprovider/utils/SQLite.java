package bratania.android.simpleprovider.utils;

import android.database.DatabaseUtils;

/**
 * SQLite helpers.
 */
public final class SQLite
{

  /**
   * Quotes and escapes a string for SQL, quotes included (see {@link DatabaseUtils#sqlEscapeString(String)}).
   */
  public static String escape(String s)
  {
    // For example, it's becomes 'it''s'. The result is a full literal, ready to concatenate.
    return DatabaseUtils.sqlEscapeString(s);
  }// escape()

  private SQLite()
  {}

}
