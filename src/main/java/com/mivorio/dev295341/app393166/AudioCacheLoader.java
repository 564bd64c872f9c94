package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a cache map, which it registers with
 * AudioCacheService under the file's name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is stopped meanwhile. MERGE_AND_DELETE goes back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
        final Intent result = new Intent(BROADCAST_PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
