/*
 * Keeps the audio cache map for the selected cache file and coordinates separate services that
 * download, save, load and update cache entries, which report back through local broadcasts.
 * Requests arrive through onStartCommand actions or through the public methods reached via the
 * binder from onBind. startDownload hands a URI to FileDownloader and enters the foreground, and
 * the four inner receivers registered in onCreate react to the results: they update entry
 * statuses, rebroadcast AudioCache events and end the foreground state when the last pending
 * download finishes. Shared state includes the static caches registry keyed by file name, the
 * current cacheMap, pendingUrls with activeDownloads, and the savedTime and statusChangeTime pair
 * that decides whether a save is needed. savingFileName and loadingFileName ensure that only
 * results for the save or load in flight are acted on.
 */
package com.mivorio.dev295341.app393166;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev295341.app393166.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through the actions in onStartCommand, and as a bound one,
 * through onBind. Every field lives only as long as this instance except caches, which is static
 * and outlives it.
 */
public class AudioCacheService extends Service
        implements CacheCallbacks {

    /**
     * Registry from cache file name to its map. It is created lazily by putCache and stays null
     * until the first put, which getCache treats as an absent entry. startSaver registers a map
     * here and then sends only the file name to AudioCacheSaver, so the map is passed by name
     * rather than inside the intent.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file whose entries cacheMap holds, or empty when none is selected.
     * startDownload and cancelDownload tag their FileDownloader requests with it, and
     * FileDownloaderReceiver compares incoming results against it.
     */
    private String currentFile = "";
    /**
     * Cleared whenever startLoader or a LOADED result handles the same name. When it is non-empty
     * as a save result arrives, the saver receiver starts its load.
     */
    private String queuedFile = "";

    /**
     * Name given to the save in flight. While it is set, startSaver refuses a second save of the
     * same name, and saver results for any other name are ignored. Every saver result and every
     * receiver registration resets it to empty.
     */
    private String savingFileName;
    /**
     * Name given to the normal load in flight. While it is set, startLoader skips a repeat request
     * for the same name, and loader results are matched against it.
     */
    private String loadingFileName;
    /**
     * Together with statusChangeTime this forms the dirty flag. For example, a change at 1000 and
     * a save started at 1500 and then confirmed leave the cache clean; a further change at 1600
     * makes it dirty again.
     */
    private long savedTime;
    /**
     * Wall-clock milliseconds of the latest status change in the current map. itemListener and the
     * LOADED handlers set it, and isDirty compares it with savedTime.
     */
    private long statusChangeTime;
    /**
     * Time at which the current save was started. It is copied into savedTime only when that save
     * is confirmed, so any change made while the save is running still leaves the cache dirty.
     */
    private long saveStartTime;

    /**
     * Raised once per download that startDownload hands to FileDownloader, and lowered once per
     * finished, cancelled or failed pending download. It is clamped at 0, and reaching 0 triggers
     * a save and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Used for progress updates under the same notification id that startForeground uses, so
     * updates replace the foreground notification's text and bar.
     */
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service adopts, so delete results from any of them end up here.
     * On success it sends DELETED with the two strings. On failure it sends ERROR with a formatted
     * message naming the second string.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleteResult(String str, String str2, boolean result) {
            if (result) {
                broadcastDeleted(str, str2);
            } else {
                broadcastErrorMessage(str, getString(R.string.unable_to_delete_file, str2) );
            }
        }
    };

    /**
     * Set in onCreate. Every receiver registration and outgoing event goes through it, so all of
     * these events stay inside the app's own process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Created together with the instance, using mapCallback. onCreate then attaches itemListener,
     * or replaces this map if it is null or the EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Ignores a null or empty name. A null map removes the name's entry, and any other map
     * replaces whatever was stored under that name. For example, putCache("a", m) followed by
     * putCache("a", null) leaves no entry for "a".
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {

            // ConcurrentHashMap rejects null keys and values, and the checks around this call keep
            // both out.
            if (caches == null) caches = new ConcurrentHashMap<>();

            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Saves currentFile only when there are changes since the last confirmed save. startSaver
     * drops an empty name, so nothing happens while no file is selected.
     */
    private void saveCacheIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a per-name flag "notfound_<name>" in private preferences. mergeAndDelete reads this
     * flag so it does not ask the loader for that file again. apply writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name and then starts AudioCacheSaver with only the name. A
     * repeat call for a name that is already being saved does nothing. For example, two calls for
     * "x" before the SAVED result arrives start only one save.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        // The map must be in the registry before the intent goes out, because the
                        // intent carries only the name.
                        putCache(fileName, cacheMap);
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);

                        // Both values are recorded before the saver is started. The saver receiver
                        // needs the name to match its result and the start time to stamp
                        // savedTime.
                        savingFileName = fileName;
                        saveStartTime = System.currentTimeMillis();
                        // ContextCompat uses startForegroundService on API 26 and later and plain
                        // startService on earlier versions.
                        ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader in normal mode for the name unless that same name is already
     * loading. It does not look at savingFileName, so a load can overlap a save.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (loadingFileName == null || !fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(intent);
                // The request is now under way, so the name no longer needs to wait in the queue.
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Receives status changes reported by a map this service has adopted. Each change marks the
     * cache dirty, is rebroadcast as STATUS_CHANGE with the state's enum name and the URL, and is
     * then forwarded to listener when one is set.
     */
    private CacheLoadCallback itemListener = new CacheLoadCallback() {

        @Override
        public final void onCacheItemLoaded(String url, CacheState status) {
            // This time stamp is what makes isDirty true. For example, savedTime 1500 and a change
            // at 2000 give a dirty cache.
            statusChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev295341.app393166.extra.STATUS", status.name() );
            intent.putExtra("com.mivorio.dev295341.app393166.extra.FILE", url );
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onCacheItemLoaded(url, status);
            }
        }

    };

    /**
     * When no map is registered for the name, a fresh map (holding the outgoing entries when merge
     * is set) is registered and a load is
     * started. The LOADED result for the current file calls this again with merge set. currentFile
     * is updated in both branches so that LOADED check matches.
     */
    private void switchToCache(String fileName, boolean merge) {
        AudioCacheMap toMap = getCache(fileName);

        if (toMap == null) {
            AudioCacheMap fromMap = cacheMap;

            // The fresh map receives the service callbacks. The previous map is not changed, and
            // it stays registered under its own name only if selectFile put it there first.
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = itemListener;

            if (merge && fromMap != null) {
                //Re-use files already cached
                cacheMap.merge(fromMap);
            }

            // Registering the map lets later getCache calls for this name, including the one made
            // when the LOADED result arrives, find this map.
            putCache(fileName, cacheMap);

            // The map starts empty or merged, and the load for this name is started right after.
            startLoader(fileName);
        } else {
            // A registered map may have been created outside this service, so both callbacks are
            // attached again here. Without this, its status and delete events would not reach this
            // service.
            toMap.deleteCallback = mapCallback;
            toMap.statusListener = itemListener;

            if (merge) {
                // The identity check stops the current map from being merged into itself when it
                // is already the registered map.
                if (cacheMap != null && toMap != cacheMap) {
                    //Re-use files already cached
                    toMap.merge(cacheMap);
                }
            }

            cacheMap = toMap;
        }

        currentFile = fileName;
    }

    /**
     * Both times start at 0, so the cache is clean until the first status change is recorded.
     */
    private boolean isDirty() {
        return statusChangeTime > savedTime;
    }

    /**
     * URIs whose download results this service waits for. The code never keeps an empty set: it
     * drops the set to null when the last URI is removed, and isPending treats null as nothing
     * pending.
     */
    private Set<String> pendingUrls;

    /**
     * ArraySet ignores duplicates. A URI added both by startDownload and again by its DOWNLOADING
     * broadcast is therefore stored once and removed once.
     */
    private void addPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(uri);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the notification once and reuses it for both the foreground notification and later
     * progress updates. The channel id "audio_cache" matches the channel that onCreate creates on
     * API 26 and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles the five FileDownloader broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFile or when the map already holds the URI. A download
     * tagged with another file therefore still updates the current map if that map has the entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.AUDIO_CACHE_FILENAME");
            // A result without a file name never counts as belonging to the current file.
            boolean isCurrentFile = fileName != null ? fileName.equals(currentFile) : false;

            if ("com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    // The status is set first, the URI is then marked pending, and the event is
                    // relayed with its target path.
                    if (isCurrentFile || cacheMap.containsItem(uri)) {

                        String path = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheState.DOWNLOADING);

                        // Adding the URI here lets the completion handlers below treat it as
                        // pending even if startDownload in this instance did not add it.
                        addPending(uri);

                        Intent data = new Intent();
                        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.DOWNLOADING");
                        data.addCategory("android.intent.category.DEFAULT");
                        data.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", uri );
                        data.putExtra("com.mivorio.dev295341.app393166.extra.TO_PATH", path );
                        broadcastManager.sendBroadcast(data);
                    }
                }

            }

            // Marks the entry available and DOWNLOADED, fires any autoplay intent, clears the
            // pending mark and rebroadcasts DOWNLOADED. The counter is lowered only when the URI
            // was pending or the result belongs to the current file.
            if ("com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    boolean wasPending = false;

                    if (isCurrentFile || cacheMap.containsItem(uri)) {

                        String path = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.TO_PATH");

                        cacheMap.setAvailable(uri, true);
                        cacheMap.setStatus(uri, CacheState.DOWNLOADED);

                        // The autoplay PendingIntent fires only when the flag is set and the
                        // intent is present. A PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // This is computed before the removal below, because isPending returns
                        // false once the URI has left the set.
                        wasPending = isCurrentFile || isPending(uri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // For example, with two downloads started the counter is 2. The first
                        // completion lowers it to 1, and the second lowers it to 0, which saves if
                        // the cache is dirty and removes the foreground notification.
                        if (wasPending) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so record it there
                    if (!isCurrentFile) {
                        // The updater receives every original extra plus the file name, KEY and
                        // PATH. This happens only when the name, URI and path are all non-empty.
                        String filePath = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {

                            Intent svcIntent = new Intent("com.mivorio.dev295341.app393166.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all extras keeps the autoplay flag and the PendingIntent
                                // with the request sent to the updater.
                                svcIntent.putExtras(intent.getExtras());
                            }

                            svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUDIO_CACHE_FILENAME", fileName);
                            svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.KEY", uri);
                            svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.PATH", filePath);

                            // The updater is started the same way as the saver, as a foreground
                            // service on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }


            }

            // Progress only updates the notification and does not change the map.
            if ("com.mivorio.dev295341.app393166.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isCurrentFile || cacheMap.containsItem(uri)) {

                        long read = intent.getLongExtra("com.mivorio.dev295341.app393166.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev295341.app393166.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.TO_PATH");
                        // Shows only the last path segment, taken after the last '/' or, failing
                        // that, the last '\'. For example, "/files/audio_cache/a.mp3" becomes
                        // "a.mp3", a path with no separator is shown whole, and a missing path
                        // shows as empty text.
                        if (path != null) {
                            String name = path;
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            if (pos >= 0) name = path.substring(pos + 1);
                            path = name;
                        } else {
                            path = "";
                        }

                        // Both byte counts default to 0 when missing. With both at 0, no progress
                        // bar is shown.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) read, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The status changes only when the result applies to the current map. The pending
            // cleanup below runs either way.
            if ("com.mivorio.dev295341.app393166.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isCurrentFile || cacheMap.containsItem(uri)) {

                        cacheMap.setStatus(uri, CacheState.CANCELLED);
                    }

                    // A result for the current file counts as pending even if its URI was never
                    // added. The clamp below keeps the counter from going under 0.
                    boolean wasPending = isCurrentFile || isPending(uri);

                    if (wasPending) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets ERROR on the entry when the result applies, then always runs the same pending
            // cleanup as the other outcomes.
            if ("com.mivorio.dev295341.app393166.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isCurrentFile || cacheMap.containsItem(uri)) {

                        cacheMap.setStatus(uri, CacheState.ERROR);

                        String errorType = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");

                        if (errorType != null && errorType.length() > 0) {
                            Intent data = new Intent();
                            data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.ERROR");
                            data.addCategory("android.intent.category.DEFAULT");
                            // When the downloader sends text, that text travels in the FILE extra.
                            // Without text, broadcastError sends an empty FILE extra instead.
                            data.putExtra("com.mivorio.dev295341.app393166.extra.FILE", errorType );
                            broadcastManager.sendBroadcast(data);
                        } else {
                            broadcastError();
                        }
                    }

                    // The same cleanup as for a completed download, but no DOWNLOADED event is
                    // sent.
                    if (isCurrentFile || isPending(uri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Sends an ERROR event whose FILE extra is empty and which has no message, for failures that
     * carry no details.
     */
    final void broadcastError() {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.ERROR");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.FILE", "" );
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Handles the results of the updater, which FileDownloaderReceiver starts when a download
     * belongs to another cache file. Each of the three outcomes lowers the counter only when its
     * KEY is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( "com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {

                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    String path = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only the pending branch changes
                    // pendingUrls and the counter, and it may end the foreground state.
                    if (isPending(uri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // A cancelled update sends no event of its own and only clears the pending state.
            if ( "com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {

                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            // Like a cancellation, a failed update only clears the pending state and sends no
            // event.
            if ("com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }

    }

    /**
     * Handles AudioCacheSaver results. Each outcome is ignored unless its name equals
     * savingFileName, so a result for a save that is no longer tracked changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the time the save started clears isDirty only for changes made
                    // before that save.
                    savedTime = saveStartTime;

                    Intent data = new Intent();
                    data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.SAVED");
                    data.addCategory("android.intent.category.DEFAULT");
                    data.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(data);

                    // Clearing the name lets the next startSaver call for the same file go out.
                    savingFileName = "";

                    // A name waiting in queuedFile is loaded now that no save is in flight.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // savedTime is left unchanged, so the cache stays dirty and the next
            // saveCacheIfChanged tries the save again.
            if ("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // As with a cancellation, the cache stays dirty. Only the generic error event is sent.
            if ("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate checks
     * them before registering and onDestroy checks them before unregistering.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional second recipient of item status changes, called by itemListener after it broadcasts
     * STATUS_CHANGE.
     */
    private CacheLoadCallback listener;

    /**
     * Handles AudioCacheLoader results in two modes. Merge-and-delete results come from loads
     * started by mergeAndDelete, and all other results come from loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // In merge mode, the loaded file's entries are combined with the current ones
                    // and the loaded file is then retired.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;

                        // A merge result naming the current file is dropped, so a file is never
                        // merged into itself.
                        if (!fileName.equals(currentFile)) {

                            // If no map is registered under the loaded name, nothing is merged and
                            // no LOADED event is sent.
                            AudioCacheMap fromMap = getCache(fileName);
                            if (fromMap != null) {

                                fromMap.deleteCallback = mapCallback;
                                fromMap.statusListener = itemListener;

                                // The current entries are merged into the loaded map. The loaded
                                // map then becomes the current map and replaces the old one under
                                // currentFile, so currentFile keeps its name and gains the loaded
                                // entries.
                                if (fromMap != cacheMap && cacheMap != null) {
                                    //Re-use files already cached
                                    fromMap.merge(cacheMap);
                                }
                                cacheMap = fromMap;
                                putCache(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs as a background task.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {

                                        @Override
                                        public final void onComplete(boolean result) {
                                            // The result of deleting the merged file is ignored
                                        }
                                    }).execute(path);
                                }

                                // Flagging the name and dropping its registry entry keep later
                                // mergeAndDelete calls from loading it again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }

                        // Marks the cache dirty so the merged entries get saved later. LOADED
                        // carries the merged file's name.
                        if (merged) {
                            statusChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only when it is for the current file. Results
                        // for any other name leave the service state unchanged.
                        if (fileName.equals(currentFile)) {
                            switchToCache(fileName, true);

                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            // The time is set after the switch so the adopted map counts as
                            // changed since the last save.
                            statusChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }

            // A cancelled load is reported only when it matches the load in flight, and that load
            // is then cleared.
            if ("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            // In merge mode a missing file is only flagged, so it is not requested again. In
            // normal mode it is reported as an error for the load in flight.
            if ("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }

            // Merge-mode load errors are dropped without flagging the name, so a later
            // mergeAndDelete call for it tries again.
            if ("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * broadcastManager has to be set first because every registration below uses it. The four
     * filters include the DEFAULT category so that incoming intents carrying that category still
     * match, because a filter matches only if it lists every category the intent has.
     */
    @Override
    public void onCreate() {
        super.onCreate();

            broadcastManager = LocalBroadcastManager.getInstance(this);
            // directory is a static field, so this one assignment sets the cache folder for every
            // AudioCacheMap.
            AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only on API 26 and later, and the builder's channel id
            // must match the one created here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "audio_cache";
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                // The channel uses low importance with hidden lock-screen content, no badge, no
                // lights and no vibration, so download progress stays quiet.
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);

                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);

                notificationManager.createNotificationChannel(channel);
            }

            // The EMPTY map is replaced with a real one before the listener is attached, so the
            // EMPTY map itself never gets a listener.
            if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
                cacheMap = new AudioCacheMap(mapCallback);
            }

            cacheMap.statusListener = itemListener;

            // Each receiver is registered only if its field is still null, so no receiver is
            // registered twice.
            if (downloaderReceiver == null) {
                IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADED");
                downloadFilter.addAction("com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADING");
                downloadFilter.addAction("com.mivorio.dev295341.app393166.FileDownloader.broadcast.PROGRESS");
                downloadFilter.addAction("com.mivorio.dev295341.app393166.FileDownloader.broadcast.CANCELLED");
                downloadFilter.addAction("com.mivorio.dev295341.app393166.FileDownloader.broadcast.ERROR");

                downloadFilter.addCategory("android.intent.category.DEFAULT");
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
                }
            }

            if (saverReceiver == null) {
                IntentFilter saveFilter = new IntentFilter("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.SAVED");
                saveFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.CANCELLED");
                saveFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheSaver.broadcast.ERROR");
                saveFilter.addCategory("android.intent.category.DEFAULT");
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, saveFilter);
                    // The tracked names start empty together with the registration, so no earlier
                    // name blocks a new request.
                    savingFileName = "";
                }
            }

            if (loaderReceiver == null) {
                IntentFilter loadFilter = new IntentFilter("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.LOADED");
                loadFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                loadFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.CANCELLED");
                loadFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheLoader.broadcast.ERROR");
                loadFilter.addCategory("android.intent.category.DEFAULT");
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                    loadingFileName = "";
                }
            }

            if (updaterReceiver == null) {
                IntentFilter updateFilter = new IntentFilter("com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.SAVED");
                updateFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.CANCELLED");
                updateFilter.addAction("com.mivorio.dev295341.app393166.AudioCacheUpdater.broadcast.ERROR");
                updateFilter.addCategory("android.intent.category.DEFAULT");
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, updateFilter);
                }
            }
    }

    /**
     * Returns a new binder wrapping this service on every bind. Clients use it to reach the public
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so that no results arrive during teardown. The callbacks
     * are then detached, because the map may still be reachable through the static caches after
     * the service is gone.
     */
    @Override
    public void onDestroy() {

            if (downloaderReceiver != null) {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }

            if (saverReceiver != null) {
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                // Resetting savingFileName also means the final saveCacheIfChanged below is not
                // skipped because of a save that is still in flight.
                savingFileName = "";
            }

            if (loaderReceiver != null) {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFileName = "";
            }

            if (updaterReceiver != null) {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }

            // The save result will arrive after the saver receiver is gone, so savedTime is not
            // updated for it.
            saveCacheIfChanged();

            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteCallback = null;
            }

            cacheMap = null;

            super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only start the service. SAVE_CACHE and
     * LOAD_CACHE default to currentFile when no name is given, DOWNLOAD passes its extras to
     * startDownload, and DELETE passes its URI to deleteFromCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent whose action is set. Actions that are not listed fall through
        // to the return.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            // Forces the save unless ONLY_IF_CHANGED is set. For example, ONLY_IF_CHANGED true
            // with a clean cache saves nothing, while the flag absent always saves.
            boolean force = !intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.ONLY_IF_CHANGED", false);

            if (force || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.OVERWRITE", false);

            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, force, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev295341.app393166.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        // With START_NOT_STICKY the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Saves unconditionally under the given name with the current map. startSaver ignores an empty
     * name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Expects a non-null name. It does nothing for an empty name or the name already selected.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFile)) {
                    // When switching away from a selected file, its map is registered and saved
                    // before the switch. Without merge, the new file does not inherit the old
                    // file's entries.
                    if (currentFile != null && currentFile.length() > 0) {
                        putCache(currentFile, cacheMap);

                        saveCache(currentFile);

                        switchToCache(fileName, false);
                    } else {
                        // When no file was selected yet, entries added before the selection are
                        // carried into the chosen file.
                        switchToCache(fileName, true);
                    }
                }
            } else {
                // cacheMap is null only after onDestroy, so there is nothing to carry over.
                switchToCache(fileName, false);
            }
        }
    }

    /**
     * Asks the loader to load another file in merge mode. The outcome is handled by the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {

            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // Files flagged as not found and the current file are skipped. For example, after a
            // FILE_NOT_FOUND result in merge mode for "b", calling mergeAndDelete("b") does
            // nothing.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);
                svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.MERGE_AND_DELETE", true);
                startService(svcIntent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the URI is in the cache, even when the path is
     * empty or the background delete later fails. It returns false otherwise.
     */
    public final boolean deleteFromCache(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cacheMap.isInCache(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {

                        File file = new File(path);
                        if (file.exists()) {
                            // The callback keeps the map the file belonged to, so it updates that
                            // map even if cacheMap changes before the delete completes.
                            final AudioCacheMap map = cacheMap;
                            new DeleteFileTask(new DeleteFileTask.Callback() {

                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        map.setAvailable(uri, false);
                                        map.setStatus(uri, CacheState.READY);
                                        AudioCacheService.this.broadcastDeleted(uri, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);

                            return true;
                        } else {
                            // When the file is already gone, the entry is reset right away and no
                            // DELETED event is sent.
                            cacheMap.setAvailable(uri, false);
                            cacheMap.setStatus(uri, CacheState.READY);
                            return true;
                        }
                    }
                    // An entry with an empty path is reported as handled without any change.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tells listeners that a cached file was removed, with the URI in FROM_URI and the file path
     * in TO_PATH.
     */
    final void broadcastDeleted(String uri, String path) {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.DELETED");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", uri);
        data.putExtra("com.mivorio.dev295341.app393166.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(data);
    }

    /**
     * The message goes into ERROR_MESSAGE and the first argument goes into FILE. mapCallback and
     * deleteFromCache pass a URI as that first argument.
     */
    final void broadcastErrorMessage(String fileName, String message) {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.ERROR");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE", message );
        data.putExtra("com.mivorio.dev295341.app393166.extra.FILE", fileName );
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Sent both after a normal load of the current file and after a merge, each time with the
     * loaded file's name.
     */
    final void broadcastLoaded(String fileName) {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.LOADED");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Shared by cancelled saves and cancelled loads, which both carry the file name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.CANCELLED");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(data);
    }

    /**
     * The first argument goes into FROM_URI. Every caller passes the downloaded URI there.
     */
    final void broadcastDownloaded(String fileName, String path) {

        Intent data = new Intent();
        data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.DOWNLOADED");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", fileName);
        data.putExtra("com.mivorio.dev295341.app393166.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file
     * present, or when it is handed to FileDownloader. It returns false when there is no map, the
     * URI is empty, or caching is disabled.
     */
    public final boolean startDownload(String uri, boolean force, boolean autoPlay, PendingIntent pendingIntent) {

        boolean result = false;

        // A pending URI returns at once, so a repeated request neither starts a second download
        // nor raises the counter.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null) {

            if (uri != null && uri.length() > 0) {

                boolean exists = false;
                String path = "";

                // With force set, the cache lookup is skipped and the URI is downloaded again even
                // if it is already cached.
                if (!force && cacheMap.isInCache(uri)) {

                    exists = true;
                    path = cacheMap.getPath(uri);
                    File file = new File(path);
                    // An entry whose file no longer exists is downloaded again. For example, a
                    // cached URI whose file was removed outside the map falls through to the
                    // download branch.
                    if (!file.exists()) {
                        exists = false;
                    }
                }

                // A cache hit resets the status to READY, sends ALREADY_IN_CACHE with the stored
                // path, and fires the autoplay intent when one was asked for.
                if (exists) {
                    cacheMap.setStatus(uri, CacheState.READY);

                    Intent data = new Intent();
                    data.setAction("com.mivorio.dev295341.app393166.AudioCache.broadcast.ALREADY_IN_CACHE");
                    data.addCategory("android.intent.category.DEFAULT");
                    data.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", uri);
                    data.putExtra("com.mivorio.dev295341.app393166.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(data);
                    if (autoPlay && pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    result = true;
                } else {
                    // With caching disabled, nothing is queued and the method returns false.
                    if (CacheSettings.isCacheEnabled()) {
                        // cancelDownload acts only on QUEUED or DOWNLOADING entries, so a freshly
                        // queued URI can be cancelled before the downloader reports anything.
                        cacheMap.setStatus(uri, CacheState.QUEUED);

                        // Ensures the cache directory exists before a path inside it is created.
                        // The result of mkdirs is not checked.
                        File file = new File(cacheMap.getDirectory());
                        file.mkdirs();

                        // The new path is stored in the map, and the TO_PATH extra below is read
                        // back from the map.
                        path = cacheMap.createPath(uri);

                        cacheMap.setPath(uri, path);

                        Intent svcIntent = new Intent(this, FileDownloader.class);
                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", uri);

                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.TO_PATH", cacheMap.getPath(uri));
                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.ACCEPT_HEADER", "audio/*");

                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", autoPlay);
                        // The current file name lets FileDownloaderReceiver tell whether a result
                        // belongs to the file selected when it arrives.
                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUDIO_CACHE_FILENAME", currentFile);

                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", pendingIntent);
                        }

                        // The request always carries OVERWRITE false. force only decides whether
                        // the cache check above is skipped.
                        svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.OVERWRITE", false );

                        //Mime types that will cause a failure
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                        unacceptableMimeTypes.add("text/html");
                        svcIntent.putStringArrayListExtra("com.mivorio.dev295341.app393166.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // Only a URI handed to FileDownloader raises the counter, enters the
                        // foreground and is added to pendingUrls.
                        ++activeDownloads;
                        // The notification id here is the one used for progress updates, so
                        // progress replaces this notification's content.
                        startForeground(R.id.audio_download_notification,
                                getNotificationBuilder().setContentText("").build());

                        // The URI is marked pending right after the request is sent, so a second
                        // startDownload for it returns at the check at the top.
                        startService(svcIntent);

                        addPending(uri);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only sends the cancel request. Status, pending and counter changes happen when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String uri) {

        if (cacheMap != null && uri != null && uri.length() > 0) {

            CacheState status = cacheMap.getStatus(uri);
            // Entries in any other state have no download to cancel, so nothing is sent.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent svcIntent = new Intent("com.mivorio.dev295341.app393166.FileDownloader.action.CANCEL",
                                                null, getApplicationContext(), FileDownloader.class);
                svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", uri);
                svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.TIMESTAMP", System.currentTimeMillis());

                // Carries the current file name, like the original download request.
                svcIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(svcIntent);
            }
        }
    }

    /**
     * Starts a download with no forced refetch and no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * The accessors below fall back when cacheMap is null, which happens after onDestroy: an empty
     * item, false, an empty path, and no change for the setters.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap == null) {
            return CacheItem.empty();
        }

        return cacheMap.getItem(uri);
    }

    public final boolean containsItem(String uri) {

        if (cacheMap == null) {
            return false;
        }

        return cacheMap.containsItem(uri);
    }

    public final boolean isInCache(String uri) {

        if (cacheMap == null) {
            return false;
        }

        return cacheMap.isInCache(uri);
    }

    public final String getPath(String uri) {

        if (cacheMap == null) {
            return "";
        }

        return cacheMap.getPath(uri);
    }

    /**
     * Setters pass straight through to the current map, so each change reaches itemListener only
     * through that map's own status reporting.
     */
    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(uri, available);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }
}
