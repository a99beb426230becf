package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The annotated element needs the given permissions.
 * <p>
 * Documentation only: it is kept in class files but has no effect at run time.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER,
        ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE })
public @interface Permissions
{

    /**
     * Names of the permissions.
     */
    String[] names();

    /**
     * {@code true} if the element cannot work without the permissions.
     */
    boolean required() default true;

    /**
     * What the permissions are used for.
     */
    String description() default "";
}
