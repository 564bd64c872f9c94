/*
 * Runs a screen that lists audio items and controls their playback through a separately bound
 * audio service, while a second bound cache service handles offline copies. The list is built
 * straight from resource arrays or, when those arrays need expanding, comes from a playlist
 * manager service that answers with local broadcasts. PlaylistManagerReceiver then installs the
 * new playlist, pushes it to the audio service and redraws the list. onStart binds both services
 * and registers the three receivers, and onStop saves the playlist, unbinds and unregisters, so
 * the services and receivers are live only between those calls. The playlist field, the
 * audioService reference and the pending permission fields are shared by the click, context menu,
 * dialog and broadcast paths, and prev, next and the audio broadcasts behave differently depending
 * on whether isPlayingThisPlaylist finds an equal playlist in the service.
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
 * Acts as the click listener for the control buttons and as both listeners the PlaylistAdapter
 * takes, so row taps land in onItemClick and long-press menus in onItemContextMenu and
 * onContextItemSelected.
 */
public class Radio238912 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate; onStart registers all three receivers through it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled by cacheConnection on connect and null until then; callers check it and, where they
     * can, fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the bindService return value in onStart, true again on connect and false on
     * disconnect or in onStop; onStart binds only while it is false.
     */
    private boolean cacheBound = false;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and clears it.
     */
    private Radio238912.AudioServiceReceiver audioReceiver;
    private Radio238912.PlaylistManagerReceiver playlistReceiver;
    private Radio238912.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info body, saved across recreation and reapplied when the
     * description section is shown; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, written to the saved state and read back
     * in onCreate, so a reopened dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is loading behind dialog 3; kept in the saved state as GettingTrackInfo and
     * cleared by showTrackInfo, the cancel path and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Loader running for pendingItem; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    Loader pendingTask;
    /**
     * Compared with a live stream URL by isNewHtml; volatile makes a write from any thread visible
     * to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * When set, it reconciles cache records with the playlist in the background; onStop cancels it
     * and clears the field.
     */
    private Radio238912.CacheSyncTask cacheSyncTask;
    /**
     * True when the track arrays must be expanded by the playlist manager; it picks the load path
     * in onCreate, makes onStop save the playlist and makes onRestart refresh the ad.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first launch that did not come from a notification; whichever of restoreList
     * and onServiceConnected first sees both a playlist and a service acts on it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin requested while refreshMenuItem was still null, so onCreateOptionsMenu can
     * start it later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it, and onCreate
     * restores it from saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be replaced by the service's equal instance on connect,
     * or by a freshly loaded one from the playlist manager.
     */
    private Playlist playlist;
    private CacheCallbacks cacheLoader;
    /**
     * Looked up in onStart, cleared in onStop, and looked up again by the Stopped branch of the
     * audio receiver.
     */
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily by the helpers that use them, so a null only
     * means the view has not been found yet.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved as
     * StatusText and compared with the no_track string by the audio receiver.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds -1 until onCreate stores AppInfo.getAppNameResId; it is then passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Menu group waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1; it
     * also serves as the permission request code.
     */
    private int pendingPermRequest = -1;
    /**
     * Holds the list position of the item the pending request applies to, or -1; both pending
     * fields are always set and cleared together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each message only swaps the text.
     */
    private Toast toast = null;
    private int iconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Taken from the binder on connect and kept until onDestroy, even after a disconnect, so it
     * can still be set while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not start a second bind while
     * the first is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and the matching branches of
     * onContextItemSelected; all of them start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking time text; each blinker tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * dialog 3 failure paths post through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1; it takes priority over autoPlayPending
     * and is cleared once a bound service sees it.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service; on connect it makes activity and service share one playlist and
     * may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Refreshes the controls, resumes a paused blink, then reconciles playlists: an equal
        // non-empty playlist in the service replaces the activity's own, an empty or missing one
        // is replaced by the activity's, and a different one is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio238912.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio238912.this.serviceBound = true;
            // Runs before the playlists are reconciled, so it compares with whatever the service
            // held at connect time.
            Radio238912.this.updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time display that a
            // Paused broadcast would otherwise have started.
            if(Radio238912.this.audioService != null && Radio238912.this.isPlayingThisPlaylist() && Radio238912.this.audioService.getState() == AudioService.PlayerState.Paused && Radio238912.this.blinker != null) {
                Radio238912.this.blinker.start();
            }

            if(Radio238912.this.playlist != null && Radio238912.this.audioService != null) {
                Playlist servicePlaylist = Radio238912.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the current index and state that the
                    // service updates are what the list shows.
                    if(Radio238912.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio238912.this.playlist = servicePlaylist;
                        Radio238912.this.audioService.playerType = 3;
                        // Auto-play inside the service is switched off; the activity makes that
                        // decision itself below.
                        Radio238912.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio238912.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes the activity's playlist.
                    Radio238912.this.audioService.setPlaylist(Radio238912.this.playlist);
                    Radio238912.this.audioService.playerType = 3;
                    Radio238912.this.audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins. A pending auto-play with
                // no track starts from 0. Both flags are cleared so that a later bind does not
                // start playback again.
                // As in restoreList, playback starts only when the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = Radio238912.this.audioService.isStopped() || Radio238912.this.audioService.isPaused() && !Radio238912.this.playlist.isSamePlaylist(Radio238912.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped,
                // playTrack(4) starts that row; if the service is playing, nothing starts but both
                // flags are still cleared.
                if(Radio238912.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Radio238912.this.playTrack(Radio238912.this.autoPlayTrack);
                    }
                    Radio238912.this.autoPlayTrack = -1;
                    Radio238912.this.autoPlayPending = false;
                } else if(Radio238912.this.autoPlayPending) {
                    if(canAutoPlay) {
                        Radio238912.this.playTrack(0);
                    }
                    Radio238912.this.autoPlayPending = false;
                }

            }
        }

        // Only the flag changes; audioService keeps its reference, so later calls still reach the
        // old object.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio238912.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service used by the offline context menu entries and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio238912.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio238912.this.cacheBound = true;
            // Runs on every connect: the service is first pointed at audio_cache.dat, then the
            // activity-specific Radio238912_cache.dat name is passed to mergeAndDelete.
            Radio238912.this.cacheService.selectFile("audio_cache.dat");
            Radio238912.this.cacheService.mergeAndDelete("Radio238912_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again; cacheService itself keeps its
            // reference.
            Radio238912.this.cacheBound = false;
            Radio238912.this.cacheLoader = null;
        }
    };
    /**
     * Each tick swaps the time text between VISIBLE (0) and INVISIBLE (4); the audio receiver
     * starts the blinker on Paused and stops it on the other states, forcing the text visible
     * again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if(Radio238912.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Example: blinkVisible false hides the text and flips to true, so the next tick
                // shows it again.
                if(Radio238912.this.blinkVisible) {
                    view = Radio238912.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio238912.this.timeCurrentView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Radio238912.this.blinkVisible = !Radio238912.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second while it plays and reschedules itself only while isPlaying
     * holds, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio238912.this.audioService != null) {
                // With a seek bar present, both the bar and the time text follow the position.
                if(Radio238912.this.seekBar != null) {
                    int position = Radio238912.this.audioService.getPosition();
                    // -1 means the service has no position, so the text shows 0:00.
                    if(position != -1) {
                        Radio238912.this.seekBar.setProgress(position);
                        Radio238912.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio238912.this.seekBar.setProgress(position);
                        Radio238912.this.setCurrentTimeText("0:00");
                    }

                    if(Radio238912.this.audioService.isPlaying()) {
                        Radio238912.this.seekBar.postDelayed(Radio238912.this.progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position1 = Radio238912.this.audioService.getPosition();
                if(position1 != -1) {
                    Radio238912.this.setCurrentTimeText(TimeFormatter.format(position1));
                } else {
                    Radio238912.this.setCurrentTimeText("0:00");
                }

                if(Radio238912.this.audioService.isPlaying()) {
                    Radio238912.this.timeCurrentView.postDelayed(Radio238912.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Builds the share text for one item. The title comes first, followed by any non-empty show,
     * episode and channel titles in one bracket, then the URL if it is shareable. Example: title
     * "Morning", show "Daily", no episode and channel "FM" give "Morning (Daily, FM)", plus a
     * space and the URL when shareable. A non-empty result passes through the listening_to format;
     * an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI, which makes the method
        // return an empty string.
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                // The artist, album and year fields supply the show, episode and channel parts of
                // the bracket.
                String showTitle = item.artist;
                String episodeTitle = item.album;
                String channelTitle = item.year;
                boolean hasShow = false;
                boolean hasEpisode = false;
                boolean hasChannel = false;
                if(showTitle != null && showTitle.length() > 0) {
                    hasShow = true;
                }

                if(episodeTitle != null && episodeTitle.length() > 0) {
                    hasEpisode = true;
                }

                if(channelTitle != null && channelTitle.length() > 0) {
                    hasChannel = true;
                }

                // Example: title T with no show, episode E and channel C gives T (E, C); with all
                // three missing the title stands alone.
                if(hasShow || hasEpisode || hasChannel) {
                    nowPlaying = title + " (";
                    if(hasShow) {
                        nowPlaying = nowPlaying + showTitle;
                        if(hasEpisode) {
                            nowPlaying = nowPlaying + ", " + episodeTitle;
                        }

                        if(hasChannel) {
                            nowPlaying = nowPlaying + ", " + channelTitle;
                        }
                    } else if(hasEpisode) {
                        nowPlaying = nowPlaying + episodeTitle;
                        if(hasChannel) {
                            nowPlaying = nowPlaying + ", " + channelTitle;
                        }
                    } else if(hasChannel) {
                        nowPlaying = nowPlaying + channelTitle;
                    }

                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }

                // The URL is added after a space only when hasUri approves it.
                if(item.hasUri()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                // An untitled item contributes its URI alone, with no bracket; a null or empty URI
                // keeps the text empty.
                String s = item.uri;
                if(s != null && s.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in the listening_to format; the callers test for empty
        // and supply their own fallback.
        String nowPlaying1 = nowPlaying.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{nowPlaying});
        return nowPlaying1;
    }

    /**
     * First step of setting a sound from the context menu: stores the group and position, then
     * requests WRITE_EXTERNAL_STORAGE, after a rationale dialog when the platform asks for one, or
     * calls setAsSound at once if the grant already exists. The group number is the request code
     * that onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int soundType, int position) {
        this.pendingPermRequest = soundType;
        this.pendingRingtoneType = position;
        // checkSelfPermission returns 0 when granted, so any other value starts the request path.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int bid) {
                        // -2 is the negative and -1 the positive button; any other id, like the
                        // cancel listener, clears the pending pair so no later result acts on it.
                        switch(bid) {
                            case -2:
                                Radio238912.this.pendingPermRequest = -1;
                                Radio238912.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                // The stored group becomes the request code, matching cases 1 to 3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio238912.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio238912.this.pendingPermRequest);
                                break;
                            default:
                                Radio238912.this.pendingPermRequest = -1;
                                Radio238912.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio238912.this.pendingPermRequest = -1;
                        Radio238912.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Groups map to sound types as getSoundTypeName names them: group 1 to ringtone 1,
            // group 2 to notification 2, group 3 to alarm 4.
            switch(soundType) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
            }

            // Cleared here only on the direct path; the request path clears them in
            // onRequestPermissionsResult.
            this.pendingPermRequest = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Delivers loaded info for item: clears the pending task and item at once, then on the
     * handler's thread drops the progress dialog, fills the text fields, resets the scroll and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses it, and a later showDialog(3) builds a fresh one
                    // through onCreateDialog.
                    Radio238912.this.removeDialog(3);
                    Radio238912.this.fillTrackInfo(item, info);
                    Radio238912.this.trackInfoScrollY = 0;
                    Radio238912.this.showingTrackInfo = true;
                    Radio238912.this.showDialog(2);
                    // The analytics label records whether the URL differs from lastBadHtml, the
                    // same test that picks the fetch path in onPrepareDialog.
                    String label = Radio238912.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logAction("Radio", "Show Track Info", label);
                }
            });
        }

    }

    /**
     * A null info, or StreamInfo.empty(), counts as no metadata. In that case only the item title is
     * used and the status section stays empty, which onPrepareDialog hides. The description is
     * always copied, and artist, album and year are reset to empty.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        boolean validInfo = info != null && info != StreamInfo.empty();
        String shoutcast;
        if(validInfo) {
            // The platform line separator joins the title parts and the status lines.
            String newLine = System.getProperty("line.separator");
            // Example: item title Jazz FM and song title Blue give Jazz FM, a blank line, then
            // Blue; an empty song title leaves the item title alone.
            if(info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline by whether status is non-zero, current with
            // unique listeners, peak, maximum, and bitrate, with no separator after the last.
            shoutcast = this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine;
            shoutcast = shoutcast + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine;
            shoutcast = shoutcast + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine;
            shoutcast = shoutcast + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine;
            shoutcast = shoutcast + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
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
     * Sets the order on the activity's playlist and on whatever playlist the service holds, which
     * may be a different one, then saves it under PLAYLIST_MODE so getPlaybackMode returns it
     * first. A null or empty message shows no toast, which the options menu paths use.
     */
    private void applyShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.playbackOrder = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getPlaybackMode already sees the
                // new value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies the mode to the service through setRepeatMode and to the activity's playlist, stores
     * it under REPEAT_MODE and toasts a non-empty message; either target may be absent.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OK and Cancel share clickListener, which tells them apart by button id; dismissing with back
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist exactly one is visible: pause shows only while playing and the
     * service holds this playlist. Example: the service plays another playlist, so play stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingAndThisPlaylist = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playingAndThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playingAndThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * A null URL counts as not new; with no lastBadHtml every URL is new, otherwise only one that
     * differs from it.
     */
    private boolean isNewHtml(String url) {
        return url == null?false:(this.lastBadHtml == null?true:!url.equals(this.lastBadHtml));
    }

    /**
     * Used when the app may not write system settings: OK opens the platform's write settings
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * step with the stored pair. Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        this.pendingPermRequest = soundType;
        this.pendingRingtoneType = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int bid) {
                switch(bid) {
                    case -2:
                        Radio238912.this.pendingPermRequest = -1;
                        Radio238912.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
                        Radio238912.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio238912.this.pendingPermRequest = -1;
                        Radio238912.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio238912.this.pendingPermRequest = -1;
                Radio238912.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist incoming) {
        // Does nothing without a service or an incoming playlist.
        if(this.audioService != null && incoming != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, the incoming playlist must still be
                // an equal one; otherwise the method returns and the service keeps its own.
                if(!servicePlaylist.isSame(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(incoming)) {
                        return;
                    }

                    // The service's index stays if its item there matches the service's current
                    // item; otherwise the current item is searched in incoming, first as an item
                    // and then by URI. Example: service index 2, but the current item sits at 5 in
                    // incoming, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = incoming.indexOf(current);
                            if(index == -1) {
                                index = incoming.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves incoming's current index as it was.
                    if(incoming.isValidIndex(index)) {
                        incoming.setCurrentIndex(index);
                    }
                }

                // Carrying the service state over lets the list mark the playing or paused track.
                incoming.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist, in which case incoming is handed over
            // unchanged.
            this.audioService.setPlaylist(incoming);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Ignores null or empty text; a single Toast is built lazily and reused, so each call only
     * swaps its text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no color was supplied. The icon color is then derived from the toolbar theme's
     * primary color, and left unchanged if that theme attribute is unset. The accent color falls
     * back to the icon color. Only play, pause, stop, the title and the time are tinted.
     */
    private void applyToolbarTheme(int checkableColor) {
        if(checkableColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without the theme attribute, checkableColor stays -1 and iconColor keeps its
            // previous value.
            if(theme != 0) {
                checkableColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.iconColor = checkableColor;
            }
        } else {
            this.iconColor = checkableColor;
        }

        // The accent falls back to the icon color when no toolbar theme is set.
        this.toolbarAccentColor = this.iconColor;
        int theme1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme1 != 0) {
            Context theme2 = ThemeUtils.getThemedContext(this, theme1);
            this.toolbarAccentColor = ThemeUtils.getAccentColor(theme2, this.iconColor);
        }

        ImageView button = (ImageView)this.findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)this.findViewById(R.id.stop);
        if(button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(this.iconColor);
        }

        text = (TextView)this.findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.iconColor);
        }

    }

    /**
     * Final step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the position is valid, the item is not a live stream and, for ringtones, that the
     * device has a phone, then starts SetRingtoneService with item, folder and type. Each failed
     * check shows a long toast instead.
     */
    private void setAsSound(int selectedItem, int type) {
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(selectedItem)) {
                    item = this.playlist.getItem(selectedItem);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellularPhone = this.isCellularPhone();
                        // Only type 1 needs a phone; on a device without one, notification and
                        // alarm types still proceed.
                        if(!cellularPhone && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            service.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up once and cached; onStop leaves this cache in place.
     */
    private void setCurrentTimeText(String s) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(s);
        }

    }

    /**
     * Makes trackId current, then, if the adapter has an item there and a service is known, hands
     * the playlist to the service and starts its play action with TRACK_INDEX. Without that item
     * or a service only the playlist's index moves.
     */
    private void playTrack(int trackId) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null?(AudioItem)adapter.getItem(trackId):null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackId);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // does so only when that field is null.
            this.trackTitleView = null;

            // If not bound yet, binds with the same play intent and returns; onServiceConnected
            // refreshes the controls when the bind completes.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }

    }

    /**
     * statusText is updated even when no title view is found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Accepts sound types 1, 2 and 4 only; any other, including group number 3, throws
     * IllegalArgumentException, so callers must map the alarm group to 4 first.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if(type != 4) {
            switch(type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        String str = this.getString(nameId);
        return str;
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays: stores an empty
     * descriptor with the same name, order and ownerClass in the manager, sends EXPAND with the
     * array ids and file name, and starts the refresh spin. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spin.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio238912_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio238912/radio_playlist_393166_295341_238912";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.playbackOrder = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Playlist item = expander.build();
        // Stored before the request is sent; the receiver later reads the result back through
        // getCurrentPlaylist.
        Radio238912_PlaylistManager.setCurrentPlaylist(item);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238912_track_files);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238912_track_titles);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238912_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238912_track_types);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238912_playlist.json");
        // Requests a save after expanding, into the same json file name that the LOAD request in
        // onCreate names.
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call, scrolls to the
     * saved row and, if a service is known, runs any pending auto-play. Without a service the
     * auto-play flags stay set for onServiceConnected.
     */
    private void restoreList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio238912);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // This is the per-activity preferences file where savePlaybackState writes listIndex,
            // separate from getAppPreferences.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist, so it does not interrupt playback that is running.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    // With neither flag set the method ends here and changes nothing.
                    return;
                }

                this.autoPlayPending = false;
                return;
            }
        }

    }

    /**
     * One named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity's own preferences.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always OFF; used when there is no playlist and for every playlist the manager delivers.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. Example: nothing saved, no playlist and a service in SHUFFLE give SHUFFLE. A
     * saved name that is not a constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
        String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = savedMode != null ? Playlist.PlaybackOrder.valueOf(savedMode) : null;
        if(order == null) {
            if(this.playlist != null) {
                return this.playlist.playbackOrder;
            }

            if(this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }

            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Saves the first completely visible row (0 when none is, since the call then returns -1) plus
     * the playlist's state name and current index; without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist equal to ours, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, value 0, counts as no
     * phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present its action view expands now; otherwise refreshAnimating
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        boolean animating = false;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            animating = true;
        }

        this.refreshAnimating = animating;
    }

    /**
     * Also clears refreshAnimating, so a spin requested before the menu existed is dropped as
     * well.
     */
    private void stopRefreshSpin() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Acts only when the service holds this playlist: sets the title if no title view is cached,
     * shows the position or 0:00, schedules progressUpdater while playing, and syncs the play and
     * pause buttons.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String current = "0:00";
                if(position != -1) {
                    current = TimeFormatter.format(position);
                }

                this.setCurrentTimeText(current);
                // Starts the one-second polling loop; progressUpdater keeps it going while
                // playback lasts.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // An inactive service shows 0:00 and keeps whatever title is displayed.
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Stores the current playlist in the manager and sends SAVE with the json file name; onStop
     * and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.SAVE", (Uri)null, this, Radio238912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238912_playlist.json");
        Radio238912_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts through playTrack and logs a Play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio238912");
        }
    }

    /**
     * Builds the long-press menu for one row. The row position is the item id of every entry and
     * the group id names the action that onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 and 12 offline play and save, 19 delete. An invalid
     * position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemPosition) {
        if(this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem item = this.playlist.getItem(itemPosition);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone, matching the check in setAsSound.
            if(this.ringtoneEnabled && this.isCellularPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be kept for offline play, and its offline copy deleted.
            if(item != null && item.isDownloadable()) {
                menu.add(11, itemPosition, 0, R.string.audio_context_menu_play_offline);
                menu.add(12, itemPosition, 0, R.string.audio_context_menu_save_offline);
                // Delete appears only when the cache service is bound and already holds the URI.
                if(this.cacheService != null && this.cacheService.isInCache(item.uri)) {
                    menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_offline);
                }
            }
        }

    }

    /**
     * Title used in analytics labels.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio238912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the key material, whether a parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write settings screen; the result code is ignored and
     * canWriteSettings is asked directly. If writing is now allowed and a request is pending, the
     * storage step follows; otherwise the pending pair is cleared. Every code also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingPermRequest != -1 && this.pendingRingtoneType != -1) {
                        this.requestStoragePermission(this.pendingPermRequest, this.pendingRingtoneType);
                    }
                } else {
                    this.pendingPermRequest = -1;
                    this.pendingRingtoneType = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, extra);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop only send the service's
     * actions. None of these three act before a service is known.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent intent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int position = 0;
                    if(this.playlist != null) {
                        position = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238912");
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // activity's playlist index moves and the list redraws, with a toast when there is
                // no playlist.
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles by the effective order from getPlaybackMode, so a saved preference
                // decides the current state.
                if(this.getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode counts
                // as OFF, so the first tap sets ONE_TRACK.
                switch(this.playlist != null ? this.playlist.repeatMode : getRepeatMode()) {
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches a context menu choice by group id; the item id is the row position set in
     * onItemContextMenu, and -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent intent;
            switch(groupId) {
                case 1:
                    // Sound groups first need write settings access, then the storage grant; each
                    // step stores the group and position for the next one.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                // Share builds the text from the row's item and falls back to listening_to with
                // the app name when that text is empty.
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if(shareItem != null) {
                                String nowPlaying = this.buildNowPlayingText(shareItem);
                                if(nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // dialog 3 reads pendingItem and starts the matching loader.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                        // Play offline: downloads the item and gives the cache a PendingIntent
                        // that starts the audio service on this row, carrying the playlist id,
                        // manager prefix, title and a second PendingIntent that loads the playlist
                        // file. Live streams and items that cannot be downloaded skip all of this.
                        case 11:
                            if(this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator; PendingIntents with matching request codes and
                                    // intents would be reused rather than created anew.
                                    int alarmReqId = IdGenerator.next();
                                    Playlist grp = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                                    if(grp != null) {
                                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", grp.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238912_PlaylistManager.getActionPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio238912_PlaylistManager.createLoadIntent(this, "Radio238912_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, alarmReqId, playIntent, 0);
                                    if(autoPlayIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD intent with AUTOPLAY
                                        // true.
                                        if(this.cacheService != null) {
                                            this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent download = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
                                            download.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                                            download.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(download);
                                        }

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio238912");
                                        return true;
                                    }

                                    // A null PendingIntent leaves nothing to start after the
                                    // download, so only a toast follows.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break;
                        // Save offline downloads without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        case 12:
                            if(this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if(this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }

                                    return true;
                                }
                            }
                            break;
                        // Cancels a running download, only when the cache service is bound.
                        case 13:
                            if(this.playlist != null && this.cacheService != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if(audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break;
                        // Both groups simply play the row and log it.
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio238912");
                            return true;
                        // Pause here, and stop below, act only when the row is the current track
                        // of the service's playlist.
                        case 16:
                            if(this.audioService != null && this.playlist != null) {
                                boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId);
                                if(isCurrentTrack) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                            }
                            break;
                        case 17:
                            if(this.audioService != null && this.playlist != null) {
                                boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId);
                                if(isCurrentTrack) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                            }
                            break;
                        // Stops the row if it is current and resets its saved cache progress to 0;
                        // a row that is not current only has its progress reset, which needs the
                        // cache service. The list redraws when either happened.
                        case 18:
                            if(this.audioService != null && this.playlist != null) {
                                boolean needsUpdate = false;
                                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if(this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    }

                                    needsUpdate = true;
                                } else if(this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    needsUpdate = true;
                                }

                                if(needsUpdate) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break;
                        // Deletes the offline copy through the bound service or a DELETE intent.
                        case 19:
                            if(this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if(audioItem != null) {
                                    if(this.cacheService != null) {
                                        this.cacheService.deleteFromCache(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                    }

                                    return true;
                                }
                            }
                            break;
                        default:
                            // Groups this class does not know go to super.
                            return super.onContextItemSelected(item);
                    }
            }

            // Known groups whose conditions failed also reach this line and still report the
            // choice as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls, list and playlist: inflates the controls stub, wires the buttons, restores
     * dialog and refresh state, reads the launch extras, and requests or builds the playlist, in
     * that order, before the ad, rotation and toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio238912_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }


        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Adapter changes do not change the list's size, so RecyclerView can skip a full relayout
        // on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        boolean restoreGettingTrackInfo = false;
        // Restores the dialog text, loader item, status text and refresh flags written by
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoreGettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text at once, before any service broadcast arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }


            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if(launchIntent != null) {
            // AutoPlayTrack names a row to start, -1 if absent; fromNotification suppresses the
            // default start at row 0.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // The default start at row 0 is wanted only on a first launch that did not come from a
        // notification, so a recreation does not trigger it.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If no load is running, an expandable list is requested from the manager and the list
        // waits for its broadcast; otherwise the playlist is built directly from the resource
        // arrays and shown at once.
        if(!Radio238912_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238912_track_types, R.array.Radio238912_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // MAX_AGE_MILLISECS gets one day, 86,400,000 ms, or 0 when a track info dialog or
                // its loader is being restored.
                long maxAge = !this.showingTrackInfo && !restoreGettingTrackInfo?86400000L:0L;
                Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.action.LOAD", (Uri)null, this, Radio238912_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238912_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio238912/radio_playlist_393166_295341_238912";
                expander = expander.fromResources(this, R.array.Radio238912_track_files, R.array.Radio238912_track_titles, R.array.Radio238912_track_descriptions, R.array.Radio238912_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.playbackOrder = this.getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                this.restoreList();
            }
        } else {
            // A load already running is left alone; on a fresh start the refresh flags are
            // recomputed, and the spin resumes if the manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238912_track_types, R.array.Radio238912_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio238912_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // 3 is the music stream, so the volume keys control playback volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colors from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info alert around trackInfoView, 3 the
     * indeterminate progress shown while info loads. Content goes in through onPrepareDialog,
     * which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag so the dialog is not restored after
                        // recreation.
                        Radio238912.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio238912.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also cancels the loader and removes the dialog, so
                        // the next request builds a new one.
                        if(Radio238912.this.pendingTask != null) {
                            Radio238912.this.pendingTask.cancel(true);
                            Radio238912.this.pendingTask = null;
                            Radio238912.this.pendingItem = null;
                            Radio238912.this.removeDialog(3);
                        }

                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays an always-shown action (2) with an icon unless disabled; the refresh item is
     * kept only when needRefreshAction holds, and a spin requested before it existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's three-argument variant finishes the menu, and its result is returned.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running loader and drops the service reference before the parent tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options; handled stays true unless a branch clears it, and false passes the item on
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        String msg;
        AudioItem message;
        Intent intent;
        switch(itemId) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first, then asks the manager to expand the playlist again.
            case R.id.refresh:
                this.savePlaybackState();
                this.reloadPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238912");
                Analytics.logAction("Radio", "Refresh", null);
                break;
            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the active service's now-playing text, skipped when empty or equal to
            // no_track, followed by the current item's URI; otherwise the playlist's current item
            // goes through buildNowPlayingText. Example: service text Song A and URI u give the
            // listening_to text for Song A, a space, then u.
            case R.id.share:
                msg = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String share = this.audioService.getNowPlayingText();
                    if(share != null && share.length() > 0 && !share.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, new Object[]{share});
                    }

                    message = this.audioService.getCurrentItem();
                    if(message != null && message.hasUri()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + message.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.playlist.getCurrentItem();
                    msg = this.buildNowPlayingText(message);
                }

                // Empty text is replaced by listening_to with the app name.
                if(msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(intent);
                break;
            // The shuffle items apply the mode and, since handled is false, also pass the item to
            // super.
            case R.id.shuffle_mode_off:
                handled = false;
                this.applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Fills a managed dialog before each show: dialog 2 gets the stored text, dialog 3 starts the
     * loader whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            // Each section appears only when its text is non-empty, and its heading, divider line
            // and text are shown or hidden together.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    String title = this.getString(R.string.track_has_no_title);
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }

                    titleView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(content != null) {
                        content.setText(this.trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                content = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(content != null) {
                        content.setText(this.trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                content = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(content != null) {
                        content.setText(this.trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(content != null) {
                        content.setText(this.trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                content = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(content != null) {
                        content.setText(this.trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; only
                        // this section restores the offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio238912.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            // Picks a loader by item kind: live streams fetch stream info, assets read the
            // packaged file, and anything else is fetched by its URL.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    String url = item.uri;
                    // A URL equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // stream info at once.
                    if(this.isNewHtml(url)) {
                        this.pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{url});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    MetadataListener callbacks = new TrackMetadataListener(this, item);
                    if(item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callbacks);
                        this.pendingTask = metadataTask;

                        try {
                            // Asset paths are joined to a non-empty playlist folder. Example:
                            // folder music and uri a.mp3 open music/a.mp3.
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callbacks);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to show, the progress dialog is removed, a toast tells that no info
                // came, and the failure is logged.
                if(this.uiHandler != null) {
                    this.uiHandler.post(new TrackInfoErrorToast(this));
                }

                Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups from requestStoragePermission, and a grant of 0 is
     * PERMISSION_GRANTED; group 3 maps to alarm type 4. Granted or not, the pending pair is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Refreshes the ad on return only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, loader and refresh state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers, skipping any already bound or
     * registered, then refreshes the controls from the service reference if one is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar, which onStop lets go, follows the playback again.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(!this.cacheBound) {
            // The bind result becomes the bound flag, so a failed bind is tried again on the next
            // onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while a previous one is pending; the START intent
        // carries player type 3.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Audio receiver: state, now-playing text, position, track and error broadcasts from the
        // service.
        if(this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio238912.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Ringtone receiver: success and error broadcasts from SetRingtoneService.
            intentFilter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio238912.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            // Playlist receiver: the manager's loaded, not loaded, saved, expanded and error
            // broadcasts.
            intentFilter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio238912.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels the cache
     * task, unbinds both services, unregisters the receivers, and drops cached views and the
     * refresh spin.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio238912_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds also while a bind is still pending, and clears both flags so onStart binds
        // afresh.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the title view makes the next updatePlaybackUi write the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * A swatchRgb of -1 means no color and leaves the control panel as it is; the text color
     * always goes to applyToolbarTheme, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int checkableTextColor) {
        if(swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controlPanel = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(checkableTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout for the whole screen.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean errorOccurred;
            if("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
                errorOccurred = false;
            } else {
                errorOccurred = "com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the delivered playlist with
     * repeat OFF and the saved order, sync it with the service and redraw, and LOADED also saves
     * it. NOT_LOADED falls back to expanding from resources, and ERROR stops the spin only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = 0;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playbackOrder;
            Playlist loaded;
            String action = intent.getAction();
            if("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, so it compares the service with the old
                // list: a service without a playlist, or with an equal one, gets the new playlist
                // directly below.
                if(Radio238912.this.audioService != null && (Radio238912.this.audioService.getPlaylist() == null || Radio238912.this.audioService.getPlaylist().isSamePlaylist(Radio238912.this.playlist))) {
                    resultCode = 1;
                }
                repeatMode = Radio238912.getRepeatMode();
                playbackOrder = Radio238912.this.getPlaybackMode();
                loaded = Radio238912_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio238912.this.playlist = loaded;
                    Radio238912.this.playlist.repeatMode = repeatMode;
                    Radio238912.this.playlist.playbackOrder = playbackOrder;
                    Radio238912.this.syncServicePlaylist(Radio238912.this.playlist);
                    Radio238912.this.restoreList();
                    Radio238912.this.savePlaylist();
                    if(resultCode != 0) {
                        // resultCode is 1 only when the service was known, so the reference is set
                        // here.
                        Radio238912.this.audioService.setPlaylist(Radio238912.this.playlist);
                        Radio238912.this.audioService.playerType = 3;
                    }

                    Radio238912.this.updatePlaybackUi();
                    if(Radio238912.this.audioService != null && Radio238912.this.isPlayingThisPlaylist() && Radio238912.this.audioService.getState() == AudioService.PlayerState.Paused && Radio238912.this.blinker != null) {
                        Radio238912.this.blinker.start();
                    }

                }
            } else if("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded leads to a full expand from the resource
                // arrays.
                Radio238912.this.reloadPlaylist();
            } else if("com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio238912.this.audioService != null && (Radio238912.this.audioService.getPlaylist() == null || Radio238912.this.audioService.getPlaylist().isSamePlaylist(Radio238912.this.playlist))) {
                    resultCode = 1;
                }
                repeatMode = Radio238912.getRepeatMode();
                playbackOrder = Radio238912.this.getPlaybackMode();
                loaded = Radio238912_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio238912.this.playlist = loaded;
                    Radio238912.this.playlist.repeatMode = repeatMode;
                    Radio238912.this.playlist.playbackOrder = playbackOrder;
                    Radio238912.this.syncServicePlaylist(Radio238912.this.playlist);
                    Radio238912.this.restoreList();
                    if(resultCode != 0) {
                        Radio238912.this.audioService.setPlaylist(Radio238912.this.playlist);
                        Radio238912.this.audioService.playerType = 3;
                    }
                }

                // The spin stops whether or not a playlist came back.
                Radio238912.this.stopRefreshSpin();
            } else if(!"com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev295341.app393166.Radio238912.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio238912.this.stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio238912.this.isPlayingThisPlaylist()) {
                if("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets progress to 0.
                        case Preparing:
                            if(Radio238912.this.audioService != null) {
                                Radio238912.this.setTrackTitle(Radio238912.this.audioService.getNowPlayingText());
                            }

                            Radio238912.this.updatePlayPauseButtons(true);
                            if(Radio238912.this.blinker != null && Radio238912.this.timeCurrentView != null) {
                                Radio238912.this.blinker.stop();
                                Radio238912.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio238912.this.seekBar != null) {
                                Radio238912.this.seekBar.setProgress(0);
                            }

                            Radio238912.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and clears the title unless it already reads
                        // no_track.
                        case Stopped:
                            if(Radio238912.this.seekBar == null) {
                                Radio238912.this.seekBar = (SeekBar)Radio238912.this.findViewById(R.id.seekbar);
                            }

                            if(Radio238912.this.seekBar != null) {
                                Radio238912.this.seekBar.setProgress(0);
                            }

                            Radio238912.this.setCurrentTimeText("0:00");
                            Radio238912.this.updatePlayPauseButtons(false);
                            if(Radio238912.this.blinker != null && Radio238912.this.timeCurrentView != null) {
                                Radio238912.this.blinker.stop();
                                Radio238912.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio238912.this.statusText != null && !Radio238912.this.statusText.equals(Radio238912.this.getString(R.string.no_track))) {
                                Radio238912.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the controls and stops the blink.
                        case Playing:
                            Radio238912.this.updatePlaybackUi();
                            Radio238912.this.updatePlayPauseButtons(true);
                            if(Radio238912.this.blinker != null && Radio238912.this.timeCurrentView != null) {
                                Radio238912.this.blinker.stop();
                                Radio238912.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blink.
                        case Paused:
                            Radio238912.this.updatePlayPauseButtons(false);
                            if(Radio238912.this.blinker != null) {
                                Radio238912.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, so row indicators follow the service.
                    RecyclerView.Adapter audioList = Radio238912.this.recyclerView.getAdapter();
                    if(audioList != null) {
                        audioList.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    // A missing SEEK_POSITION extra counts as 0.
                    if("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Radio238912.this.seekBar != null) {
                            seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                            Radio238912.this.seekBar.setProgress(seekPosition);
                            Radio238912.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                            Radio238912.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track; otherwise a stopped service blanks the new
                        // text while the current title is not no_track.
                        if(nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Radio238912.this.getString(R.string.no_track);
                        } else if(Radio238912.this.audioService != null && Radio238912.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio238912.this.statusText != null && !Radio238912.this.statusText.equals(Radio238912.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }

                        Radio238912.this.setTrackTitle(nowPlayingText);
                    } else if(!"com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
                        // An error replaces the title with its message when one is sent.
                        if("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
                            if(errorMessage != null) {
                                Radio238912.this.setTrackTitle(errorMessage);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk,
     * the cache settings and the service's playback, returning whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio238912 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, stale PLAYING or STREAMING marks are cleared and the selected
                // item gets its live state; without one only availability is checked.
                if(this.activity.audioService != null) {
                    boolean equalsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The selected item is the service's current one only when the service holds
                    // this playlist; otherwise AudioItem.empty() is compared.
                    AudioItem selectedItem = equalsCurrent?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int max = this.activity.playlist.size();
                    changed = false;

                    // The loop ends early on cancel, and changes made so far stay.
                    for(int index = 0; index < max && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String sourceUrl = audioItem.uri;
                            boolean isSelected = audioItem.isSameAs(selectedItem);
                            if(this.activity.cacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(sourceUrl);
                                // Example: an item marked available whose file is gone, or with
                                // caching off, becomes unavailable; a DOWNLOADED item whose file
                                // exists becomes available, and otherwise resets to NONE.
                                if(cacheItem.available) {
                                    if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setAvailable(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setAvailable(sourceUrl, true);
                                    } else {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams start downloading.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!equalsCurrent || !isSelected)) {
                                    this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing, by
                            // isStreaming, or PAUSED while paused.
                            if(equalsCurrent && isSelected) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int max = this.activity.playlist.size();
                    changed = false;

                    for(int index = 0; index < max && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String sourceUrl = audioItem.uri;
                            if(this.activity.cacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(sourceUrl);
                                if(cacheItem.available) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // An available item whose file is in place needs no change
                                        // and leaves changed as it was.
                                        continue;
                                    }

                                    this.activity.cacheService.setAvailable(sourceUrl, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setAvailable(sourceUrl, true);
                                    } else {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object boxedResult) {
            Boolean result = (Boolean)boxedResult;
            if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
