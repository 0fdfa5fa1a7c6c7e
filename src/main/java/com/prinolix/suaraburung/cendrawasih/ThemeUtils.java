package com.prinolix.suaraburung.cendrawasih;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The colour the given attribute has in the context's theme, or 0.
     */
    public static int resolveColor(Context context, int attr) {
        // The array is recycled in finally because TypedArrays are pooled, and it must not be used
        // afterwards.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return The resource id (such as a theme) that the given attribute names in the context's theme, or 0.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references, so resourceId is the final resource and not another
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The primary text colour of the given theme.
     */
    public static int resolveThemeColor(Context context, int themeResId) {
        TypedArray values = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Opaque white when the theme has no primary text colour.
            return values.getColor(0, 0xFFFFFFFF);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return The colour, fully opaque.
     */
    public static int toPrimaryColor(int themeColor) {
        // 0x00336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /**
     * @return The primary colour dimmed, for controls that are off.
     */
    public static int toAccentColor(int themeColor, int primaryColor) {
        // Keeps the RGB and sets alpha 0x61 (97 of 255, about 38%), so 0xFF336699 becomes
        // 0x61336699.
        return (primaryColor & 0x00FFFFFF) | 0x61000000;
    }
}
