/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action and
 * hands the work to loadPlaylist, the expander or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which keeps it in a field and also commits it to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding can read it from any ContextWrapper. A loaded
 * or expanded playlist goes into the static currentPlaylist, which EXPAND uses as its source and
 * SAVE writes out. CANCEL is acted on in onStartCommand so that it reaches a job that is already
 * running.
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

public class Radio238916_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and with callers through getCurrentPlaylist and
	 * setCurrentPlaylist. Within this class it is replaced only after a successful load or expand,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread. status mirrors the last value that
	 * setStatus persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio238916_PlaylistManager() {
		super("Radio238916_PlaylistManager");
	}

	public static String getActionPrefix() {
		return  "com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.";
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
	 * Without this extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.LOAD", null, context, Radio238916_PlaylistManager.class);
		i.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancelled
	 * reads set no status here, so status stays LOADING; failed ones set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maximumAge) {
		Playlist playlist = null;
		PlaylistStatus errorType = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// CANCELLED while the read runs on this thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before reading, so age is measured from when the load began. Example: a
				// maximum age of 86,400,000 and a timestamp saved three hours earlier give an
				// actualAge of 10,800,000, so the playlist is FRESH. A timestamp later than the
				// start gives a negative age, which counts as STALE.
				final long proposedAge = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !(loader.hasFailed())) {
					// A non-positive maximum age accepts a saved playlist of any age.
					final long actualAge = proposedAge - loader.timestamp;
					if ((maximumAge <= 0) || ((actualAge >= 0) && (actualAge <= maximumAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					errorType = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				errorType = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorType = PlaylistStatus.ERROR_LOADING;
			}
		}

		// Every error path sets errorType, and it is written here in a single status write after
		// the try.
		if (errorType != null) {
			setStatus(errorType);
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and announces PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * and an ERROR broadcast instead. The SAVING status set before the write is what stops
	 * onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left over from a load, so the cancel paths in onStartCommand and
		// onDestroy now see the saving loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);

			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists with commit(), which writes synchronously, so a static isLoading call made after
	 * this returns sees the new value. The stored string is status.name(), which readStatus turns
	 * back into the enum with valueOf.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR carrying the current status field, so callers must call setStatus with the
	 * failure first. filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus prefsStatus = readStatus(contextWrapper);
		return ((prefsStatus == PlaylistStatus.LOADING) || (prefsStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus prefsStatus = readStatus(contextWrapper);
		return ((prefsStatus == PlaylistStatus.SAVING) || (prefsStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus prefsStatus = readStatus(contextWrapper);
		return (prefsStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key has been written, for example before the service has
	 * handled any intent.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only while it is pending or running and no save is under way, so
		// destroying the service does not flag a loader that is in the middle of a save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.LOAD".equals(action)) {
			// LOAD sets LOADING up front, so isLoading reports true for the whole read, including
			// when the filename turns out to be missing.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");
			// Without the extra, the maximum age defaults to 24*60*60*1000 = 86,400,000 ms, which
			// is one day.
			final long maximumAge = intent.getLongExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maximumAge);
				// Cancellation is checked before the result, so a cancelled job reports
				// CANCELLED_LOADING even if a playlist came back.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ((playlist != null) && (playlist != null)) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful, uncancelled load.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					// The status extra carries why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a cancelled read.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Copied to a local so that a setCurrentPlaylist call during the expansion cannot
			// change which playlist is used as the source.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				final String sourcePlaylistId = sourcePlaylist.id;
				// Each resource id defaults to 0 when absent, and getStringArray is called with
				// whatever id arrives.
				int filesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");
				// Saving needs both the flag and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							// The four arrays go to expand in the order files, titles,
							// descriptions, track types. The source's description, image URL,
							// author and link are copied onto the expander before build.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// As in LOAD, a cancelled expander takes precedence over a playlist that was
				// built.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one, and it does
					// so before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so listeners see the expansion
					// before the SAVING and SAVED statuses.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");

			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class resets cancelled, so after a CANCEL this instance reports
				// later jobs as cancelled.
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
		// Every intent, CANCEL included, is handed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
