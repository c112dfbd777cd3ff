/*
 * Static helpers: the theme index is always 0, and every index yields the app_name string.
 */
package com.zennonix.olamide;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /** This app has one theme. */
    public static int getIndex(Context context) {
        return 0;
    }

    public static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
