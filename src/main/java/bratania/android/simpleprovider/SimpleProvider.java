package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A content provider over one SQLite database whose tables are the {@link Table}-annotated member classes of
 * {@link #getTableClassesContainers()} (by default the provider's own class). It answers
 * {@code content://<authority>/<table>} (all rows) and {@code content://<authority>/<table>/<_id>} (one row), and
 * honours the query parameters of {@link SimpleContract}.
 */
public class SimpleProvider extends ContentProvider
{

  /**
   * Shared by every instance and thread of any provider class, hence concurrent. A race only looks
   * up and puts the same value twice.
   */
  private static final Map<Class<?>, String> AUTHORITIES = new ConcurrentHashMap<Class<?>, String>();

  /**
   * Finds the provider's authorities in the manifest.
   * 
   * @return the authorities, {@code ';'}-separated if more than one.
   * @throws IllegalArgumentException
   *           if the provider is not registered.
   */
  @NonNull
  public static String getAuthorities(@NonNull Context context, @NonNull Class<? extends ContentProvider> provider)
  {
    String result = AUTHORITIES.get(provider);
    if (result == null)
    {
      try
      {
        // ProviderInfo.authority holds all of the provider's authorities, ';'-separated.
        result = context.getPackageManager().getProviderInfo(new ComponentName(context, provider), 0).authority;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        throw new IllegalArgumentException(provider.getName() + " is not registered", e);
      }
      // Only found values are cached, so an unregistered provider throws on every call.
      AUTHORITIES.put(provider, result);
    }
    return result;
  }// getAuthorities()

  /** Table name to table class. */
  private final Map<String, Class<?>> tables = new HashMap<String, Class<?>>();

  private SQLiteOpenHelper helper;

  /**
   * Collects the tables; the database is opened on first use.
   */
  @Override
  public boolean onCreate()
  {
    final Class<?>[] containers = getTableClassesContainers();
    // getClasses returns public member classes only, inherited ones included. If two classes share
    // a table name, the later one replaces the earlier.
    if (containers != null) for (Class<?> container : containers)
      for (Class<?> c : container.getClasses())
        if (c.isAnnotationPresent(Table.class)) tables.put(SimpleContract.getTableName(c), c);

    // Nothing is opened here: the first getReadableDatabase or getWritableDatabase creates or
    // upgrades the file. A null file name gives an in-memory database.
    helper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion())
    {

      @Override
      public void onCreate(SQLiteDatabase db)
      {
        // A new database gets every table, whatever its since value.
        for (Class<?> table : tables.values())
          db.execSQL(SimpleContract.buildSqlCreator(table, null));
      }// onCreate()

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
        // Only upgrades are handled here. A stored version above getDatabaseVersion() goes to the
        // helper's default onDowngrade, which throws.
        onDatabaseUpgrade(db, oldVersion, newVersion);
      }// onUpgrade()

    };
    return true;
  }// onCreate()

  /**
   * @return the classes whose public member classes annotated with {@link Table} are this provider's tables.
   *         Default: this provider's class.
   */
  @Nullable
  protected Class<?>[] getTableClassesContainers()
  {
    // getClass() is the runtime subclass, so the tables declared in a subclass are found.
    return new Class<?>[] { getClass() };
  }// getTableClassesContainers()

  /**
   * @return the database file name. Default: the provider's class name + {@code ".sqlite"}.
   */
  @Nullable
  protected String getDatabaseFileName()
  {
    // For example, a provider class a.b.P gives the file a.b.P.sqlite.
    return getClass().getName() + ".sqlite";
  }// getDatabaseFileName()

  /**
   * @return the database version. Default: {@code 1}.
   */
  protected int getDatabaseVersion()
  {
    return 1;
  }// getDatabaseVersion()

  /**
   * Called when the database is older than {@link #getDatabaseVersion()}. Default: creates the tables whose
   * {@link Table#since()} is newer than {@code oldVersion}.
   */
  protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // From version 1 to 3, tables with since 2 or 3 are created. IF NOT EXISTS leaves existing
    // tables untouched, so new columns on them are not added.
    for (Class<?> table : tables.values())
      if (table.getAnnotation(Table.class).since() > oldVersion)
        db.execSQL(SimpleContract.buildSqlCreator(table, null));
  }// onDatabaseUpgrade()

  /**
   * @return the table class of the URI's first path segment.
   * @throws IllegalArgumentException
   *           if the URI names no table of this provider.
   */
  @NonNull
  private Class<?> getTable(@NonNull Uri uri)
  {
    final List<String> segments = uri.getPathSegments();
    // One segment names a table and two name a row; any other count is rejected. The second
    // segment is parsed only later, by ContentUris.parseId.
    final Class<?> result = segments.size() == 1 || segments.size() == 2 ? tables.get(segments.get(0)) : null;
    if (result == null) throw new IllegalArgumentException("Unknown URI: " + uri);
    return result;
  }// getTable()

  private static boolean isItem(@NonNull Uri uri)
  {
    return uri.getPathSegments().size() == 2;
  }// isItem()

  /**
   * Adds {@code _id = <the URI's ID>} to the selection of an item URI.
   */
  @Nullable
  private static String buildSelection(@NonNull Uri uri, @Nullable String selection)
  {
    // concatenateWhere joins both parts with AND in parentheses; with a null selection the result
    // is just "_id=?".
    return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, BaseTable._ID + "=?") : selection;
  }// buildSelection()

  @Nullable
  private static String[] buildSelectionArgs(@NonNull Uri uri, @Nullable String[] selectionArgs)
  {
    // The ID is appended last to match "_id=?", which is placed last in the selection. A
    // non-numeric last segment makes parseId throw.
    return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                                                           new String[] { Long.toString(ContentUris.parseId(uri)) })
        : selectionArgs;
  }// buildSelectionArgs()

  private static boolean isFlagSet(@NonNull Uri uri, @NonNull String param)
  {
    // Case-insensitive "true"; a missing parameter gives null and therefore false.
    return SimpleContract.TRUE_AS_STRING.equalsIgnoreCase(uri.getQueryParameter(param));
  }// isFlagSet()

  /**
   * Tells observers of the URI (without its query) that its data changed.
   */
  private void notifyChange(@NonNull Uri uri)
  {
    // The query is cleared so observers registered on the plain URI match, whatever flags the
    // caller added.
    getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
  }// notifyChange()

  @Override
  public String getType(@NonNull Uri uri)
  {
    // For example, authority a.b and table notes give vnd.android.cursor.dir/vnd.a.b.notes.
    return (isItem(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.") + uri.getAuthority() + '.'
        + SimpleContract.getTableName(getTable(uri));
  }// getType()

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // Also run for raw SQL, so even a raw query URI must name a known table.
    final Class<?> table = getTable(uri);
    final SQLiteDatabase db = helper.getReadableDatabase();
    final Cursor result;
    if (isFlagSet(uri, SimpleContract.PARAM_USE_RAW_SQL))
    {
      // The selection is the whole statement; projection and sortOrder are ignored.
      result = db.rawQuery(selection, selectionArgs);
      // A raw statement may read any table, so it is notified of changes of all of them.
      result.setNotificationUri(getContext().getContentResolver(),
                                new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority())
                                    .build());
      return result;
    }

    // A sort order given by the caller always wins; the default is used only when none is given.
    if (sortOrder == null)
    {
      sortOrder = table.getAnnotation(Table.class).defaultSortOrder();
      if (TextUtils.isEmpty(sortOrder)) sortOrder = null;
    }
    result = db.query(SimpleContract.getTableName(table), projection, buildSelection(uri, selection),
                      buildSelectionArgs(uri, selectionArgs), null, null, sortOrder,
                      uri.getQueryParameter(SimpleContract.PARAM_LIMIT));
    result.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().clearQuery().build());
    return result;
  }// query()

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    final Class<?> table = getTable(uri);
    // Copied so that adding the creation date never changes the caller's values.
    values = values == null ? new ContentValues() : new ContentValues(values);
    // A creation date supplied by the caller is kept.
    if (BaseTimingTable.class.isAssignableFrom(table) && !values.containsKey(BaseTimingTable._DATE_CREATED))
      values.put(BaseTimingTable._DATE_CREATED, System.currentTimeMillis());

    final long id;
    try
    {
      // With CONFLICT_NONE a constraint violation throws and is caught below. With replace, the
      // conflicting row is deleted first.
      id = helper.getWritableDatabase().insertWithOnConflict(SimpleContract.getTableName(table), null, values,
          isFlagSet(uri, SimpleContract.PARAM_REPLACE) ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
    }
    catch (SQLException e)
    {
      // A row that breaks a constraint is not stored: callers check for null (and a batch fails on it).
      Log.e(Sp.TAG, e.getMessage(), e);
      return null;
    }
    // insertWithOnConflict returns -1 when no row was inserted.
    if (id == -1) return null;

    // Built from the table segment only, so inserting through a row URI still returns <table>/<new
    // ID> and notifies the table URI.
    final Uri dirUri = new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority())
        .appendPath(uri.getPathSegments().get(0)).build();
    notifyChange(dirUri);
    return ContentUris.withAppendedId(dirUri, id);
  }// insert()

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    final int result = helper.getWritableDatabase().update(SimpleContract.getTableName(getTable(uri)), values,
                                                           buildSelection(uri, selection),
                                                           buildSelectionArgs(uri, selectionArgs));
    // Observers are notified only when rows changed.
    if (result > 0) notifyChange(uri);
    return result;
  }// update()

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    final int result = helper.getWritableDatabase().delete(SimpleContract.getTableName(getTable(uri)),
                                                           buildSelection(uri, selection),
                                                           buildSelectionArgs(uri, selectionArgs));
    if (result > 0) notifyChange(uri);
    return result;
  }// delete()

  /**
   * Applies the operations in one transaction: all or none.
   */
  @NonNull
  @Override
  public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException
  {
    final SQLiteDatabase db = helper.getWritableDatabase();
    // The operations' own database calls run inside this transaction. An exception skips
    // setTransactionSuccessful, so endTransaction rolls everything back.
    db.beginTransaction();
    try
    {
      final ContentProviderResult[] result = super.applyBatch(operations);
      db.setTransactionSuccessful();
      return result;
    }
    finally
    {
      db.endTransaction();
    }
  }// applyBatch()

}
