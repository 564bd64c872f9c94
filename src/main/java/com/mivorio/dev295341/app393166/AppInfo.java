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
}
