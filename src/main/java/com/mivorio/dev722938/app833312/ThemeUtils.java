package com.mivorio.dev722938.app833312;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The color an attribute of the context's theme gives, directly or through a color resource;
     * 0 when the theme does not set the attribute.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * The resource (for example a theme overlay) an attribute of the context's theme refers to;
     * 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context seen through the given theme, as the views of that theme see it.
     */
    public static Context getThemeFor(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's colorPrimary.
     */
    public static int getPrimaryColor(Context themedContext) {
        return getThemeColor(themedContext, R.attr.colorPrimary);
    }

    /**
     * The theme's colorAccent, or defaultColor when the theme sets none.
     */
    public static int getAccentColor(Context themedContext, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!themedContext.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            return defaultColor;
        }
        return getThemeColor(themedContext, R.attr.colorAccent);
    }
}
