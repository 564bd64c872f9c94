/*
 * Shows a radio playlist screen whose play, pause and stop controls drive a bound AudioService,
 * and keeps the on-screen list, the service's playlist and an AudioCacheService in step. onCreate
 * builds the playlist from resource arrays, or asks Radio238921_PlaylistManager to load a saved
 * copy; onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that. Player and playlist-manager broadcasts then update the title, time, seek
 * bar, buttons and list rows. Context-menu actions start downloads, set a track as a system sound
 * after settings and storage permission checks, or open a track-info dialog filled by background
 * tasks. Requests that span dialogs or recreation pass through shared fields such as
 * pendingRingtoneType, pendingTrackIndex and pendingTrackItem, and most of that state is kept in
 * the saved-instance bundle.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click, row click and row context-menu listener, so the control
 * buttons and the PlaylistAdapter rows all call back into this class and act on the same playlist
 * and service fields.
 */
public class Radio238921
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener
{
	/*
		Instance variables
	 */

	int accentColor = -1;
	private static boolean enabled = true;

	// Activity and dialog state persistence
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType, this holds a sound request while a permission prompt or
	 * the system write-settings screen is open: the type is the menu group (1 ringtone, 2
	 * notification, 3 alarm) and this is the list position. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingTrackIndex = -1;

	// Player and service
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept and reused by showToast, so a new message replaces the text of the
	 * visible one instead of queueing another toast behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
	 * replaces this starting value with the toolbar theme's text color or the swatch text color.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Set by applyThemeColors from ThemeUtils.getAccentColor when the toolbar theme attribute
	 * resolves, and otherwise equal to themeColor.
	 */
	private int blendedColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
	 * as bindService is called; onStart checks both so a bind still in flight is not started a
	 * second time, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which context-menu entries onItemContextMenu adds and whether
	 * onContextItemSelected acts on the matching group, so an entry and its handler are gated by
	 * the same flag.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing it
	 * from the menu.
	 */
	private boolean showShareItem = true;

	/**
	 * Null until playerConnection connects and again after onDestroy; almost every control path
	 * checks it before building an intent from its action strings.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an explicit intent, while cancel-download does nothing.
	 */
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a non-null field means the receiver is
	 * currently registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so any sync result arriving later is skipped by
	 * onPostExecute's isCancelled check.
	 */
	private CacheSyncTask cacheTask;
	private CacheCallbacks infoLoadTask;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	// Cache service binding
	private boolean cacheBound;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; onSaveInstanceState records it and
	 * onPrepareDialog scrolls back to it after recreation, while showTrackInfo resets it to 0 for
	 * a newly shown item.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields hold what the info dialog shows; showTrackInfo or the saved bundle fills
	 * them, and onPrepareDialog hides each section whose field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind progress dialog 3; it is saved as a Parcelable
	 * so that after recreation onCreate knows a fetch was running and asks for a fresh playlist
	 * with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, cancelled in onDestroy and when the progress dialog is cancelled;
	 * showTrackInfo clears it once results arrive.
	 */
	Loader trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch reported an error. isNewHtml compares against
	 * it so that stream is not fetched again, and volatile makes a write from a task callback
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can restore it.
	 */
	String statusText;
	/**
	 * True while dialog 2 holds track info; onPrepareDialog fills the dialog only while it is set,
	 * and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo = false;

	// Playlist
	protected RecyclerView recyclerView;
	/**
	 * The layout manager supplies the first fully visible row for savePlaybackState, and
	 * refreshList scrolls it back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. After the player service connects it may be replaced by the
	 * service's own Playlist object, so both sides then share one instance.
	 */
	private Playlist playlist;
	/**
	 * True when the resource track types need expanding through Radio238921_PlaylistManager; it
	 * then controls saving on stop, the refresh menu item and the ad refresh on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from the notification, and cleared by the
	 * first of refreshList or onServiceConnected to run with both a playlist and a service.
	 */
	private boolean autoPlay = false;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	// Refresh action
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records a spin requested before the menu existed, and
	 * needRefreshAction decides whether the menu keeps the refresh item at all; both are saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady = false;
	private boolean needRefreshAction = false;

	// Views
	private android.widget.SeekBar progressBar;
	/**
	 * View references are looked up lazily and nulled in onStop, so the helpers find them again
	 * with findViewById when next needed.
	 */
	private android.widget.TextView currentTimeView;
	private android.widget.TextView trackTitleView;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private android.widget.ImageButton stopButton;

	// Screen rotation
	private int displayRotation = -1;

	// Track to play on start
	private int autoPlayTrackIndex = -1;

	/**
	 * A static checker shared by every instance of this screen; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	/*
		Info methods
	*/


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title and type strings are the labels the base class uses when it reports
		// this screen to analytics.
		return getString(R.string.Radio238921_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Resource array of class names the base class uses as candidate parent screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	private static String getAnalyticsEvent()
	{
		// Lowercasing "Radio" gives "radio", so the result is "radio_event"; the call sites in
		// this class make the call without keeping the result.
		return "Radio".toLowerCase() + "_event";
	}


	/*
		Key overrides
	 */


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate runs first, and then setContentView with the audio_main layout that
		// every findViewById below depends on.
		super.onCreate(savedInstanceState);

		// Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Radio238921_activity_title);

		// Inflate the music controls into the stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout. With an inflated id of -1 the
		// inflated root keeps its own id instead of taking the stub's.
		if (stub != null)
		{
			// Set the controls layout and ID (to -1 to disable automatic setting)
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			// Hide the stub if nothing was inflated
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Get Views
		if (playButton == null)
		{
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because recyclerView is used below and in later
		// callbacks without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Fixed size lets RecyclerView skip re-measuring itself when only the adapter contents
		// change, which happens on every notifyDataSetChanged here.
		recyclerView.setHasFixedSize(true);

		// layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get accent color
		if (accentColor == -1)
		{
			// The value is stored once and later handed back to AppInfo.getAppName when a default
			// share text is built.
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Check for pending track info task
		boolean gettingTrackInfo = false;

		// Get saved state
		if (savedInstanceState != null)
		{
			// Each key read here matches a key written in onSaveInstanceState; strings and the
			// parcelable come back null, and booleans false, when absent.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pending item means an info fetch was running, which later changes the
			// playlist's maximum cache age to 0.
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get status text
			statusText = savedInstanceState.getString("StatusText");
			// A restored status string goes straight into the title view, so the title survives
			// rotation before the player service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto play options from the launching intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack names a list position to play once the list and service are ready; -1
			// means no explicit track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a launcher start gives a null bundle and no notification flag, so autoPlay
		// is true; a rotation gives a non-null bundle, and a notification tap sets
		// fromNotification, so both give false.
		this.autoPlay = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, a request is in flight and its broadcast will reach
		// PlaylistManagerReceiver, so no second load is started and only the expandable flags and
		// spinner are restored.
		if (!Radio238921_PlaylistManager.isLoading(this))
		{
			// Check if the playlist requires expanding
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio238921_track_types,
				R.array.Radio238921_track_files);
			// Expandable lists are read from the saved JSON file; static lists are built directly
			// from the resource arrays.
			if (playlistExpandable)
			{
				// Request load and then expansion
				this.needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. While the info dialog is shown or a
				// fetch is pending, 0 is passed instead as the maximum age.
				long cacheTime =
					!showingTrackInfo && !gettingTrackInfo ?
						86400000L /* 24 hours */ : 0;

				// Request the saved playlist
				Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.action.LOAD",
					null,
					this,
					Radio238921_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238921_playlist.json");
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS",
					cacheTime);
				// The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled by PlaylistManagerReceiver, which onStart registers.
				startService(loadIntent);
			} else {
				// Build the playlist from resources
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				// The same name is given to the expander built in refreshPlaylist.
				expander.name = "Radio238921/radio_playlist_393166_295341_238921";

				Playlist.PlaylistExpander tracks = expander
					.fromResources(this,
						R.array.Radio238921_track_files,
						R.array.Radio238921_track_titles,
						R.array.Radio238921_track_descriptions,
						R.array.Radio238921_track_types);
				// The playback order comes from getShuffleMode, so a saved shuffle preference
				// applies to the rebuilt list, while repeat always starts OFF.
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.playbackOrder = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClass = this.getClass().getName();
				playlist = tracks.build();
				// Here audioService is still null, because binding starts in onStart, so
				// refreshList only attaches the adapter and restores the scroll position;
				// auto-play waits for onServiceConnected.
				refreshList();
			}

		} else {
			// Without saved state record whether the playlist is expandable
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes the flags; after recreation the values restored
				// from the bundle are kept.
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio238921_track_types,
					R.array.Radio238921_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// Show the refresh progress while expanding
			if (Radio238921_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Have audio controls control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

		// Get screen orientation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme, because the
		// palette swatch is not known yet.
		applyThemeColors(-1);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again into the same container once the base class signals a delayed
		// load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for the expandable variant of the playlist.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// The seek bar, which onStop lets go, follows the playback again.
		progressBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
		if (!cacheBound)
		{
			// cacheBound takes bindService's result, so a bind that fails leaves it false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind service
		if (!serviceBound && !serviceBinding)
		{
			// Bind service
			serviceBinding = true;
			// The START action with BIND_AUTO_CREATE creates the service if needed; the connection
			// result lands in playerConnection.onServiceConnected.
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind broadcast receiver for player state
		if (audioReceiver == null)
		{
			// These five actions cover state, title text, position, track change and errors;
			// AudioServiceReceiver ignores them all while this playlist is not the service's
			// playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Bind ringtone set receiver
		if (ringtoneReceiver == null)
		{
			// SetRingtoneService reports success or failure with these two actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager receiver
		if (playlistReceiver == null)
		{
			// The playlist manager reports loads, saves, expansions and errors on these actions;
			// PLAYLIST_SAVED is received but not acted on.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// It does nothing until the player service has connected; onServiceConnected calls it
		// again then.
		syncPlayerUi();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The base class saves its own state first, and the keys below mirror the ones onCreate
		// reads back.
		super.onSaveInstanceState(outState);

		// Showing track info task
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is up; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null)
			{
				this.trackInfoScrollY = layout.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// For the dialog
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh action
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStop()
	{
		// onStop reverses onStart: it saves the playlist, cancels the sync task, unbinds both
		// services, unregisters the receivers and drops the view references.
		super.onStop();

		// Save any pending changes to playlist
		if (playlistExpandable && !Radio238921_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Cancel the cache sync task
		if (cacheTask != null)
		{
			// cancel(true) may interrupt the background loop; doInBackground also checks
			// isCancelled on every item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service
		if (serviceBound || serviceBinding)
		{
			// A bind still in progress is unbound as well, because bindService already registered
			// the connection even before onServiceConnected ran.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind state changed broadcast receiver
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With trackTitleView null, the next syncPlayerUi rewrites the title from the service;
		// with progressBar null, progressUpdater updates only the time text.
		trackTitleView = null;
		progressBar = null;

		// Stop refresh spinning if it is
		stopRefreshSpin();
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the list position and track
		savePlaybackState();

		configChanging = false;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set before the base class returns its retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onDestroy()
	{
		// Stop showing track info task
		if (trackInfoTask != null)
		{
			// A fetch still running is cancelled so its callback does not post a dialog for a
			// destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Set references to null
		audioService = null;

		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// Branch on request code
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					startSetSoundService(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					startSetSoundService(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					startSetSoundService(pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear requests
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request sent to the system write-settings screen. The grant is read from
		// canWriteSettings instead of resultCode, and a granted request resumes at
		// setTrackAsSound, which then checks storage permission.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					// Redo the pending sound action
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					// Clear requested settings
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
			default: {}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/*
		Menu
	 */


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated fresh each time, and the share and refresh items are then kept or
		// removed by flag.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// Programmatically set icon
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		this.refreshItem = null;
		if (needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			// A spin requested before the menu existed is started now that the item can be found.
			if (startProgressWhenReady)
			{
				updateRefreshItem();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument version receives the inflater and the menu for its own
		// items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases change the order and then set handled to false, so the base class also
		// receives those items.
		boolean handled = true;

		switch (item.getItemId())
		{

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one the item is passed to the base
				// class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The scroll position and track are saved before expansion, so refreshList can restore
			// them once the expanded list arrives.
			case R.id.refresh:
			{
				// Save playback state
				savePlaybackState();

				// Start refreshing
				refreshPlaylist();

				// Analytics
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio",
					"Refresh",
					"Radio238921");

				Analytics.logAction("Radio", "Refresh", null);
				break;
			}
			// While the service is active, the text is its now-playing title plus the current
			// item's URI. For example, title "News" with URI U gives listening_to("News") + " " +
			// U. A title equal to no_track is skipped, leaving only the URI.
			case R.id.share:
			{
				// Create share text
				String shareText = "";

				// Share the playing station if there is one, otherwise the current playlist item
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to,
							title);
					}

					// Get actual item for URL
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// Use the default sharing text if needed
				if (shareText.length() == 0)
				{
					shareText =
						getString(R.string.listening_to,
							AppInfo.getAppName(this, this.accentColor));
				}

				// Share
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// If we didn't handle anything pass it to the super
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			// Unhandled
			return false;
		}

		// We handled it
		return true;
	}



	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries are added in onItemContextMenu with the action in the group id and the list
		// position in the item id, so which is a position and each case below is an action.
		int which = item.getItemId();

		if (which != -1)
		{
			// One of our items
			switch (item.getGroupId())
			{
				// Setting a sound needs the write-settings grant. Without it,
				// requestWriteSettingsPermission stores the request and onActivityResult resumes
				// it.
				case 1: // Set as ringtone
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(1, which);
						} else {
							requestWriteSettingsPermission(1, which);
						}
					}
					return true;
				}
				case 2: // Set as notification sound
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(2, which);
						} else {
							requestWriteSettingsPermission(2, which);
						}
					}
					return true;
				}
				case 3: // Set as alarm
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(3, which);
						} else {
							requestWriteSettingsPermission(3, which);
						}
					}
					return true;
				}
				// Only a position with an item in the playlist produces a share intent; otherwise
				// a toast explains why nothing was shared.
				case 4: // Share
				{
					if (shareAllowed)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(which);
							if (item2 != null)
							{
								// Make sure description has content
								String description = describeTrack(item2);
								if (description.length() == 0)
								{
									description =
										getString(R.string.listening_to,
											AppInfo.getAppName(this, accentColor));
								}

								sendIntent = new android.content.Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);

							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (null != sendIntent)
						{
							startActivity(sendIntent);
						}
					}
					return true;
				}
				// Only downloadable items that are not live streams qualify. A PLAY intent for
				// this position is wrapped in a PendingIntent and handed to the cache service, by
				// a direct call when bound or inside a DOWNLOAD intent with AUTOPLAY true when
				// not.
				case 11: // Download and play
				{
					AudioItem audioItem =
						playlist != null ? playlist.getItem(which) : null;

					// Only downloadable, non-stream items
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
					{
						// Start download working on service
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;

						String mediaTitle = audioItem.title;

						// Intent to play once downloaded
						Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", which);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE",
							3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						// The manager's action prefix and the playlist load PendingIntent travel
						// with the play request.
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238921_PlaylistManager.getActionPrefix());
						if (mediaTitle != null && !mediaTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", mediaTitle);
						}

						// Playlist load intent
						Intent playlistLoadIntent = Radio238921_PlaylistManager.createLoadIntent(this, "Radio238921_playlist.json");
						// A separate code from IdGenerator.next() keeps this PendingIntent
						// distinct from the play one. PendingIntents with the same code and an
						// equal intent would be merged.
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						// Wrap in pending intent
						PendingIntent onDownloadSatisfied = PendingIntent.getService(this,
							requestCode,
							playIntent,
							0);
						if (onDownloadSatisfied != null)
						{
							// Start the download
							if (cacheService != null)
							{
								// Start the download
								cacheService.startDownload(audioItem.uri,
									false,
									true,
									onDownloadSatisfied);
							} else {
								// Create a download intent
								Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI",
									audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT",
									onDownloadSatisfied);
								startService(downloadIntent);
							}

							// We'll start playing the file when it is downloaded
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio",
								"Play",
								"Radio238921");
						} else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
					return true;
				}
				// Same eligibility as download-and-play, but nothing is queued to play when the
				// download finishes.
				case 12: // Download
				{
					AudioItem audioItem =
						playlist != null ? playlist.getItem(which) : null;

					// Only downloadable, non-stream items
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							// Download in service
							cacheService.download(audioItem.uri);
						} else {
							// Create a download intent
							Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						}
					}
					return true;
				}
				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13: // Cancel download
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}
				// Both entries play the chosen position through playTrack.
				case 14: // Play
				case 15: // Play from beginning
				{
					playTrack(which);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio",
						"Play",
						"Radio238921");
					return true;
				}
				// Pause and stop act only when that row is the current track of the service's
				// playlist; for any other row the selection does nothing.
				case 16: // Pause
				{
					// If playing that track, pause
					if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(which))
					{
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					return true;
				}
				case 17: // Stop
				{
					// If playing that track, stop
					if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(which))
					{
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					return true;
				}
				// Resetting the saved progress to 0 marks the item as new. If the item is playing
				// on this list, playback is stopped first; otherwise only the cache record
				// changes, and the list redraws when either path ran.
				case 18: // Mark as new
				{
					boolean updated = false;

					if (audioService != null && playlist != null)
					{
						// If playing that one, reset it
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentTrack(which))
						{
							// Audio
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							// Cache
							if (cacheService != null)
							{
								// Mark as new
								cacheService.setProgress(playlist.getItemUri(which),
									0);
							}
							updated = true;
						} else if (cacheService != null) {
							// Just cache
							cacheService.setProgress(playlist.getItemUri(which),
								0);
							updated = true;
						}

						// Refresh the playlist
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Deleting goes through the bound cache service when available, otherwise through
				// a DELETE intent to AudioCacheService.
				case 19: // Delete cached file
				{
					AudioItem audioItem =
						playlist != null ? playlist.getItem(which) : null;

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFromCache(audioItem.uri);
						} else {
							// Create delete intent
							Intent intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
					}

					return true;
				}
				// Both streams and files take the same path here; onPrepareDialog for dialog 3
				// chooses how to fetch the info from the item's type.
				case 6: // Show info
				{
					AudioItem audioItem =
						playlist != null ? playlist.getItem(which) : null;
					if (audioItem != null)
					{
						if (!audioItem.type.isLiveStream())
						{
							// File, try to get details
							pendingTrackItem = audioItem;
							showDialog(3);
						} else {
							// Stream, show details
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public void onItemContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid position. The group id is the action and the item id
		// is the position, matching the cases in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);

				// Add "show details" item
				menu.add(6,
					position,
					0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone if allowed and there is a phone
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Set notification sound if allowed
			if (notificationAllowed)
			{
				menu.add(2,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
			}

			// Set alarm sound if allowed
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share if allowed
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// A remote file can be kept for offline play, and its offline copy deleted.
			if (audioItem != null && audioItem.isDownloadable())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
				menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
				// Deleting the offline copy is offered only when the cache service is bound and
				// already holds the URI.
				if (cacheService != null && cacheService.isInCache(audioItem.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
				}
			}
		}
	}


	/*
		Click Listener
	 */


	@Override
	public void onItemClick(int position)
	{
		// If no position return
		if (position < 0)
		{
			return;
		}

		// Play the list item
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio",
			"Play",
			"Radio238921");
	}


	/*
		Private methods
	 */


	private void requestWriteSettingsPermission(int type, int position)
	{
		// The request is recorded before the explanation is shown. OK opens the system settings
		// page for this package with request code 50, and cancel, any other button or backing out
		// clears the pending request.
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		// Get message
		String message = getString(R.string.write_settings_permission_request);

		// Ask the user to allow writing system settings
		showMessageDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	@Override
	public void onClick(android.view.View view)
	{
		Context context = this;
		Intent intent = null;

		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					// The service receives this playlist before the PLAY intent, so TRACK_INDEX is
					// read against this list; with no playlist the index is 0.
					if (audioService != null)
					{
						// Must set the playlist first
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						intent = new Intent(audioService.getPlayAction(),
							null,
							context,
							audioService.getClass());
						intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio",
							"Play",
							"Radio238921");
					}

					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(),
							null,
							context,
							audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(),
							null,
							context,
							audioService.getClass());
						startService(intent);
					}

					break;
				}
				// When the service is playing this list, it moves to the previous track itself;
				// otherwise only the local current index moves and the rows redraw to show it.
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getPreviousAction(),
							null,
							context,
							audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						intent = new Intent(audioService.getNextAction(),
							null,
							context,
							audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Set current track to next
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					break;
				}
				// Indicators
				case R.id.indicator_shuffle:
				{
					// Advance shuffle

					Playlist.PlaybackOrder playbackOrder = getShuffleMode();
					if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist counts
				// as OFF, so the first tap gives ONE_TRACK.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = playlist != null
						? playlist.repeatMode
						: Playlist.RepeatMode.OFF;

					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}


	/**
	 * Player settings such as PLAYLIST_MODE and REPEAT_MODE are kept in this named file, apart
	 * from getPreferences, which holds the list position and track.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * The order is resolved in steps: the saved preference, then the local playlist, then the
	 * service, then SEQUENTIAL. A saved name that is not a PlaybackOrder constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		if (order != null)
		{
			return order;
		}
		if (playlist != null)
		{
			return playlist.playbackOrder;
		} else if (audioService != null) {
			return audioService.getPlaybackOrder();
		} else {
			return Playlist.PlaybackOrder.SEQUENTIAL;
		}
	}


	/**
	 * The first fully visible row is saved, and an empty or unlaid-out list gives NO_POSITION,
	 * stored as 0. commit writes synchronously, so the values exist before refreshList reads them.
	 */
	private void savePlaybackState()
	{
		// Save current list position and playlist state
		if (layoutManager != null)
		{
			// Get current position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			// Save shared prefs
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Save list first visible position
					editor.putInt("listIndex", listIndex);

					// Playlist state
					if (playlist != null)
					{
						// Save list state and track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Save
					editor.commit();
				}
			}
		}
	}


	/**
	 * The local playlist and the service's playlist may be different objects, so both get the new
	 * order before it is saved for later getShuffleMode calls.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String toastString)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = order;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;
		}

		// Save preference
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (null != toastString && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}


	/**
	 * The repeat mode is pushed to the service, set on the local list and saved under REPEAT_MODE,
	 * and a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save preference
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (null != toastString && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}


	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the shared toast's text is swapped and
		// shown.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Plays an item in the current playlist
	 *
	 * @param index
	 */
	private void playTrack(int index)
	{
		// Update selected and current item
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				// Must set the playlist first
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Always send intent
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title reference makes the following syncPlayerUi write the new
				// track's title.
				trackTitleView = null;

				// An unconfirmed bind is made with the same PLAY intent; otherwise the controls
				// are synced right away.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					syncPlayerUi();
				}
			}
		}
	}


	/**
	 * The request is stored first so the permission paths can resume it. Storage permission is
	 * asked with the menu group as request code, so an alarm (group 3) returns as code 3 and
	 * becomes type 4 in onRequestPermissionsResult. With permission held, groups 1, 2 and 3 map to
	 * service types 1, 2 and 4.
	 */
	private void setTrackAsSound(int sound, int position)
	{
		pendingRingtoneType = sound;
		pendingTrackIndex = position;

		// Writing the sound file needs storage permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When the platform says a reason should be shown, OK requests the permission with
			// pendingRingtoneType, which equals sound, as the request code; cancel or dismiss
			// clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio238921.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRingtoneType);
								break;
							}
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				sound);
			return;
		}

		switch (sound)
		{
			case 1:
			{
				startSetSoundService(position, 1);
				break;
			}
			case 2:
			{
				startSetSoundService(position, 2);
				break;
			}
			case 3:
			{
				startSetSoundService(position, 4);
				break;
			}
		}

		// Clear pending sound update
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Checks run in order: mounted external storage, a playlist, a valid position, not a live
	 * stream, and telephony for a ringtone (type 1). Each failure shows a toast, and only when all
	 * pass is SetRingtoneService started with the item, folder and type.
	 */
	private void startSetSoundService(int index, int soundType)
	{
		// Check the external storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index)
					? playlist.getItem(index)
					: null;
				if (item != null)
				{
					// Don't allow setting a live stream
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();

						return;
					}

					// Don't allow setting a ringtone without a phone service
					if (!hasPhoneService() && soundType == 1)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent2 = new Intent(this,
						SetRingtoneService.class);
					intent2.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
					intent2.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent2.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent2);
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Takes service types 1, 2 and 4, not menu groups; any other value, including group 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case 1:
			{
				return getString(R.string.ringtone);
			}
			case 2:
			{
				return getString(R.string.notification_sound);
			}
			case 4:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}


	/**
	 * The time view is looked up only while the cached reference is null, so this works after
	 * onStop cleared it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}


	/**
	 * statusText is updated before the view lookup, so the title survives in saved state even when
	 * the view is not there.
	 */
	private void setTrackTitle(String trackTitle)
	{
		// Set the track so we can restore from instance state
		statusText = trackTitle;

		// Update views
		if (trackTitleView == null)
		{
			trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}


	/**
	 * Exactly one of play and pause is visible when both exist. For example, if the service is
	 * playing another playlist, isPlaying becomes false here and play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only show as playing if this playlist is the one playing
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Play
		if (playButton == null)
		{
			playButton =
				(android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause
		if (pauseButton == null)
		{
			pauseButton =
				(android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Compares only the playlist identity, so it is true for this list whether the service is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
			? playlist.isSamePlaylist(audioService.getPlaylist())
			: false;
	}


	/**
	 * Phone type 0 is PHONE_TYPE_NONE, so a device without telephony reports false, while a
	 * missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}


	/**
	 * Expanding the action view shows the refresh spinner; without a menu item yet, the request is
	 * remembered and onCreateOptionsMenu replays it.
	 */
	private void updateRefreshItem()
	{
		// Start the refresh progress, or do it once the menu item exists
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	/**
	 * The deferred request is cleared as well, so a menu created later does not start spinning.
	 */
	private void stopRefreshSpin()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}


	/**
	 * Acts only when the service is bound and holding this playlist. The title is written only
	 * when trackTitleView is null, as it is after onStop or playTrack; position -1 shows "0:00";
	 * while playing, progressUpdater is scheduled one second ahead.
	 */
	private void syncPlayerUi()
	{
		// Update if we have a playlist and we are playing it
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Set title if there is a track, otherwise clear
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					// Set it whatever state we are in
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String currentText = seekPosition != -1
					? TimeFormatter.format(seekPosition)
					: "0:00";
				setCurrentTimeText(currentText);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Every 1000 ms it copies the service position into the seek bar and time text, then
	 * reschedules itself only while the service is playing, so the loop ends at pause or stop. A
	 * position of -1 shows "0:00", and setProgress clamps the seek bar at 0. After onStop nulls
	 * the seek bar, only the time text is updated.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (progressBar != null)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							progressBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							progressBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							progressBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};


	/**
	 * Each tick sets the time view from titleVisible and then flips the flag, so the view
	 * alternates between visible and invisible; it is started on pause and stopped on play,
	 * prepare and stop.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
					titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});


	/**
	 * Starts false, so the first blink tick hides the time text.
	 */
	private boolean titleVisible = false;


	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one,
	 * a failed load triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Send to the player only if it has no playlist or the same one
				boolean sendPlaylist =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				// The manager keeps the loaded list in a static slot; repeat is reset to OFF and
				// the shuffle preference reapplied.
				Playlist newPlaylist = Radio238921_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					sendPlaylistToService(playlist);

					refreshList();

					// Save the new playlist
					savePlaylist();

					// Send the playlist to the service
					if (sendPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Sync the player
					syncPlayerUi();

					// Blink the time if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}

			} else if ("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Error loading saved playlist so just refresh
				refreshPlaylist();
			} else if ("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// New playlist expanded

				// Send to the player only if it has no playlist or the same one
				boolean sendPlaylist =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = Radio238921_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					sendPlaylistToService(playlist);

					refreshList();

					// Send the playlist to the service
					if (sendPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpin();

			} else if (!"com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Errors
				String statusString = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Stop action item
							stopRefreshSpin();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * When the service holds another playlist (not the playlist field, which callers have already
	 * set to newPlaylist, and not the same playlist as newPlaylist), the service is left
	 * untouched. Otherwise the track the service is on is carried into the new list: its index is
	 * kept if it still points at the current item, otherwise the item is looked up by identity and
	 * then by URI. For example, a current item at index 4 of the old list that sits at 6 in the
	 * new one gives index 6.
	 */
	private void sendPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.isSame(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the service's current track in the new playlist
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes on the service's player state, so the adapter shows the same
				// playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist also gets the new list here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * The manager's current playlist is set to a list built with the same name and settings as
	 * onCreate, and the resource arrays travel in the intent. The result comes back as
	 * PLAYLIST_EXPANDED, and the spinner starts here.
	 */
	private void refreshPlaylist()
	{
		// Request to expand the playlist
		Intent expandIntent = new Intent("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio238921_PlaylistManager.class);

		// Build playlist to provide extra info
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio238921/radio_playlist_393166_295341_238921";
		playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		playlistExpander.playbackOrder = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClass = this.getClass().getName();
		Radio238921_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// Set resource IDs
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio238921_track_files);
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio238921_track_titles);
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio238921_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio238921_track_types);
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238921_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
		expandIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Refresh the action bar (start spin)
		updateRefreshItem();
	}


	/**
	 * The manager's static current playlist is set before the service starts, because the SAVE
	 * action writes whatever list is in that slot.
	 */
	private void savePlaylist()
	{
		// Request to save the playlist
		Intent saveIntent = new Intent("com.mivorio.dev295341.app393166.Radio238921.PlaylistManager.action.SAVE",
			null,
			this,
			Radio238921_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238921_playlist.json");

		// Update manager
		Radio238921_PlaylistManager.setCurrentPlaylist(playlist);

		// Start service
		startService(saveIntent);
	}


	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls back
	 * to the saved row. With the service bound, it performs the pending auto-play: launched with
	 * AutoPlayTrack 2 and a stopped service, it plays position 2 and clears both flags.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this,								// context
					this,								// context menu listener
					this,							// click listener
					playlist,
					R.layout.audio_list_row_radio238921));		// list row view ID
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Now that the list has been updated restore the list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int newListIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				layoutManager.scrollToPosition(newListIndex);
			}
		}

		// Update Now Playing
		if (playlist != null && audioService != null)
		{
			// Auto-play starts only when the service is stopped or is paused on a different list;
			// when it is neither, nothing starts, but the flags are still cleared.
			if (autoPlayTrackIndex >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlay = false;

			} else if (autoPlay) {

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
				autoPlay = false;
			}
		}
	}


	/*
		Now playing
	 */

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}


	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{}
	}


	/**
	 * Updates the controls from AudioService broadcasts, and drops every broadcast while the
	 * service's playlist is not this one.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent receiverIntent)
		{
			String action = receiverIntent.getAction();

			// Update UI if we are playing the currently "loaded" list
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			// State changed so update the controls
			if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString =
					receiverIntent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
				int playerTypeInt =
					receiverIntent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlayerState constant.
				AudioService.PlayerState playerState =
					AudioService.PlayerState.valueOf(stateString);
				switch (playerState)
				{
					// Playing resyncs time and title, shows pause, and ends any blinking with the
					// time left visible, since the blink may have stopped on the hidden phase.
					case Playing:
					{
						syncPlayerUi();

						// Update icons
						updatePlayPauseButtons(true);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						// Update icons
						updatePlayPauseButtons(false);

						// Start blinking
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					// Stopped resets the seek bar and time to zero, shows play, and stops
					// blinking; the seek bar is looked up again because onStop may have cleared
					// it.
					case Stopped:
					{
						// Clear progress
						if (progressBar == null)
						{
							progressBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// Update icons
						updatePlayPauseButtons(false);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the title unless it shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows pause at once, before playback starts, and resets progress
					// to zero.
					case Preparing:
					{
						// Update the track title
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update icons
						updatePlayPauseButtons(true);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear progress
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the rows so the current track's marking follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed so update progress bar
				if (progressBar != null)
				{
					// The seek bar moves only when its reference is set; the time text is updated
					// either way.
					int seekPosition =
						receiverIntent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition =
						receiverIntent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					receiverIntent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked when the service is
				// stopped and the title is not no_track, so a stopped player does not show a stale
				// song.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
				// Set error message
				String errorMessage =
					receiverIntent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * Once the service connects, the controls are synced, a paused player makes the time blink,
	 * and the two playlists are reconciled: a non-empty service list that is the same playlist
	 * replaces the local one, an empty service gets the local list, and a different non-empty list
	 * is left alone. Pending auto-play then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands over the service through serviceRef, and the object is cast to
			// AudioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update UI
			syncPlayerUi();

			// Blink the time if paused
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// If we have an operation pending perform it
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// Use the service's playlist if it is the same list
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Send playlist to service
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto play if needed
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// canAutoPlay uses the same rule as refreshList: stopped, or paused on another
				// list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayTrackIndex >= 0)
				{
					// Start playing a track (using the index in the adapter)
					if (canAutoPlay)
					{
						playTrack(autoPlayTrackIndex);
					}
					// refreshList also auto-plays; whichever runs first with both playlist and
					// service present clears the flags. Like refreshList, this path plays only if
					// the service is stopped, or is paused on another list.
					autoPlayTrackIndex = -1;
					autoPlay = false;
				} else if (autoPlay) {
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * On each connect the cache service is given a file to use and then asked to merge and delete
	 * this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio238921_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache-side load task reference is dropped along with the bound flag.
			infoLoadTask = null;
		}
	};


	/*
		Dialogs and Progress dialogs
	*/


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling cleans up only when a task exists: the task is cancelled, the pending
				// item dropped, and the dialog removed so it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			// The info view is inflated once per created dialog and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState can reach its children.
			case 2:
			{
				// Inflate track info view
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the alert dialog
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so onPrepareDialog fills the
							// dialog only for info that is still being shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}


	/**
	 * Called each time a dialog is about to be displayed.
	 *
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					android.widget.TextView textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or missing title falls back to track_has_no_title, so the title
						// row is never blank.
						String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
						textView.setText(titleString);
					}

					// Artist
					View artistLabel =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLeftLine =
						trackInfoView.findViewById(R.id.artist_line);
					textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section has a heading, a line and a text; all three are shown
					// together when the field is non-empty, and all three are hidden otherwise, so
					// the dialog has no empty headings.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLeftLine != null)
						{
							artistLeftLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null)
						{
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLeftLine != null)
						{
							artistLeftLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					View trackAlbumLabel =
						trackInfoView.findViewById(R.id.album_heading);
					View trackAlbumLeftLine =
						trackInfoView.findViewById(R.id.album_line);
					textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (trackAlbumLabel != null)
						{
							trackAlbumLabel.setVisibility(View.VISIBLE);
						}
						if (trackAlbumLeftLine != null)
						{
							trackAlbumLeftLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackAlbumLabel != null)
						{
							trackAlbumLabel.setVisibility(View.GONE);
						}
						if (trackAlbumLeftLine != null)
						{
							trackAlbumLeftLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Release year
					View trackYearLabel =
						trackInfoView.findViewById(R.id.year_heading);
					View trackYearLeftLine =
						trackInfoView.findViewById(R.id.year_line);
					textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (trackYearLabel != null)
						{
							trackYearLabel.setVisibility(View.VISIBLE);
						}
						if (trackYearLeftLine != null)
						{
							trackYearLeftLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackYearLabel != null)
						{
							trackYearLabel.setVisibility(View.GONE);
						}
						if (trackYearLeftLine != null)
						{
							trackYearLeftLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					View shoutcastLabel =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null)
						{
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionLabel =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
					textView =
						(android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll based on saved value
							final android.widget.ScrollView scrollView =
								(android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				// Live streams go to StreamInfoTask unless that URI failed last time; asset files
				// are read with MetadataTask from an asset descriptor; other files go to
				// HtmlFetchTask. Each task is kept in trackInfoTask for cancellation.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// Live stream, fetch the stream info
						if (isNewHtml(audioItem.uri))
						{
							pendingTrackItem = audioItem;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(StreamInfo info)
								{
									showTrackInfo(audioItem, info);
								}

								@Override
								public void onLoadError(String url, int errorCode)
								{
									// Remember the failed page; onLoaded follows with the empty
									// info, so the info is shown without stream data.
									lastBadHtml = audioItem.uri;
								}
							});
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							// Previous fetch failed, show without stream info
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						MetadataListener listener = new TrackInfoMetadataListener(this, audioItem);
						if (audioItem.isAsset())
						{
							final MetadataTask task = new MetadataTask(listener);
							trackInfoTask = task;
							try
							{
								// Add folder
								String assetName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the URI; folder
								// "music" and URI "a.mp3" give "music/a.mp3", and a null or empty
								// folder leaves the URI alone.
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								task.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoFallbackRunnable(this, audioItem));
								}
							}
						} else {
							// Fetch info for a remote file
							HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no item, the spinner is removed on a later turn, not while it is being
					// prepared, and a toast tells that no info came.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorToast(this));
					}
					Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");

				}
				break;
			}
		}
	}


	/**
	 * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); back or an outside tap goes to cancelListener.
	 */
	private void showMessageDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();

		// Show
		dialog.show();
	}


	/**
	 * Task state is cleared right away, and the dialog work is posted to the handler, so a
	 * callback from any thread ends on the UI thread. With stream info, title "Station A" and song
	 * "Song B" give "Station A", two line separators, then "Song B"; status 0 reads offline and
	 * any other value online.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show dialog
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove progress dialog
					removeDialog(3);

					// Create string for info
					String streamTitleData = "";
					final String LINE_SEPARATOR = System.getProperty("line.separator");
					// A missing info, or the shared StreamInfo.empty() value, leaves only the item
					// title and an empty stream section.
					if (info != null && info != StreamInfo.empty())
					{
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
								LINE_SEPARATOR +
								LINE_SEPARATOR +
								info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);

						streamTitleData =
							status + LINE_SEPARATOR +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for this kind of info.
					trackInfoShoutcast = streamTitleData;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which reads the fields set just
					// above.
					showDialog(2);

					// Log it
					Analytics.logAction("Radio",
						"Show Track Info",
						isNewHtml(item.uri)
							? "Valid 7.html"
							: "Invalid 7.html");
				}
			});
		}
	}


	/**
	 * False for a null URI or for the one that failed last. For example, after a stream at URI S
	 * fails, isNewHtml(S) is false until another stream fails.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}


	/**
	 * Example: title "Song", album "Hits", artist "Band", year "1999" gives "Song (Hits, Band,
	 * 1999)". With only artist and year it gives "Song (Band, 1999)". Web links add " " and the
	 * URI. Without a title the URI is used; a non-empty result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String output = "";
		if (null != item)
		{
			String title = item.title;

			// Append title and description
			if ((null != title && title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Empty strings count as missing, so album "" with artist "Band" gives "Song
				// (Band)".
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;

				// Album, artist and year are processed
				if (hasAlbum || hasArtist || hasYear)
				{
					String titleText = title;

					// Will always have title here
					if (hasAlbum)
					{
						// Add to title
						titleText += " (" + album;

						// Append artist if we have it
						if (hasArtist)
						{
							titleText += ", " + artist;
						}

						// Append year if we have it
						if (hasYear)
						{
							titleText += ", " + year;
						}
					} else if (hasArtist) {
						// Will always have title here
						titleText += " (" + artist;

						// Append year if we have it
						if (hasYear)
						{
							titleText += ", " + year;
						}
					} else if (hasYear) {
						// Will always have title here
						titleText += " (" + year;
					}

					// Finish it
					titleText += ")";

					// Save title
					title = titleText;
				}

				// Append the link
				if (item.hasUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				output = title;
			} else {
				// No title so use the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					output = item.uri;
				}
			}
		}

		return output.length() == 0 ? "" : getString(R.string.listening_to, output);
	}


/*
	Cache Sync task
 */

	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads; doInBackground uses it on every
		 * field access, so it has to be set before execute.
		 */
		Radio238921 activity;


		/**
		 * Walks the playlist on the background thread, stopping early if cancelled, and brings
		 * each cached item's record in line with the disk and the player. An available item whose
		 * file is gone is cleared; a DOWNLOADED one is marked available if its file exists,
		 * otherwise NONE; a QUEUED one is downloaded when auto-download is on; PLAYING or
		 * STREAMING on a track that is not current becomes STOPPED. The current track is then set
		 * to STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Get the current playlist
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				// Check if we can cache, download, etc
				boolean canCache = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Get the current track
					boolean playingCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
						playingCurrent
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Update cache info based on playlist
					boolean check = false;
					int count = playlist.size();
					for (int p = 0; p < count && !isCancelled(); p++)
					{
						AudioItem itemAt = playlist.getItem(p);
						if (itemAt == null)
						{
							continue;
						}

						if (itemAt != null)
						{
							String itemUri = itemAt.uri;
							boolean isSameTrack = itemAt.isSameAs(currentItem);

							// See if item is cache-able, etc.
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem =
									activity.cacheService.getItem(itemUri);
								if (cacheItem.available)
								{
									// See if it is actually available (if not, clear)
									boolean isAvailable =
										canCache &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
									if (!isAvailable)
									{
										// Clear available
										activity.cacheService.setAvailable(itemUri, false);
										check = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if it is actually available (if so, set it)
									boolean isAvailable =
										canCache &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
									if (isAvailable)
									{
										// Set available
										activity.cacheService.setAvailable(itemUri, true);
									} else {
										// Just set to NONE
										activity.cacheService.setStatus(itemUri,
											CacheItem.CacheState.NONE);
									}

									check = true;
								}

								// Check if download is needed and QUEUED
								CacheItem.CacheState cacheItemProgress = cacheItem.state;
								if (canDownload && cacheItemProgress == CacheItem.CacheState.QUEUED)
								{
									if (itemAt.isDownloadable() && !itemAt.type.isLiveStream())
									{
										activity.cacheService.download(itemAt.uri);
									}
								} else if (cacheItemProgress == CacheItem.CacheState.PLAYING ||
									cacheItemProgress == CacheItem.CacheState.STREAMING)
								{
									// See if the item is actually playing
									if (!playingCurrent || !isSameTrack)
									{
										// Item is not actually playing
										activity.cacheService.setStatus(itemUri,
											CacheItem.CacheState.STOPPED);

										check = true;
									}
								}
							}

							// Set cache status
							if (playingCurrent && isSameTrack)
							{
								// Check if playing or not
								if (activity.audioService.isPlaying())
								{
									// Check if streaming or playing cached
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(itemUri,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(itemUri,
											CacheItem.CacheState.PLAYING);
									}
									check = true;
								} else if (activity.audioService.isPaused()) {
									// Playing but paused
									activity.cacheService.setStatus(itemUri,
										CacheItem.CacheState.PAUSED);
									check = true;
								}

							}
						}
					}

					// Update list?
					changed |= check;
				} else {
					// No audio service, only check cached file availability
					boolean check = false;
					int count = playlist.size();
					for (int p = 0; p < count && !isCancelled(); p++)
					{
						AudioItem itemAt = playlist.getItem(p);
						if (itemAt == null)
						{
							continue;
						}

						if (itemAt != null)
						{
							String itemUri = itemAt.uri;

							// See if item is cache-able, etc.
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem =
									activity.cacheService.getItem(itemUri);
								if (cacheItem.available)
								{
									// See if it is actually available (if not, clear)
									boolean isAvailable =
										canCache &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
									if (!isAvailable)
									{
										// Clear available
										activity.cacheService.setAvailable(itemUri, false);
										check = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if it is actually available (if so, set it)
									boolean isAvailable =
										canCache &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
									if (isAvailable)
									{
										// Set available
										activity.cacheService.setAvailable(itemUri, true);
									} else {
										// Just set to NONE
										activity.cacheService.setStatus(itemUri,
											CacheItem.CacheState.NONE);
									}

									// Set and finish
									check = true;
								}
							}
						}
					}

					// Update list?
					changed |= check;
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// The change flag is boxed and passed to onPostExecute.
			return new Boolean(changed);
		}


		@Override
		protected void onPostExecute(Object booleanChanged)
		{
			// Update UI if we didn't cancel and just updated the cache
			if (!isCancelled() && ((Boolean)booleanChanged).booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected void onCancelled()
		{
		}
	}


	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A toolbar color of -1 leaves the controls' background as it is; any other value is
		// stored and painted behind the music controls.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}


	/**
	 * -1 means the color comes from the toolbar theme's text color, kept unchanged if the theme
	 * attribute does not resolve; any other value is used directly. The chosen color tints the
	 * play, pause and stop icons with SRC_IN and colors the title and time text.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		// Set the foreground icons to the color
		if (toolbarTextColor == -1)
		{
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			themeColor = toolbarTextColor;
		}

		blendedColor = themeColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			blendedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}


}
