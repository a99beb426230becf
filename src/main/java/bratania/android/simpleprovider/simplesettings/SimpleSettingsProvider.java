package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SynchronizedProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A provider of key/value settings ({@link SimpleSettings}). This class itself is the default store; subclasses are
 * stores of their own (each with its own database file).
 */
public class SimpleSettingsProvider extends SynchronizedProvider
{

  /**
   * The settings table, and static helpers to read and write it. Values are stored as strings. The methods without a
   * provider class use {@link SimpleSettingsProvider}.
   */
  @Table(SimpleSettings.TABLE_NAME)
  public static final class SimpleSettings implements BaseTable
  {

    public static final String TABLE_NAME = "simple_settings";

    /**
     * The key is not null and unique, so the table holds at most one row per key.
     */
    @Column(type = Column.Type.TEXT, notNull = true, unique = true)
    public static final String COLUMN_KEY = "key";

    @Column(type = Column.Type.TEXT)
    public static final String COLUMN_VALUE = "value";

    /**
     * Stores {@code String.valueOf(value)} under the key, replacing an old value.
     */
    public static void setValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> provider,
        @NonNull String key, @Nullable Object value)
    {
      final ContentValues values = new ContentValues();
      values.put(COLUMN_KEY, key);
      // A null value is stored as SQL NULL, which getValue reads back as null, the same as a
      // missing key.
      values.put(COLUMN_VALUE, value == null ? null : String.valueOf(value));
      // The key column is unique; the replace parameter lets a second set of the same key
      // overwrite the row instead of conflicting.
      context.getContentResolver().insert(SimpleContract.getContentUri(context, provider, SimpleSettings.class)
          .buildUpon().appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(),
                                          values);
    }// setValue()

    public static void setValue(@NonNull Context context, @NonNull String key, @Nullable Object value)
    {
      setValue(context, SimpleSettingsProvider.class, key, value);
    }// setValue()

    /**
     * @return the value of the key, {@code null} if there is none.
     */
    @Nullable
    public static String getValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> provider,
        @NonNull String key)
    {
      final Cursor cursor = context.getContentResolver()
          .query(SimpleContract.getContentUri(context, provider, SimpleSettings.class), new String[] { COLUMN_VALUE },
                 COLUMN_KEY + "=?", new String[] { key }, null);
      try
      {
        // Only the first row is read, and the unique key allows no other. A null cursor gives
        // null.
        return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
      }
      finally
      {
        // The cursor is closed on every path, including when getString throws.
        if (cursor != null) cursor.close();
      }
    }// getValue()

    @Nullable
    public static String getValue(@NonNull Context context, @NonNull String key)
    {
      return getValue(context, SimpleSettingsProvider.class, key);
    }// getValue()

    /**
     * @return the value as {@code long}, {@code def} if there is none or it is no number.
     */
    public static long getLong(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> provider,
        @NonNull String key, long def)
    {
      final String value = getValue(context, provider, key);
      try
      {
        // Malformed or out-of-range text, e.g. "1.5" or "9223372036854775808", gives def.
        return value == null ? def : Long.parseLong(value);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }// getLong()

    public static long getLong(@NonNull Context context, @NonNull String key, long def)
    {
      return getLong(context, SimpleSettingsProvider.class, key, def);
    }// getLong()

    /**
     * @return the value as {@code int}, {@code def} if there is none or it is no {@code int}.
     */
    public static int getInt(@NonNull Context context, @NonNull String key, int def)
    {
      // Unlike getLong, this reads only the default SimpleSettingsProvider store.
      final String value = getValue(context, key);
      try
      {
        return value == null ? def : Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        return def;
      }
    }// getInt()

    /**
     * @return the value as {@code boolean}, {@code def} if there is none.
     */
    public static boolean getBoolean(@NonNull Context context, @NonNull String key, boolean def)
    {
      final String value = getValue(context, key);
      // Only "true", in any case, gives true. Any other stored text, e.g. "1" or "yes", gives
      // false, not def.
      return value == null ? def : Boolean.parseBoolean(value);
    }// getBoolean()

    private SimpleSettings()
    {}

  }// SimpleSettings

}
