/*
 * Formats a millisecond count as m:ss, or as h:mm:ss from one hour up.
 */
package com.mivorio.dev295341.app393166;

import java.util.Locale;

/**
 * Shows a time in a track: 75000 ms is "1:15", 3725000 ms "1:02:05".
 */
final class TimeFormatter {

    private TimeFormatter() { }

    static String format(long millis) {
        // Negative times show as 0:00, and leftover milliseconds are cut, so 59999 ms is 0:59.
        final long seconds = Math.max(0, millis) / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
