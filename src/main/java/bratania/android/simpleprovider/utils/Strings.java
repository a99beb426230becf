package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.Nullable;

import java.lang.reflect.Array;

/**
 * String helpers.
 */
public final class Strings
{

  /**
   * Joins the parts with one space, e.g. {@code join("type", '=', 0)} gives {@code "type = 0"}.
   */
  public static String join(Object... parts)
  {
    return joinWith(' ', parts);
  }// join()

  /**
   * Joins the parts with the separator. Arrays among the parts (primitive ones too) are joined element by element,
   * e.g. {@code joinWith(',', new Object[] { new int[] { 1, 2 }, 3 })} gives {@code "1,2,3"}.
   */
  public static String joinWith(char separator, Object[] parts)
  {
    final StringBuilder sb = new StringBuilder();
    append(sb, separator, parts, true);
    return sb.toString();
  }// joinWith()

  /**
   * @return whether nothing has been appended yet.
   */
  private static boolean append(StringBuilder sb, char separator, Object array, boolean first)
  {
    // Array.getLength works on Object[] and primitive arrays alike. The recursion flattens nested
    // arrays to any depth.
    for (int i = 0, n = Array.getLength(array); i < n; i++)
    {
      final Object part = Array.get(array, i);
      // A null part is appended as "null", not treated as an array.
      if (part != null && part.getClass().isArray())
      {
        // first is passed through, so an empty nested array adds no separator: joinWith(',', new
        // Object[] { 1, new int[0], 2 }) gives "1,2".
        first = append(sb, separator, part, first);
        continue;
      }
      // The separator goes only between emitted items, and empty parts give "".
      if (!first) sb.append(separator);
      sb.append(part);
      first = false;
    }
    return first;
  }// append()

  /**
   * @return {@code null} if {@code x} is {@code null}, otherwise its string, trimmed if {@code trim} is set.
   */
  @Nullable
  public static String toString(@Nullable Object x, boolean trim)
  {
    if (x == null) return null;
    return trim ? x.toString().trim() : x.toString();
  }// toString()

  /**
   * Same as {@link #toString(Object, boolean) toString(x, false)}.
   */
  @Nullable
  public static String toString(@Nullable Object x)
  {
    return toString(x, false);
  }// toString()

  private Strings()
  {}

}
