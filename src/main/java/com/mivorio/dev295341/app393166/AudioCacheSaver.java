package com.mivorio.dev295341.app393166;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file's name to that file of the
 * app's files, and broadcasts SAVED, ERROR, or CANCELLED when the service is stopped meanwhile.
 * It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends CacheFileService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    /**
     * Writes the map to the file through a new file, so a failed write leaves the old one whole.
     */
    static void writeMap(AudioCacheMap map, File file) throws IOException {
        final File written = new File(file.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(written)) {
            map.write(out);
        }
        if (!written.renameTo(file)) {
            written.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "ERROR";
        if (cancelled) {
            event = "CANCELLED";
        } else if (map != null) {
            try {
                writeMap(map, getFileStreamPath(fileName));
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        broadcast(event, new Intent().putExtra(EXTRA_FILENAME, fileName));
    }
}
