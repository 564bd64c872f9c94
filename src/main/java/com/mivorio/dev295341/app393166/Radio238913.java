/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps offline copies of the tracks. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the
 * Radio238913_PlaylistManager service, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so connection callbacks and service
 * broadcasts are only handled between those two calls. Play, pause, stop and skip go to the audio
 * service as intents; its state, position and title come back through AudioServiceReceiver and a
 * one-second polling runnable. The row context menu adds ringtone setting behind permission
 * prompts, sharing, offline download and a track info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio238913 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * parent is reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Pass over the playlist's cache records; onStop cancels it and drops the reference, so its
     * loop and its onPostExecute stop acting on this activity.
     */
    private Radio238913.CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from the notification, as set in onCreate. The
     * first place that has both a playlist and a bound service plays track 0 and clears it, so the
     * default auto play happens at most once per launch.
     */
    private boolean shouldAutoPlay;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int defaultAccent = -1;
    /**
     * Filled from PodcastPreferences in onStart; every assignment to the service's own playerType
     * in this activity uses 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A ringtone request waiting on a permission: the kind is the context menu group (1 ringtone,
     * 2 notification sound, 3 alarm sound) and pendingRequestCode holds the track position. -1 in
     * either means nothing is pending; both are read back when the settings screen or the
     * permission dialog returns.
     */
    private int pendingRingtoneType = -1;
    private int pendingRequestCode = -1;
    /**
     * The list shown and played; onServiceConnected may swap it for the service's instance and
     * PlaylistManagerReceiver for the manager's, so a reference kept elsewhere can go stale.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily by their setters; onStop clears trackTitleView and seekBar,
     * and playTrackAt clears trackTitleView so the next updateNowPlayingUi reads the title from
     * the service again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceStarting
     * is set when bindService is called and is only cleared in onStop, so onStop also unbinds a
     * bind whose callback has not come yet, and onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    /**
     * Takes bindService's return value first, so a bind the system accepted counts as bound before
     * the connection callback arrives; onStop unbinds on it.
     */
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the previous toast.
     */
    private Toast toast = null;
    private CacheCallbacks cacheRequest;
    /**
     * Colors for the control icons and texts; applyToolbarColor overwrites textColor from the
     * toolbar theme or the palette title color and derives tintColor from the theme accent.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int tintColor = -536870913;
    private boolean configurationChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate both the context menu entries and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the blink runnable shows the time view when this is true, hides it when false,
     * and flips it on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread,
     * where showDialog and removeDialog have to be called.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; the playlist is
     * then loaded from and saved to Radio238913_playlist.json, the refresh action is offered and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. Saved in the instance state so it
     * survives recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Track position from the "AutoPlayTrack" intent extra, -1 when absent; it takes precedence
     * over shouldAutoPlay and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text put into the title, kept even when the view is missing; saved in the instance
     * state and put back in onCreate.
     */
    private String statusText;
    /**
     * Contents of the track info dialog (id 2), held in fields and in the instance state so
     * onPrepareDialog can refill the dialog after recreation; trackInfoScrollY restores its scroll
     * offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Running loader for the track info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    Loader trackInfoTask;
    /**
     * Item whose info is being loaded; set before showDialog(3), read by onPrepareDialog and saved
     * as a parcelable so a recreated activity restarts the load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with item uris by isNewBadHtml; volatile so a value written on another thread is
     * seen by the next read. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes out of the binder's serviceRef; the code below checks
            // audioService for null before it uses it.
            Radio238913.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio238913.this.serviceBound = true;
            Radio238913.showsCurrentTime();
            // Brings the title, the time and the play and pause buttons up to date now that the
            // service can be asked.
            Radio238913.this.updateNowPlayingUi();
            // A paused service on this playlist is shown by a blinking time, as
            // AudioServiceReceiver does on a Paused broadcast.
            if (Radio238913.this.audioService != null && Radio238913.this.isPlayingThisPlaylist()
                    && Radio238913.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio238913.this.startBlinking();
            }
            // Three cases: the service holds the same playlist, so the activity adopts the
            // service's instance and both share one current index and state; the service holds
            // none or an empty one, so it is given the activity's; it holds a different non-empty
            // one, which is left playing unless the auto play below replaces it through
            // playTrackAt.
            if (Radio238913.this.playlist != null && Radio238913.this.audioService != null) {
                Playlist servicePlaylist = Radio238913.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio238913.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio238913.this.playlist = servicePlaylist;
                        Radio238913.this.audioService.playerType = 3;
                        Radio238913.this.audioService.setAutoPlay(Radio238913.isDebugBuild());
                        Radio238913.isDebugBuild();
                        // The adapter switches to the adopted instance so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio238913.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio238913.this.audioService.setPlaylist(Radio238913.this.playlist);
                    Radio238913.this.audioService.playerType = 3;
                    Radio238913.this.audioService.setAutoPlay(Radio238913.isDebugBuild());
                }
                Radio238913.isDebugBuild();
                // The intent's AutoPlayTrack position wins over the default auto play:
                // AutoPlayTrack 2 plays track 2, clears both flags and returns before track 0
                // could be started.
                if (Radio238913.this.autoPlayTrackIndex >= 0) {
                    Radio238913.this.playTrackAt(Radio238913.this.autoPlayTrackIndex);
                    Radio238913.this.autoPlayTrackIndex = -1;
                    Radio238913.this.shouldAutoPlay = false;
                    return;
                }
                if (Radio238913.this.shouldAutoPlay) {
                    Radio238913.this.playTrackAt(0);
                    Radio238913.this.shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            Radio238913.this.serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at audio_cache.dat first and then given this activity's
            // Radio238913_cache.dat through mergeAndDelete, in that order.
            Radio238913.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio238913.this.cacheBound = true;
            Radio238913.this.audioCacheService.selectFile("audio_cache.dat");
            Radio238913.this.audioCacheService.mergeAndDelete("Radio238913_cache.dat");
            Radio238913.isDebugBuild();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache request together with the bound flag; audioCacheService itself stays
            // set.
            Radio238913.this.cacheBound = false;
            Radio238913.this.cacheRequest = null;
            Radio238913.isDebugBuild();
        }
    };
    // Toggles the current-time view to make it blink while paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Radio238913.this.currentTimeView != null) {
                // Alternates: a tick with titleVisible true shows the view, then the flag flips so
                // the next tick hides it.
                if (Radio238913.this.titleVisible) {
                    Radio238913.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio238913.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio238913.this.titleVisible = !Radio238913.this.titleVisible;
            }
        }
    });
    /**
     * Progress loop: each run reads the service position, writes it to the seek bar when one
     * exists and to the time text, and reposts itself one second later only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio238913.this.audioService != null) {
                if (Radio238913.this.seekBar != null) {
                    int position = Radio238913.this.audioService.getPosition();
                    if (position != -1) {
                        Radio238913.this.seekBar.setProgress(position);
                        Radio238913.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // With a seek bar, -1 reaches it unchanged while the text shows "0:00".
                        Radio238913.this.seekBar.setProgress(position);
                        Radio238913.this.setCurrentTime("0:00");
                    }
                    if (Radio238913.this.audioService.isPlaying()) {
                        Radio238913.this.seekBar.postDelayed(Radio238913.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is kept current, and the loop reposts
                // itself on the time view instead.
                Radio238913.showsCurrentTime();
                int position = Radio238913.this.audioService.getPosition();
                if (position != -1) {
                    Radio238913.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio238913.this.setCurrentTime("0:00");
                }
                if (Radio238913.this.audioService.isPlaying()) {
                    Radio238913.this.currentTimeView.postDelayed(Radio238913.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, followed by a space
     * and the uri when present. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". With no title, only the uri is used. Non-empty text goes through the
     * listening_to string; empty text is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist the details start at the album: title "Song", album "Al" and no
                // year give "Song (Al)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.hasUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Fixed answer false, so each setAutoPlay(isDebugBuild()) in onServiceConnected passes false.
     */
    private static boolean isDebugBuild() {
        return false;
    }

    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsCurrentTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Repeat mode given to every playlist that the manager loads or expands, so such a playlist
     * starts with repeat off whatever setRepeatMode chose before.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * resolves for it; it touches the disk, so CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Hands the playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist is handed the new one at once, with no index or state
            // carried over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set this.playlist to newPlaylist beforehand, so this asks whether the
                // service still holds another instance. If that instance is a different playlist,
                // the return leaves the service on its own list; if it is the same playlist, the
                // service's current track is looked up in the new instance.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched in newPlaylist by identity and
                    // then by uri. A current item that moved from 4 to 2 yields index 2; an item
                    // not found gives -1 and the new instance keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the rows show the right state for the
                // current track.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so a stop during the hidden phase does not leave
        // it hidden.
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    private void resetProgress() {
        // onStop clears seekBar, so it is looked up again before the reset.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Background pass that lines up each playlist item's cache record with the files on disk and
     * with what the service is playing. doInBackground returns whether any record changed, and
     * onPostExecute refreshes the list only then. The activity field has to be set before execute,
     * since doInBackground reads every value through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio238913 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean madeChanges = false;
            // Without a cache service or a playlist nothing is checked and false comes back.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item so no row counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked available whose file is gone, or with caching
                                // turned off, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    madeChanges = true;
                                }

                                // The state is taken from the record fetched at the start of this
                                // item.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items start downloading when they
                                // are downloadable and not live streams; starting a download is
                                // not counted as a change.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }

                            // The service's current item takes its state from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Each such
                            // write counts as a change, so every pass refreshes the list while
                            // this playlist plays or is paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    madeChanges = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(madeChanges);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio238913.isDebugBuild();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio238913_activity_title);
        // The playback controls are inflated from radio_controls into the music_controls stub; if
        // inflation gives nothing the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are cached and routed to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when its rows change.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultAccent == -1) {
            this.defaultAccent = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfoCache;
        // After recreation the track info fields and flags come back under the keys
        // onSaveInstanceState writes. needTrackInfoCache is true when the info dialog was up or a
        // load was pending.
        if (savedInstanceState != null) {
            needTrackInfoCache = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needTrackInfoCache;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                needTrackInfoCache = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text goes back into the title right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfoCache = false;
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to play once the service is bound; fromNotification
            // suppresses the default auto play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh launch: a recreation (saved state present) or an open from the
        // notification keeps whatever the service is doing.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is requested from it
        // with a LOAD intent carrying the json file name and a maximum age, answered by a
        // broadcast to PlaylistManagerReceiver, which onStart registers. A fixed playlist is
        // instead built straight from the resource arrays and shown at once.
        if (!Radio238913_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238913_track_types, R.array.Radio238913_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, on a normal start; 0 is passed while
                // the track info dialog is showing or loading.
                long maxAge = !this.showingTrackInfo && !needTrackInfoCache ? 86400000L : 0L;

                Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.LOAD", (Uri) null, this, Radio238913_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238913_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // Built with automatic load policy, the saved playback order, repeat off and this
                // class name as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio238913/radio_playlist_393166_295341_238913";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio238913_track_files, R.array.Radio238913_track_titles, R.array.Radio238913_track_descriptions, R.array.Radio238913_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.playbackOrder = this.getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistAdapter();
            }
        } else {
            // A load already under way: only a fresh start recomputes the flags, and a running
            // expansion shows the refresh animation again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238913_track_types, R.array.Radio238913_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio238913_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current display rotation is kept in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no palette color yet, so theme colors are used.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no color was found; any other value becomes the background of the controls bar.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The title color goes through applyToolbarColor, which falls back to the theme again for
        // -1.
        this.applyToolbarColor(titleColor);
    }

    /**
     * With -1, textColor comes from the toolbar theme's text color when the toolbar_theme
     * attribute resolves, and otherwise keeps its value; any other value is used as is. tintColor
     * is the theme's accent, defaulting to textColor. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps each icon's shape and replaces its color, and the title and time
     * texts take textColor.
     */
    private void applyToolbarColor(int titleColor) {
        int shadow;
        if (titleColor == -1) {
            shadow = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (shadow != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, shadow));
                this.textColor = titleColor;
            }
        } else {
            this.textColor = titleColor;
        }

        this.tintColor = this.textColor;
        shadow = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (shadow != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, shadow), this.textColor);
        }

        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        iv = (ImageView) this.findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // The share item stays as an action with its icon only while shareMenuVisible; otherwise
        // it is removed.
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefreshAction holds; a refresh animation asked for
        // before the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar, which onStop lets go, follows the playback again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // The cache service is bound once per start; cacheBound takes bindService's result.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent carrying player type 3, unless a bind is
        // connected or already pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", (Uri) null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so each start after a stop registers one of each. This one listens for state,
        // now-playing text, position, track and error broadcasts from the audio service.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio238913.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio238913.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio238913.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so after a restart this can refresh the controls through
        // the earlier connection before the new one arrives.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is saving already.
        if (this.playlistExpandable && !Radio238913_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // An unfinished cache pass is cancelled so it stops touching this activity.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is still pending, then clears both flags so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped; onStart and the setters look them up again, and
        // updateNowPlayingUi re-reads the title once trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio238913_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which RecyclerView uses for an item with no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Radio238913.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238913");
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id names the action and its item id carries the list position, which
        // onContextItemSelected reads back. With an invalid position no entries are added.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Only a real item gets its title as header and a track info entry (group 6);
                // otherwise a generic header is used.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; the notification, alarm and share entries
            // need only their allowed flags.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be kept for offline play, and its offline copy deleted.
            if (item != null && item.isDownloadable()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_play_offline);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_save_offline);
                if (this.audioCacheService != null && this.audioCacheService.isInCache(item.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
                }
            }

        }
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; otherwise only phone type 0,
        // meaning no phone radio, gives false.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The grant is checked with canWriteSettings rather than resultCode: with it the
        // stored ringtone request goes on, without it the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingRequestCode != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingRequestCode);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onItemContextMenu; -1 means none and goes to the
        // base class.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            AudioItem menuItem;
            switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Writing system
            // settings needs the WRITE_SETTINGS grant; without it the user is asked first and the
            // request waits in the pending fields. The group number itself is passed on as the
            // kind.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    // The share text is the buildNowPlayingText result, or listening_to with the
                    // app name when that is empty; a missing playlist or item shows an error toast
                    // instead.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(position);
                        if (sharedItem != null) {
                            String trackTitle = this.buildNowPlayingText(sharedItem);
                            String data = trackTitle;
                            if (trackTitle.length() == 0) {
                                data = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultAccent));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", data);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Play offline: a PLAY intent for the audio service, carrying the track position,
            // player type, playlist id, manager prefix, title and a PendingIntent for the
            // manager's load of the saved playlist, is wrapped as a PendingIntent and given to the
            // cache download with autoplay on. Live streams and items that are not downloadable
            // are skipped.
            case 11:
                if (this.playlist != null) {
                    menuItem = this.playlist.getItem(position);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh IdGenerator.next() value, because
                        // PendingIntents with the same request code and intents equal apart from
                        // extras are the same token, and the extras here differ per track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = menuItem.title;
                        intent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238913_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio238913_PlaylistManager.createLoadIntent(this, "Radio238913_playlist.json");
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download starts through it;
                            // otherwise a DOWNLOAD intent starts the cache service with the uri,
                            // the autoplay flag and the play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(menuItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", menuItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(cacheIntent);
                            }

                            Radio238913.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio238913");
                            return true;
                        }

                        // A null PendingIntent shows an error but still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Save offline: downloads without autoplay, directly or through a DOWNLOAD intent when
            // the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    menuItem = this.playlist.getItem(position);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(menuItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", menuItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancels a running download; needs the bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    menuItem = this.playlist.getItem(position);
                    if (menuItem != null) {
                        this.audioCacheService.cancelDownload(menuItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(position);
                Radio238913.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238913");
                return true;
            // Pause and stop act only when the service is on this playlist and this row is its
            // current track; the service is told not to auto play before the command goes out.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            // Resets the stored progress of the row to 0, first stopping playback when the row is
            // the service's current track, then refreshes the list.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the offline copy, directly or through a DELETE intent to the cache service.
            case 19:
                if (this.playlist != null) {
                    menuItem = this.playlist.getItem(position);
                    if (menuItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(menuItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", menuItem.uri);
                            this.startService(cacheIntent);
                        }

                        return true;
                    }
                }
                break;
            // Track info: the item is stored as pending and the progress dialog (id 3) is shown;
            // onPrepareDialog for that id starts the load.
            case 6:
                if (this.playlist != null) {
                    menuItem = this.playlist.getItem(position);
                    if (menuItem != null) {
                        menuItem.type.isLiveStream();
                        this.pendingTrackInfoItem = menuItem;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // A group whose condition failed also ends here, so every group listed in the switch
            // counts as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running track info load and drops the references it could report to.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Go-to-current-track only shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh stores the list position first, then asks the manager to rebuild the playlist
        // from the resource arrays.
        case R.id.refresh:
            this.savePlaylistState();
            this.expandPlaylist();
            Radio238913.getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio238913");
            Analytics.logAction("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // With an active service the text is listening_to around the service's now-playing
            // text, unless that is the no_track text, followed by a space and the current item's
            // uri. Otherwise the playlist's current item is described by buildNowPlayingText, and
            // an empty result falls back to the app name.
            String nowPlaying = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    nowPlaying = this.getString(R.string.listening_to, trackTitle);
                }

                AudioItem data = this.audioService.getCurrentItem();
                if (data != null && data.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + data.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = nowPlaying;
            if (nowPlaying.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultAccent));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
        // The shuffle items do not set handled, so the returned result comes from the base class.
        case R.id.shuffle_mode_off:
            this.setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, null);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }

            handled = true;
        }

        // Unhandled items go to the base class and its result is returned either way.
        boolean result;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent with the
     * json file name is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.SAVE", (Uri) null, this, Radio238913_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238913_playlist.json");
        Radio238913_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are stored each time the activity
        // pauses.
        this.savePlaylistState();
        this.configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist refreshes the ad when the activity comes back.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a load runs, and the scroll offset is read from the
        // info dialog only while it shows. The keys match those onCreate reads.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            // Play hands the activity's playlist to the service and sends PLAY for the playlist's
            // current index, 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio238913.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238913");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (this.getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Collapses the action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True when a service is bound and its playlist is this one by isSamePlaylist; the UI updates
     * and the audio broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlaylistAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            // The adapter is created once; later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio238913);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls back to the row savePlaylistState stored under "listIndex", 0 when none.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // Auto play needs both a playlist and a service; without the service the flags wait
            // for onServiceConnected. The chosen track (AutoPlayTrack, else 0) plays when the
            // service is stopped, or paused on another playlist; a playing service, or one paused
            // on this playlist, is left alone. The flags are cleared either way.
            if (this.playlist != null && this.audioService != null) {
                boolean autoplayTrackMatches;
                if (this.autoPlayTrackIndex >= 0) {
                    autoplayTrackMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrackAt(this.autoPlayTrackIndex);
                    } else if (this.audioService.isPaused() && !autoplayTrackMatches) {
                        this.playTrackAt(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                    this.shouldAutoPlay = false;
                } else if (this.shouldAutoPlay) {
                    autoplayTrackMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrackAt(0);
                    } else if (this.audioService.isPaused() && !autoplayTrackMatches) {
                        this.playTrackAt(0);
                    }

                    this.shouldAutoPlay = false;
                }
            }

        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE, read and written under a fixed
        // name.
        return this.getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the activity playlist's order, then the service's,
     * then SEQUENTIAL. A saved name that is not a PlaybackOrder constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaylistOrder() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", null);
            if (mode != null) {
                order = Playlist.PlaybackOrder.valueOf(mode);
            }
        }
        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Sets the order on the activity's and the service's playlists and saves its name, so
     * getPlaylistOrder returns it on later starts; commit writes synchronously. A non-empty
     * message shows as a toast.
     */
    private void setPlaylistOrder(Playlist.PlaybackOrder newOrder, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = newOrder;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
        }

        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Sets the repeat mode on the service and the playlist and saves its name under REPEAT_MODE; a
     * non-empty message shows as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * A builder with the same name, load policy, order, repeat mode and owner as in onCreate
     * produces a playlist that goes to the manager through setCurrentPlaylist; the EXPAND intent
     * carries the four resource array ids and the json file name with save-after-expanding on. The
     * answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio238913_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio238913/radio_playlist_393166_295341_238913";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playbackOrder = this.getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Radio238913_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238913_track_files);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238913_track_titles);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238913_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238913_track_types);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238913_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, with -1 becoming 0 when no row is fully visible, plus
     * the playlist's player state and current index, in the activity's own preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then explains. Both buttons share one listener: the positive
     * button (-1) opens the system write-settings screen for this package with request code 50,
     * handled in onActivityResult, while the negative button (-2), any other button and a cancel
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRequestCode = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                default:
                case -2:
                    Radio238913.this.pendingRingtoneType = -1;
                    Radio238913.this.pendingRequestCode = -1;
                    break;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
                    Radio238913.this.startActivityForResult(intent, 50);
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio238913.this.pendingRingtoneType = -1;
                Radio238913.this.pendingRequestCode = -1;
            }
        };
        this.showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Writing the ringtone file also needs external storage permission (checkSelfPermission gives
     * 0 when granted). Without it, a rationale is shown first or the permission is asked directly,
     * with the kind 1 to 3 as request code so onRequestPermissionsResult knows which to set; the
     * pending fields keep the position meanwhile. With it, kinds 1, 2 and 3 map to types 1, 2 and
     * 4 for setRingtone and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRequestCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        default:
                        case -2:
                            Radio238913.this.pendingRingtoneType = -1;
                            Radio238913.this.pendingRequestCode = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Radio238913.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio238913.this.pendingRingtoneType);
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio238913.this.pendingRingtoneType = -1;
                        Radio238913.this.pendingRequestCode = -1;
                    }
                };
                this.showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

            return;
        }

        switch (ringtoneType) {
        case 1:
            this.setRingtone(trackIndex, 1);
            break;
        case 2:
            this.setRingtone(trackIndex, 2);
            break;
        case 3:
            this.setRingtone(trackIndex, 4);
        }

        this.pendingRingtoneType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the position has no item,
     * for live streams, and for a phone ringtone on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type; SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String liveMessage = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, liveMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Both buttons get okClicked, so that listener tells them apart by its which argument;
     * cancelClicked covers back presses and touches outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelClicked) {
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okClicked);
        builder.setNegativeButton(android.R.string.cancel, okClicked);
        builder.setOnCancelListener(cancelClicked);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind from setRingtoneWithPermission, and kind 3 maps to
        // type 4 as there. A grant (first result 0) sets the ringtone for the stored position; the
        // pending fields are cleared whatever the outcome, including codes passed on to the base
        // class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setRingtone(this.pendingRequestCode, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setRingtone(this.pendingRequestCode, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setRingtone(this.pendingRequestCode, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * Accepts only the types setRingtone is given, 1, 2 and 4; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
        case 1:
            id = R.string.ringtone;
            break;
        case 2:
            id = R.string.notification_sound;
            break;
        case 4:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(id);
    }

    /**
     * Moves the playlist's index first, then fetches the row from the adapter; without an adapter,
     * an item or a service nothing is played. Otherwise the service gets the playlist with auto
     * play off and a PLAY intent for the position.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing the view makes updateNowPlayingUi read the new title from the service.
            this.trackTitleView = null;
            // If the service is not connected yet the same intent is used to bind, and
            // onServiceConnected refreshes the UI when it arrives.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * Acts only when the service plays this playlist. An active service gives the title, only when
     * trackTitleView is null, the position as text ("0:00" for -1), and starts the one-second
     * progress loop while playing; an inactive one shows "0:00". The buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String positionString = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setCurrentTime(positionString);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Pause is shown and play hidden only while playing with the service on this playlist; in
     * every other case the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * With stream info, the title is the item title, a blank line and the song title when there is
     * one, so "Radio" with song "Song" gives three lines; the stream block lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Without info only the
     * item title is kept. Artist, album and year are cleared so the dialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String cr = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cr + cr + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(cr)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(cr)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(cr)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(cr)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, then on the main thread removes the progress
     * dialog, fills the fields, resets the scroll and shows the info dialog. The analytics label
     * follows isNewBadHtml for the item uri.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio238913.this.removeDialog(3);
                    Radio238913.this.fillTrackInfo(item, info);
                    Radio238913.this.trackInfoScrollY = 0;
                    Radio238913.this.showingTrackInfo = true;
                    Radio238913.this.showDialog(2);
                    Analytics.logAction("Radio", "Show Track Info", Radio238913.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info; both OK and cancel clear showingTrackInfo so it is not
        // brought back after recreation. Dialog 3 is the loading spinner.
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Radio238913.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio238913.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the spinner stops the loader and removes the dialog, so a later
            // showDialog(3) creates it anew and onPrepareDialog loads again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Radio238913.this.trackInfoTask != null) {
                        Radio238913.this.trackInfoTask.cancel(true);
                        Radio238913.this.trackInfoTask = null;
                        Radio238913.this.pendingTrackInfoItem = null;
                        Radio238913.this.removeDialog(3);
                    }

                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a dialog is shown, including the managed dialogs Android shows again
        // after recreation, so dialog 3 restarts a pending load and dialog 2 refills from the
        // restored fields.
        switch (id) {
        case 2:
            // Each section is shown with its heading and divider only when its text is non-empty;
            // an empty title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String dialogTitle = this.trackInfoTitle;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        dialogTitle = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(dialogTitle);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so the scroll
                        // view has laid out its new text first.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio238913.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream info only while the uri differs from lastBadHtml;
                // otherwise the info dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask liveTask = new StreamInfoTask(new Radio238913$15(this, item));
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Other items read their metadata: assets through an AssetFileDescriptor opened
                // under the playlist folder, so folder "radio" and uri "a.mp3" give "radio/a.mp3",
                // and anything else through HtmlFetchTask on the uri. Both report to one listener
                // made for this item.
                this.pendingTrackInfoItem = item;
                MetadataListener listener = new Radio238913$16(this, item);
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(listener);
                    this.trackInfoTask = metadataTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio238913$17(this, item));
                        }
                        return;
                    }
                }

                HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                this.trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to load: the progress dialog is removed and a
            // toast tells that no info came.
            if (this.handler != null) {
                this.handler.post(new Radio238913$18(this));
            }
            Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's answers to LOAD, EXPAND and SAVE. LOADED and EXPANDED both adopt the
     * manager's current playlist with repeat off and the saved order and push it to the service
     * and the list; LOADED also saves it back. NOT_LOADED falls back to expanding from the
     * resource arrays, and an ERROR for expansion stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist = false;
            if ("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is given the new playlist
                // when it has none or holds the same playlist as the old one.
                if (Radio238913.this.audioService != null && (Radio238913.this.audioService.getPlaylist() == null || Radio238913.this.audioService.getPlaylist().isSamePlaylist(Radio238913.this.playlist))) {
                    keepServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Radio238913.getRepeatMode();
                Playlist.PlaybackOrder order = Radio238913.this.getPlaylistOrder();
                Playlist currentPlaylist = Radio238913_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio238913.this.playlist = currentPlaylist;
                    Radio238913.this.playlist.repeatMode = repeatMode;
                    Radio238913.this.playlist.playbackOrder = order;
                    Radio238913.this.syncServicePlaylist(Radio238913.this.playlist);
                    Radio238913.this.updatePlaylistAdapter();
                    Radio238913.this.savePlaylist();
                    if (keepServicePlaylist) {
                        Radio238913.this.audioService.setPlaylist(Radio238913.this.playlist);
                        Radio238913.this.audioService.playerType = 3;
                    }

                    Radio238913.isSeekable();
                    Radio238913.showsCurrentTime();
                    Radio238913.this.updateNowPlayingUi();
                    // As in onServiceConnected, a paused service on this playlist makes the time
                    // blink.
                    if (Radio238913.this.audioService != null && Radio238913.this.isPlayingThisPlaylist() && Radio238913.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio238913.this.startBlinking();
                    }
                    Radio238913.isDebugBuild();
                }
                return;
            }
            if ("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio238913.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio238913.this.audioService != null && (Radio238913.this.audioService.getPlaylist() == null || Radio238913.this.audioService.getPlaylist().isSamePlaylist(Radio238913.this.playlist))) {
                    keepServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Radio238913.getRepeatMode();
                Playlist.PlaybackOrder order = Radio238913.this.getPlaylistOrder();
                Playlist currentPlaylist = Radio238913_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio238913.this.playlist = currentPlaylist;
                    Radio238913.this.playlist.repeatMode = repeatMode;
                    Radio238913.this.playlist.playbackOrder = order;
                    Radio238913.this.syncServicePlaylist(Radio238913.this.playlist);
                    Radio238913.this.updatePlaylistAdapter();
                    if (keepServicePlaylist) {
                        Radio238913.this.audioService.setPlaylist(Radio238913.this.playlist);
                        Radio238913.this.audioService.playerType = 3;
                    }
                    Radio238913.isDebugBuild();
                }

                // The animation stops whether or not the manager had a playlist ready.
                Radio238913.this.stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio238913.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Follows the audio service's broadcasts only while it plays this playlist; every broadcast is
     * ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio238913.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                // Preparing: title from the service, pause shown, blinking off, seek bar and time
                // reset.
                case Preparing:
                    if (Radio238913.this.audioService != null) {
                        Radio238913.this.setTrackTitle(Radio238913.this.audioService.getNowPlayingText());
                    }

                    Radio238913.this.updatePlayPauseButtons(true);
                    Radio238913.this.stopBlinking();
                    if (Radio238913.this.seekBar != null) {
                        Radio238913.this.seekBar.setProgress(0);
                    }

                    Radio238913.this.setCurrentTime("0:00");
                    break;
                // Stopped: progress reset, play shown, blinking off; the title is blanked unless
                // it already shows the no_track text.
                case Stopped:
                    Radio238913.this.resetProgress();
                    Radio238913.this.updatePlayPauseButtons(false);
                    Radio238913.this.stopBlinking();
                    if (Radio238913.this.statusText != null && !Radio238913.this.statusText.equals(Radio238913.this.getString(R.string.no_track))) {
                        Radio238913.this.setTrackTitle("");
                    }
                    break;
                // Playing: updateNowPlayingUi starts the progress loop again, which ends by itself
                // when playback pauses or stops.
                case Playing:
                    Radio238913.isSeekable();
                    Radio238913.showsCurrentTime();
                    Radio238913.this.updateNowPlayingUi();
                    Radio238913.this.updatePlayPauseButtons(true);
                    Radio238913.this.stopBlinking();
                    break;
                // Paused: play shown and the time starts blinking.
                case Paused:
                    Radio238913.this.updatePlayPauseButtons(false);
                    Radio238913.this.startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change refreshes the rows so the current track shows its new state.
                RecyclerView.Adapter adapter = Radio238913.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position goes to the bar when there is one, and to the time text in both
            // cases.
            if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio238913.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                    Radio238913.this.seekBar.setProgress(seekPosition);
                    Radio238913.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                Radio238913.showsCurrentTime();
                int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                Radio238913.this.setCurrentTime(TimeFormatter.format(seekPosition));
                return;
            }
            // Empty text becomes the no_track text; a non-empty text is blanked while the service
            // is stopped and the title does not already show no_track.
            if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio238913.showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio238913.this.audioService != null && Radio238913.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio238913.this.statusText != null && !Radio238913.this.statusText.equals(Radio238913.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio238913.this.getString(R.string.no_track);
                }

                Radio238913.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED changes nothing here; ERROR shows its message as the title when one is
            // present.
            if (!"com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio238913.this.setTrackTitle(errorMessage);
                }
            }

        }
    }
}
