/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a longer playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as local broadcasts. Each status is
 * kept in a field and also written to private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding can read it from any component. The static currentPlaylist links the actions: a
 * successful load or expand sets it, and expand and save read it, so they need a prior load or a
 * setCurrentPlaylist call. A CANCEL intent is handled at once in onStartCommand, and the worker
 * checks the flags it sets.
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

public class Radio238921_PlaylistManager extends IntentService {

    /**
     * Status lives under this preferences file and key; setStatus writes the enum name and
     * getStatus parses it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev295341.app393166.Radio238921.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app393166.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a file
     * of any age.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null,
                context, Radio238921_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
     * onDestroy read them on the main thread to cancel work. loader holds the load loader during a
     * load and the save loader during a save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller that checks either
     * one sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored text always comes from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

		return status;
	}

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public Radio238921_PlaylistManager(){
		super("Radio238921_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader is left alone while the status is SAVING, because during a save the loader
		// field holds the save loader. An unfinished load or expansion is cancelled when the
		// service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued for
     * onHandleIntent, so CANCEL takes effect while a load or expand is still running on the worker
     * thread. The intent is still passed on to super, and onHandleIntent later ignores CANCEL
     * because no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Each branch first sets a status, so isLoading, isSaving and
     * isExpanding answer correctly while it works. Each of the three actions ends in a broadcast:
     * a success broadcast, PLAYLIST_NOT_LOADED, or BROADCAST_ERROR carrying the status that
     * explains the failure.
     */
    @Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			final String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename as given.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked three ways: the CANCEL flag, the loader's own state
                    // and the expander's state. Any one of them turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcasts the Intent to receivers in this app.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getCurrentPlaylist already gets this playlist.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // A null playlist that was not cancelled carries the status that
                            // loadPlaylist left. That is STALE when the file is older than the
                            // maximum age, NOT_FOUND when it does not exist, or ERROR_LOADING.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so a concurrent setCurrentPlaylist cannot change
                // the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Missing ids default to 0, so callers must supply all four array ids before
                    // getStringArray is reached.
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than empty. A null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the action here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs. It takes the source's id and name, and the lines
                            // below copy its image, link, description and author.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                this.expander.link = sourcePlaylist.link;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.author = sourcePlaylist.author;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, since a cancel may have been issued while
                    // expand ran.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service is handed the source playlist before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (expandedPlaylist != null) {
                                // Broadcasts the Intent to receivers in this app.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }

                            // Runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion first and of the save, or of an ERROR_SAVING, afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
				}
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist sourcePlaylist = currentPlaylist;
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sourcePlaylist, filename);
            }
		}
	}

    // Loads the playlist from the given file, treating it as stale when it is older than
    // maxAgeMillisecs (a non-positive maximum age accepts any age)
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Only set by the failure paths; the success paths call setStatus directly.
        PlaylistStatus status = null;
        Playlist playlist = null;

        // Kept in the field so a CANCEL or onDestroy can cancel the load from the main thread.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the age. With the default of 86400000 ms, a file stamped 90000000 ms before now
                // has age 90000000, which is above the limit, so it is STALE and null is returned.
                // A timestamp in the future gives a negative age and is also STALE, unless the
                // maximum is 0 or less.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                // When the loader was cancelled without failing, no status is set here;
                // onHandleIntent sees the cancellation and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is announced to the audio service; a stale one is
                        // neither returned nor announced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not finish the write ends in ERROR_SAVING plus an error broadcast
     * carrying the filename: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist source, String filename) {
        boolean saved = false;

        if ((source != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the source; onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(source);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcasts the Intent to receivers in this app.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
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
     * Sends the current status name, so callers set the status first, as every call site here
     * does. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcasts the Intent to receivers in this app.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Updates the field and then writes with commit, which is synchronous, so a getStatus call
     * that follows reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
