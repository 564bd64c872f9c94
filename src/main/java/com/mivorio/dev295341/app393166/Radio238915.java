/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause and stop controls, while
 * playback runs in AudioService and offline copies are kept by AudioCacheService. The playlist
 * comes either straight from resource arrays in onCreate or from the Radio238915_PlaylistManager
 * service, whose broadcasts reach PlaylistManagerReceiver, which installs the list through
 * refreshList and updateServicePlaylist. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so service callbacks and broadcasts only reach the
 * activity while it is started. State broadcasts from AudioService drive the title, time text,
 * seek bar, play/pause buttons and list redraws, but only while the service holds this activity's
 * playlist. Row context menus set a track as a sound through SetRingtoneService after permission
 * steps that carry the request in pendingSoundType and pendingSoundIndex, or fetch track details
 * behind managed dialog 3 and show them in dialog 2.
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

public class Radio238915 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it about the "material" parent
     * for this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holds -1 until onCreate resolves it with AppInfo.getAppNameResId; both share paths use it to
     * name the app when a track gives no text of its own.
     */
    int appNameRes = -1;
    /**
     * True while track info dialog 2 is meant to be on screen; its OK button or a cancel clears
     * it. It is saved across recreation, and while it is set onCreate passes a playlist age limit
     * of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2: showTrackInfo fills these fields, onPrepareDialog reads them, and
     * each one is kept through the saved state bundle. A null or empty value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfo; it is empty for items without stream
     * info, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it is set before showDialog(3) and cleared when a
     * result arrives, the fetch is cancelled or the asset cannot be opened. Saved as
     * "GettingTrackInfo", so after recreation onPrepareDialog has an item to fetch for.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background fetch for dialog 3; the progress dialog's cancel and onDestroy cancel
     * it with interruption, and showTrackInfo drops it once a result is in.
     */
    Loader trackInfoTask;
    /**
     * URI compared by isNewInvalidUrl: a live stream whose URI equals it gets no network fetch and
     * shows empty stream info. Kept as "LastBad7Html" in saved state; volatile makes a write from
     * one thread visible to the others.
     */
    volatile String lastInvalidUrl;
    /**
     * -1 means no request in flight. The type codes are 1 for ringtone, 2 for notification and 3
     * for alarm, matching the context menu group ids, and they double as permission request codes.
     * Both fields go back to -1 once a request is carried out, refused or cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;
    /**
     * Local broadcasts stay inside the app process; set in onCreate and used by onStart and onStop
     * to register and unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the refresh progress should show but the options menu does not exist yet;
     * onCreateOptionsMenu then calls updateRefreshMenu. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true when the playlist can be
     * expanded by the manager service.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playbackMode;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * True only on a fresh launch that did not come from a notification; once both the playlist
     * and the bound service are ready, track 0 is offered for play a single time and the flag is
     * cleared.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist is built by the manager service rather than directly from resources;
     * restored from saved state, and it decides the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache service connects; while it is null, cache actions go to AudioCacheService
     * as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheCallbacks pendingCacheTask;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private Toast toast;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int controlsColor;
    private int controlsTextColor;
    private int secondaryColor;
    /**
     * serviceBinding is set before bindService and cleared only in onStop, so onStart binds
     * AudioService at most once per start; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag gates both the context menu entry and its handling in onContextItemSelected; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether the toolbar share action is kept in the options menu.
     */
    private boolean shareVisible;
    /**
     * Visibility the blink runnable applies next; each run flips it.
     */
    private boolean blinkVisible;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler;
    private BlinkHelper blinker;
    private Runnable positionUpdater;
    private int initialRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it wins over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * The same connection object is passed to every bindService and unbindService for
     * AudioService; unbinding needs the very object that bound.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets field defaults and builds the service connections and runnables, which capture this
     * activity; none of them runs until onStart binds or playback state starts them.
     */
    public Radio238915() {
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        // Both colours are overwritten by applyToolbarColors, which onCreate calls, with a colour
        // from the toolbar theme or from the palette swatch.
        this.controlsTextColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        // When AudioService connects, the UI is refreshed first and then the two playlists are
        // reconciled, so a list the service already holds wins over the copy built here. Only
        // after that is any pending auto-play carried out.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName cn, IBinder binder) {
                // The binder carries a reference to the service instance, so the calls below go
                // straight to that object in this process.
                Radio238915.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                Radio238915.this.refreshPlaybackUi();
                // Reconnecting to a paused track of this playlist makes the time text blink at
                // once instead of waiting for a Paused broadcast.
                if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Reconciling needs both the local playlist and the service; without a playlist
                // the connect only refreshes the UI, and PlaylistManagerReceiver hands the list
                // over when it arrives.
                if ((playlist != null) && (audioService != null)) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no tracks takes this activity's playlist without starting
                    // playback.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // An explicit track from the intent wins over the default of track 0; both
                    // flags are cleared so this happens once, and playTrackAt hands this playlist
                    // to the service even if it held another one.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                // Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind
                // again before onStop has reset both.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName cn, IBinder binder) {
                // The shared cache file is selected before mergeAndDelete receives this activity's
                // own cache file name.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Radio238915_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                cacheBound = false;
                // A queued cache callback is dropped together with the connection.
                pendingCacheTask = null;
            }
        };
        // Each run flips the time text between visible and invisible; the Paused state starts the
        // blinker, while Stopped, Preparing and Playing stop it and leave the text visible.
        this.blinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position and shows it; while playback runs it reposts itself one
        // second later, so the loop ends by itself once isPlaying turns false. A position of -1
        // means none is known and shows "0:00".
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            Radio238915.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            Radio238915.this.setTimeText("0:00");
                        }
                        // Reposting through a view puts the next run on the UI thread's queue; the
                        // seek bar is used when present, otherwise the time text view.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(positionUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            Radio238915.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio238915.this.setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(positionUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * The result is the listening_to text for a track, or an empty string when there is nothing
     * to tell. With no title, the URI (or nothing) is used. Otherwise it is "Title (Album, Artist, Year)" with missing parts left out, for example
     * "Song (A, 1999)" when there is no album. Remote tracks get their URI appended after a space.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item == null) {
            return result;
        }
        String trackName = item.title;
        if ((trackName == null) || (trackName.length() <= 0)) {
            if ((item.uri != null) && (item.uri.length() > 0)) {
                result = item.uri;
            }
            // An empty result is returned bare, without the listening_to wrapper, so callers can
            // test its length and substitute the app name.
            return (result.length() > 0) ? getString(R.string.listening_to, result) : result;
        }
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
            // With album "X", no artist and year "2001" this builds "Song (X, 2001)": the first
            // present part follows the bracket and each later part is prefixed with a comma.
            String trackDesc = trackName + " (";
            if (hasAlbum) {
                trackDesc += album;
                if (hasArtist) {
                    trackDesc += ", " + artist;
                }
                if (hasYear) {
                    trackDesc += ", " + year;
                }
            } else if (hasArtist) {
                trackDesc += artist;
                if (hasYear) {
                    trackDesc += ", " + year;
                }
            } else if (hasYear) {
                trackDesc += year;
            }
            trackName = trackDesc + ")";
        }
        if (item.hasUri()) {
            if (trackName.length() > 0) {
                trackName += " ";
            }
            trackName += item.uri;
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Records the request, then either carries it out now, when write access to external storage
     * is held, or asks for that permission using the type as request code so
     * onRequestPermissionsResult can match it. Both callers reach this only after canWriteSettings
     * has passed.
     */
    private void applySoundSetting(int type, int item) {
        pendingSoundType = type;
        pendingSoundIndex = item;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With no rationale due, the system permission dialog is shown at once; otherwise a
            // confirm dialog explains the need first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            } else {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType is read at click time, so the request code is
                                // the type stored on entry.
                                ActivityCompat.requestPermissions(Radio238915.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
            }
        } else {
            // Menu type codes become RingtoneManager types: 1 stays 1 (TYPE_RINGTONE), 2 is
            // TYPE_NOTIFICATION, and 3 becomes TYPE_ALARM, whose value is 4. Any other code does
            // nothing.
            switch (type) {
                case 1:
                    setTrackAsSound(item, 1);
                    break;
                case 2:
                    setTrackAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With storage access already held, the request ends here whichever type it was.
            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * Receives the outcome of a fetch for item and moves the UI work onto the handler: it drops
     * progress dialog 3, fills the track info fields and shows dialog 2. A null or empty
     * StreamInfo leaves only title and description; otherwise the current song and listener
     * statistics are added.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds it afresh.
                    Radio238915.this.removeDialog(3);
                    String info_str = null;
                    // The empty marker is compared by reference with the instance StreamInfo.empty
                    // returns.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String extra = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes two line breaks below the item title, giving the
                            // station name, a blank line, then the song.
                            trackInfoTitle = item.title + extra + extra + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate each go on their own line, split by the platform line
                        // separator.
                        info_str = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + extra + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + extra + getString(R.string.metadata_peak_listeners, info.peakListeners) + extra + getString(R.string.metadata_max_listeners, info.maxListeners) + extra + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = info_str != null ? info_str : "";
                    // These are blanked so onPrepareDialog hides the artist, album and year
                    // sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on whether the URI differs from lastInvalidUrl.
                    Analytics.logAction("Radio", "Show Track Info", isNewInvalidUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The order is set on this activity's playlist and on whatever playlist the service holds,
     * then stored under "PLAYLIST_MODE", which getPlaylistMode reads first afterwards. commit
     * writes synchronously on the calling thread. A null or empty message shows no toast, which
     * the options menu path relies on.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playbackOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, except that the service is told through setRepeatMode and the
     * value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * The pause button shows only when asked for and the service holds this playlist; otherwise
     * the play button shows. Button views are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean show_media_buttons) {
        if (show_media_buttons && isPlaylistPlaying()) {
            show_media_buttons = true;
        } else {
            show_media_buttons = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show_media_buttons ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show_media_buttons ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a URI other than lastInvalidUrl; a null URI gives false, so such a stream is shown
     * without fetching. With lastInvalidUrl null, any non-null URI counts as new.
     */
    private boolean isNewInvalidUrl(String value) {
        return (value != null) && (!value.equals(lastInvalidUrl));
    }

    /**
     * Keeps the request, then offers the system screen for granting write-settings access; it
     * returns with request code 50 to onActivityResult, which checks access again and resumes the
     * request.
     */
    private void requestWriteSettings(int type, int item) {
        pendingSoundType = type;
        pendingSoundIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This system action opens the write-settings grant screen, and the
                        // package URI selects this app's entry on it.
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service without losing its position. If the service holds
     * another playlist, nothing changes; if it holds the same playlist as a different object, the
     * current track is located in the new list, then the player state is copied and the service
     * switches to the new object.
     */
    private void updateServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this compares the service's list
                // with list.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    int newIndex = -1;
                    int oldIndex = serviceList.getCurrentIndex();
                    // The old index is trusted only while its item still matches the service's
                    // current item; otherwise that item is searched by equality, then by URI.
                    // Example: the service plays C but old index 3 now holds B; if C sits at 5 in
                    // the new list, 5 becomes its current index.
                    if ((oldIndex == -1) || (!AudioItem.areSame(serviceList.getItem(oldIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            newIndex = list.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = list.indexOfUri(currentItem.uri);
                            }
                        }
                    } else {
                        newIndex = oldIndex;
                    }
                    // When neither search finds the track the index stays -1 and the list's own
                    // current index is left untouched.
                    if (list.isValidIndex(newIndex)) {
                        list.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's player state so its rows show the right
                // play or pause state.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one shown;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String time_text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time_text);
        }
    }

    /**
     * A colour of -1 means none was given, so the text colour is read from the toolbar theme; if
     * that theme attribute is missing the previous colour stays. The accent colour falls back to
     * the text colour. SRC_IN tinting keeps each icon's shape and replaces its colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme_res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_res != 0) {
                this.controlsTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_res));
            }
        } else {
            this.controlsTextColor = color;
        }

        this.secondaryColor = this.controlsTextColor;
        int theme_res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_res != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_res), this.controlsTextColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.controlsTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.controlsTextColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks each precondition with a toast on failure: mounted external storage, a playlist, a
     * valid row, a track that is not a live stream, and telephony for ringtones. The work itself
     * runs in SetRingtoneService, which gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            AudioItem item = null;
            Context context = this;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(context, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is TYPE_RINGTONE, which devices without a phone radio are
                        // refused.
                        if (!hasPhoneService() && (type == 1)) {
                            Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(context, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the line even when the view is missing, so onSaveInstanceState saves it and
     * onCreate shows it again.
     */
    private void setTrackTitle(String line) {
        statusText = line;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(line);
            return;
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index through a start intent,
     * so the service keeps running after this activity unbinds. Nothing is sent when the adapter
     * has no item at that row or the service is not connected.
     */
    private void playTrackAt(int position) {
        AudioItem track;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        } else {
            track = null;
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text
            // again, since it sets the title only while this reference is null.
            trackTitleView = null;
            // If the bound flag was lost, the activity binds again with the same intent; otherwise
            // the controls update at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Takes RingtoneManager types, not menu codes: 1, 2 and TYPE_ALARM (4). Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the same name and settings onCreate uses, registers it
     * as the manager's current playlist, and asks the manager to fill it from the track resource
     * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED; meanwhile
     * the refresh item shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238915_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio238915/radio_playlist_393166_295341_238915";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Radio238915_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238915_track_files);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238915_track_titles);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238915_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238915_track_types);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238915_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Installs the playlist in the adapter, scrolls to the position saved by saveListState, then
     * runs a pending auto-play. Without both a playlist and a connected service the auto-play
     * flags stay set, and onServiceConnected handles them later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238915);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the activity's own preferences, the same store saveListState writes; the position
        // is 0 when nothing was saved.
        SharedPreferences prefs2 = getPreferences(Context.MODE_PRIVATE);
        if (prefs2 != null) {
            int position = prefs2.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        } else if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Parsed as stopped, or paused on another playlist; a service that is playing, or
            // paused on this playlist, is left alone. The explicit index is consumed either way.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrackAt(0);
            }
        }
        // Reached from both auto-play branches, so track 0 is not offered again later.
        autoPlayPending = false;
    }

    /**
     * A named preferences file for playback order and repeat mode, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved choice comes first, then this playlist's order, then the service's, then
     * SEQUENTIAL. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaybackOrder mode = (saved != null) ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            return Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, 0 when none is, plus the player state and current index
     * of the playlist. Runs in onPause and before a refresh.
     */
    private void saveListState() {
        int index;
        if (layoutManager == null) {
            return;
        }
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs1 = getPreferences(Context.MODE_PRIVATE);
        if (prefs1 != null) {
            SharedPreferences.Editor editor1 = prefs1.edit();
            if (editor1 != null) {
                editor1.putInt("listIndex", index);
                if (playlist != null) {
                    editor1.putString("playerState", playlist.playerState.name());
                    editor1.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor1.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches, whether or not it is
     * actually playing; most UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions have it without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Without a TelephonyManager the device is taken to have a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Expanding the refresh action view shows its progress; if the menu item does not exist yet,
     * the wish is stored and onCreateOptionsMenu acts on it.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopProgressAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only when the service holds this playlist. The title is
     * fetched only while trackTitleView is null, which playTrackAt and onStop arrange. The
     * position loop starts when the service is playing, and an inactive service shows "0:00".
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlaylistPlaying())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.SAVE", null, this, Radio238915_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238915_playlist.json");
        Radio238915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238915");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Long-pressing row 5, for example, adds the ringtone entry
     * as group 1 with id 5. A row without an item gets the generic header and no track info entry.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem pos = playlist.getItem(position);
        if (pos != null) {
            menu.setHeaderTitle(pos.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneEnabled && hasPhoneService())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

            // A remote file can be kept for offline play, and its offline copy deleted.
            if (pos != null && pos.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
                menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
                if (this.cacheService != null && this.cacheService.isInCache(pos.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
                }
            }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The settings screen's result code is not
     * read; access is checked again instead, and a granted request continues through
     * applySoundSetting, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) && (pendingSoundIndex != -1)) {
                        applySoundSetting(pendingSoundType, pendingSoundIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingSoundIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stop and pause go to the service as intents. Play hands this playlist to the service and
     * starts its current index, or 0 without a playlist. Next and previous use the service when it
     * holds this playlist; otherwise only the local cursor moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238915");
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE; any other order returns to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set by onItemContextMenu.
     * Sound entries 1 to 3 first need write-settings access, then storage permission through
     * applySoundSetting. The other groups share the track, show its info, manage its offline copy
     * or control its playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no row, so the base class handles it.
        if (-1 != position) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundSetting(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundSetting(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundSetting(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String msg = describeTrack(track);
                                // describeTrack returns an empty string for a track with neither
                                // title nor URI, so the app name is shared instead.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // dialog 3 reads it to start the fetch.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Offline play is only for downloadable tracks that are not live streams;
                        // for others the entry does nothing and still counts as handled.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct, since
                            // PendingIntents that differ only in extras would match an existing
                            // one and reuse it.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238915_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio238915_PlaylistManager.createLoadIntent(this, "Radio238915_playlist.json");
                            // The play intent carries its own PendingIntent for loading the
                            // playlist file, made with another fresh request code.
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pend_intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pend_intent != null) {
                                // A connected cache service starts the download directly with the
                                // play intent attached; otherwise the same request goes as an
                                // intent with AUTOPLAY set to true.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pend_intent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", pend_intent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio238915");
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Same two routes as offline play, but without auto-play.
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                case 14:
                // Both groups play the row, the same as tapping it.
                case 15:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238915");
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentTrack(position)))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentTrack(position)))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // For the current track, playback stops before its saved progress is reset
                        // to 0; for any other row only the progress is reset, and only when the
                        // cache service is connected.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentTrack(position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Deleting the offline copy goes through the bound service, or by
                            // intent when it is not connected.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the views, restores track info and menu state, reads auto-play hints from the intent,
     * then gets the playlist: synchronously from resources when it cannot be expanded, otherwise
     * through the manager service, unless a load is already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        boolean startingFromNotification = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238915_activity_title);
        // The controls layout is swapped into the stub; with NO_ID the inflated root keeps the id
        // given in its own layout. If inflation returns null the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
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
        // The layout must provide this RecyclerView; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip a full layout pass on item
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        // 86,400,000 ms is 24 hours, the age limit passed to the manager's load.
        final long maxPlaylistAgeMs = 86400000;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            // A pending fetch counts as restoring the info dialog, which affects the age limit
            // below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status line is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is for fresh launches only; a recreation or a notification tap keeps the
        // current playback.
        autoPlayPending = !startingFromNotification && savedInstanceState == null;
        // A load already under way, for example one started before recreation, is not started
        // twice; its broadcast delivers the playlist.
        if (!Radio238915_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238915_track_types, R.array.Radio238915_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                Intent intent1 = new Intent("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.action.LOAD", null, this, Radio238915_PlaylistManager.class);
                intent1.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238915_playlist.json");
                // While the track info dialog is shown or being restored, 0 is passed instead of
                // 24 hours.
                intent1.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", (!showingTrackInfo && !restoringTrackInfo) ? maxPlaylistAgeMs : 0L);
                startService(intent1);
            } else {
                // A playlist that cannot be expanded is built from the resource arrays here and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio238915/radio_playlist_393166_295341_238915";
                builder = builder.fromResources(this, R.array.Radio238915_track_files, R.array.Radio238915_track_titles, R.array.Radio238915_track_descriptions, R.array.Radio238915_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start, since saved state restored it
            // otherwise; an expansion in progress keeps its progress indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238915_track_types, R.array.Radio238915_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio238915_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors read the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched;
     * onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling interrupts the fetch and removes the dialog so it is rebuilt
                        // for the next request; with no task running the dialog is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio238915.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // refreshItem stays null when the refresh entry is removed, so updateRefreshMenu then only
        // records the wish.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running fetch and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current URI; without an active service it describes
                // this playlist's current track, and with neither it names the app.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasUri())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    msg = describeTrack(currentTrack);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The visible position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238915");
                Analytics.logAction("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false after switching shuffle, so the base class also receives the
                // item.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only with a playlist; without one they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshList restore the scroll position later.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView title;
        // For dialog 2, each section's heading, divider and text appear only when its value is
        // non-empty, so a stream shows just title, statistics and description.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch depends on the kind of item: live streams query stream info,
            // assets are read locally, anything else is fetched from its URI. Each task reports to
            // a callback object built with this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastInvalidUrl skips the network and shows empty
                    // stream info.
                    if (isNewInvalidUrl(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio238915$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataListener callbacks = new Radio238915$16(this, item);
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // Asset paths are relative to the playlist folder: uri "a.mp3" in folder
                        // "audio" opens "audio/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException vEx) {
                        // A missing asset clears the fetch state before a runnable with the item
                        // is posted to the handler.
                        vEx.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio238915$17(this, item));
                        }
                        return;
                    }
                }
                HtmlFetchTask remoteTask = new HtmlFetchTask(callbacks);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is closed, a toast tells that no info came,
            // and the error is logged.
            if (handler != null) {
                handler.post(new Radio238915$18(this));
            }
            Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu type codes from applySoundSetting; a grant carries out the
     * stored row with the matching RingtoneManager type, and a denial drops it. Either way the
     * pending fields are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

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
        // Set here and cleared again in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so a fetch cut off by recreation can be started again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = (View) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar, which onStop lets go, follows the playback again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // cacheBound records whether bindService succeeded, so a failed bind is tried again on the
        // next start.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3; serviceBinding blocks a second bind
        // until onStop.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter2;
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            filter2 = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter2);
            }
        }
        if (ringtoneReceiver == null) {
            filter2 = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            filter2 = new IntentFilter("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter2);
            }
        }
        // Updates the controls from whatever service reference is held; onServiceConnected does it
        // again once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expanded playlist is saved on each stop unless a save is already running.
        if (playlistExpandable && (!Radio238915_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling lets the sync loop stop at its next cancellation check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are checked because a bind still connecting must also be released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both view references are dropped; the next refreshPlaybackUi re-reads the now-playing
        // text and onStart looks up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopProgressAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarColor) {
        // -1 means no swatch colour; otherwise the controls bar gets it as background. The toolbar
        // colour goes on to applyToolbarColors, where -1 selects the theme colour.
        if (rgb != -1) {
            controlsColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion from resources, and an expansion error ends the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sProgress;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service adopts the new list
                // directly when it has none or holds the same playlist as the old one.
                sProgress = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is reset to OFF on each load, while the playback order comes from the
                // saved preference.
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                // The manager passes its result through a static holder.
                Playlist newPlaylist = Radio238915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this playlist starts the blink again.
                    if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored list could be loaded, so it is built by expansion instead.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        sProgress = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                        repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                        Playlist newPlaylist2 = Radio238915_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist2 != null) {
                            playlist = newPlaylist2;
                            playlist.repeatMode = repeatMode;
                            playlist.playbackOrder = shuffleMode;
                            updateServicePlaylist(playlist);
                            refreshList();
                            if (sProgress) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        stopProgressAnimation();
                    } else {
                        // PLAYLIST_SAVED needs nothing; an ERROR broadcast matters only for
                        // ERROR_EXPANDING, which ends the refresh progress. A STATUS value that is
                        // not a constant makes valueOf throw.
                        if ((!"com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev295341.app393166.Radio238915.PlaylistManager.broadcast.ERROR".equals(action))) {
                            String status = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                switch (PlaylistStatus.valueOf(status)) {
                                    case ERROR_LOADING:
                                    case ERROR_SAVING:
                                    default:
                                        break;
                                    case ERROR_EXPANDING:
                                        stopProgressAnimation();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist; broadcasts for
     * other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateStr = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(playerStateStr)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's text and the pause button and resets the
                        // time while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // refreshPlaybackUi restarts the once-a-second position loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Pausing starts the blinking time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Each state change redraws the rows so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position updates the bar, when present, and the time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; when the service is stopped and the current
                    // title is not no_track, the new text is replaced by an empty line.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
                    // Service errors appear in place of the track title.
                    if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, off the UI thread, and
     * reports whether anything changed so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio238915 activity;

        @Override
        protected final Object doInBackground(Object[] vParams) {
            Boolean boolean_result = Boolean.valueOf(false);
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                // Read once per run; with saving off, every available or downloaded record is
                // treated as having no file.
                boolean saveEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean currentSong;
                if (this.activity.audioService != null) {
                    // Playback state is copied only when the service holds this playlist;
                    // otherwise an empty item matches no track.
                    currentSong = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentSong) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = this.activity.playlist.size();
                    boolean anyUpdated = false;
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per track so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean currentTrack = track.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(path)) {
                                CacheItem item = this.activity.cacheService.getItem(path);
                                // An available record loses that flag when saving is off or its
                                // file is gone.
                                if (item.available) {
                                    if (!(saveEnabled && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(this.activity.cacheService.getPath(item.fileName)).exists())) {
                                        this.activity.cacheService.setAvailable(path, false);
                                        anyUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!(saveEnabled && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(this.activity.cacheService.getPath(item.fileName)).exists())) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setAvailable(path, true);
                                    }
                                    anyUpdated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a queued downloadable track that is not a
                                // live stream starts downloading; a record marked playing or
                                // streaming for any track other than the current one is set to
                                // STOPPED.
                                if (queueingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!currentSong) || (!currentTrack))) {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    anyUpdated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (currentSong && currentTrack) {
                                CacheItem.CacheState cacheState = null;
                                if (this.activity.audioService.isPlaying()) {
                                    cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (this.activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    this.activity.cacheService.setStatus(path, cacheState);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                    boolean_result = Boolean.valueOf(anyUpdated);
                } else {
                    // Without a service only the file checks run; an available record whose file
                    // is present is skipped by continue.
                    int trackCount = this.activity.playlist.size();
                    boolean anyUpdated = false;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (this.activity.cacheService.containsItem(path)) {
                                CacheItem item = this.activity.cacheService.getItem(path);
                                if (item.available) {
                                    if (!(saveEnabled && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(this.activity.cacheService.getPath(item.fileName)).exists())) {
                                        this.activity.cacheService.setAvailable(path, false);
                                    } else {
                                        continue;
                                    }
                                    anyUpdated = true;
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!(saveEnabled && (this.activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(this.activity.cacheService.getPath(item.fileName)).exists())) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setAvailable(path, true);
                                    }
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                    boolean_result = Boolean.valueOf(anyUpdated);
                }
            } else if (this.activity.playlist != null) {
                if (this.activity.cacheService == null) {
                }
            }
            return boolean_result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolean_result = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if ((!isCancelled()) && (boolean_result.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
