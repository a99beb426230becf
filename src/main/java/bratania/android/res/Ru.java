package bratania.android.res;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import bratania.android.underdogs.NonNull;

/**
 * Resource utilities.
 */
public final class Ru
{

    /**
     * Utility class, so instantiation is blocked.
     */
    private Ru() {
    }

    /**
     * Resolves a theme attribute to the resource ID it points to.
     *
     * @param context the context whose theme is used.
     * @param attr    the attribute.
     * @return the resource ID, or {@code 0} if the theme has no such attribute or it is not a resource.
     */
    public static int resolveResourceId(@NonNull final Context context, final int attr) {
        final TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed; resourceId is 0 when the final value is
        // a literal, not a resource.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /**
     * Gets a colour resource, styled by the context's theme where the platform supports it.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull final Context context, final int colorRes) {
        // From API 23 (M), the context's theme styles the colour. Before that, the theme-less
        // Resources call is the only one available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(colorRes)
                : context.getResources().getColor(colorRes);
    }

    /**
     * Gets the colour of a theme attribute.
     *
     * @param context      the context whose theme is used.
     * @param attr         the attribute: a colour value or a colour resource.
     * @param defaultColor returned if the theme has no such attribute, or it is not a colour.
     */
    public static int getAttrColor(@NonNull final Context context, final int attr, final int defaultColor) {
        final TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) return defaultColor;
        // A literal colour sits directly in data.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) return tv.data;
        // Otherwise it may reference a colour or colour state list; getColor throws for any other
        // resource type.
        if (tv.resourceId != 0) {
            try {
                return getColor(context, tv.resourceId);
            } catch (RuntimeException e) {
                // Not a colour resource
                return defaultColor;
            }
        }
        return defaultColor;
    }

    /**
     * Converts density-independent pixels to pixels on the context's display.
     */
    public static float applyDimensionDip(@NonNull final Context context, final float dip) {
        // For example, 16 dip at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
