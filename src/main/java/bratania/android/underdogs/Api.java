package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The annotated element needs the given API level.
 * <p>
 * Documentation only: it is kept in class files but has no effect at run time.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER,
        ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE })
public @interface Api
{

    /**
     * The API level the element needs.
     */
    int level();

    /**
     * {@code true} if the element cannot work below {@link #level()}, {@code false} if it only does less there.
     */
    boolean required() default true;
}
