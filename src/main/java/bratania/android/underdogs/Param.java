package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The annotated element (usually the key of an extra or an argument) names a parameter.
 * <p>
 * Documentation only: it is kept in class files but has no effect at run time.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER,
        ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE })
public @interface Param
{

    /**
     * Direction of a parameter.
     */
    enum Type {

        /**
         * Passed in by the caller.
         */
        INPUT,

        /**
         * Handed back to the caller.
         */
        OUTPUT,

        /**
         * Both passed in and handed back.
         */
        IN_OUT
    }

    /**
     * The parameter's direction.
     */
    Type type();

    /**
     * Types that the parameter's value can have.
     */
    Class<?>[] dataTypes() default {};

    /**
     * {@code true} if the parameter must be given.
     */
    boolean required() default false;
}
