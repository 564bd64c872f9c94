package com.mivorio.dev295341.app393166;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the screen's ad
 * container empty, only logging each call.
 */
final class AdManager {

    private static final String TAG = "AdManager";

    private AdManager() { }

    static void loadContentAd(Activity activity, LinearLayout container) {
        Log.d(TAG, "no content ad for " + activity.getClass().getSimpleName());
    }

    static void refresh() {
        Log.d(TAG, "no ads to refresh");
    }
}
