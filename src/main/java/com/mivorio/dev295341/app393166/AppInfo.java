package com.mivorio.dev295341.app393166;

import android.content.Context;

/**
 * Facts about the app as its manifest gives them.
 */
final class AppInfo {

    private AppInfo() { }

    /**
     * The theme of the app's manifest entry.
     */
    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name: its label resource.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the resource when it is not 0.
     */
    static String getAppName(Context context, int nameResId) {
        return nameResId != 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
