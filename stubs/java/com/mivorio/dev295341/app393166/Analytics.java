package com.mivorio.dev295341.app393166;

import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not rebuilt here: it only writes each call
 * to the log.
 */
final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() { }

    static void logAction(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    static void logUsage(String feature) {
        Log.d(TAG, "usage: " + feature);
    }
}
