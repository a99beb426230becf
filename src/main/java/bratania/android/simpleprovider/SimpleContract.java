package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contract of {@link SimpleProvider}: content URIs of tables, the query parameters it honours and the SQL that
 * creates a table from its annotated class.
 */
public final class SimpleContract
{

  /**
   * Value of the flag parameters below.
   */
  public static final String TRUE_AS_STRING = Boolean.toString(true);

  /**
   * Query parameter for {@code query()}: if {@link #TRUE_AS_STRING}, {@code selection} is the whole SQL statement,
   * run with {@code selectionArgs}.
   */
  public static final String PARAM_USE_RAW_SQL = Sp.UUID + ".use_raw_sql";

  /**
   * Query parameter for {@code insert()}: if {@link #TRUE_AS_STRING}, a row in conflict is replaced.
   */
  public static final String PARAM_REPLACE = Sp.UUID + ".replace";

  /**
   * Query parameter for {@code query()}: the maximum number of rows.
   */
  public static final String PARAM_LIMIT = Sp.UUID + ".limit";

  /**
   * @return {@code content://<authority>/<table name>}, the authority being the provider's (first) one in the
   *         manifest.
   */
  @NonNull
  public static Uri getContentUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> provider,
      @NonNull Class<?> table)
  {
    // The manifest lists authorities ';'-separated: "a.b;a.c" gives "a.b".
    final String authority = SimpleProvider.getAuthorities(context, provider).split(";")[0];
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
        .appendPath(getTableName(table)).build();
  }// getContentUri()

  /**
   * @return {@link #getContentUri(Context, Class, Class)} with the row ID appended.
   */
  @NonNull
  public static Uri getContentItemUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> provider,
      @NonNull Class<?> table, long id)
  {
    return ContentUris.withAppendedId(getContentUri(context, provider, table), id);
  }// getContentItemUri()

  /**
   * @return the {@link Table#value()} of the class.
   */
  @NonNull
  static String getTableName(@NonNull Class<?> table)
  {
    final Table t = table.getAnnotation(Table.class);
    // Any class without @Table is rejected here, including table classes passed by mistake as
    // plain classes.
    if (t == null) throw new IllegalArgumentException(table.getName() + " has no @Table");
    return t.value();
  }// getTableName()

  /**
   * Builds {@code CREATE TABLE IF NOT EXISTS} for the table class, with one column for every {@code static String}
   * field annotated with {@link Column} (its own and inherited ones; a field that hides an inherited one of the same
   * column name wins).
   * 
   * @param tableName
   *          the table name, {@code null} for {@link Table#value()}.
   */
  @NonNull
  public static String buildSqlCreator(@NonNull Class<?> table, @Nullable String tableName)
  {
    // Insertion-ordered: a column redeclared lower in the hierarchy keeps its first position but
    // takes the newer annotation.
    final Map<String, Column> columns = new LinkedHashMap<String, Column>();
    collectColumns(table, columns);

    final StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
        .append(tableName != null ? tableName : getTableName(table)).append(" (");
    boolean first = true;
    for (Map.Entry<String, Column> e : columns.entrySet())
    {
      final Column c = e.getValue();
      if (!first) sb.append(", ");
      first = false;
      // The enum constant's name is the SQL type, e.g. INTEGER.
      sb.append(e.getKey()).append(' ').append(c.type().name());
      if (c.notNull()) sb.append(" NOT NULL");
      if (c.primaryKey()) sb.append(" PRIMARY KEY");
      if (c.unique()) sb.append(" UNIQUE");
      // Defaults can only be integers; a text column cannot get a default this way.
      if (c.hasDefaultValue()) sb.append(" DEFAULT ").append(c.defaultValueAsLong());
    }
    return sb.append(')').toString();
  }// buildSqlCreator()

  /**
   * Puts the columns of the super types first, then the class' own ones, so that own declarations replace inherited
   * ones of the same name.
   */
  private static void collectColumns(Class<?> type, Map<String, Column> columns)
  {
    // The superclass and interfaces go first, so the class' own fields are put last and win on
    // equal column names.
    if (type.getSuperclass() != null) collectColumns(type.getSuperclass(), columns);
    for (Class<?> i : type.getInterfaces())
      collectColumns(i, columns);

    for (Field f : type.getDeclaredFields())
    {
      final Column c = f.getAnnotation(Column.class);
      // Annotated fields that are not static or not String are skipped without error. Final is not
      // required.
      if (c == null || !Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
      try
      {
        // Needed for private fields. The static field's value, not its name, is the column name.
        f.setAccessible(true);
        columns.put((String) f.get(null), c);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }// collectColumns()

  /**
   * Utility class, so instantiation is blocked.
   */
  private SimpleContract()
  {}

}
