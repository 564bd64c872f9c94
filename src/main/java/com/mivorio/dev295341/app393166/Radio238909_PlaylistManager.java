/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread. It
 * reports each result through local broadcasts and saves a status name in private shared
 * preferences, which other components read through the static `isLoading`, `isSaving` and
 * `isExpanding` queries. The latest loaded or expanded playlist is kept in a static field: EXPAND
 * and SAVE work on that field, so a load or `setCurrentPlaylist` has to come first. CANCEL is
 * handled on the main thread in `onStartCommand`, because queued intents wait behind the running
 * job. It sets the volatile flags and states that the worker checks after loading or expanding,
 * then stops the service.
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

public class Radio238909_PlaylistManager extends IntentService {

    /**
     * Extras are used both in request intents and in outgoing broadcasts, so receivers read
     * filename, status and playlist id with these same keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app393166.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = "com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast names reuse the action prefix, giving every action and broadcast string one common
     * namespace.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The status is stored under `PRE_STATUS` in this preferences file as the enum constant's
     * `name()`, and `getStatus` turns it back into the enum.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev295341.app393166.Radio238909.PlaylistManager";
    private static final String PRE_STATUS = "STATUS";

    /**
     * Static so that it outlives each service instance and can be reached through
     * `getCurrentPlaylist`/`setCurrentPlaylist` without binding to the service.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because `onStartCommand` and `onDestroy` run on the main thread,
     * while `onHandleIntent` reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by CANCEL; nothing in this class clears it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its current
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an {@code Intent} for passing to {@link Context#startService(android.content.Intent)} to load a playlist.
     * @param context The context, for constructing the {@code Intent}.
     * @param filename The path and filename of the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service class with the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238909_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age limit
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file.
     * @param filename The path and filename of the playlist.
     * @param maxAge Only load playlist if file is less than this old, or ignore if not positive.
     * @return The playlist, or null if error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the load completes without cancel or failure and the file
        // is not too old. Every other outcome leaves null and records why in the status, except a
        // cancel, which `onHandleIntent` detects afterwards.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from this instant. Example: with maxAge 86400000 and a
                // timestamp 90000000 ms earlier, age 90000000 exceeds maxAge, so the status
                // becomes STALE and null is returned. A negative age (a timestamp later than now)
                // is also STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a new status here; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // `AudioService` is told about the new playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the prefix that is used in Intents.
     * @return The prefix that is used in Intents.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio238909_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist to the given file, broadcasting an error on failure.
     * @param playlist The playlist.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example SAVE before any load), or a null or empty filename, skips
        // the save and falls through to ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing `loader` with a saving loader matters for `onDestroy`, which leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the ERROR_SAVING path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save status
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PRE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends error broadcast.
     * @param filename The filename, or null.
     * @param playlistId The playlist ID, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status `setStatus` last stored, so callers set the specific error status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as loading here and also as saving in `isSaving`, because an expand may
        // end with a save.
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has ever been stored. Stored strings come only from
        // `setStatus`'s `name()`, so `valueOf` maps them back to constants.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PRE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PRE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio238909_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Radio238909_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A pending or running load is marked CANCELLED,
        // and an active expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, before `super` queues it. The queued
            // copy then reaches `onHandleIntent`, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for `onHandleIntent` on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything else, so `isLoading` reports true for the
                // whole job, including when the filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to one day (86400000 ms).
                // `createLoadIntent` passes 0, which turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: any of the three cancel
                    // signals gives CANCELLED_LOADING and an error broadcast, even if a playlist
                    // was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save current playlist
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that `loadPlaylist` left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds a new playlist from the current one; if there is none, the job
                // ends with ERROR_EXPANDING and no playlist id.
                final Playlist prevPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (prevPlaylist != null) {
                    final String playlistId = prevPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A save is requested only when the flag is true and the filename is not
                    // empty. A missing filename still passes this test, and `savePlaylist` then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // A cancel that arrived before expansion starts ends the job here, without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    } else {
                        if (prevPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the previous playlist's id and name, and its
                                // description, image, author and link are copied below, so the
                                // expanded playlist keeps that metadata.
                                expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = prevPlaylist.description;
                                    expander.imageUrl = prevPlaylist.imageUrl;
                                    expander.author = prevPlaylist.author;
                                    expander.link = prevPlaylist.link;
                                    // The four arrays are passed in this fixed order: files,
                                    // titles, descriptions, track types.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel raised while `expand` was running, for example from
                    // `onDestroy` or CANCEL.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Broadcast
                            setStatus(PlaylistStatus.EXPANDED);
                            // `AudioService` receives the previous playlist, before
                            // `currentPlaylist` is replaced below.
                            AudioService.onPlaylistExpanded(prevPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save current playlist
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. `savePlaylist` then sets
                            // SAVING and finally SAVED or ERROR_SAVING, which replaces EXPANDED as
                            // the stored status.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored now so `isSaving` is true at once; `savePlaylist` sets it again
                // only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancellation is done from onStartCommand, because intentService queues multiple commands
            }
        }
    }
}
