/*
 * Callback reporting a cached item's path and its load state.
 */
package com.mivorio.dev295341.app393166;

public interface CacheCallbacks {

    interface CacheLoadCallback {
        void onCacheItemLoaded(String path, CacheItem.CacheState state);
    }

}
