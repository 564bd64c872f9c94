/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences. The static isLoading, isSaving and isExpanding read the
 * persisted copy, so they need no running service. A successful load or expand stores its playlist
 * in a static field that later EXPAND and SAVE requests work on. Cancel intents are caught on the
 * main thread in onStartCommand, and onHandleIntent checks for cancellation after the work
 * returns.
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

public class Radio238920_PlaylistManager extends IntentService {
    /**
     * Actions routed by onHandleIntent, except ACTION_CANCEL, which takes effect in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus stores the status enum name and getStatus reads it
     * back.
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys or
     * the preferences name, which use other prefixes.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.";
    }
    /**
     * onHandleIntent and broadcastError copy this field into broadcasts, so each path calls
     * setStatus before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates and uses these while onStartCommand and onDestroy
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE use whatever the last
     * successful LOAD, EXPAND or setCurrentPlaylist stored.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check and accept the file however old it is;
     * the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context c, String file) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio238920_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, file);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * EXPANDING counts as both loading and saving. All three queries read the persisted status,
     * which keeps the last value written even after the service is gone.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus response = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            response = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return response;
    }

    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public Radio238920_PlaylistManager() {
        super("Radio238920_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can cancel work that onHandleIntent is still doing on the
        // worker thread. The cancel intent is still passed to super, and onHandleIntent ignores
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. A null filename has no extra and an empty
                // one has an empty extra, because broadcastError skips only null.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked only after loadPlaylist returns, so any of the three cancellation
                    // signals discards a playlist that did load.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted first, so isLoading, isSaving and isExpanding all report true until a
                // final status is written.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Local snapshot of the static field, so the whole expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistID = oldPlaylist.id;
                    // Read resource IDs and options from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save follows only if the extra is true and the filename is not "". A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent stops it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander copies id, name, author, description, link and
                                // imageUrl from the old playlist. expand then takes the four
                                // resource arrays, and the builder it returns produces the new
                                // playlist.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.link = oldPlaylist.link;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    Playlist.PlaylistExpander newPlaylistBuilder = playlistExpander.expand(files, titles, descriptions, trackTypes);
                                    newPlaylist = newPlaylistBuilder.build();
                                }
                            }
                        }
                    }
                    // The expander's own cancel flag outranks a playlist that was built; the
                    // instance-wide cancelled flag is not rechecked here.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist, before the static field is replaced
                        // below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same intent on the same thread. Status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a SAVED or
                            // ERROR broadcast follows the EXPANDED one.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null one ends as ERROR_SAVING inside
                // savePlaylist.
                Playlist p = currentPlaylist;
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * LOADING unchanged if the loader was cancelled without failing. The new loader goes into the
     * field so the cancel paths can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist response = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // With a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the age
                // exceeds the limit and the status becomes STALE. A timestamp in the future gives
                // a negative age, which also counts as stale unless the max age is 0 or less.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = nowMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        response = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(response);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return response;
    }

    /**
     * Wraps the playlist in a new loader kept in the field. onDestroy leaves it running while the
     * status is SAVING. Success gives SAVED and a SAVED broadcast with the filename. A null
     * playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is whatever status was last set, so callers set it first. The filename and
     * id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the calling thread, so a later getStatus from any component
     * sees this value once setStatus returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SHARED_PREFS_STATUS, s.name());
                edit.commit();
            }
        }
}
}
