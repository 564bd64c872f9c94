/*
 * Shows a playlist of radio and audio tracks in a RecyclerView. Playback runs through a bound
 * AudioService, offline copies through a bound AudioCacheService, and loading, expanding and
 * saving through Radio238916_PlaylistManager. onCreate either builds the playlist from resource
 * arrays or asks the manager to load it; the manager's local broadcasts then install it, align it
 * with the service in applyPlaylist and refresh the list. onStart binds both services and
 * registers three local receivers, and onStop undoes this after saving. Ringtone requests first
 * pass a write-settings check and then a storage permission check, with the type and row held in
 * permissionType and permissionIndex.
 */
package com.mivorio.dev295341.app393166;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the row click and context-menu
 * listener that PlaylistAdapter calls back with a list position.
 */
public class Radio238916 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	* Request code for the write-settings screen.
 	*/
	private static final int SHOW_AUDIO_SETTINGS = 50;
	
	/**
	 * Dialog ids for showDialog: DIALOG_GET_TRACK_INFO is the progress dialog shown while info is
	 * fetched, and DIALOG_SHOW_TRACK_INFO is the result dialog filled from the trackInfo fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	// Context menu groups
	private static final int RINGTONE_MENU_GROUP = 1;
	/**
	 * Context menu entries use these values as group ids and the row position as item id, so
	 * onContextItemSelected switches on the group and reads the position back from getItemId.
	 * onItemContextMenu adds the offline entries with the literals 11, 12 and 19, which equal
	 * MENU_ITEM_PLAY_CACHED, MENU_ITEM_CACHE and MENU_ITEM_DELETE_CACHE.
	 */
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_GET_TRACK_INFO = 6;
	private static final int MENU_ITEM_PLAY_CACHED = 11;
	private static final int MENU_ITEM_CACHE = 12;
	private static final int MENU_ITEM_STOP_CACHING = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_TRACK = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REMOVE = 18;
	private static final int MENU_ITEM_DELETE_CACHE = 19;
	
	/**
	 * These request codes equal the ringtone types 1, 2 and 3 that requestStoragePermission passes
	 * to requestPermissions, so onRequestPermissionsResult can tell which sound the granted
	 * permission was for.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	
	private static final int PERMISSION_SET_ALARM = 3;
	
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000). It is sent as the maximum age of the saved
	 * playlist file when the playlist is loaded in onCreate.
	 */
	private static final long ONE_DAY = 86400000L;
	
	private static final String EVENT_TYPE = "Radio";
	
	/**
	 * Key in the getPrefs store; setRepeatMode writes the chosen mode's name under it.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Key in the getPrefs store for the playback order name; getPlaybackOrder reads it first, and
	 * setPlaybackOrder writes it.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	
	private static boolean enabled = true;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio238916_activity_title);
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives the manager's results. A loaded or expanded playlist replaces the current one,
	 * keeps the saved playback order, has its repeat mode reset to OFF, and goes back to the
	 * service if the service was using the old list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced. It is true when the service has no
				// playlist or holds the same list as the old one, so the new object must be handed
				// back to the service below.
				boolean wasPlaying = (audioService != null 
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio238916_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylist(playlist);
					refreshList();
					// A playlist loaded from file is saved again at once so the manager's copy
					// carries the order and repeat mode just applied. The expand branch does not
					// save, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylistState();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateProgress();
					// If the service was left paused on this list, the time text starts blinking,
					// just as AudioServiceReceiver does on a Paused state.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
				return;
			} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through expandPlaylist, which answers later with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio238916_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylist(playlist);
					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist came back, so the refresh spinner started by
				// expandPlaylist is always stopped once expansion ends.
				clearRefreshState();
				return;
			} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, since valueOf throws
				// IllegalArgumentException on any other text. Only ERROR_EXPANDING changes state,
				// by stopping the refresh spinner; save and load errors are ignored here.
				String s = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							clearRefreshState();
						}
						return;
						default: return;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache entry with the cache files on
	 * disk and with the player's state. It returns a Boolean telling whether any entry changed,
	 * and onPostExecute redraws the list only in that case. The activity field must be set before
	 * execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio238916 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The availability rule below follows these two flags. An available entry is
				// marked unavailable when onlyWiFi is false or its file is missing. A DOWNLOADED
				// entry that is not yet available becomes available when onlyWiFi is true and its
				// file exists; otherwise it drops back to NONE.
				boolean onlyWiFi = CacheSettings.isCacheEnabled();
				boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder item from
					// AudioItem.empty() is compared instead. The state updates further down also
					// require currentPlaylistPlaying, so no row of this list is treated as the one
					// playing.
					AudioItem currentItem = (currentPlaylistPlaying 
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so the cancel(true) in onStop
					// ends the pass between items rather than after the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.available) {
									if (!onlyWiFi || !isCacheFileReady(cacheItem.fileName)) {
										modified = true;
										activity.audioCacheService.setAvailable(fromUri, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onlyWiFi && isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// QUEUED entries start a download when autoDelete is true, but
								// only for downloadable items that are not live streams. An entry
								// still marked PLAYING or STREAMING is set to STOPPED when its
								// item is no longer the one playing in this list.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDelete && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylistPlaying || !isCurrent)) {
									modified = true;
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								}
							}
							
							// The playing item's entry mirrors the player: STREAMING or PLAYING
							// while it plays, depending on isStreaming, and PAUSED while paused. A
							// stopped player leaves the entry as the steps above set it.
							if (currentPlaylistPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the availability rule runs, since play
					// state cannot be read.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.available) {
									if (!onlyWiFi || !isCacheFileReady(cacheItem.fileName)) {
										modified = true;
										activity.audioCacheService.setAvailable(fromUri, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onlyWiFi && isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			// The task uses raw AsyncTask types, so the flag is boxed here and cast back to
			// Boolean in onPostExecute.
			return new Boolean(modified);
		}
		
		/**
		 * True only when the cache service is bound, the name is non-empty, and a file exists at
		 * the path the cache service gives for that name. A null or empty name counts as not
		 * ready.
		 */
		private boolean isCacheFileReady(String filename) {
			if (activity.audioCacheService != null) {
				if (filename != null && filename.length() > 0) {
					File file = new File(activity.audioCacheService.getPath(filename));
					if (file.exists()) {
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		protected final void onPostExecute(Object _modified) {
			Boolean modified = (Boolean) _modified;
			// A cancelled pass, or one that changed nothing, leaves the list alone to avoid a
			// needless redraw.
			if (!isCancelled() && modified) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Mirrors the service's broadcasts in the player controls. All of them are dropped while the
	 * service holds another playlist, so this screen never shows another list's progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) { // Sent when the audio player's state changes
				String s = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws on a missing or
				// unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
				switch (state) {
				// A track about to start takes its title from the service. Blinking stops, and the
				// bar and time reset to zero until position broadcasts arrive.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrent != null) {
						blinkHelper.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					updateProgress();
					updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrent != null) {
						blinkHelper.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				// onStop clears seekBar, so the bar is looked up again here before it is reset.
				case Stopped:
					if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null && timeCurrent != null) {
						blinkHelper.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					// After a stop the title is blanked, unless it already shows the no-track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change, so their play-state marks follow
				// the player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar takes the raw position as its progress, and the time text shows
					// the same value through TimeFormatter; when the bar is gone, only the text is
					// updated.
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			} else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A non-empty text is still
				// blanked while the player is stopped, unless the title already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; an ERROR broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
					return;
				}
			}
		}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
	 * with the no-track string and saved in the instance state so the title survives recreation.
	 */
	private String statusText;
	
	/**
	 * Set when the service connects and cleared only in onDestroy. A disconnect clears
	 * serviceBound but keeps this reference.
	 */
	private AudioService audioService;
	
	/**
	 * True while bound to AudioCacheService; onStart binds only when it is false, and onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;
	
	private AudioCacheService audioCacheService;
	
	private CacheCallbacks cacheCallbacks;
	
	private Radio238916.CacheSyncTask cacheSyncTask;
	
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Starts at -1 so onCreate fills it only once, with AppInfo.getAppNameResId; it is later
	 * passed to AppInfo.getAppName when building fallback share text.
	 */
	int defaultColor = -1;
	
	/**
	 * Vertical scroll of the description in the track info dialog. It is saved across recreation
	 * and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Item whose track info is being fetched. It is saved in the instance state, so a recreated
	 * activity restarts the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingItem;
	
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	Loader infoTask;
	
	/**
	 * Uri of a stream whose info page is recorded as bad. isNewHtml is false for it, so its info
	 * dialog skips the stream fetch. volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the playlist is built by the manager rather than read directly from resources. It
	 * decides whether onStop saves and whether onRestart refreshes the ad.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set on a fresh launch that did not come from a notification. It asks for track 0 to play
	 * once both the playlist and the service are ready, and is cleared after the first attempt.
	 */
	private boolean autoPlayPending;
	
	private boolean retainingInstance;
	
	protected RecyclerView recycler;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh menu item whose expanded action view shows progress; null until the menu is created,
	 * or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers that progress should start once the menu exists, because updateRefreshState ran
	 * before refreshItem was available.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Keeps the refresh entry in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	boolean showingTrackInfo;
	
	private Playlist playlist;
	
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row of a request waiting for
	 * permission; -1 means none. Each path that finishes or refuses the request resets both.
	 */
	private int permissionType = -1;
	
	private int permissionIndex = -1;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	private SeekBar seekBar;
	
	private TextView timeCurrent;
	
	private TextView trackTitle;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	private ImageButton stopButton;
	
	/**
	 * Replaced in onStart with the type read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * serviceBinding is set once bindService has been called, so onStart does not bind twice
	 * before the connection arrives; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceBinding = false;
	
	private final Handler handler = new Handler();
	
	/**
	 * Row to play on launch, read from the AutoPlayTrack extra; -1 means none. It wins over
	 * autoPlayPending and is reset after one attempt.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Connection to AudioService. On connect it shows the current progress, shares or adopts the
	 * playlist, and runs a pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; get() can return null, which is why
			// the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if (audioService != null 
				&& isCurrentPlaylistPlaying() 
				&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();	
				// A service with no tracks takes this playlist without auto-play. A service
				// already on the same list has its own object adopted here, and the adapter
				// switched to it, so both sides share one current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over the default auto-play of
				// track 0. Both flags are cleared so auto-play happens at most once. As in
				// refreshList, it plays only when the service is stopped, or paused on another list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is pointed at the shared cache file, and then the entries of this
			// activity's own cache file are merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio238916_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Callbacks are dropped with the connection, so none stay tied to a dead service.
			cacheCallbacks = null;
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {return true;}
	
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	private Toast toast = null;
	
	private int mainColor = -0x20000001;
	
	private int accentColor = -0x20000001;
	
	/**
	 * Tints the player controls. A color of -1 takes the text color from the toolbar theme; any
	 * other value is used as given. Play, pause and stop get an SRC_IN filter in that color, and
	 * the title and time texts take it as text color. If the theme has no toolbar style and -1 is
	 * passed, the previous mainColor stays.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			mainColor = color;
		}
		
		// The accent defaults to the main color and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = mainColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), mainColor);
		}
		
		// Here, make sure to use mainColor to apply the toolbar text color
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(mainColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(mainColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A background color of -1 leaves the controls bar as it is; the palette color always goes
	 * through applyToolbarColors, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int paletteBackgroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(paletteBackgroundColor);
	}
	
	/**
	 * Collapses the refresh spinner and drops any start that was waiting for the menu.
	 */
	private void clearRefreshState() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Second step of a ringtone request, after write-settings is granted. With storage permission
	 * held it sets the sound at once (1 ringtone, 2 notification, 3 alarm) and clears the pending
	 * request. Otherwise it asks for permission, using the type as request code, and shows a
	 * rationale dialog first when the platform advises it; onRequestPermissionsResult continues
	 * from there.
	 */
	private void requestStoragePermission(int ringtoneType, int selectedIndex) {
		permissionType = ringtoneType;
		permissionIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionType still equals ringtoneType here, so the request
								// code is the same as in the direct request below.
								ActivityCompat.requestPermissions(
									Radio238916.this, 
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionType = -1;
								permissionIndex = -1;
								return;
							default:
								permissionType = -1;
								permissionIndex = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionType = -1;
							permissionIndex = -1;
						}
				});
			} else {
				ActivityCompat.requestPermissions(this, 
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1: setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			permissionType = -1;
			permissionIndex = -1;
			return;
		}
	}
	
	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is out of range, or the item is a live stream. The ringtone type (TYPE_RINGTONE is 1) is
	 * also refused on a device without a phone radio. Otherwise SetRingtoneService does the work
	 * with the item, the playlist folder and the type.
	 */
	private void setRingtone(int selectedIndex, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(selectedIndex) 
					? playlist.getItem(selectedIndex) 
					: null
				);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(which)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!isCellular() && which == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", which);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(which)), Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * A tap on a row plays it; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio238916");
	}
	
	/**
	 * Entries are added only for a valid row, each with the row as item id. Track info needs a
	 * non-null item. The ringtone entry also needs a phone radio, and the offline entries need a
	 * downloadable item. The delete entry is added only when the cache service is bound and the
	 * item is cached.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_ITEM_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellular()) {
				menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// A remote file can be kept for offline play, and its offline copy deleted.
			if (audioItem != null && audioItem.isDownloadable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
				menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
				if (this.audioCacheService != null && this.audioCacheService.isInCache(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
				}
			}
		}
	}
	
	/**
	 * The playlist's current index moves even when nothing can be played. Play is sent only when
	 * the adapter has an item at that row and the service is connected; the service gets this
	 * playlist first, with auto-play off.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view reference makes the next updateProgress look the view up
			// again and reload the title from the service.
			trackTitle = null;
			if (!serviceBound) {
				serviceBinding = true;
				// If not yet bound, the play intent is also used to bind; updateProgress then runs
				// from onServiceConnected instead of here.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgress();
		}
	}
	
	/**
	 * Item id -1 means the item was not added with a row position, so it goes to the base class.
	 * Every group handled below returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		Intent shareIntent;
		switch (item.getGroupId()) {
			case MENU_ITEM_GET_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Starts nothing by itself; onPrepareDialog for DIALOG_GET_TRACK_INFO
						// reads pendingItem and starts the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
			}
			
			case MENU_ITEM_SHARE: {
				shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An empty text from buildTitle, as for an item with neither title nor
							// uri, falls back to a line naming the app.
							String shareText = buildTitle(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				return true;
			}
			
			// Plays a remote track after caching it. A pending intent that plays this row with
			// player type 3 is given to the download, which fires it when auto-play is on. A
			// second pending intent that reloads the playlist file travels along. Live streams and
			// items that are not downloadable are ignored.
			case MENU_ITEM_PLAY_CACHED:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each pending intent gets a fresh request code from IdGenerator, so it is
						// not merged with an earlier one that has the same action and component.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent audioPlayTrackIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", null, this, AudioService.class);
						audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
						audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238916_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
						}
						
						Intent loadIntent = Radio238916_PlaylistManager.createLoadIntent(this, "Radio238916_playlist.json");
						audioPlayTrackIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent audioPlayTrackPendingIntent = PendingIntent.getService(this, requestCode, audioPlayTrackIntent, 0);
						if (audioPlayTrackPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item2.uri, false, true, audioPlayTrackPendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", audioPlayTrackPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio238916");
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
				
			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_TRACK: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio238916");
				return true;
			}
			
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; otherwise the tap is consumed without effect.
			case MENU_ITEM_PAUSE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentTrack(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				} else {
					return true;
				}
			
			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentTrack(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			
			// Resets the saved playback progress of the row to 0. If the row is the track playing
			// from this list, playback stops first. Without a cache service the progress of a row
			// that is not playing is left alone.
			case MENU_ITEM_REMOVE: {
				if (audioService != null && playlist != null) {
					boolean something = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						something = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						something = true;
					}
					
					if (something) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			
			case MENU_ITEM_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
								return true;
							} else {
								shareIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(), AudioCacheService.class);
								shareIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
								shareIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
								startService(shareIntent);
								return true;
							}
						}
					}
				}
				return true;
			}
			
			case MENU_ITEM_STOP_CACHING: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			
			case MENU_ITEM_DELETE_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						} else {
							shareIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", null, 
								this.getApplicationContext(), AudioCacheService.class);
							shareIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
							startService(shareIntent);
							return true;
						}
					}
				}
				return true;
			}
				
			// The three sound entries share one path: write-settings is checked first (granted by
			// default below API 23), then the storage permission, with the type code 1, 2 or 3 and
			// the row.
			case RINGTONE_MENU_GROUP: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
						return true;
					} else {
						requestWriteSettingsPermission(1, position);
						return true;
					}
				}
				return true;
			}
				
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
						return true;
					} else {
						requestWriteSettingsPermission(2, position);
						return true;
					}
				}
				return true;

			case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
						return true;
					} else {
						requestWriteSettingsPermission(3, position);
						return true;
					}						
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent because the dialog hosts it; the reference stays so the
				// fields can be filled on each onPrepareDialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) { 
							 showingTrackInfo = false;
						 }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					 @Override
					 public void onCancel(DialogInterface dialog) { 
						 showingTrackInfo = false;
					 }
				})
				.create();
				dialog = trackInfoDialog;
				break;
				
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog builds a fresh one. This happens only while a task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: 
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Runs each time a dialog is shown, including when the activity restores a dialog after
	 * recreation. Preparing DIALOG_GET_TRACK_INFO starts a fetch for pendingItem, and preparing
	 * DIALOG_SHOW_TRACK_INFO copies the trackInfo fields into the view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_GET_TRACK_INFO: {
			if (pendingItem != null) {
				// A live stream gets a StreamInfoTask unless its uri is the recorded bad page; in
				// that case the dialog shows right away with StreamInfo.empty() and only the
				// item's own title and description.
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem audioItem = pendingItem;
						
						pendingItem = audioItem;
						// The result goes to a listener built with this activity and the item.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio238916$15(this, audioItem));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				} else { // local file
					final AudioItem audioItem = pendingItem;
					pendingItem = audioItem;
					
					MetadataListener listener = new Radio238916$16(this, audioItem);
					
					// Asset files are read through an AssetFileDescriptor by MetadataTask; any
					// other uri is fetched by HtmlFetchTask. Both report to the same listener.
					if (audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(listener);
						infoTask = task;
						try {
							String path = audioItem.uri;
							// Asset paths are relative to the playlist's audio folder when one is
							// set, e.g. folder "music" and uri "a.mp3" give "music/a.mp3". With no
							// playlist yet, the uri is used as is.
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio238916$17(this, audioItem));
							}
						}
					} else {
						HtmlFetchTask task = new HtmlFetchTask(listener);
						infoTask = task;
						task.execute(new String[] {audioItem.uri});
					}

				}
			} else {
				// With no pending item, as after a restore without one, the progress dialog is
				// closed and a toast tells that no info came.
				if (handler != null) {
					handler.post(new Radio238916$18(this));
				}
				Analytics.logAction(EVENT_TYPE, "Show Track Info", "Error (AudioItem null)");
			} 
			break;
		}
		
		case DIALOG_SHOW_TRACK_INFO: {
			// Skipped unless a result is ready and the view exists, so a restored dialog without
			// data keeps its old content.
			if (!showingTrackInfo) return;
			if (trackInfoView == null) return;

			// A missing title shows a placeholder string. Each of the other four fields below
			// shows its heading, rule and text only when non-empty and hides all three otherwise.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
						? trackInfoTitle 
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description has
						// its height; restoring a saved position of, say, 300 before layout would
						// have nothing to scroll.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}

			break;
		}
		default:
		}
		return;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play starts the playlist's current row, or row 0 without a playlist, with player type 3.
	 * Pause and stop just send the service's actions. Prev and next go to the service while it
	 * holds this list; otherwise they only move this list's cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio238916");
				}
				return;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			case R.id.indicator_shuffle:
				// Shuffle flips between SEQUENTIAL and SHUFFLE from the order getPlaybackOrder
				// reports. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF
				// when there is no playlist.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode_OFF();
				switch (mode) {
				case OFF: 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); 
					break;
				case ONE_TRACK: 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); 
					break;
				case ALL_TRACKS: 
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); 
					break;
				default: return;
				}
				return;
			}
		}
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Back from the write-settings screen: a request waiting there moves on to the storage
	 * permission step if access was given. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SHOW_AUDIO_SETTINGS:
				if (canWriteSettings()) {
					if (permissionType != -1 && permissionIndex != -1) {
						requestStoragePermission(permissionType, permissionIndex);
					}
				} else {
					permissionType = -1;
					permissionIndex = -1;
				}
				break;
				
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The saved preference wins; without one, the order comes from the playlist, then the service,
	 * then SEQUENTIAL. A saved name that is no PlaybackOrder constant makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		String savedOrder = getPrefs().getString(PLAYLIST_MODE_KEY, null);
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers a back press or a tap outside the dialog.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
	    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	    builder.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener);
	    android.support.v7.app.AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * First step of a ringtone request. It records the request and, on OK, opens the system
	 * write-settings screen for this package; onActivityResult continues with SHOW_AUDIO_SETTINGS.
	 * Cancel or dismiss clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {
		permissionType = ringtoneType;
		permissionIndex = selectedIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166")); 
							startActivityForResult(intent, SHOW_AUDIO_SETTINGS);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionType = -1;
							permissionIndex = -1;
							return;
						default:
							permissionType = -1;
							permissionIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionIndex = -1;
					}
				});
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls back to
	 * the saved first row. Finally, once a service is bound, it runs a pending auto-play with the
	 * same rule as onServiceConnected: an explicit row first, otherwise row 0, and only while the
	 * service is stopped or paused on another list.
	 */
	private void refreshList() {
		if (recycler == null) return;
		
		RecyclerView view = recycler;
		RecyclerView.Adapter adapter = view.getAdapter();
		if (adapter == null) {
			view.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_radio238916));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
			listAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Read from the activity's own preferences, where saveListIndex writes it, not from
			// the shared getPrefs store.
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				// With nothing pending there is nothing to clear, so autoPlayPending is left as it
				// is.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shared preferences file for playback settings, separate from the activity's own preferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * The manager's static current playlist is set before the service starts, so the SAVE action
	 * finds the playlist to write under the given file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.SAVE", null, this, Radio238916_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238916_playlist.json");
		Radio238916_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Records the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's player state and current track. commit writes synchronously because this runs
	 * from onPause and refresh.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) firstItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Builds "Listening to …" text. Example: title "Song", album "A", artist "B" gives "Song (A,
	 * B)", plus the uri if the item shows it. With no title, only the uri is used. Without either,
	 * the result is empty.
	 */
	private String buildTitle(AudioItem audioItem) {
		// Without an album the artist leads: title "Song", artist "B" and year "1999" give "Song
		// (B, 1999)"; with only a year it is "Song (1999)".
		String songTitle = "";
		if (audioItem != null) {
			songTitle = audioItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear) {
					songTitle += " (";
					if (hasAlbum) {
						songTitle += album;
						if (hasArtist) songTitle += (", " + artist);
						if (hasYear) songTitle += (", " + year);
					} else if (hasArtist) {
						songTitle += artist;
						if (hasYear) songTitle += (", " + year);
					} else { // hasYear
						songTitle += year;
					}
					songTitle += ")";
				}
				
				if (audioItem.hasUri()) {
					if (songTitle.length() > 0) songTitle += " ";
					songTitle += audioItem.uri;
				}
			} else {
				songTitle = "";
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					songTitle = audioItem.uri;
				}
			}
		}
		return songTitle.length() == 0 ? "" : getString(R.string.listening_to, songTitle);
	}
	
	/**
	 * Counts a device as having a phone radio unless telephony reports PHONE_TYPE_NONE. With no
	 * TelephonyManager at all it also answers true.
	 */
	private boolean isCellular() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. An empty playlist built from the expander with this list's name, order and OFF
	 * repeat is set as the manager's current one first. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio238916_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio238916/radio_playlist_393166_295341_238916";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = RepeatMode_OFF();
		expander.ownerClass = this.getClass().getName();
		Radio238916_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238916_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238916_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238916_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238916_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238916_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		
		updateRefreshState();
	}
	
	/**
	 * Hands a new playlist object to the service without breaking a track that is playing. If the
	 * service already holds this object, nothing is realigned. If it holds the same list under
	 * another object, the new object's current index is moved to the service's track. If it holds
	 * a different list, the service is left alone. The player state is copied before the
	 * hand-over.
	 */
	private void applyPlaylist(Playlist lPlaylist) {
		if (audioService == null || lPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (servicePlaylist.isSame(playlist)) {
				// as you were
			} else if (servicePlaylist.isSamePlaylist(lPlaylist)){
				// Rebuild this playlist to match the service's playlist
				// so that the track indexes are the same.
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only when its item at that index is the
				// playing item. Otherwise the playing item is looked up in the new list, by item
				// and then by uri. For example, if the playing item is found at row 4, the new
				// list's current index becomes 4.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						index = lPlaylist.indexOf(serviceItem);
						if (index == -1) {
							index = lPlaylist.indexOfUri(serviceItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (lPlaylist.isValidIndex(index)) {
					lPlaylist.setCurrentIndex(index);
				}
			} else {
				return;
			}
			lPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(lPlaylist);
		audioService.playerType = 3;
	}
	
	/**
	 * Called when a fetch finishes. Fetch state is cleared at once, and the rest is posted to the
	 * handler so the dialogs change on the main thread. The progress dialog is removed, the
	 * trackInfo fields are filled, and the result dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String newline = System.getProperty("line.separator");

					// StreamInfo.empty() is compared by identity, so only that exact placeholder,
					// or null, counts as no stream data. In that case the item's title is used
					// alone and the stream section stays empty.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title from the stream goes under the item title after a
						// blank line. The stream section lists online or offline status (status
						// non-zero means online), then current and unique listeners, peak, max and
						// bitrate, one per line.
						trackInfoTitle = info.getSongTitle().length() > 0 
								? (item.title + newline + newline + info.getSongTitle())
								: item.title;

						trackInfoShoutcast = getString(info.status != 0 
								? R.string.metadata_status_online 
								: R.string.metadata_status_offline);
						trackInfoShoutcast += (newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate));
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					Analytics.logAction(EVENT_TYPE, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * The pause button shows only while playing and the service holds this playlist; play shows in
	 * every other case. Buttons are looked up lazily because onCreate may run before they exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isCurrentPlaylistPlaying());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing unless the service holds this playlist. An active player shows its position (-1
	 * shows "0:00") and, while playing, starts the one-second progressRunnable loop. The title is
	 * reloaded only when the title view reference was cleared.
	 */
	private void updateProgress() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitle == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 
					? TimeFormatter.format(position) 
					: "0:00");
				if (audioService.isPlaying() && timeCurrent != null) {
					timeCurrent.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Starts the refresh spinner now if the menu item exists; otherwise it flags the start for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshState() {
		boolean postponeImageStart = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			postponeImageStart = true;
		}
		startProgressWhenReady = postponeImageStart;
	}
	
	/**
	 * Writes the order to this playlist, to the service's playlist and to preferences, so
	 * getPlaybackOrder returns it later. Menu callers pass a null message and get no toast.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder mode, String msg) {
		if (playlist != null) playlist.playbackOrder = mode;
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) servicePlaylist.playbackOrder = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Repeat mode goes through the service's setter, then onto this playlist, then into
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private int rotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * True whenever the service holds this playlist, whatever its player state, so a paused or
	 * stopped list still counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null 
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * The time view is found on first use and cached; if the layout has none, the text is dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * Each run flips the time text between visible and invisible, making it blink while paused;
	 * state changes stop the helper and force the text visible again.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private boolean blinkOn = false;
	
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase() + "_event";
	}
	
	/**
	 * Polls the service for the position once a second. It re-posts itself only while playing, so
	 * the loop ends on pause or stop. It posts on the seek bar when there is one and on the time
	 * text otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrent.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * The text is stored even when the view cannot be found, so it can be saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}
	
	/**
	 * False for a null uri and for the uri recorded as a bad page.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}
	
	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of stacking new
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Codes 1, 2 and 3 finish the pending ringtone, notification or alarm request for
	 * permissionIndex when the first result is a grant; a denial does nothing. Other codes go to
	 * the base class. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);					
				}
				break;
			}
			
			case PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case PERMISSION_SET_ALARM: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionType = -1;
		permissionIndex = -1;
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Builds the controls and list, restores dialog and refresh state, and reads launch extras. It
	 * then gets the playlist: directly from resources when it cannot be expanded, or through the
	 * manager otherwise. If the manager is already loading, no new load is started and its
	 * broadcast will arrive later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio238916_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With -1 the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(Radio238916.this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio238916.this);
		}

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio238916.this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }
        
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of row 0 is wanted only on a fresh launch; a recreation or a launch from the
		// notification does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		if (Radio238916_PlaylistManager.isLoading(this)) {
			// Expandability is worked out only on a fresh start; after recreation the saved values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio238916_track_types, 
					R.array.Radio238916_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio238916_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio238916_track_types, 
					R.array.Radio238916_track_files);
			// A list that needs no expansion is built in place from the four resource arrays and
			// shown at once, with no manager round trip.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio238916/radio_playlist_393166_295341_238916";
				expander = expander.fromResources(this, 
					R.array.Radio238916_track_files,
					R.array.Radio238916_track_titles,
					R.array.Radio238916_track_descriptions,
					R.array.Radio238916_track_types);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = RepeatMode_OFF();
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			} else {
				needRefreshAction = true;
				// 0 is sent while the track info dialog is open or pending, and one day otherwise,
				// as the load's maximum age.
				long expiration = (showingTrackInfo || pendingItem != null ? 0 : ONE_DAY);
				Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.action.LOAD", null, 
						this, Radio238916_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238916_playlist.json");
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
				startService(loadIntent);
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}
	
	/**
	 * The dialog's live scroll position is read only while the result dialog is showing; otherwise
	 * the last stored value is not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the cache and audio services and registers the three local receivers. Each
	 * registration is guarded by a null check, so a second onStart without onStop does not
	 * register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The seek bar, which onStop lets go, follows the playback again.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with the START action and player type 3; onServiceConnected then shares or
			// adopts the playlist.
			Intent audioIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
			localFilter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
			localFilter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
			localFilter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.mivorio.dev295341.app393166.Radio238916.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
			}
		}
		
		updateProgress();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, and stops the cache pass. It
	 * then unbinds and unregisters everything bound and registered in onStart. Cached views are
	 * dropped so they are found again, and the refresh spinner is reset.
	 */
	@Override 
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio238916_PlaylistManager.isSaving(this)) {
				savePlaylistState();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// serviceBinding is included, so a bind still waiting for its connection is also undone.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitle = null;
		seekBar = null;
		clearRefreshState();
	}
	
	/**
	 * Shows share as an action with its icon, or removes it. The refresh entry stays only when
	 * needRefreshAction is set; there refreshItem is captured and a spinner that was waiting for
	 * it starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    if (shareMenuEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
		
	    if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshState();
			}
	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share prefers the service's now-playing text, unless it is the no-track text, plus the item
	 * uri. Without an active service it uses the playlist's current item. The app-name line is the
	 * last fallback. Shuffle items return false so the base class also handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    switch (item.getItemId()) {
	    case R.id.share:
	    	String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 
					&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTitle(playlist.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, 
						AppInfo.getAppName(Radio238916.this, defaultColor));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(share);
        	break;
	    case R.id.shuffle_mode_on:
	    	setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
	    	handled = false;
	    	break;
	    case R.id.shuffle_mode_off:
	    	setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
	    	handled = false;
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	} else {
	    		handled = false;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    	} else {
	    		handled = false;
	    	}
	    	break;
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh: {
			// The scroll position is saved first so refreshList scrolls back to it once the
			// expanded playlist arrives.
			saveListIndex();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio238916");
			Analytics.logAction(EVENT_TYPE, "Refresh", null);
			
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
	    }
		if (!handled) return super.onOptionsItemSelected(item);
		else return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here as well as on refresh, so the list position and track state survive leaving
		// the screen.
		saveListIndex();
		
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()  {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad is refreshed on return only for an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and the service reference dropped before the base
		// class tears down, so no late result reaches this instance's dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
}
