/*
 * Shows a playlist of radio streams and audio files and drives playback, offline caching, ringtone
 * setting, sharing and a track-info dialog from its list, buttons and menus. onCreate either
 * builds the playlist from resource arrays or asks Radio238918_PlaylistManager to load or expand
 * it, and those results arrive as local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop removes them. The activity's playlist
 * and the service's playlist are reconciled whenever either one arrives, and the autoplay flags
 * are spent once both exist. Permission prompts park their request in permissionRequestCode and
 * pendingPermissionIndex until a result callback resumes or resets them.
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
import java.net.URL;

public class Radio238918 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it about reachability with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * String resource id of the name used in fallback share text ("listening to" plus this name);
     * -1 until onCreate fills it from AppInfo.getAppNameResId.
     */
    int stationNameId;
    /**
     * The constructor sets all four ...Allowed flags to true. Each one gates both adding its entry
     * in onItemContextMenu and acting on it in onContextItemSelected, so clearing a flag hides and
     * disables that action together.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays, always shown as an
     * action, or is removed.
     */
    private boolean shareVisible;
    /**
     * Contents of the track-info dialog (id 2). They are written to the saved-instance bundle and
     * read back in onCreate so an open dialog survives recreation, and onPrepareDialog hides the
     * section of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress. It is saved as the
     * "GettingTrackInfo" parcelable, and when restored it makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Loader trackInfoTask;
    /**
     * True while dialog 2 should be showing. Both of its close paths clear it, and
     * onSaveInstanceState captures the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Last URI treated as bad for track info; isNewTrackInfoHtml refuses a URI equal to it. Being
     * volatile, a write from any thread is visible to the next main-thread read. It is saved in
     * the bundle under "LastBad7Html".
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Both fields are -1 when no permission flow is pending. permissionRequestCode holds the menu
     * group code (1 ringtone, 2 notification, 3 alarm) and pendingPermissionIndex holds the
     * playlist row. Keeping them lets the dialog buttons, onActivityResult and
     * onRequestPermissionsResult resume the request after the asynchronous round trip.
     */
    private int permissionRequestCode;
    private int pendingPermissionIndex;
    /**
     * Set only in onServiceConnected and nulled in onDestroy. Every use checks it for null because
     * the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * boundToService is set once the connection arrives. serviceStartPending marks a bind that was
     * requested but may not have connected yet, so onStart does not bind twice and onStop still
     * unbinds it.
     */
    private boolean boundToService;
    private boolean serviceStartPending;
    private AudioCacheService cacheService;
    /**
     * Holds the bindService result from onStart, so it is true as soon as the bind is accepted and
     * before the connection callback runs.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled on each row, so it stops early.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheCallbacks playlistLoadTask;
    private PlayerType streamType;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toggles the current-time label while this playlist is paused. It is started on Paused and
     * stopped on Preparing, Playing and Stopped.
     */
    private BlinkHelper blinkHandler;
    private int displayRotation;
    /**
     * True on a fresh launch not opened with fromNotification, and means play row 0 once both the
     * playlist and the service exist. autoPlayTrack, from the "AutoPlayTrack" intent extra, names
     * a specific row that takes priority; -1 means none.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private Toast toast;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then expands the refresh action view. It is saved in the bundle so a refresh running across
     * recreation keeps its indicator.
     */
    private boolean startProgressWhenActionReady;
    /**
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable says the playlist
     * comes through the playlist manager rather than straight from resources, which also makes
     * onStop save it and onRestart refresh ads.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private int autoPlayTrack;
    private int toolbarColor;
    private int toolbarTextColor;
    private int toolbarAccentColor;
    /**
     * Phase of the blink: the next step shows the time label when this is true and hides it when
     * false, then flips it.
     */
    private boolean statusTextVisible;

    /**
     * Builds the share text for a track. Example: title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)". A space and the URI follow when hasShareableUri() is true.
     * Without a title, only the URI is used, and a null track gives an empty body. A non-empty
     * body is wrapped in R.string.listening_to; an empty body gives an empty string.
     */
    private String describeTrack(final AudioItem track) {
        String retVal = "";
        if (track != null) {
            final String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                retVal = trackTitle;
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // Builds the parenthesised suffix from whichever of artist, album and year are
                // non-empty, in that order and comma-separated. Example: album "Live" and year
                // "2001" with no artist give "Song (Live, 2001)", and a year alone gives "Song
                // (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    String meta = " (";
                    if (haveArtist) {
                        meta += artist;
                        if (haveAlbum) {
                            meta = meta + ", " + album;
                        }
                        if (haveYear) {
                            meta = meta + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        meta += album;
                        if (haveYear) {
                            meta = meta + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        meta += year;
                    }
                    retVal += (meta + ")");
                }
                if (track.hasUri()) {
                    if (retVal.length() > 0) {
                        retVal += " ";
                    }
                    retVal += track.uri;
                }
            }
            else {
                final String trackUrl = track.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    retVal = track.uri;
                }
            }
        }
        if (retVal.length() == 0) {
            return "";
        }
        return this.getString(R.string.listening_to, new Object[] { retVal });
    }

    /**
     * Resumes or starts a sound-setting request. ringtoneType here is the menu group code (1, 2 or
     * 3), not a ringtone type. It is also the runtime-permission request code, so
     * onRequestPermissionsResult can tell the three requests apart.
     */
    private void saveAudioWithPermission(final int ringtoneType, final int contextMenuIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingPermissionIndex = contextMenuIndex;
        // A result other than 0 (PERMISSION_GRANTED) means writing external storage is not yet
        // allowed. When the system says a rationale should be shown, the user first sees an
        // explanation whose OK asks for the permission; otherwise the system prompt appears
        // directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive (OK) button and -2 the negative one. Only OK keeps
                        // the stored code and row, because onRequestPermissionsResult needs
                        // pendingPermissionIndex; every other outcome resets both to -1.
                        switch (which) {
                            case -2: {
                                Radio238918.this.permissionRequestCode = -1;
                                Radio238918.this.pendingPermissionIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio238918.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio238918.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio238918.this.permissionRequestCode = -1;
                                Radio238918.this.pendingPermissionIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio238918.this.permissionRequestCode = -1;
                        Radio238918.this.pendingPermissionIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt is requested at once, with the group code
                // as request code, and the stored row waits for the result.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else {
            // With the permission already granted, group code 3 is translated to ringtone type 4
            // (alarm), matching getRingtoneTypeName, which throws for 3. The stored request is
            // then cleared since nothing is left pending.
            switch (ringtoneType) {
                case 1: {
                    this.setAudioAsRingtone(contextMenuIndex, 1);
                    break;
                }
                case 2: {
                    this.setAudioAsRingtone(contextMenuIndex, 2);
                    break;
                }
                case 3: {
                    this.setAudioAsRingtone(contextMenuIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Fills the dialog fields for a live stream and swaps the progress dialog for the info dialog.
     * The task and item are cleared first, so a later cancel or save no longer treats a fetch as
     * running. The UI work is posted to the handler created with the activity, so it runs on that
     * thread.
     */
    void showTrackInfo(final AudioItem currentTrackInfoItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio238918.this.removeDialog(3);
                    String metadata = "";
                    // StreamInfo.empty() is compared by identity as the "no data" value. Example:
                    // item title "Jazz FM" and song title "Artist - Tune" give "Jazz FM", two line
                    // separators, then "Artist - Tune". The metadata block has five lines: status
                    // (online when status is not 0), current and unique listeners, peak, maximum,
                    // and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio238918.this.trackInfoTitle = currentTrackInfoItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Radio238918.this.trackInfoTitle = currentTrackInfoItem.title;
                        }
                        final String status = Radio238918.this.getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListeners = Radio238918.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners });
                        final String peakListeners = Radio238918.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners });
                        final String maxListeners = Radio238918.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners });
                        final String bitrate = Radio238918.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                        metadata = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    }
                    else {
                        Radio238918.this.trackInfoTitle = currentTrackInfoItem.title;
                    }
                    Radio238918.this.trackInfoShoutcast = metadata;
                    // A stream gives no artist, album or year, so these fields are emptied and
                    // onPrepareDialog hides their sections instead of showing values left from an
                    // earlier track.
                    Radio238918.this.trackInfoArtist = "";
                    Radio238918.this.trackInfoAlbum = "";
                    Radio238918.this.trackInfoYear = "";
                    Radio238918.this.trackInfoDescription = currentTrackInfoItem.description;
                    // Scroll resets to the top for a new track. showingTrackInfo must be set
                    // before showDialog(2), because onPrepareDialog fills the view only while it
                    // is true.
                    Radio238918.this.trackInfoScrollY = 0;
                    Radio238918.this.showingTrackInfo = true;
                    Radio238918.this.showDialog(2);
                    Analytics.logAction("Radio", "Show Track Info", Radio238918.this.isNewTrackInfoHtml(currentTrackInfoItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a playback order to this activity's playlist and to the service's playlist, which
     * can be a different object, and stores the enum name under PLAYLIST_MODE.
     * getPlaylistShuffleMode reads the name back with valueOf, so renaming a constant breaks a
     * stored value. The toast shows only for a non-empty message, so menu callers pass null to
     * change the order silently.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, final String s) {
        Playlist currentPlaylist = null;
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = playbackOrder;
        }
        // commit writes synchronously, so the new order is stored before the next
        // getPlaylistShuffleMode call, for example from a playlist broadcast that arrives next.
        final SharedPreferences settingsPreferences = this.getSettingsPreferences();
        if (settingsPreferences != null) {
            final SharedPreferences.Editor edit = settingsPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playbackOrder.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode for the repeat mode: the service is updated
     * through setRepeatMode and the name is stored under REPEAT_MODE. Playlists that arrive
     * through PlaylistManagerReceiver are reset to RepeatMode.OFF regardless of this stored value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        final SharedPreferences settingsPreferences = this.getSettingsPreferences();
        if (settingsPreferences != null) {
            final SharedPreferences.Editor edit = settingsPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button code. Dismissal by back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says the service is
     * playing and the service holds this activity's playlist, so while another playlist plays this
     * screen still offers play. Both buttons are looked up on first use and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean currentPlaylistPlaying = this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b && currentPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b && currentPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and a file
     * exists at the path the service builds for it. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Returns false for a null URI or for the URI last recorded as bad. In that case the
     * stream-info fetch is skipped and showTrackInfo is called with empty stream data.
     */
    private boolean isNewTrackInfoHtml(final String s) {
        return s != null && !s.equals(this.lastBadTrackInfoHtml);
    }

    /**
     * Shown when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50 and keeps the stored request, because onActivityResult
     * uses it to continue with saveAudioWithPermission. Cancel, any other button or dismissal
     * clears the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingPermissionIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingPermissionIndex = pendingPermissionIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio238918.this.permissionRequestCode = -1;
                        Radio238918.this.pendingPermissionIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
                        Radio238918.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio238918.this.permissionRequestCode = -1;
                        Radio238918.this.pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio238918.this.permissionRequestCode = -1;
                Radio238918.this.pendingPermissionIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service and a playlist. Callers have already set
        // this.playlist to newPlaylist. If the service's playlist is not the same one per isSame
        // and isSamePlaylist says it is unrelated, the method returns and the service keeps its
        // own playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the row of the track the service is on. The service's own index is
                    // trusted only when its item matches getCurrentItem; otherwise the current
                    // item is searched in the new playlist, first by equality and then by URI.
                    // Example: the service at row 4 with a matching item sets row 4; if a
                    // reordered list moved that item to row 7, row 7 is set; a miss leaves -1 and
                    // the index stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's player state so its rows show playing or
                // paused correctly, and then it replaces the service's playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and only swaps its text, so rapid messages such as repeated shuffle or
     * repeat taps update one toast instead of creating a new one each time. Null or empty text
     * shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)s);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the toolbar theme's text color is used, and if the theme
     * attribute is absent the previous toolbarTextColor stays. The accent color comes from the
     * same theme, with the text color as its fallback. The text color then tints the play, pause
     * and stop icons (SRC_IN keeps each icon's shape) and colors the title and time labels.
     */
    private void applyToolbarTheme(final int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.toolbarTextColor = toolbarTextColor;
        }
        this.toolbarAccentColor = this.toolbarTextColor;
        final int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId2), this.toolbarTextColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarTextColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage must be mounted, a playlist must exist, the row
     * must be valid, live streams are refused, and a phone ringtone (type 1) is refused on devices
     * without a telephony radio. Only then is the work handed to SetRingtoneService with the item,
     * the playlist folder and the type. Each failure is reported as a long toast.
     */
    private void setAudioAsRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isTelephonyAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Selects a row and asks the service to play it. The item comes from the adapter, so nothing
     * plays before refreshPlaylistAdapter has set one or while the service is unbound. The service
     * receives this playlist, with the row as TRACK_INDEX and autoplay off.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? ((AudioItem)playlistAdapter.getItem(currentTrack)) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text, because it sets the title only while the view is null. If the bind has not
            // completed, a bind is started and marked pending, and onServiceConnected refreshes
            // the UI instead.
            this.trackTitleView = null;
            if (!this.boundToService) {
                this.serviceStartPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is kept apart from the label: it is saved in the bundle and compared with the "no
     * track" text when playback stops.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)statusText);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException, so menu group code 3 must already be turned into 4.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId;
        if (type == 4) {
            nameId = R.string.alarm_sound;
        }
        else {
            switch (type) {
                case 1: {
                    nameId = R.string.ringtone;
                    break;
                }
                case 2: {
                    nameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        return this.getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
     * expander carries name, order, repeat and owner; it is built without fromResources and
     * published with setCurrentPlaylist before the service starts, so it is in place when the
     * service handles EXPAND. The result is saved to the JSON file and reported as
     * PLAYLIST_EXPANDED or ERROR, whose handlers collapse the refresh indicator started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio238918_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio238918/radio_playlist_393166_295341_238918";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.playbackOrder = this.getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClass = this.getClass().getName();
        Radio238918_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238918_track_files);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238918_track_titles);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238918_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238918_track_types);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238918_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Returns at once without recyclerView. The adapter is created once and afterwards only given
     * the new playlist. The list then scrolls to the row that savePlaybackState stored under
     * "listIndex" in this activity's own preferences.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, (PlaylistAdapter.ClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio238918));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both the playlist and the bound service; if the service has not connected
        // yet, the flags stay set for onServiceConnected. Playback starts only when the service is
        // stopped or paused on another playlist, so returning to a screen whose playlist is
        // already playing or paused leaves it as it is. Example: launched with AutoPlayTrack 2 and
        // a stopped service, row 2 plays.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is cleared after one attempt even if nothing played, so a later
                // connection or reload never replays it.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                    this.playTrack(0);
                }
            }
            // Both branches reach this, so a pending track-0 autoplay is also spent after one
            // attempt.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPreferences() {
        return this.getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the order by priority: the stored PLAYLIST_MODE name, then this playlist's order, then
     * the service's, then SEQUENTIAL. A stored name that is not a PlaybackOrder constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getPlaylistShuffleMode() {
        Playlist.PlaybackOrder playbackOrder;
        String savedMode = this.getSettingsPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            }
            else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        else {
            playbackOrder = Playlist.PlaybackOrder.valueOf(savedMode);
        }
        return playbackOrder;
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, which
     * refreshPlaylistAdapter scrolls back to, using 0 when no row is fully visible (-1). When a
     * playlist exists, the player state and current row are stored too. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one by isSamePlaylist, whether
     * it is playing, paused or stopped. Most playback UI and broadcasts are gated on it, so
     * playback started from another screen is left alone.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite checks. Older versions grant it through the manifest, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 (PHONE_TYPE_NONE) means the device has no telephony radio, so ringtone entries
     * are hidden and refused. A missing TelephonyManager counts as available.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenActionReady, and onCreateOptionsMenu expands the item once it
     * finds it.
     */
    private void updateRefreshItem() {
        boolean startProgressWhenActionReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenActionReady = false;
        }
        this.startProgressWhenActionReady = startProgressWhenActionReady;
    }

    /**
     * Collapses the refresh action view and drops any recorded request, so a menu created later
     * shows no progress.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only while trackTitleView
     * is null, as it is after onStop or playTrack cleared it. While playing, progressUpdater is
     * posted one second later and keeps reposting itself, so the time label ticks once a second
     * until playback stops.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String s;
                // -1 means the service reports no position, which is shown as "0:00".
                if (position != -1) {
                    s = TimeFormatter.format(position);
                }
                else {
                    s = "0:00";
                }
                this.setCurrentTimeText(s);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this.playlist to the playlist manager and asks it to write
     * Radio238918_playlist.json; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.SAVE", (Uri)null, this, Radio238918_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238918_playlist.json");
        Radio238918_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Sets defaults before onCreate: -1 in the permission fields, autoPlayTrack and
     * displayRotation means unset. The Handler is created here, on the thread that constructs the
     * activity, so posted runnables run there. The connections and runnables are built once and
     * reused for every bind and unbind.
     */
    public Radio238918() {
        this.stationNameId = -1;
        this.permissionRequestCode = -1;
        this.pendingPermissionIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTextColor = -536870913;
        this.toolbarAccentColor = -536870913;
        this.boundToService = false;
        this.serviceStartPending = false;
        this.ringtoneAllowed = true;
        this.notificationSoundAllowed = true;
        this.alarmSoundAllowed = true;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.statusTextVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioService = null;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Takes the service object from the binder's serviceRef and marks the bind
                // complete. It then refreshes the controls and starts blinking if this playlist is
                // paused.
                Radio238918.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio238918.this.boundToService = true;
                Radio238918.this.refreshPlaybackUi();
                if (Radio238918.this.audioService != null && Radio238918.this.isCurrentPlaylistPlaying() && Radio238918.this.audioService.getState() == AudioService.PlayerState.Paused && Radio238918.this.blinkHandler != null) {
                    Radio238918.this.blinkHandler.start();
                }
                // When the service already holds a non-empty playlist matching this one, the
                // service's object replaces this.playlist, so the list shows its live current row
                // and state. When the service holds no playlist or an empty one, this playlist is
                // handed over. An unrelated non-empty service playlist is left alone.
                if (Radio238918.this.playlist != null && Radio238918.this.audioService != null) {
                    final Playlist servicePlaylist = Radio238918.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio238918.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio238918.this.playlist = servicePlaylist;
                            Radio238918.this.audioService.playerType = 3;
                            Radio238918.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio238918.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio238918.this.audioService.setPlaylist(Radio238918.this.playlist);
                        Radio238918.this.audioService.playerType = 3;
                        Radio238918.this.audioService.setAutoPlay(false);
                    }
                    // As in refreshPlaylistAdapter, autoplay starts only when the service is
                    // stopped, or paused on a different playlist. An explicit track takes priority
                    // over track 0, and both flags end up cleared.
                    final boolean canAutoPlay = Radio238918.this.audioService.isStopped() || (Radio238918.this.audioService.isPaused() && !Radio238918.this.playlist.isSamePlaylist(Radio238918.this.audioService.getPlaylist()));
                    if (Radio238918.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio238918.this.playTrack(Radio238918.this.autoPlayTrack);
                        }
                        Radio238918.this.autoPlayTrack = -1;
                        Radio238918.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio238918.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio238918.this.playTrack(0);
                        }
                        Radio238918.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference until the
                // next connection or onDestroy.
                Radio238918.this.boundToService = false;
            }
        };
        this.cacheService = null;
        this.cacheServiceBound = false;
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Marks the cache service bound. It then calls selectFile with "audio_cache.dat"
                // and mergeAndDelete with "Radio238918_cache.dat", which happens on each
                // connection.
                Radio238918.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio238918.this.cacheServiceBound = true;
                Radio238918.this.cacheService.selectFile("audio_cache.dat");
                Radio238918.this.cacheService.mergeAndDelete("Radio238918_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Also drops playlistLoadTask when the cache service disconnects.
                Radio238918.this.cacheServiceBound = false;
                Radio238918.this.playlistLoadTask = null;
            }
        };
        this.blinkHandler = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // Each call flips the time label: visible when statusTextVisible is true,
                // otherwise INVISIBLE, which keeps its space so the layout does not shift. The
                // phase is then inverted. BlinkHelper decides when this runs.
                if (Radio238918.this.currentTimeView != null) {
                    if (Radio238918.this.statusTextVisible) {
                        Radio238918.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio238918.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio238918.this.statusTextVisible = !Radio238918.this.statusTextVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // One tick of the progress display. It reads the service position, updates the
                // seek bar if one exists and the time label, then posts itself again one second
                // later while the service is playing. A position of -1 shows "0:00".
                if (Radio238918.this.audioService != null) {
                    if (Radio238918.this.seekBar != null) {
                        final int position = Radio238918.this.audioService.getPosition();
                        if (position != -1) {
                            Radio238918.this.seekBar.setProgress(position);
                            Radio238918.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio238918.this.seekBar.setProgress(position);
                            Radio238918.this.setCurrentTimeText("0:00");
                        }
                        if (Radio238918.this.audioService.isPlaying()) {
                            Radio238918.this.seekBar.postDelayed(Radio238918.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position2 = Radio238918.this.audioService.getPosition();
                        if (position2 != -1) {
                            Radio238918.this.setCurrentTimeText(TimeFormatter.format(position2));
                        }
                        else {
                            Radio238918.this.setCurrentTimeText("0:00");
                        }
                        if (Radio238918.this.audioService.isPlaying()) {
                            Radio238918.this.currentTimeView.postDelayed(Radio238918.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    private ServiceConnection cacheServiceConnection;
    private final Handler handler;
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the user granted the
     * write-settings right, the stored request continues through saveAudioWithPermission, which
     * may then ask for storage permission; otherwise the stored request is discarded.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingPermissionIndex != -1) {
                    this.saveAudioWithPermission(this.permissionRequestCode, this.pendingPermissionIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop reach the service as intents
     * sent with startService, and they do nothing until the service is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, then starts its current row,
                    // or row 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238918");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the local selection moves and the list is redrawn, leaving other playback
                // alone.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the order that
                // getPlaylistShuffleMode reports, and a toast names the new state.
                if (this.getPlaylistShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // current mode counts as OFF, so a tap asks for ONE_TRACK, and setRepeatMode still
                // stores it and updates the service.
                switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Group ids are the codes onItemContextMenu used when adding entries, and item ids are
     * playlist rows: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 play offline, 12
     * save offline, 19 delete offline; 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops,
     * 18 resets. Unknown groups and item id -1 go to the superclass. Handled groups return true
     * even when they did nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        // Offline play applies only to downloadable tracks that are not live
                        // streams; other rows fall through to returning true with no effect.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // The download is paired with a PendingIntent wrapping a PLAY intent
                            // that carries the row, player type, playlist id, manager prefix and
                            // title, plus a second PendingIntent for the manager's load intent of
                            // the playlist JSON. Each PendingIntent gets a fresh IdGenerator
                            // request code, so it is not matched to an earlier PendingIntent for
                            // an equal intent.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = track.title;
                            final Intent intent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238918_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
                            }
                            final Intent createLoadIntent = Radio238918_PlaylistManager.createLoadIntent(this, "Radio238918_playlist.json");
                            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                            if (service != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent, so
                                // both paths play the track after downloading.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(track.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio238918");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Each sound entry (1, 2, 3) first needs the write-settings right. Without it the
                // user is sent to the system screen, and the request resumes from
                // onActivityResult.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveAudioWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                // Save offline is the same download without autoplay; live streams and tracks that
                // are not downloadable are skipped.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem track2 = this.playlist.getItem(itemId);
                        if (track2 != null && track2.isDownloadable() && !track2.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track2.uri);
                            }
                            else {
                                final Intent downloadIntent2 = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent2.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track2.uri);
                                downloadIntent2.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
                                this.startService(downloadIntent2);
                            }
                        }
                    }
                    return true;
                }
                case 16: {
                    // Pause (16) and stop (17) act only on the row the service is playing from
                    // this playlist; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem track3 = this.playlist.getItem(itemId);
                        if (track3 != null) {
                            this.cacheService.cancelDownload(track3.uri);
                        }
                    }
                    return true;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem track4 = this.playlist.getItem(itemId);
                        if (track4 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFromCache(track4.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", track4.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238918");
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238918");
                    return true;
                }
                // Reset (18) stops playback first when the row is playing. In either case the
                // cached progress for the row's URI is set to 0 when the cache service is bound,
                // and the list is redrawn only if something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Info (6) stores the track and shows the progress dialog; preparing dialog 3 in
                // onPrepareDialog starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem track6 = this.playlist.getItem(itemId);
                        if (track6 != null) {
                            track6.type.isLiveStream();
                            this.trackInfoItem = track6;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveAudioWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveAudioWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                // Share builds text with describeTrack and, when the track yields nothing, falls
                // back to "listening to" plus the app name. A missing playlist or row shows only
                // an error toast.
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem track7 = this.playlist.getItem(itemId);
                            if (track7 != null) {
                                final String describeTrack = this.describeTrack(track7);
                                String shareText;
                                if (describeTrack.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.stationNameId) });
                                }
                                else {
                                    shareText = describeTrack;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and the list, restores saved track-info and menu state, decides
     * autoplay, and then either builds the playlist at once or starts the playlist manager. The
     * manager's result comes back as a broadcast, handled by the receiver that onStart registers.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio238918_activity_title);
        boolean booleanExtra = false;
        // The player controls are inflated into the ViewStub; an inflated id of -1 (View.NO_ID)
        // lets the inflated layout keep the id it declares. If inflating returns null, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        // recyclerView must be set here, because playTrack, onClick and AudioServiceReceiver
        // dereference it directly.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // Filled only while still -1, so a value already set is kept.
        if(this.stationNameId == -1) {
            this.stationNameId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys must match onSaveInstanceState. A restored trackInfoItem means a fetch was
        // running, and any restored status text goes back on the title label.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayPending;
        // Autoplay is armed only on a fresh launch (no bundle) without the fromNotification extra,
        // so recreation or a notification launch never starts another track.
        if (bundle == null && !booleanExtra) {
            autoPlayPending = true;
        }
        else {
            autoPlayPending = false;
        }
        this.autoPlayPending = autoPlayPending;
        // If the manager is not already loading: an expandable playlist is loaded from
        // Radio238918_playlist.json with a maximum age of 24 hours (86400000 ms), or 0 while track
        // info is shown or being fetched, and arrives later as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. A fixed playlist is built from the resource arrays at once and
        // shown.
        if (!Radio238918_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238918_track_types, R.array.Radio238918_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                final Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.LOAD", (Uri)null, this, Radio238918_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238918_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                this.startService(loadIntent);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio238918/radio_playlist_393166_295341_238918";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio238918_track_files, R.array.Radio238918_track_titles, R.array.Radio238918_track_descriptions, R.array.Radio238918_track_types);
                loadedExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                loadedExpander.playbackOrder = this.getPlaylistShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClass = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // While a load is already running, only a fresh start recomputes the flags, since a
            // restore took them from the bundle. A running expansion gets its refresh indicator
            // back.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio238918_track_types, R.array.Radio238918_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Radio238918_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the toolbar colors from the theme until onToolbarSwatchReady supplies one.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads; cancelling it with a
     * task running cancels the task and removes the dialog, so the next showDialog(3) builds a
     * fresh one. Dialog 2 inflates the info layout once and keeps it in trackInfoView for
     * onPrepareDialog to fill. OK or cancel clears showingTrackInfo so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio238918.this.trackInfoTask != null) {
                            Radio238918.this.trackInfoTask.cancel(true);
                            Radio238918.this.trackInfoTask = null;
                            Radio238918.this.trackInfoItem = null;
                            Radio238918.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio238918.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio238918.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item is kept only when needRefreshAction is set, and progress requested before the menu
     * existed is applied now. Otherwise refreshItem is nulled, so updateRefreshItem falls back to
     * recording the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference, so later null checks treat the
     * service as gone.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track here only shows the "no current track" toast. Handled items set b;
     * unhandled items go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        Playlist.PlaybackOrder playbackOrder = null;
        Playlist.RepeatMode repeat = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.share: {
                // Share prefers the active service's now-playing text, unless it is the "no track"
                // placeholder, followed by the current item's URI. Otherwise the current row is
                // described with describeTrack, and empty text falls back to "listening to" plus
                // the app name. Example: now-playing "Tune" and URI u give the listening_to text
                // for "Tune", a space, then u.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.stationNameId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Refresh saves the scroll row and state first, because the expanded playlist replaces
            // the adapter's data and refreshPlaylistAdapter scrolls back to the saved row.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238918");
                Analytics.logAction("Radio", "Refresh", null);
                b = true;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                this.setPlaylistMode(playbackOrder, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                this.setPlaylistMode(playbackOrder, null);
                break;
            }
        }
        if (!b) {
            if(!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground;
     * retainingConfig is reset here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream data, description) is shown with its
     * heading and divider only when its text is non-empty, so no value from an earlier track
     * survives. For dialog 3, preparing starts the fetch, and because managed dialogs are prepared
     * again on restore, a recreated activity restarts it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // ScrollView limits scrollTo to the content size, so scrolling earlier
                        // could be cut short.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio238918.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Live streams fetch stream info by URI unless that URI is the last bad one; for
                // that URI the dialog opens at once with only the title and description. Other
                // tracks read metadata either from the app's assets, at folder/uri when the
                // playlist has a folder, or by fetching the URI.
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can cancel it.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio238918$15(this, trackInfoItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final MetadataListener infoLoadListener = new Radio238918$16(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(infoLoadListener);
                        this.trackInfoTask = metadataTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            String path = (this.playlist != null) ? this.playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                path += "/" + uri;
                            }
                            else {
                                path = uri;
                            }
                            metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // On an IOException the fetch state is cleared before Radio238918$17
                            // is posted, so a save no longer records a fetch as running.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio238918$17(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(infoLoadListener);
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { trackInfoItem.uri });
                    }
                }
            }
            else {
                // Without an item, Radio238918$18 is posted and the error is logged instead of
                // starting a fetch.
                if (this.handler != null) {
                    this.handler.post(new Radio238918$18(this));
                }
                Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the group codes that saveAudioWithPermission passes, and 3 maps
     * to ringtone type 4 (alarm). A grant is result 0; an empty result array, as when the prompt
     * is interrupted, counts as denied. The stored request is cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsRingtone(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsRingtone(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsRingtone(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingConfig is set when the activity is recreated with retained state, and cleared again
     * in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The dialog's scroll offset is written only while the
     * dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the cache service, and binds the audio service with a START intent unless a bind is
     * done or pending. Each of the three local receivers is registered once, guarded by null
     * checks that onStop resets. Broadcasts are therefore handled only between onStart and onStop,
     * and refreshPlaybackUi catches up afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar, which onStop lets go, follows the playback again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Re-read on each start, so a changed player preference takes effect.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.boundToService && !this.serviceStartPending) {
            this.serviceStartPending = true;
            final Intent intent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then undoes onStart. It
     * cancels the sync task, unbinds both services (a pending bind too, since its connection is
     * already registered), unregisters the receivers and drops cached views. Those views are
     * looked up again, and the title re-read, on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio238918_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.boundToService || this.serviceStartPending) {
            this.unbindService(this.audioServiceConnection);
            this.boundToService = false;
            this.serviceStartPending = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text color goes to
     * applyToolbarTheme, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other row plays through playTrack and logs a Play event.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238918");
    }

    /**
     * Entries use the group ids that onContextItemSelected dispatches on, with the row as item id.
     * Info appears only for a real track, and ringtone also needs a telephony radio. Offline
     * entries need a downloadable track, and delete appears only when the bound cache service
     * reports the URI cached.
     */
    @Override
    public void onItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    contextMenu.setHeaderTitle((CharSequence)track.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneAllowed && this.isTelephonyAvailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationSoundAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmSoundAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            // A remote file can be kept for offline play, and its offline copy deleted.
            if (track != null && track.isDownloadable()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_play_offline);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_save_offline);
                if (this.cacheService != null && this.cacheService.isInCache(track.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
                }
            }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio238918_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action) || !"com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should get the new playlist is decided before this.playlist
                // is replaced: true when the service has no playlist or one matching the old one,
                // so unrelated playback on the service is left alone.
                boolean serviceUsesPlaylist = false;
                if (Radio238918.this.audioService != null && (Radio238918.this.audioService.getPlaylist() == null || Radio238918.this.audioService.getPlaylist().isSamePlaylist(Radio238918.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                // The loaded playlist always gets repeat OFF and the order from
                // getPlaylistShuffleMode. It is then synchronised with the service, shown, and
                // written back to the JSON file.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistShuffleMode = Radio238918.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist = Radio238918_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio238918.this.playlist = currentPlaylist;
                    Radio238918.this.playlist.repeatMode = repeat;
                    Radio238918.this.playlist.playbackOrder = playlistShuffleMode;
                    Radio238918.this.syncServicePlaylist(Radio238918.this.playlist);
                    Radio238918.this.refreshPlaylistAdapter();
                    Radio238918.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio238918.this.audioService.setPlaylist(Radio238918.this.playlist);
                        Radio238918.this.audioService.playerType = 3;
                    }
                    Radio238918.this.refreshPlaybackUi();
                    // Paused playback of this playlist starts the blinking time label, as in
                    // onServiceConnected.
                    if (Radio238918.this.audioService != null && Radio238918.this.isCurrentPlaylistPlaying() && Radio238918.this.audioService.getState() == AudioService.PlayerState.Paused && Radio238918.this.blinkHandler != null) {
                        Radio238918.this.blinkHandler.start();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, it is rebuilt from the resource arrays, and the
                // result arrives as PLAYLIST_EXPANDED.
                Radio238918.this.expandPlaylist();
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED but does not save, since the expand request already
                // asked the manager to save. The refresh indicator is collapsed even if no
                // playlist arrived.
                boolean serviceUsesPlaylist2 = false;
                if (Radio238918.this.audioService != null && (Radio238918.this.audioService.getPlaylist() == null || Radio238918.this.audioService.getPlaylist().isSamePlaylist(Radio238918.this.playlist))) {
                    serviceUsesPlaylist2 = true;
                }
                final Playlist.RepeatMode repeat2 = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistShuffleMode2 = Radio238918.this.getPlaylistShuffleMode();
                final Playlist currentPlaylist2 = Radio238918_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio238918.this.playlist = currentPlaylist2;
                    Radio238918.this.playlist.repeatMode = repeat2;
                    Radio238918.this.playlist.playbackOrder = playlistShuffleMode2;
                    Radio238918.this.syncServicePlaylist(Radio238918.this.playlist);
                    Radio238918.this.refreshPlaylistAdapter();
                    if (serviceUsesPlaylist2) {
                        Radio238918.this.audioService.setPlaylist(Radio238918.this.playlist);
                        Radio238918.this.audioService.playerType = 3;
                    }
                }
                Radio238918.this.stopRefreshProgress();
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error collapses the refresh indicator. A missing status is
                // ignored, and the status string must name a PlaylistStatus constant for valueOf.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
                if (stringExtra == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(stringExtra)) {
                    case ERROR_LOADING:
                    case ERROR_SAVING: {
                        return;
                    }
                    case ERROR_EXPANDING: {
                        Radio238918.this.stopRefreshProgress();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so playback from another screen does not change these controls.
            if (!Radio238918.this.isCurrentPlaylistPlaying()) {
                return;
            }
            // Each state resets the controls. Preparing shows the new title and the pause button
            // with the time at 0:00; Playing restarts the once-a-second progress ticks; Paused
            // shows play and blinks the time; Stopped resets to 0:00 and blanks the title unless
            // it is the "no track" placeholder. The list is then redrawn so row states follow.
            if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Radio238918.this.audioService != null) {
                            Radio238918.this.setTrackTitle(Radio238918.this.audioService.getNowPlayingText());
                        }
                        Radio238918.this.updatePlayPauseButtons(true);
                        if (Radio238918.this.blinkHandler != null && Radio238918.this.currentTimeView != null) {
                            Radio238918.this.blinkHandler.stop();
                            Radio238918.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio238918.this.seekBar != null) {
                            Radio238918.this.seekBar.setProgress(0);
                        }
                        Radio238918.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio238918.this.refreshPlaybackUi();
                        Radio238918.this.updatePlayPauseButtons(true);
                        if (Radio238918.this.blinkHandler != null && Radio238918.this.currentTimeView != null) {
                            Radio238918.this.blinkHandler.stop();
                            Radio238918.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio238918.this.updatePlayPauseButtons(false);
                        if (Radio238918.this.blinkHandler != null) {
                            Radio238918.this.blinkHandler.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Radio238918.this.seekBar == null) {
                            Radio238918.this.seekBar = (SeekBar)Radio238918.this.findViewById(R.id.seekbar);
                        }
                        if (Radio238918.this.seekBar != null) {
                            Radio238918.this.seekBar.setProgress(0);
                        }
                        Radio238918.this.setCurrentTimeText("0:00");
                        Radio238918.this.updatePlayPauseButtons(false);
                        if (Radio238918.this.blinkHandler != null && Radio238918.this.currentTimeView != null) {
                            Radio238918.this.blinkHandler.stop();
                            Radio238918.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio238918.this.statusText != null && !Radio238918.this.statusText.equals(Radio238918.this.getString(R.string.no_track))) {
                            Radio238918.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio238918.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (Radio238918.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                    Radio238918.this.seekBar.setProgress(seekPosition);
                    Radio238918.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    Radio238918.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. While stopped, real text is
                // blanked, matching the Stopped case, so a stopped player does not show an old
                // title.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Radio238918.this.getString(R.string.no_track);
                }
                else if (Radio238918.this.audioService != null && Radio238918.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio238918.this.statusText != null && !Radio238918.this.statusText.equals(Radio238918.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Radio238918.this.setTrackTitle(stringExtra);
            }
            else if ("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title until the next now-playing or state
                // broadcast.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio238918.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {}
    }

    /**
     * Reconciles, off the main thread, the cache service's entry for every playlist row with the
     * files on disk and with the service's playback; onPostExecute redraws the list only when an
     * entry changed. activity must be set before execute, since doInBackground dereferences it,
     * and the loop stops early once onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Radio238918 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service. The current item is
            // AudioItem.empty() when the service plays another playlist, so no row counts as
            // current.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // An available entry whose file is missing, or whose cache is
                                // disabled, becomes unavailable. A DOWNLOADED entry not marked
                                // available is marked available again if its file exists, or is
                                // otherwise reset to NONE.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams start downloading. Rows still marked PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged in any
                            // other state.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, with the same
                    // outcomes as above.
                    final int count2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count2 && !this.isCancelled(); ++j) {
                        final AudioItem track2 = this.activity.playlist.getItem(j);
                        if (track2 != null) {
                            final String uri2 = track2.uri;
                            if (this.activity.cacheService.containsItem(uri2)) {
                                final CacheItem cacheItem2 = this.activity.cacheService.getItem(uri2);
                                if (cacheItem2.available) {
                                    if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setAvailable(uri2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem2.fileName)) {
                                        this.activity.cacheService.setAvailable(uri2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Redraws only when the task was not cancelled, reported a change, and the list still
            // exists.
            if (!this.isCancelled() && (boolean)o && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
