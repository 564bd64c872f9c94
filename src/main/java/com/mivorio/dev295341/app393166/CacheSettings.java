package com.mivorio.dev295341.app393166;

/**
 * How the offline cache is set up: it keeps remote tracks, and downloads one only when asked.
 */
final class CacheSettings {

    private CacheSettings() { }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
