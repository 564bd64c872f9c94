package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file's name to that file of the
 * app's files, and broadcasts SAVED, ERROR, or CANCELLED when the service is stopped meanwhile.
 * It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setShowWhen(false)
                .build();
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        final Intent result = new Intent(BROADCAST_PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
