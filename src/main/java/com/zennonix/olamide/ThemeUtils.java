package com.zennonix.olamide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme attribute points at, 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getIconColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its alpha. */
    public static int getInactiveIconColor(Context themed, int activeColor) {
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /** The theme's colour for attr (a colour state list gives its default), -1 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
