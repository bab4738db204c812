package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id a theme attribute points at.
     *
     * @param context the themed context
     * @param attr the attribute
     * @return the resource id, or 0 when the theme does not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colour a theme attribute names.
     *
     * @param context the themed context
     * @param attr the attribute
     * @return the colour, or 0 when the theme does not set it
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        }
        finally {
            array.recycle();
        }
    }

    /**
     * Creates a context with a theme overlay applied.
     *
     * @param context the base context
     * @param themeRes the theme overlay
     * @return the themed context
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns the theme's primary text colour.
     *
     * @param context the themed context
     * @return the colour
     */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Returns a secondary version of a colour: its hue with the opacity of the theme's secondary
     * text colour.
     *
     * @param context the themed context
     * @param color the colour to derive from
     * @return the secondary colour
     */
    public static int getSecondaryTextColor(Context context, int color) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        return Color.argb(Color.alpha(secondary) * Color.alpha(color) / 255,
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
