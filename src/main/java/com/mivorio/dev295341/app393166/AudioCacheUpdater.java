package com.mivorio.dev295341.app393166;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY, the track's uri, and PATH, its file) in a cache
 * file that is not AudioCacheService's current one (AUDIO_CACHE_FILENAME), and broadcasts SAVED
 * with the request's extras, ERROR, or CANCELLED when the service is stopped meanwhile. It runs in
 * the foreground, as it is started.
 */
public class AudioCacheUpdater extends CacheFileService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app393166.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.mivorio.dev295341.app393166.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String event;
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheSaver.writeMap(map, file);
                event = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        broadcast(event, new Intent().putExtras(intent));
    }
}
