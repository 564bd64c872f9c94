/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and also in SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * it from any context without a service instance. The last loaded or expanded playlist is kept in
 * a static field: expansion reads it, saving writes it out, and other code can read or replace it
 * through the static getter and setter. A cancel intent is handled in onStartCommand on the main
 * thread. It marks the active loader or expander as cancelled while the worker thread is still
 * busy, and onHandleIntent checks those marks after each load or expansion.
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
import java.util.concurrent.TimeUnit;

public class Radio238919_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy change these objects from the main thread
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The broadcast methods copy this value into EXTRA_STATUS, so a status has to be set before
	 * broadcastError or the not-loaded broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand; it is checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelRequested;
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app393166.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String STATUS_SHARED_PREFERENCES = "com.mivorio.dev295341.app393166.Radio238919.PlaylistManager";
	private static final String STATUS_SHARED_PREFERENCES_NAME = "STATUS";
	
	public Radio238919_PlaylistManager() {
		super("Radio238919_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit intent for this service. Because the max age is 0, the staleness check in
	 * loadPlaylist never applies to it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238919_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Always load playlists, ignoring their age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	/**
	 * Returns null if the load is cancelled, fails, finds a stale playlist, hits a missing file or
	 * throws an IOException. The cancelled path leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		
		// Kept in the field, not a local, so a cancel arriving on the main thread can mark this
		// same loader as cancelled while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// The clock is read before loading, and age is the time since the loader's timestamp.
			// For example, with the one-day default of 86400000 ms and a timestamp two days old,
			// age is 172800000, so the result is STALE. A timestamp in the future gives a negative
			// age and is also STALE.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled()) {
				return null;
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			long age = now - playlistLoader.timestamp;
			if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
				// The loaded playlist is stale so nullify it then leave.
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				return playlist;
			}

			// Only a fresh, uncancelled and successful load reaches this point and tells
			// AudioService.
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves this loader running instead of marking it
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
	
		// The loader is built around the playlist to be written and stored in the shared field,
		// the same as for a load.
		playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a later getStatus call from another component already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor spe = sharedPreferences.edit();
			if (spe != null) {
				spe.putString(STATUS_SHARED_PREFERENCES_NAME, status.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so it works without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here, and in isSaving too, because an expansion can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not a PlaylistStatus constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_SHARED_PREFERENCES_NAME)) {
				String value = sharedPreferences.getString(STATUS_SHARED_PREFERENCES_NAME, PlaylistStatus.UNKNOWN.name());
				lastStatus = PlaylistStatus.valueOf(value);
			}
		}
		
		return lastStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the default maximum age is one day. A value of 0 or less
			// turns off the staleness check.
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// This check comes after loadPlaylist, so a cancel replaces whatever status the load
			// set with CANCELLED_LOADING.
			if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent i2 = new Intent();
					i2.setAction(BROADCAST_PLAYLIST_LOADED);
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					i2.putExtra(EXTRA_FILENAME, filename);
					i2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i2);
				}
			} else {
				// The status extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent i2 = new Intent();
				i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i2.addCategory(Intent.CATEGORY_DEFAULT);
				i2.putExtra(EXTRA_STATUS, status.name());
				i2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i2);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is read once into a local, so the whole expansion works on one
			// playlist even if setCurrentPlaylist is called meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// A missing resource id extra comes through as 0. The four string arrays are passed to
			// expand together.
			final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns the save off. A null filename with the flag set still calls
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;

			// A do-while(false) block lets each break skip the rest of the steps and leave
			// expandedPlaylist null, which leads to ERROR_EXPANDING below.
			do {
				// A cancel requested before expanding ends the request here.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (playlist == null) {
					break;
				}
				
				Resources r = getResources();
				if (r == null) {
					break;
				}

				// Kept in the field so onStartCommand or onDestroy can cancel this same expander.
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander == null) {
					break;
				}
				
				String[] files = r.getStringArray(fileRes);
				String[] titles = r.getStringArray(titleRes);
				String[] descriptions = r.getStringArray(descriptionRes);
				String[] types = r.getStringArray(typeRes);
				// The new playlist takes its description, image, author and link from the source
				// playlist.
				playlistExpander.description = playlist.description;
				playlistExpander.imageUrl = playlist.imageUrl;
				playlistExpander.author = playlist.author;
				playlistExpander.link = playlist.link;
				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
			} while (false);
			
			// A cancel made while expand() was running is noticed only here, after the block.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					Intent i2 = new Intent();
					i2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes the current one before its id is broadcast,
					// and before the optional save writes it out.
					currentPlaylist = expandedPlaylist;
					i2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i2);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if its input is invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
