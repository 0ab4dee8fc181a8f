/*
 * Looks up colours and resource ids through the theme of a Context, falling back to -1 or 0 when
 * the theme gives nothing.
 */
package com.solsazo.naghamat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute gives, or -1 when the theme sets none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return -1;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A value that is not an inline colour, such as a colour resource reference, is loaded by
        // its id.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : -1;
    }

    /**
     * The resource id that the theme attribute refers to, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        return getThemeColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        // One attribute is requested, so its value sits at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            array.recycle();
        }
    }
}
