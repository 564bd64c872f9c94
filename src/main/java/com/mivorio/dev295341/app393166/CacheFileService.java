package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that reads or writes a cache file, one request at a time, and broadcasts its result.
 * One that is started in the foreground shows that it saves.
 */
abstract class CacheFileService extends IntentService {

    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Set when the service is stopped while it works.
     */
    protected volatile boolean cancelled;

    CacheFileService(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.mivorio.dev295341.app393166." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts the event ("LOADED", "SAVED", ...) with the result's extras.
     */
    void broadcast(String event, Intent result) {
        result.setAction(broadcastPrefix + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
