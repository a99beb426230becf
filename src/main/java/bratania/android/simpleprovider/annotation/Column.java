package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code static final String} field of a {@link Table} class as a column; the field's value is the column
 * name, the attributes make its definition: {@code <name> <type> [NOT NULL] [PRIMARY KEY] [UNIQUE] [DEFAULT <long>]}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column
{

  /**
   * Column types.
   */
  enum Type
  {
    /**
     * Each name is written as it stands as the SQL column type.
     */
    INTEGER, TEXT
  }

  Type type();

  boolean notNull() default false;

  boolean primaryKey() default false;

  boolean unique() default false;

  /**
   * If {@code true}, {@link #defaultValueAsLong()} is the column's default value.
   */
  boolean hasDefaultValue() default false;

  /**
   * Used only with hasDefaultValue, so a DEFAULT 0 needs hasDefaultValue set to true.
   */
  long defaultValueAsLong() default 0;

}
