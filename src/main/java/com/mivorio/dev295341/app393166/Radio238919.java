/*
 * Runs a radio playlist screen: lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and keeps offline copies through a bound AudioCacheService. The playlist is either
 * built in memory from resource arrays or loaded and expanded by Radio238919_PlaylistManager,
 * which reports back by local broadcast; PlaylistManagerReceiver then swaps in the new playlist,
 * hands it to the service and refreshes the adapter. onStart binds both services and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them, so UI code
 * checks audioService and cacheService for null before use. Player broadcasts change the controls
 * only when the service holds this screen's playlist. Context menu entries set sounds after
 * permission checks, share, manage cached copies or open a track info dialog that background tasks
 * fill in.
 */
package com.mivorio.dev295341.app393166;

import android.Manifest;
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
 * Serves as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the adapter's row click and row context menu listener.
 */
public class Radio238919 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {

	// Context menu groups
	private static final int GROUP_PLAY_MUSIC = 11;
	private static final int GROUP_DOWNLOAD_MUSIC = 12;
	private static final int GROUP_CACHE_MUSIC = 13;
	private static final int GROUP_PLAY_CACHED_MUSIC = 14;
	private static final int GROUP_LOOP_MUSIC = 15;
	private static final int GROUP_PAUSE_MUSIC = 16;
	private static final int GROUP_STOP_MUSIC = 17;
	private static final int GROUP_REMOVE_CACHE_ITEM = 18;
	private static final int GROUP_DELETE_CACHE_ITEM = 19;

	/**
	 * These five groups are the fixed context menu entries. In every menu entry the group id picks
	 * the action and the item id carries the list position, which onContextItemSelected reads back
	 * with getItemId.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a waiting ringtone request.
	 */
	private static final int PERMISSIONS_REQUEST_SETTINGS = 50;

	// Dialogs
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	private static boolean flagEnabled = true;
	private int primaryColorTemp;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One checker shared by every instance through the static field; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private String statusText;

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share fallbacks
	 * pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	// Track info view
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. onSaveInstanceState writes them and
	 * onCreate reads them back, so after a rotation onPrepareDialog can refill a dialog that the
	 * framework reopens.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The metadata task in flight, kept so the loading dialog's cancel listener and onDestroy can
	 * cancel it; set to null when a result is shown.
	 */
	Loader trackInfoTask;
	/**
	 * Item whose info is being fetched. It is set before the loading dialog is shown, cleared when
	 * the result or the asset failure path runs, and saved as a parcelable so a restart knows a
	 * fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared with a live stream's uri by isNewBadHtml; a stream whose uri equals this value is
	 * not queried and gets empty stream info instead.
	 */
	volatile String lastBadHtml;

	// Retained instance stuff
	private boolean playlistExpandable;
	private boolean autoPlay;
	/**
	 * Track index requested by the launching intent, or -1 for none. It is used once, by
	 * onServiceConnected or by refreshAdapter, whichever finds both the playlist and the service
	 * first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int initialRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner that could not start because the menu item did not exist yet;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for playlists that can be
	 * expanded.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;

	// Playlist stuff
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Permission request variables
	private int permissionRequestCode = -1;
	/**
	 * permissionRequestCode holds the menu group (ringtone, notification or alarm) and
	 * pendingRingtoneType holds the list position of the chosen track, as set by
	 * setRingtoneWithPermission. Both are -1 when no request is waiting.
	 */
	private int pendingRingtoneType = -1;

	// Media player
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * before onServiceConnected has run.
	 */
	private boolean serviceBindRequested = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Connection to service
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the result is null-checked below
			// before the playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isProgressEnabled();
			updatePlaybackUi();

			// A service already paused on this playlist shows the blinking time as soon as the
			// screen reconnects.
			if (audioService != null && isPlaylistPlaying()
				&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking(Radio238919.this);
			}

			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// A service with a non-empty playlist that matches this one keeps its own
				// instance, and the screen and adapter adopt it so both edit the same object. A
				// service with no playlist, or an empty one, gets this screen's playlist. A
				// service on a different non-empty playlist is left alone.
				if (current != null && current.size() != 0) {
					if (playlist.isSamePlaylist(current)) {
						// Update the playlist; we most likely just expanded it
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// As in refreshAdapter, playback starts only when the service is stopped, or paused
				// on another playlist.
				boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Was a track requested manually?
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}

				// Maybe play the first track?
				if (autoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	// Cache stuff
	private AudioCacheService cacheService;
	private CacheCallbacks cacheHolder;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at audio_cache.dat and then asks it to merge
			// Radio238919_cache.dat and delete it, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio238919_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its last value here; onItemContextMenu and the context actions
			// keep calling it while it is non-null.
			cacheBound = false;
			cacheHolder = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Registered on the local broadcast manager in onStart for the player's state, position, text,
	 * track and error actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are dropped when there is no service, no playlist, or the service holds
			// another playlist, so a different screen's playback never changes these controls.
			if (!isPlaylistPlaying()) {
				return; // not for us
			}

			if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
				// Get the player state and update the timer
				String stateName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a missing or unknown name, so STATE_CHANGED must carry a
				// PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// A new track is loading: the pause button shows, any blinking ends, and the
					// seek bar and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);
						stopBlinking(Radio238919.this);

						// Update meta data
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress(Radio238919.this);
						updateControlButtons(false);
						stopBlinking(Radio238919.this);

						// The title is blanked on stop, except when it already shows the no_track
						// text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						// updatePlaybackUi reads the position and reposts positionUpdater, so the
						// once-a-second clock restarts whenever playback resumes.
						isCacheUpdateEnabled();
						isProgressEnabled();
						updatePlaybackUi();
						updateControlButtons(true);
						stopBlinking(Radio238919.this);
						break;

					case Paused:
						updateControlButtons(false);
						startBlinking(Radio238919.this);
						break;

					default:
						break;
				}

				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar position & time indicator
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = formatTime(position);
					setCurrentTime(timeString);
				} else {
					isProgressEnabled();
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					String timeString = formatTime(position);
					setCurrentTime(timeString);
				}
			} else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isStatusTextEnabled();

				// Set the status to the title of the audio item that is playing
				String text = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. Otherwise, while the player is stopped
				// and the title shows something other than no_track, the new text is replaced by
				// an empty one; for example, stopped with title "Song A" and incoming "Song B",
				// the title becomes "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);

			} else if (!"com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
				// An error happened
				String message = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	// Blinks the current time while playback is paused
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
					: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service reports
	 * playing; once playback stops, it is not reposted. A position of -1 shows "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = formatTime(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(position);
						String timeString = "0:00";
						setCurrentTime(timeString);
					}

					// Launch the timer again if we are playing
					if (audioService.isPlaying()) {
						// The runnable is posted on the seek bar when one exists and on the time
						// view otherwise, so it runs on that view's thread.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					isProgressEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						String timeString = formatTime(position);
						setCurrentTime(timeString);
					} else {
						String timeString = "0:00";
						setCurrentTime(timeString);
					}

					// Launch the timer again if we are playing
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached from this activity
		// under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We handle setting our own window color
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio238919_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; //$NON-NLS-1$
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio238919_activity_title);

		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when still null, and listeners attached only when found, so a
		// layout without one of them still works.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list view must exist in audio_main; its fixed size lets item changes skip a relayout
		// of the RecyclerView itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		// Restores the track info and menu state saved by onSaveInstanceState. A saved
		// pendingTrackItem means a fetch was running, which counts as getting track info below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
			fromNotification = intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
		} else {
			fromNotification = false;
		}
		// Auto play of the first track happens only on a fresh launch that did not come from the
		// notification.
		autoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, expandable playlists are loaded from
		// Radio238919_playlist.json by the manager and arrive through PlaylistManagerReceiver,
		// while other playlists are built here from four resource arrays and shown at once. When
		// it is loading, the result arrives by broadcast, and the spinner is started if it is
		// expanding.
		if (!Radio238919_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio238919_track_types,
				R.array.Radio238919_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// Load the saved playlist; reload after a day unless track info is pending
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.action.LOAD",
					null, this, Radio238919_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME",
					"Radio238919_playlist.json"); //$NON-NLS-1$
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio238919/radio_playlist_393166_295341_238919";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio238919_track_files,
					R.array.Radio238919_track_titles,
					R.array.Radio238919_track_descriptions,
					R.array.Radio238919_track_types);
				trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load there is no saved state, so expandability is
				// worked out again; after a restart the restored values are kept.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio238919_track_types, R.array.Radio238919_track_files);
			}
			if (Radio238919_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The starting rotation is recorded once here from the default display.
			initialRotation = display.getRotation();
		}

		// -1 takes the control color from the toolbar theme.
		updateControlColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is waiting,
		// it continues to the storage permission step; if not, the waiting request is dropped.
		if (requestCode == PERMISSIONS_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
		// A background of -1 leaves the controls' background unchanged; the control color is
		// applied either way.
		if (backgroundColor != -1) {
			primaryColorTemp = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(primaryColorTemp);
			}
		}
		updateControlColors(controlColor);
	}

	/**
	 * Apply the control color to the player controls; -1 takes it from the toolbar theme
	 */
	private void updateControlColors(int color) {
		// With -1 the color comes from the toolbar theme's text color; if the theme cannot be
		// found, primaryColor keeps its previous value. secondaryColor is computed from the
		// theme's accent, but only primaryColor is applied to the views below.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Show the pause button while playing, otherwise the play button
	 */
	private void updateControlButtons(boolean playing) {
		// The pause button shows only when playback runs on this screen's playlist. Example: the
		// service playing another playlist gives playing true but showPause false, so the play
		// button is shown.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding, so refreshAdapter can scroll back
				// to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio238919"); //$NON-NLS-1$
				Analytics.logAction("Radio", "Refresh", null);
				break;

			case R.id.share: {
				String message = ""; //$NON-NLS-1$
				// With active playback the message is listening_to with the playing text, then a
				// space and the current item's uri if it has one. Otherwise the selected track's
				// buildTrackTitle text is used, and if both are empty the app name fills in
				// listening_to.
				if (audioService != null && audioService.isActive()) {
					// Get the current item
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					// See if the current item's URI should be shared
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the currently selected track
					message = buildTrackTitle(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor));
				}

				// Share the current track
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}

			break;

			case R.id.goto_current_track:
				// If no current track, just display a toast
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;

			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the base class also receives them
				// after the mode is stored.
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat items go to the base class unhandled.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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

			default:
				handled = false;
				break;
		}

		if (!handled) {
			// Let the rest of the code handle the menu item
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored each time the screen pauses, so refreshAdapter can restore
		// it later.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index. commit writes before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Save the position of the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); //$NON-NLS-1$
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Fills the info dialog each time it is shown. Each of the artist, album, year, stream
			// status and description sections, with its heading and rule, is shown only when its
			// text is non-empty and hidden otherwise. An empty title shows the track_has_no_title
			// text.
			case DIALOG_SHOW_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistBreak = trackInfoView.findViewById(R.id.artist_heading);
					View artistTopLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistBreak != null) {
							artistBreak.setVisibility(View.VISIBLE);
						}
						if (artistTopLine != null) {
							artistTopLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistBreak != null) {
							artistBreak.setVisibility(View.GONE);
						}
						if (artistTopLine != null) {
							artistTopLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumBreak = trackInfoView.findViewById(R.id.album_heading);
					View albumTopLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumBreak != null) {
							albumBreak.setVisibility(View.VISIBLE);
						}
						if (albumTopLine != null) {
							albumTopLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumBreak != null) {
							albumBreak.setVisibility(View.GONE);
						}
						if (albumTopLine != null) {
							albumTopLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearBreak = trackInfoView.findViewById(R.id.year_heading);
					View yearTopLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearBreak != null) {
							yearBreak.setVisibility(View.VISIBLE);
						}
						if (yearTopLine != null) {
							yearTopLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearBreak != null) {
							yearBreak.setVisibility(View.GONE);
						}
						if (yearTopLine != null) {
							yearTopLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastBreak = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastTopLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastBreak != null) {
							shoutcastBreak.setVisibility(View.VISIBLE);
						}
						if (shoutcastTopLine != null) {
							shoutcastTopLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastBreak != null) {
							shoutcastBreak.setVisibility(View.GONE);
						}
						if (shoutcastTopLine != null) {
							shoutcastTopLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descBreak = trackInfoView.findViewById(R.id.description_heading);
					View descTopLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
						if (descBreak != null) {
							descBreak.setVisibility(View.VISIBLE);
						}
						if (descTopLine != null) {
							descTopLine.setVisibility(View.VISIBLE);
						}
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text has
								// been laid out; otherwise the saved offset could land before the
								// content is tall enough.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descBreak != null) {
							descBreak.setVisibility(View.GONE);
						}
						if (descTopLine != null) {
							descTopLine.setVisibility(View.GONE);
						}
						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case DIALOG_LOADING_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// A live stream is queried with StreamInfoTask unless its uri equals
					// lastBadHtml; in that case the dialog opens with empty stream info. Each task
					// is stored in trackInfoTask so cancelling the loading dialog can stop it.
					if (item.type.isLiveStream()) {
						// Only query the stream if it did not fail before
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.LoadListener listener = new Radio238919$15(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					pendingTrackItem = item;
					MetadataListener metadataListener = new Radio238919$16(this, item);

					// Assets are opened relative to the playlist folder: folder "radio" and uri
					// "a.mp3" open "radio/a.mp3", while a null or empty folder opens "a.mp3".
					// Items that are not assets are fetched from their uri by HtmlFetchTask.
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(metadataListener);
						trackInfoTask = assetTask;
						try {
							// Assets may live in the playlist's folder
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// info dialog shows the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio238919$17(this, item));
							}
							return;
						}
					}

					HtmlFetchTask fileTask = new HtmlFetchTask(metadataListener);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{item.uri});
					return;
				}

				// With no item, the loading dialog is removed and a toast tells that no info came,
				// in a posted runnable, which runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Radio238919$18(this));
				}
				Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Fill in the track info from the item and the stream's status, then show it
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					setTrackInfo(Radio238919.this, item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label depends on whether the item's uri differs from
					// lastBadHtml.
					Analytics.logAction("Radio", "Show Track Info",
						isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Info other than StreamInfo.empty(), compared by reference, puts the song under the station
	 * name: item "Radio X" and song "Tune" give "Radio X", two line separators, then "Tune". The
	 * status text has five lines: online or offline (status non-zero means online), current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
	 * those dialog sections stay hidden.
	 */
	private static void setTrackInfo(Radio238919 radio, AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0
				? item.title + separator + separator + streamInfo.getSongTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append(radio.getString(streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(radio.getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
				.append(radio.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners))).append(separator)
				.append(radio.getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners))).append(separator)
				.append(radio.getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			radio.trackInfoTitle = item.title;
			shoutcast = "";
		}
		radio.trackInfoShoutcast = shoutcast;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.description;
	}

	/**
	 * Null or empty text shows nothing; otherwise one Toast is reused and its text replaced, so a
	 * new message takes over the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {

				// Inflate the custom view
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			}
			break;

			case DIALOG_LOADING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling the loading dialog cancels the fetch, clears the pending item and
					// removes the dialog, so the next request builds a new one and starts a new
					// task.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon when enabled and removed
		// otherwise.
		if (shareActionEnabled) {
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

		// The refresh item is kept only when needRefresh is set; a spinner that
		// updateRefreshAction could not start earlier starts now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled, and the item and service references are dropped,
		// before the base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only screens with an expandable playlist refresh the ad when they come back.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The seek bar, which onStop lets go, follows the playback again.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}


		sourceMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// The bind intent carries the START action and player type 3; the flag blocks a second
			// bind until onServiceConnected or onStop.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the audio service
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register to receive broadcasts from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Set up broadcast receiver for playlist manager
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update the playback UI
		updatePlaybackUi();
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play sends the service's play action with the selected index, or 0 when there is no
		// playlist. The service is given this playlist first, so it plays these tracks.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Start playback
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio238919"); //$NON-NLS-1$
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			// While the service holds this playlist, previous and next go to the service;
			// otherwise only the selection moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {

					// Select the previous track
					playlist.previous();

					// Tell list view to refresh
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// Select the next track
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Tell list view to refresh
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// The shuffle control toggles between SEQUENTIAL and SHUFFLE and shows a toast with
			// the new mode.
			Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Called when an item in the list is clicked
	 *
	 * @param position The position of the clicked item
	 */
	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored; any other position is selected and played by playTrack.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio238919"); //$NON-NLS-1$
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// Menus are built only for valid positions. The ringtone entry also needs a phone, and the
		// delete-offline entry needs the track in the bound cache.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones need a phone
			if (ringtoneMenuEnabled && isMobileNetwork()) {
				menu.add(GROUP_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
			}

			// A remote file can be kept for offline play, and its offline copy deleted.
			if (item != null && item.isDownloadable()) {
				menu.add(GROUP_PLAY_MUSIC, position, 0, R.string.audio_context_menu_play_offline);
				menu.add(GROUP_DOWNLOAD_MUSIC, position, 0, R.string.audio_context_menu_save_offline);
				if (cacheService != null && cacheService.isInCache(item.uri)) {
					menu.add(GROUP_DELETE_CACHE_ITEM, position, 0, R.string.audio_context_menu_delete_offline);
				}
			}
		}
	}

	/**
	 * The track is selected even when it cannot be played yet. Playback starts only when the
	 * adapter has an item at the position and the service exists. trackTitleView is set to null so
	 * updatePlaybackUi looks it up again and writes the new title, since it writes the title only
	 * when that view is null.
	 */
	private void playTrack(final int position) {
		// Select the track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		// Can we start playing the actual track?
		if (item != null && audioService != null) {

			// Set audio service up to play from our playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);

			// Start playback
			startService(intent);

			// Update the playback UI
			trackTitleView = null;
			// If the connection has dropped, the same play intent is used to bind again, and
			// onServiceConnected then updates the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The intent carries only resource ids and the file name, so the playlist settings go to the
	 * manager through setCurrentPlaylist before the service is started. The manager is told to
	 * save after expanding, and its PLAYLIST_EXPANDED broadcast stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent2 = new Intent("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio238919_PlaylistManager.class);

		// Set up the playlist to expand
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Radio238919/radio_playlist_393166_295341_238919";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();

		// Build the playlist object; store in temp location
		Radio238919_PlaylistManager.setCurrentPlaylist(builder.build());

		// Include the files
		intent2.putExtra(
			"com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio238919_track_files);

		// Include the titles
		intent2.putExtra(
			"com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio238919_track_titles);

		// Include the descriptions
		intent2.putExtra(
			"com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio238919_track_descriptions);

		// Include the audio item types
		intent2.putExtra(
			"com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio238919_track_types);

		// Send the expanded playlist to a file
		intent2.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME",
			"Radio238919_playlist.json"); //$NON-NLS-1$

		// After the playlist is expanded, go ahead & save it
		intent2.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Tell the playlist manager to start expanding
		startService(intent2);

		// Start the progress icon
		updateRefreshAction();
	}

	/**
	 * Save our playlist
	 */
	private void savePlaylist() {

		// Create an intent to save the current playlist
		Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.action.SAVE", null, this,
			Radio238919_PlaylistManager.class);

		// Filename to save to
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME",
			"Radio238919_playlist.json"); //$NON-NLS-1$

		// Store the playlist in the shared location
		Radio238919_PlaylistManager.setCurrentPlaylist(playlist);

		// Send it to the playlist service
		startService(intent);
	}

	/**
	 * Refresh the adapter with the current playlist
	 */
	private void refreshAdapter() {

		// Bail if no recyclerView yet
		if (recyclerView == null) {
			return;
		}

		// Set the content
		if (recyclerView.getAdapter() == null) {

			// create the list adapter
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_radio238919);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int mainPosition = prefs.getInt("listIndex", 0); //$NON-NLS-1$

			if (layoutManager != null) {
				layoutManager.scrollToPosition(mainPosition);
			}
		}

		// Maybe auto play a track?
		if (playlist != null && audioService != null) {
			boolean syncPlaylist;
			if (autoPlayTrack >= 0) {
				syncPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !syncPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlay) {
					return;
				}

				syncPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !syncPlaylist)) {
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * A named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * @return Current play mode: sequential or shuffle
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		// The stored mode wins; without one it falls back to the playlist's order, then the
		// service's, then SEQUENTIAL. A stored name that is not a PlaybackOrder makes valueOf
		// throw.
		Playlist.PlaybackOrder shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String storedMode = prefs.getString("PLAYLIST_MODE", null);
			if (storedMode != null) {
				shuffleMode = Playlist.PlaybackOrder.valueOf(storedMode);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * True when the service holds this screen's playlist, whether or not audio is playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlaybackUi() {

		// If this is the currently playing playlist, set up the UI
		if (audioService != null && isPlaylistPlaying()) {
			// An active service shows its position, or "0:00" for -1, and starts the once-a-second
			// updater if playing; an inactive one just shows "0:00".
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeString = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTime(timeString);

				// Start a timer to keep updating the player
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String value) {
		// The text is kept in statusText so onSaveInstanceState can restore the title after a
		// restart.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static void startBlinking(Radio238919 radio) {
		if (radio.blinker != null) {
			radio.blinker.start();
		}
	}

	private static void stopBlinking(Radio238919 radio) {
		// Nothing is stopped until the time view has been found, so the blinker keeps running
		// while currentTimeView is null.
		if (radio.blinker != null && radio.currentTimeView != null) {
			radio.blinker.stop();
			radio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static void resetProgress(Radio238919 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setCurrentTime("0:00");
	}

	// Fixed build switches
	private static boolean isCacheUpdateEnabled() {
		return false;
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isStatusTextEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static boolean isCachedFileAvailable(Radio238919 radio, String fileName) {
		// True only when the cache is bound, the name is non-empty and the file at the cache
		// service's path exists on disk.
		return radio.cacheService != null && fileName != null && fileName.length() > 0
			&& new File(radio.cacheService.getPath(fileName)).exists();
	}

	/**
	 * Hand the given playlist to the audio service, keeping the playing track selected
	 */
	private static void syncServicePlaylist(Radio238919 radio, Playlist newPlaylist) {
		if (radio.audioService != null && newPlaylist != null) {
			Playlist current = radio.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isSame(radio.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentPosition = current.getCurrentIndex();
					if (currentPosition == -1
						|| !AudioItem.areSame(current.getItem(currentPosition), radio.audioService.getCurrentItem())) {
						AudioItem currentItem = radio.audioService.getCurrentItem();
						if (currentItem != null) {
							currentPosition = newPlaylist.indexOf(currentItem);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The new playlist takes the service's player state before the service is handed
				// it.
				newPlaylist.playerState = radio.audioService.getState();
			}
			radio.audioService.setPlaylist(newPlaylist);
			radio.audioService.playerType = 3;
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views safely.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefresh); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on every stop, unless the manager is already saving.
		if (playlistExpandable && !Radio238919_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop the task that updates the cache
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the player service
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Get rid of widgets
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Stores the group and position, then asks the user. OK opens the system write-settings screen
	 * for this package, whose result comes back to onActivityResult. Cancel or dismiss drops the
	 * waiting request.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		// Save the type & item
		permissionRequestCode = type;
		pendingRingtoneType = item;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166")); //$NON-NLS-1$
						startActivityForResult(intent, PERMISSIONS_REQUEST_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
	}

	/**
	 * One listener serves both buttons; the which argument tells OK from Cancel.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
		alert.setMessage(text);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(onCancelListener);
		alert.create().show();
	}

	/**
	 * The mode is applied to the service and the playlist and stored under REPEAT_MODE. A toast
	 * appears only for non-empty text, so the menu items pass null and show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Both this playlist and the service's playlist object get the order, and PLAYLIST_MODE is
	 * stored, which getShuffleMode reads first.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String text) {
		// Set the new playback order
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
		}

		Playlist cached = (audioService != null) ? audioService.getPlaylist() : null;
		if (cached != null) {
			cached.playbackOrder = playbackOrder;
		}

		// Store the current mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
					playbackOrder.name());
				editor.commit();
			}
		}

		// Show a toast if there is a message
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the status of the ringtone service
			String action = intent.getAction();

			if (!"com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager's load, not-loaded, saved, expanded and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncPlaylist = false;

			if ("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service playing our playlist, or none at all?
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlaylist = true;
				}

				// save the loop & shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				// Get the loaded playlist
				Playlist newPlaylist = Radio238919_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(Radio238919.this, playlist);

					// Refresh the track list
					refreshAdapter();

					// Save this latest version of our playlist
					savePlaylist();

					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheUpdateEnabled();
					isProgressEnabled();
					updatePlaybackUi();

					// Restart blinking if paused
					if (audioService != null && isPlaylistPlaying()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking(Radio238919.this);
					}
					isCacheSyncEnabled();
				}
				return;
			}

			// Nothing saved yet, so the playlist is built for the first time by expanding it.
			if ("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist for the first time
				Radio238919.this.expandPlaylist();
				return;
			}

			if ("com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service playing our playlist, or none at all?
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlaylist = true;
				}

				// save the loop & shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackMode = getShuffleMode();

				// Retrieve expanded data
				Playlist newPlaylist = Radio238919_PlaylistManager.getCurrentPlaylist();

				// Store the new playlist
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackMode;
					syncServicePlaylist(Radio238919.this, playlist);

					// Refresh the track list
					refreshAdapter();

					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheSyncEnabled();
				}

				// Stop the progress indicator
				stopRefreshAnimation();
				return;
			}

			// Only ERROR broadcasts are read here; of their statuses, only ERROR_EXPANDING has an
			// effect, ending the spinner that expandPlaylist started.
			if (!"com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev295341.app393166.Radio238919.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Stop the progress indicator
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Enable the "Refresh" ActionBar icon to spin
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Disable the "Refresh" ActionBar icon to spin
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a spinner that was waiting for the menu.
		startProgressWhenReady = false;
	}

	private boolean isNewBadHtml(String html) {
		// A null uri gives false, so such a stream is never queried and shows empty info.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * @return True if the phone type is not "none"
	 */
	private boolean isMobileNetwork() {
		TelephonyManager manager = (TelephonyManager) this
			.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; a device whose phone type is
		// PHONE_TYPE_NONE returns false.
		return manager == null
			|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; -1 goes straight to the base class.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != GROUP_TRACK_INFO) {
				Intent intent = null;
				boolean removed = false;
				groups:
				switch (groupId) {
					// The three sound groups go to setRingtoneWithPermission when settings can be
					// written, and otherwise ask for write-settings access first, keeping the
					// group and position for later.
					case GROUP_RINGTONE:
						if (ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(GROUP_RINGTONE, position);
								return true;
							}
							requestWriteSettingsPermission(GROUP_RINGTONE, position);
							return true;
						}
						break;

					case GROUP_NOTIFICATION:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(GROUP_NOTIFICATION, position);
								return true;
							}
							requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
							return true;
						}
						break;

					case GROUP_ALARM:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(GROUP_ALARM, position);
								return true;
							}
							requestWriteSettingsPermission(GROUP_ALARM, position);
							return true;
						}
						break;

					// Shares buildTrackTitle's text, or listening_to with the app name when it is
					// empty; a missing item or playlist shows an error toast instead.
					case GROUP_SHARE:
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(position);
								if (selectedItem != null) {
									String title = buildTrackTitle(selectedItem);

									if (title.length() == 0) {
										title = getString(R.string.listening_to,
											AppInfo.getAppName(this, accentColor));
									}

									// Share the selected track
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain"); //$NON-NLS-1$
									intent.putExtra(Intent.EXTRA_TEXT, title);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							// See if we have an intent to launch
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;

					default:
						// In this nested switch, a labeled break leaves both switches and reaches
						// the return true at the end. The plain breaks after starting a download
						// or playing leave only the inner switch, so those paths log the Play
						// event before returning true.
						switch (groupId) {
							case GROUP_PLAY_MUSIC:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									// Download-then-play: the play intent carries the position,
									// player type, playlist id, the manager's action prefix, the
									// title and a PendingIntent that reloads the playlist file. It
									// is wrapped in a PendingIntent the cache service fires when
									// the download is done. Each PendingIntent gets its own
									// IdGenerator request code, so they are kept apart.
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										// Download the item, then play it
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = selectedItem.title;

										Intent playIntent = new Intent(
											"com.mivorio.dev295341.app393166.audio.action.PLAY", null, this,
											AudioService.class);
										playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID",
												currentPlaylist.id);
										}
										playIntent.putExtra(
											"com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX",
											Radio238919_PlaylistManager.getActionPrefix());

										if (title != null && !title.isEmpty()) {
											playIntent.putExtra(
												"com.mivorio.dev295341.app393166.extra.TITLE",
												title);
										}

										// Store an intent that loads the current playlist
										Intent loadIntent = Radio238919_PlaylistManager
											.createLoadIntent(this,
												"Radio238919_playlist.json");
										playIntent.putExtra(
											"com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
												IdGenerator.next(), loadIntent, 0));

										PendingIntent resumeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

										if (resumeIntent != null) {
											// The bound cache service takes the download directly;
											// without it, a DOWNLOAD intent with AUTOPLAY true and
											// the resume intent starts the service instead.
											if (cacheService != null) {
												cacheService.startDownload(selectedItem.uri, false, true, resumeIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", selectedItem.uri);
											downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);

											// Resubmit the play intent after the download completes
											downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", resumeIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;

							// Downloads a non-stream item for offline play, with the bound service
							// when present and otherwise through a DOWNLOAD intent with AUTOPLAY
							// false.
							case GROUP_DOWNLOAD_MUSIC:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.download(selectedItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
											"com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
										downloadIntent.putExtra(
											"com.mivorio.dev295341.app393166.extra.FROM_URI",
											selectedItem.uri);
										downloadIntent.putExtra(
											"com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;

							case GROUP_CACHE_MUSIC:
								if (playlist != null && cacheService != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null) {
										cacheService.cancelDownload(selectedItem.uri);
										return true;
									}
								}
								break groups;

							case GROUP_PLAY_CACHED_MUSIC:
							case GROUP_LOOP_MUSIC:
								playTrack(position);
								break;

							// Pause and stop act only when the service holds this playlist and the
							// position is its current track.
							case GROUP_PAUSE_MUSIC:
								if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass()));
									return true;
								}
								break groups;

							case GROUP_STOP_MUSIC:
								if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null,
										this, audioService.getClass()));
									return true;
								}
								break groups;

							// If the position is the track now playing, playback stops first; the
							// cached progress then goes back to 0 and the list is redrawn.
							case GROUP_REMOVE_CACHE_ITEM:
								if (audioService != null && playlist != null) {
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
										// Stop the track before removing it
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.stopPlayback();
										if (cacheService != null) {
											cacheService.setProgress(playlist.getItemUri(position), 0);
										}
										removed = true;
									} else if (cacheService != null) {
										cacheService.setProgress(playlist.getItemUri(position), 0);
										removed = true;
									}
									if (removed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;

							// Deletes the offline copy through the bound cache, or through a
							// DELETE intent when the cache is not bound.
							case GROUP_DELETE_CACHE_ITEM:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(position);
									if (selectedItem != null) {
										if (cacheService != null) {
											cacheService.deleteFromCache(selectedItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", selectedItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;

							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio238919"); //$NON-NLS-1$
						return true;
				}
			} else if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private static String getAnalyticsEvent() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Render a pretty title
	 */
	private String buildTrackTitle(AudioItem item) {
		// For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". With
		// no title the URI is used. A non-empty result is wrapped in listening_to.
		String title = ""; //$NON-NLS-1$
		// Example: title "Song" with only album "A" gives "Song (A)", followed by a space and the
		// uri when the item has one.
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				title = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder buffer = new StringBuilder();
					buffer.append(trackTitle);
					buffer.append(" ("); //$NON-NLS-1$
					if (hasArtist) {
						buffer.append(artist);
						if (hasAlbum) {
							buffer.append(", "); //$NON-NLS-1$
							buffer.append(album);
						}
						if (hasYear) {
							buffer.append(", "); //$NON-NLS-1$
							buffer.append(year);
						}
					} else if (hasAlbum) {
						buffer.append(album);
						if (hasYear) {
							buffer.append(", "); //$NON-NLS-1$
							buffer.append(year);
						}
					} else if (hasYear) {
						buffer.append(year);
					}
					buffer.append(")"); //$NON-NLS-1$
					title = buffer.toString();
				}

				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " "; //$NON-NLS-1$
					}
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		if (title.length() > 0) {
			title = getString(R.string.listening_to, title);
		}

		return title;
	}

	/*
	 * If we don't have the WRITE_EXTERNAL_STORAGE permission, then we need to
	 * show a dialog to get it.
	 */
	private void setRingtoneWithPermission(int type, final int item) {
		// Save the type & item
		permissionRequestCode = type;
		pendingRingtoneType = item;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio238919.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									permissionRequestCode);

							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type);
			}
		} else {

			// Do ringtone type
			switch (type) {
				case GROUP_RINGTONE:
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;

				case GROUP_NOTIFICATION:
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case GROUP_ALARM:
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Reset the save action
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		// Get the text for the selected type
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
		}

		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults) {

		// Request codes 1, 2 and 3 are the ringtone groups, and pendingRingtoneType supplies the
		// list position. An empty result array means the request was cancelled. The waiting state
		// is cleared after every result, including those passed to the base class.
		switch (requestCode) {
			case GROUP_RINGTONE: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set as ringtone
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case GROUP_NOTIFICATION: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set as notification sound
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case GROUP_ALARM: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set as alarm sound
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Nullify the saved action
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Start the service that exports the selected item as a ringtone
	 *
	 * @param position The position in the list
	 */
	private void setAsRingtone(int position, int ringtoneType) {

		// Make sure we have access to external storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Get the audio source data
		if (playlist != null) {

			AudioItem selectedItem = null;
			if (playlist.isValidIndex(position)) {
				selectedItem = playlist.getItem(position);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(
						R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
				} else if (!isMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);

					// Include the item and the folder that stores the assets
					intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					// Include the type of ringtone (alarm, notification, ringtone)
					intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * All menu switches start true and are not assigned anywhere else in this class.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * onStart replaces this default with the player type stored in PodcastPreferences.
	 */
	private PlayerType sourceMode = PlayerType.STREAM;
	private CacheSyncTask cacheTask;

	/**
	 * Reconciles cache entries with the playlist in the background and returns whether the list
	 * needs redrawing. The activity field must be set before execute, since it is used without a
	 * null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio238919 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateList = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// With caching disabled, shouldVerifyFiles is false, so each available entry is
				// marked unavailable and each DOWNLOADED one reset to NONE.
				boolean shouldVerifyFiles = CacheSettings.isCacheEnabled();
				boolean shouldStopQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem itemBeingPlayed = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updateList = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String address = trackItem.uri;
							boolean isPlayingItem = trackItem.isSameAs(itemBeingPlayed);
							if (activity.cacheService.containsItem(address)) {
								CacheItem cacheElement = activity.cacheService.getItem(address);
								// An available entry whose file is missing becomes unavailable; a
								// DOWNLOADED entry becomes available if its file exists and goes
								// back to NONE if not.
								if (cacheElement.available) {
									// Drop entries whose file is gone
									if (!(shouldVerifyFiles && isCachedFileAvailable(activity, cacheElement.fileName))) {
										activity.cacheService.setAvailable(address, false);
										updateList = true;
									}
								} else if (cacheElement.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldVerifyFiles && isCachedFileAvailable(activity, cacheElement.fileName)) {
										activity.cacheService.setAvailable(address, true);
									} else {
										activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheElement.state;
								// With auto download on, queued non-stream items are started.
								// Otherwise an entry marked PLAYING or STREAMING that is not the
								// item now playing on this playlist becomes STOPPED.
								if (shouldStopQueued && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isPlayingItem)) {
									activity.cacheService.setStatus(address, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The playing item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (isPlaylistPlaying && isPlayingItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(address, playState);
								updateList = true;
							}
						}
					}
				} else {
					// Without a player, only file availability is checked, with the same rules as
					// above.
					int count = activity.playlist.size();
					updateList = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String address = trackItem.uri;
							if (activity.cacheService.containsItem(address)) {
								CacheItem cacheElement = activity.cacheService.getItem(address);
								if (cacheElement.available) {
									if (shouldVerifyFiles && isCachedFileAvailable(activity, cacheElement.fileName)) {
										continue;
									}
									activity.cacheService.setAvailable(address, false);
								} else {
									if (cacheElement.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (shouldVerifyFiles && isCachedFileAvailable(activity, cacheElement.fileName)) {
										activity.cacheService.setAvailable(address, true);
									} else {
										activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updateList);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			// The adapter is redrawn only for a task that was not cancelled, reported a change and
			// still has a list view.
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				// Refresh the list, if the list is still visible
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
