package com.mivorio.dev295341.app393166;

/**
 * What the offline cache knows of one remote track: where its file is, whether that file is there
 * to play, and the track's state.
 */
public final class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    /**
     * The path of the cached file; empty when none.
     */
    public volatile String fileName = "";
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean available;
    /**
     * Where playing left off (ms).
     */
    public volatile int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The item of a track that the cache doesn't know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
