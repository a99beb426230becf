package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a contract class as a table of a {@link bratania.android.simpleprovider.SimpleProvider}. Its {@link Column}
 * fields are the table's columns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table
{

  /**
   * The table name, also the path of the table's content URI.
   */
  String value();

  /**
   * The database version that introduced this table. On upgrades from an older version the table is created.
   */
  int since() default 1;

  /**
   * Sort order used when a query gives none. Empty means no order.
   */
  String defaultSortOrder() default "";

}
