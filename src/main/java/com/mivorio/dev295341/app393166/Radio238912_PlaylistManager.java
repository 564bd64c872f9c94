/*
 * An IntentService that loads, expands and saves the shared playlist, working through LOAD, EXPAND
 * and SAVE intents one at a time on its worker thread and reporting each outcome as a
 * LocalBroadcastManager broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading/isSaving/isExpanding queries can read it from
 * any context without the service running. The static currentPlaylist links the actions: LOAD or
 * setCurrentPlaylist fill it, EXPAND replaces it with its expanded form, and SAVE writes it out.
 * CANCEL is caught in onStartCommand on the main thread and stops the loader or expander held in
 * the volatile fields.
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

public class Radio238912_PlaylistManager extends IntentService {
	/**
	 * CANCEL is handled in onStartCommand; LOAD, EXPAND and SAVE are dispatched in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only through localBroadcastManager; NOT_LOADED and ERROR carry the current status name
	 * in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID";
	
	// local extra
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * A LOAD intent without this extra falls back to DEFAULT_MAX_AGE.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// local preferences
	private static final String PREFERENCES = "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(); getStatus turns it back into the enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND write it, EXPAND and SAVE read
	 * it, and setCurrentPlaylist lets other classes seed it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so later intents in the same instance are also treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running jobs are kept in fields so onStartCommand and onDestroy, on the main thread, can
	 * cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Assigned in onCreate; every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager = null;
	
	public Radio238912_PlaylistManager() {
		super("Radio238912_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent addressed to this service, so it reaches onHandleIntent as a LOAD.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238912_PlaylistManager.class);
		
		/* Specify the filename we'd like to load from */
		intent.putExtra(EXTRA_FILENAME, filename);

		/* A max age of 0 disables the staleness check */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only if the load succeeded and the file is young enough; otherwise
	 * returns null. Example: with maxAge 86,400,000 and a file modified 90,000,000 ms ago, the
	 * result is STALE. A negative age (modified time in the future) is also stale unless maxAge <=
	 * 0. A cancelled load with no exception leaves the status at LOADING; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before loading starts, so a file stamped during the load gives
				// a negative age and counts as stale.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about a fresh playlist; a stale, missing or
						// failed load returns null without notifying it.
						AudioService.onPlaylistLoaded(result);					
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error. The new loader replaces the loader field, so a cancel or onDestroy now
	 * sees the saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			boolean error = false;
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
			
			if(error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				localBroadcastManager.sendBroadcast(intent);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status currently held in the field, so callers set the final status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a service instance. A
	 * missing key gives UNKNOWN; valueOf would throw on a name that is not an enum constant, but
	 * only setStatus writes this key.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that
	 * onHandleIntent is still running. The intent is still passed to super, where it is queued and
	 * later ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();				
			}
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched; in any other state a pending or running
		// loader is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
				
		super.onDestroy();
	}
		
	/**
	 * Runs on the single worker thread, one intent at a time in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty filename goes from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The expander check also catches a cancelled expander left over from an
					// earlier EXPAND in this instance.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// currentPlaylist is updated before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
													
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {						
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation overrides whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field; the expansion works on this one object even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
								
				if(playlist != null) {
					Playlist expandedPlaylist = null;
					
					final String playlistId = playlist.id;
					// These ids default to 0. Resources.getStringArray throws NotFoundException
					// for an id with no resource, so EXPAND intents must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check when the flag is set; savePlaylist then
					// ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
										
					// This is checked before any resources are read, so a CANCEL received earlier
					// skips the expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();
						
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								expandedPlaylist = 
									expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread while expand() runs; that
					// outcome takes precedence over the result of build().
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save, so SAVE intents that follow also write
							// the expanded form.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, or the filename is null or
				// empty, savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
