/* Small replacement of the Android support library's @ColorInt annotation, which can't be had here: a marker only. */
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ColorInt {
}
