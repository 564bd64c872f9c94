/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist links the requests:
 * LOAD replaces it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it
 * to a file. Each step records its status both in a volatile field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A CANCEL intent is handled in onStartCommand before it is queued: it sets a flag and
 * cancels the current loader or expander, so the running request stops early.
 */
package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio238915_PlaylistManager extends IntentService {

    /**
     * Static, so it is not tied to one service instance; set by LOAD, EXPAND or
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every result and error broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread; it is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader         loader;
    private volatile Playlist.PlaylistExpander       expander;
    /**
     * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus                  status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread; LOAD checks it after loading and EXPAND checks it
     * before building the expander.
     */
    private volatile boolean cancelled = false;

    public Radio238915_PlaylistManager() {
        super("Radio238915_PlaylistManager");
    }

    /**
     * Create an intent for this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so it reaches this service with the LOAD action
        // whatever the filters.
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.LOAD", null, context, Radio238915_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    /**
     * Returns true if this service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // readStatus reads the persisted value, so the answer reflects the last setStatus call
        // even when no service instance is running.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if this service is loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is saving a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return the prefix that used on actions for this service.
     */
    public static String getActionPrefix() { return "com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.";}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any request is handled, since onHandleIntent and its helpers send
        // every result through broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is the one savePlaylist created, so it is not marked
     * cancelled; an expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel loading the playlist
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // Cancels by writing the loader's state field directly rather than through a
                // method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Cancel expanding the playlist
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order, and dispatches on the
     * action string. Each branch sets an in-progress status first and a final status later, then
     * broadcasts LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the filename is checked, so isLoading reports true from this point
                // on.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");

                // Intents built by createLoadIntent always carry 0, so this default of 86400000 ms
                // (24 × 60 × 60 × 1000) applies only to LOAD intents that lack the extra.
                long maxAge = intent.getLongExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // Default: 1 day
                // A missing or empty filename ends with ERROR_LOADING and an ERROR broadcast; when
                // the name is null the broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a CANCEL that arrives during the load is
                // caught here; the expander test sees an expander left by an earlier EXPAND on
                // this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Use loaded playlist (if any)
                if (playlist != null) {

                    // Post results back to main thread
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;

                        doneIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
                        doneIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(doneIntent);
                    }

                } else {

                    // Return error
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, for example STALE or NOT_FOUND,
                    // so receivers can tell why nothing was loaded.
                    errorIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(errorIntent);
                }

            } else if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Use current playlist
                Playlist unexpandedPlaylist = currentPlaylist;
                // With no current playlist there is nothing to expand: the status becomes
                // ERROR_EXPANDING and the ERROR broadcast has neither a filename nor an id.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // Kept in its own variable so the later error broadcasts can name the playlist.
                String unexpandedPlaylistId = unexpandedPlaylist.id;

                // Each of the four resource extras defaults to 0, so all four must hold valid
                // string-array resource ids, or getStringArray throws Resources.NotFoundException.
                int files_res = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpanding = false;
                // Only a non-empty filename lets the caller's save flag count; a null filename
                // still reads the flag, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Use expander to expand the playlist
                if (cancelled) {
                    // A cancel that arrived before expansion began stops here, and the current
                    // playlist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Each request builds a new expander in the field, so onStartCommand and
                        // onDestroy can cancel this one.
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.name);

                        if (expander != null) {
                            // Read the track arrays from resources
                            String[] files = res.getStringArray(files_res);
                            String[] titles = res.getStringArray(titles_res);
                            String[] descriptions = res.getStringArray(descriptions_res);
                            String[] track_types = res.getStringArray(track_types_res);

                            // Provide expander with information from the unexpandedPlaylist
                            expander.description = unexpandedPlaylist.description;
                            // The expander constructor takes only the id and name, so the
                            // remaining metadata is copied over by hand.
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.author = unexpandedPlaylist.author;
                            expander.link = unexpandedPlaylist.link;

                            // build is called on the value that expand returns, and its result
                            // becomes the expanded playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Check if expanding was cancelled before reading result
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                // Use expanded playlist (if any)
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Report to audio service that the playlist has been expanded
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    // Post results back to main thread
                    if (expandedPlaylist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers read
                        // the expanded version.
                        currentPlaylist = expandedPlaylist;

                        doneIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcaster.sendBroadcast(doneIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or ERROR, and the final status is SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // Save the expanded playlist to the given file
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Also reached when getResources returns null, since no expansion is attempted
                    // then.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }

            } else if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE always writes currentPlaylist; a null playlist or a missing filename is
                // rejected inside savePlaylist with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Use current playlist
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread when the intent arrives, before super queues it, so a CANCEL takes
     * effect while an earlier request is still running in onHandleIntent; the queued CANCEL does
     * nothing there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Force the loader to cancel all tasks
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Force the expander to cancel all tasks
                if (expander != null) {
                    expander.cancel();
                }

                // Stop running and clean up (before another task is started)
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds, is not cancelled and is fresh; otherwise it
     * returns null and sets ERROR_LOADING on failure or IOException, STALE when too old and
     * NOT_FOUND when the file is missing. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist asyncPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        } else {
            try {
                // Taken before the load starts, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                // Load playlist file
                loader.load(this, filename);

                // Stop if loading was cancelled
                if (loader.isCancelled()) {
                    return null;
                } else if (loader.hasFailed()) {
                    // Handle failure to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Playlists older than the maximum age are stale
                long age = now - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // 90000000 exceeds the limit, so the playlist is STALE; a timestamp in the future
                // gives a negative age and is also STALE; maxAge 0 skips the test.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Read the loaded playlist
                asyncPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Report to audio service that the playlist has been loaded
                AudioService.onPlaylistLoaded(asyncPlaylist);

            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return asyncPlaylist;
    }

    /**
     * Writes through a new loader that wraps the playlist; on success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field while the status is SAVING, so onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent doneIntent = new Intent();
                doneIntent.setAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_SAVED");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(doneIntent);
                // Returning here skips the error handling below, which every failure path reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Handle errors (default)
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
