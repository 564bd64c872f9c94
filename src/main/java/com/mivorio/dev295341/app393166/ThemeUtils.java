package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the themes that the app's theme names, such as the toolbar's (toolbar_theme).
 */
final class ThemeUtils {

    private ThemeUtils() { }

    /**
     * The theme that the attribute of the context's theme names; 0 when it names none.
     */
    static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context themed) {
        final TypedArray attrs = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int color = attrs.getColor(0, Color.WHITE);
        attrs.recycle();
        return color;
    }

    /**
     * Halfway between the theme's accent colour and the colour.
     */
    static int getAccentColor(Context themed, int color) {
        final TypedArray attrs = themed.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        final int accent = attrs.getColor(0, color);
        attrs.recycle();
        return ColorUtils.blendARGB(accent, color, 0.5f);
    }
}
