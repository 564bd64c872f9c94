package com.mivorio.dev295341.app393166;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a cache map, which it registers with
 * AudioCacheService under the file's name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is stopped meanwhile. MERGE_AND_DELETE goes back with the result.
 */
public class AudioCacheLoader extends CacheFileService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try (InputStream in = new FileInputStream(getFileStreamPath(fileName))) {
            final AudioCacheMap map = AudioCacheMap.read(in);
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        broadcast(event, new Intent().putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
