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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshPlaylistAdapter hands this one instance to PlaylistAdapter for all
 * three roles.
 */
public class Radio238920 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledFlag = true;
    /**
     * Sound type picked from the context menu (1 for ringtone, 2 for notification, 3 for alarm),
     * held while a permission or write-settings request is outstanding; -1 means nothing is
     * parked. The same value doubles as the requestPermissions request code, which is why
     * onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index parked alongside pendingRequestCode. The two are set together and reset to -1
     * together, and onActivityResult resumes only when neither is -1.
     */
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It starts null. onCreate builds it for a fixed playlist,
     * onServiceConnected replaces it with the service's instance when both describe the same
     * playlist, and the manager's instance replaces it when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheCallbacks trackLoader;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady whenever that colour is not -1.
     */
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColor. onCreate calls it with -1, so the theme's toolbar text
     * colour replaces this starting value when the theme supplies one.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Each flag gates one context-menu entry and its handler: ringtone (group 1, which also needs
     * a phone radio), notification sound (group 2), alarm sound (group 3) and share (group 4).
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the toolbar with its own icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;

    /**
     * Set once the player connection reports connected. serviceBinding goes up as soon as a bind
     * is requested, so onStart does not bind twice and onStop still unbinds when the connection
     * never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding;
    /**
     * Takes bindService's return value, then becomes true again on connect and false on disconnect
     * or onStop, so onStart rebinds the cache service only when no binding is held.
     */
    private boolean cacheBound = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    /**
     * Phase of the time-label blink: false means the next tick hides the label, true means the
     * next tick shows it again.
     */
    private boolean titleBlinkVisible = false;
    // toggles the time label on and off while playback is paused
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // setTimeText looks timeView up lazily, so the blink has no effect until some time
            // text has been set. Starting from false, the first tick hides the label and flips the
            // flag, the second tick shows it again, and so on.
            if (timeView != null) {
                if (titleBlinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appNameRes = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created on the thread that builds the activity. Fetch callbacks post dialog work through it,
     * so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Together with the six strings below, this holds the contents of track-info dialog 2.
     * showTrackInfo fills them, onPrepareDialog reads them, and they round-trip through the
     * instance-state bundle so the dialog can be rebuilt after recreation. trackInfoScrollY is the
     * dialog's scroll offset at save time.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTitleText, kept even when no title view exists. It is saved as
     * "StatusText", and the Stopped and now-playing-text handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Track whose info is being fetched. The context-menu handler sets it before showDialog(3),
     * and onPrepareDialog reads it to start the fetch. It is cleared by showTrackInfo, by a failed
     * asset open or by cancelling the progress dialog. It is saved as "GettingTrackInfo" so a
     * fetch interrupted by recreation can start again.
     */
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; onSaveInstanceState
     * reads the dialog's scroll position only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * The running info fetch: a StreamInfoTask, MetadataTask or HtmlFetchTask, chosen in
     * onPrepareDialog. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    Loader infoTask;
    /**
     * Compared with a track URI by isNewBadHtml and carried across recreation as "LastBad7Html".
     * Being volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager service, decided from the track-type
     * and track-file resource arrays. It drives the refresh menu item, the save in onStop and the
     * ad refresh in onRestart, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. The first service connection
     * or adapter refresh that sees it tries to start track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * Records that the refresh progress should show but the refresh menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is created. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * Refresh item of the current options menu, or null before the menu is built or after the item
     * is removed. While it is null, the refresh progress helpers only adjust progressPending.
     */
    private MenuItem refreshItem;
    /**
     * A single reused toast, so a new message from showToast replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * View of dialog 2. onCreateDialog inflates it once, and onPrepareDialog refills it each time
     * the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 after one autoplay attempt, whether or
     * not playback could start.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for the given track, including any
     * album/artist/year info.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Non-empty text is passed through the listening_to format; empty text is returned. Example:
        // title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A remote item
        // adds a space and its URI. An item with no title uses its URI alone.
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            // get appropriate text chunks
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // build now-playing string
                text = trackTitle;
                // The branches join whichever of album, artist and year are present with ", " in
                // that order, inside one pair of parentheses. Example: no album, artist "Band" and
                // year "2001" take the outer else branch and give "Title (Band, 2001)"; with none
                // of the three present, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                            if (hasYear) {
                                text += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + trackYear;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            text += trackArtist;
                            if (hasYear) {
                                text += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                text += trackYear;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI is added only for titled items; the untitled branch below uses the URI
                // on its own instead.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with neither a title nor a URI leaves text empty. The return below then
                // yields "" rather than a formatted string, so both share handlers fall back to
                // the app name.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        String listeningTo = text.length() == 0 ? "" : getString(R.string.listening_to, text);
        return listeningTo;
    }

    /**
     * Final step for the ringtone, notification and alarm actions once writing system settings is
     * allowed. It parks the type and track, then does one of three things: applies the sound at
     * once if external-storage write permission is held, shows a rationale dialog first when
     * Android suggests one, or requests the permission directly. The parked values let
     * onRequestPermissionsResult finish the job.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu's sound type to a RingtoneManager type: 1 is ringtone, 2 is
            // notification, 3 is alarm. Any other value sets nothing, but the parked request is
            // still cleared below.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            return;
        }
        // With a rationale shown, the permission request is made only when OK is pressed, using
        // pendingRequestCode as the request code. Cancel, a back press or a tap outside the dialog
        // clears the parked request, so a later result cannot act on stale values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio238920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            };
            showConfirmDialog(message, listener, cancelListener);
            return;
        }
        // The type itself is the request code, matching cases 1 to 3 of
        // onRequestPermissionsResult, which reads the track index from pendingRequestArg.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    }

    /**
     * Receives the result of a track-info fetch. It clears the fetch state at once, so a late
     * cancel of dialog 3 finds no task; then, through the handler, it closes dialog 3, fills the
     * dialog-2 fields and shows dialog 2. With stream info, the title gains the current song after
     * a blank line and a shoutcast block lists status, listeners, peak, maximum and bitrate.
     * Otherwise only the item title is used and the shoutcast section stays hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses the progress dialog and drops it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity and treated like no info at all.
                    // onPrepareDialog passes it when it skips the network fetch.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        String description = info.getSongTitle();
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        if (description.length() > 0) {
                            title += lineSeparator + lineSeparator + description;
                        }
                        trackInfoTitle = title;

                        // Any non-zero status reads as online, and zero reads as offline.
                        String onlineStatus = (info.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcastInfo = onlineStatus + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // This path sets no artist, album or year, so these are blanked and those
                    // three sections stay hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly filled dialog starts at the top; only a dialog restored from the
                    // bundle scrolls back to a saved offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and runs
                    // onPrepareDialog on every show, which copies the fields above into the view.
                    showDialog(2);

                    // The analytics label depends on isNewBadHtml for the item's URI, so a null
                    // URI, or one equal to lastBadHtml, logs "Invalid 7.html".
                    String eventLabel = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logAction("Radio", "Show Track Info", eventLabel);
                }
            });
        }
    }

    /**
     * Applies a playback order to both the activity's playlist and the service's playlist, which
     * may be separate objects. It then stores the order's name under "PLAYLIST_MODE", where
     * getPlaylistMode looks first; commit writes synchronously. A null or empty toast text, as the
     * options-menu entries pass, shows nothing.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playbackOrder = order;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
     * field is set directly, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible. A playing flag counts only while the service
     * holds this activity's playlist, so the play button still shows here when another playlist is
     * playing. Buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false. Example:
     * with lastBadHtml "a", URL "b" gives true and URL "a" gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot write system settings. A confirm dialog leads to the system
     * settings screen for this package with request code 50, and onActivityResult resumes with
     * setSoundWithPermission if the permission was granted there. Cancelling clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String PACKAGE_NAME = "com.mivorio.dev295341.app393166";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then reused
     * through setText.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Colours the control strip to match the toolbar. A textColor of -1 means using the text
     * colour of the themed toolbar context; if the theme has no toolbar_theme attribute, the
     * previous toolbarTextColor is kept. The accent colour falls back to the text colour when no
     * theme is found. The play, pause and stop buttons are tinted with SRC_IN, and the title and
     * time labels get the text colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (r != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, r));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarAccentColor = toolbarTextColor;
        int r2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (r2 != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, r2), toolbarTextColor);
        }

        ImageView optionsButton = (ImageView) findViewById(R.id.play);
        if (optionsButton != null) {
            optionsButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        optionsButton = (ImageView) findViewById(R.id.pause);
        if (optionsButton != null) {
            optionsButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(toolbarTextColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(toolbarTextColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.stop);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runtime consent for writing system settings exists from API 23; earlier releases count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a PHONE_TYPE_NONE device returns
     * false. A false result hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns a RingtoneManager type into its user-visible name for messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(resId);
        return typeName;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238920_activity_title);
    }

    /**
     * Sets up views and state in a fixed order. The controls are inflated into their stub before
     * the buttons are looked up. Instance state is restored before the playlist decision, because
     * the restored track-info flags change the maximum age sent to the manager. Finally the
     * playlist is either requested from the manager service or built from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238920_activity_title);

        // inflate controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated view keeps whatever id its own layout gives it instead of
            // taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // get view references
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
        // The recycler view is used without a null check here and in several handlers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // check state
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false, restoringTrackInfoUrl = false;
        // The keys restored here are those onSaveInstanceState writes; restoringTrackInfoUrl is
        // true when a fetch was in progress at save time.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfoUrl = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean userCancelledPlayback = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification extra marks a launch from the playback notification, which
            // suppresses the automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            userCancelledPlayback = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a first launch. A rotation brings a saved state and a
        // notification tap sets fromNotification; either one makes this false.
        autoPlayPending = !(savedInstanceState != null || userCancelledPlayback);

        // create playlist
        if (!Radio238920_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238920_track_types, R.array.Radio238920_track_files);
            // The manager service loads an expandable playlist from its JSON file, and
            // refreshPending keeps the refresh item in the menu. The result arrives later as a
            // broadcast to PlaylistManagerReceiver, which onStart registers.
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge = 86400000; // refresh playlist every 24 hours
                // When a track-info dialog or fetch is being restored, the load asks for a maximum
                // age of 0 instead of one day.
                if (restoringTrackInfo || restoringTrackInfoUrl) {
                    maxAge = 0;
                }
                Intent sendIntent = new Intent("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.LOAD", null,
                        this, Radio238920_PlaylistManager.class);
                sendIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238920_playlist.json");
                sendIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(sendIntent);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // automatic loading, the stored playback order and repeat off, and is shown at
                // once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio238920" + "/radio_playlist_393166_295341_238920";
                pe = pe.fromResources(this, R.array.Radio238920_track_files, R.array.Radio238920_track_titles, R.array.Radio238920_track_descriptions, R.array.Radio238920_track_types);
                pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                pe.playbackOrder = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClass = getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading. On a fresh start the expandable flag is recomputed,
            // since no bundle carried it, and a running expansion shows the refresh progress now
            // or once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238920_track_types, R.array.Radio238920_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio238920_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuState();
            }
        }

        // playback controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // mop-up
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor use the theme's toolbar text colour until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and every reference to it dropped, so its callback
        // finds no pending item; the service reference is dropped too, since onStop has already
        // unbound it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar, which onStop lets go, follows the playback again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // BIND_AUTO_CREATE creates the cache service if needed, and cacheConnection fills
        // cacheService once connected.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // connect to the service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding goes up before binding, so another onStart before the connection
            // arrives does not bind again. The bind intent carries the START action and player
            // type 3, and playerConnection takes over once connected.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when none is held, and
        // onStop unregisters and nulls all three, so a start-stop cycle leaves one copy of each
        // registered at most.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the first connection audioService is null and this call does nothing; after a
        // restart it uses the reference kept from the earlier connection.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio238920_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was made, even if the connection never reported in, then resets both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // The title view and seek bar are dropped so later lookups find them again. Any refresh
        // progress is cleared, because the manager's broadcasts go unheard while the activity is
        // stopped.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // A non-null pendingItem means a fetch was running; onCreate restores it and asks the
        // manager load for a maximum age of 0.
        if (pendingItem != null) {
            b.putParcelable("GettingTrackInfo", pendingItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressPending);
        b.putBoolean("NeedRefreshAction", refreshPending);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh the ad when the activity comes back from stopped.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback state, so refreshPlaylistAdapter can
        // scroll back later.
        savePositionState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the settings screen
        // granted the permission and a request is parked, the flow continues to the
        // storage-permission step; otherwise the parked request is cleared. super still sees every
        // result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission, so each maps back
        // to a RingtoneManager type, and the track comes from pendingRequestArg. A denial or an
        // empty result does nothing, and the parked request is cleared after any code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
        // fetched; other ids go to super.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder msgBld = new android.support.v7.app.AlertDialog.Builder(this);
                return msgBld.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing with OK or cancelling clears trackInfoShowing, so
                                // onPrepareDialog and onSaveInstanceState treat the dialog as
                                // closed.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, and
                        // removeDialog drops the dialog so a later request builds it again. With
                        // no task running, nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored fields into the view; for dialog
     * 3 it starts the fetch for pendingItem, so showing dialog 3 is what triggers the loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled in when the dialog is not meant to be showing or its view has
                // not been inflated yet.
                if (!trackInfoShowing || trackInfoView == null) {
                    return;
                }

                TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    label.setText(trackTitle);
                }

                // Each of the five sections below (artist, album, year, shoutcast and description)
                // has a heading, a separator line and a value. All three parts are shown when the
                // value is non-empty and all three are hidden otherwise.
                final View headingView1 = trackInfoView.findViewById(R.id.artist_heading);
                final View lineView1 = trackInfoView.findViewById(R.id.artist_line);
                TextView valueLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView1 != null) {
                        headingView1.setVisibility(View.VISIBLE);
                    }
                    if (lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setText(trackInfoArtist);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView1 != null) {
                        headingView1.setVisibility(View.GONE);
                    }
                    if (lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                final View headingView2 = trackInfoView.findViewById(R.id.album_heading);
                final View lineView2 = trackInfoView.findViewById(R.id.album_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView2 != null) {
                        headingView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setText(trackInfoAlbum);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView2 != null) {
                        headingView2.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                final View headingView3 = trackInfoView.findViewById(R.id.year_heading);
                final View lineView3 = trackInfoView.findViewById(R.id.year_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView3 != null) {
                        headingView3.setVisibility(View.VISIBLE);
                    }
                    if (lineView3 != null) {
                        lineView3.setVisibility(View.VISIBLE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setText(trackInfoYear);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView3 != null) {
                        headingView3.setVisibility(View.GONE);
                    }
                    if (lineView3 != null) {
                        lineView3.setVisibility(View.GONE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                final View headingView4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View lineView4 = trackInfoView.findViewById(R.id.shoutcast_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView4 != null) {
                        headingView4.setVisibility(View.VISIBLE);
                    }
                    if (lineView4 != null) {
                        lineView4.setVisibility(View.VISIBLE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setText(trackInfoShoutcast);
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView4 != null) {
                        headingView4.setVisibility(View.GONE);
                    }
                    if (lineView4 != null) {
                        lineView4.setVisibility(View.GONE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setVisibility(View.GONE);
                    }
                }

                final View headingView5 = trackInfoView.findViewById(R.id.description_heading);
                final View lineView5 = trackInfoView.findViewById(R.id.description_line);
                valueLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView5 != null) {
                        headingView5.setVisibility(View.VISIBLE);
                    }
                    if (lineView5 != null) {
                        lineView5.setVisibility(View.VISIBLE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setText(trackInfoDescription);
                        valueLabel.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text,
                        // and it happens only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView5 != null) {
                        headingView5.setVisibility(View.GONE);
                    }
                    if (lineView5 != null) {
                        lineView5.setVisibility(View.GONE);
                    }
                    if (valueLabel != null) {
                        valueLabel.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
                // Chooses how to fetch info by item type. A live stream is queried with
                // StreamInfoTask unless isNewBadHtml rejects its URI, in which case showTrackInfo
                // gets empty stream info at once. An asset is read for metadata through
                // MetadataTask, and any other item has its page fetched by HtmlFetchTask. Each
                // task gets a callback object built with this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            infoTask = new StreamInfoTask(new Radio238920$15(this, item));
                            ((StreamInfoTask) infoTask).execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener callback = new Radio238920$16(this, item);
                        if (item.isAsset()) {
                            infoTask = new MetadataTask(callback);
                            try {
                                // Assets are opened relative to the playlist folder when there is
                                // one. Example: folder "radio" and URI "intro.mp3" open
                                // "radio/intro.mp3"; an empty folder opens "intro.mp3".
                                String fileName = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }
                                ((MetadataTask) infoTask).execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(fileName)
                                });
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and posts
                                // a Radio238920$17 built with the item to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio238920$17(this, item));
                                }
                            }
                        } else {
                            infoTask = new HtmlFetchTask(callback);
                            ((HtmlFetchTask) infoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after the activity was recreated mid-fetch,
                    // means the progress dialog is closed and a toast tells that no info came.
                    if (handler != null) {
                        handler.post(new Radio238920$18(this));
                    }
                    Analytics.logAction("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareAsAction is set, share goes into the toolbar with its own icon; otherwise the
        // entry is removed from the menu.
        if (shareAsAction) {
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshPending is set. If a refresh started before
        // the menu existed, progressPending makes it show progress now.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenuState();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finish = false;
        switch (item.getItemId()) {
            // Builds the share text from the service while it is active, otherwise from the
            // activity's current track, and falls back to "listening to" the app name. Example: an
            // active service with now-playing text "Song" gives listening_to("Song"), then a space
            // and the current item's URI; a now-playing text equal to no_track is skipped, so only
            // the URI is used.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String songTitle = audioService.getNowPlayingText();
                    boolean hasTitle = songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        listeningTo = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(item2);
                }
                // Empty text from both paths falls back to the app name, so the share intent
                // carries at least that.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                finish = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored first so the rebuilt list can scroll back to it;
                // then the manager is asked to expand the playlist again.
                savePositionState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238920");
                Analytics.logAction("Radio", "Refresh", null);

                finish = true;
                break;
            }
            case R.id.goto_current_track:
                finish = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Repeat choices from the menu need a playlist; without one nothing is stored and the
            // item goes on to super. Shuffle choices work without a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finish = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finish = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finish = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                finish = true;
                break;
            default:
                break;
        }
        // Items not handled above go to the base class; handled items report true.
        if (!finish) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Context-menu items carry the track index as their item id and the action as their group id,
     * as onItemContextMenu adds them. An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int trackIndex = id;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Write-settings
            // access is checked first: if it is missing, the request is parked and the user is
            // sent to the settings screen; otherwise the storage-permission step follows.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // Shares the chosen track's now-playing text, or the app name when the track
                // yields none. A missing item or playlist shows an error toast and no share sheet.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String listeningTo = buildNowPlayingText(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Parks the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Plays a downloadable, non-stream track offline. A PendingIntent that plays this
            // track index in this playlist, carrying a further PendingIntent that reloads the
            // playlist file, is handed to the cache service along with the download. When the
            // service is not bound, the same request goes to AudioCacheService as a DOWNLOAD
            // intent with autoplay on.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        PendingIntent pendingIntent;
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras and share a request code count
                        // as the same one.
                        int reqCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item.title;
                        Intent playlistLoadIntent;
                        Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio238920_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
                        }
                        playlistLoadIntent = Radio238920_PlaylistManager.createLoadIntent(this,
                                "Radio238920_playlist.json");
                        playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // If no PendingIntent could be made, the user is told the audio service
                        // could not be started.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent isIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                isIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
                                isIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                                isIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(isIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio238920");
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Downloads a downloadable, non-stream track without playing it, through the bound
            // cache service or, when unbound, a DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        Intent isIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        isIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
                        isIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
                        startService(isIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the track and log a play event.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238920");
                return true;
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track; autoplay is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent isIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(isIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent isIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(isIntent);
                }
                return true;
            // Resets the stored progress of the track to 0 in the cache service, first stopping
            // playback if the row is this playlist's current track, then redraws the list. With no
            // cache service, a current track is still stopped.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the offline copy through the bound service, or through a DELETE intent when
            // the service is unbound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item.uri);
                            return true;
                        }
                        Intent isIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        isIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
                        startService(isIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the context menu for a row. Each entry uses the row position as its item id and the
     * action as its group id, which onContextItemSelected reads back. An invalid position adds
     * nothing; a null item gets the generic title and no info entry.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }

            // A remote file can be kept for offline play, and its offline copy deleted.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
                menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
                // The delete entry appears only when the bound cache service has the file cached,
                // so it is left out while the service is unbound.
                if (cacheService != null && cacheService.isInCache(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this activity's playlist to the service and starts at its current
                // index, or at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio238920");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local playlist's index moves, and the list redraws to show the new
                // current row.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored order; any order
                    // other than SEQUENTIAL switches to SEQUENTIAL.
                    Playlist.PlaybackOrder currentOrder = getPlaylistMode();
                    if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist, with a toast naming the new mode.
                    Playlist.RepeatMode currentRepeatMode = playlist != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238920");
    }

    /**
     * onStart registers this receiver for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService, and onStop unregisters it.
     */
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
     * Follows the audio service's broadcasts. Every broadcast is ignored unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if this activity's playlist is not the one that's currently playing then bail
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlayerState constant; a null or unknown name
                // throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                boolean playing = false;
                switch (state) {
                    // Playing: refresh the time and title, show pause, and stop the blink with the
                    // time label visible.
                    case Playing:
                        refreshPlaybackUi();
                        playing = true;
                        updatePlayPauseButtons(playing);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show play and start blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(playing);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped: reset the seek bar and time to zero, show play and stop the blink.
                    // The title is blanked unless the status text is null or exactly the no_track
                    // string, which stays in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // update time field
                        setTimeText("0:00");

                        // update buttons
                        updatePlayPauseButtons(playing);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                setTitleText("");
                            }
                        }
                        break;
                    // Preparing: show the service's now-playing text and the pause button before
                    // audio starts, and reset the position to zero. Unlike the Stopped case, the
                    // seek bar is not looked up again here.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time label follow the SEEK_POSITION extra, which is 0 when absent;
            // without a seek bar, only the time text changes.
            if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
                int mSeekPos;
                if (seekBar != null) {
                    mSeekPos = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mSeekPos);
                    setTimeText(TimeFormatter.format(mSeekPos));
                } else {
                    mSeekPos = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(mSeekPos));
                }
                return;
            }
            if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String resultTitle = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string. A non-empty one turns
                // into an empty title while the player is stopped and the current status text is
                // something other than no_track.
                if (resultTitle == null || resultTitle.length() == 0) {
                    resultTitle = getString(R.string.no_track);
                } else {
                    // if the player is stopped and a status message is shown then clear the text
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                resultTitle = "";
                            }
                        }
                    }
                }
                setTitleText(resultTitle);
                return;
            }
            // TRACK_CHANGED is accepted without action; ERROR puts the supplied message into the
            // title when there is one.
            if ("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is playing, returning whether anything changed;
     * onPostExecute then redraws the list. It reads all of this through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio238920 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;
            boolean changed;
            boolean isPlaying;
            Radio238920 radio = activity;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (radio.playlist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.cacheService;
                }
                return new Boolean(false);
            }
            // With caching disabled, no file counts as existing, so every available item is marked
            // unavailable.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean sequentialEnabled = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                changed = false;
                // isPlaying means the service holds this playlist; otherwise AudioItem.empty() is
                // compared in place of the current item.
                isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem nowPlayingItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    // The loop stops early once the task is cancelled; changes already made stay
                    // in place.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean audioItemMatches = item.isSameAs(nowPlayingItem);
                    if (radio.cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                        // An available item whose file is gone is marked unavailable. Example: the
                        // record says available with file name "a.dat" but getPath("a.dat") does
                        // not exist, so setAvailable(uri, false) is called and changed becomes
                        // true.
                        if (cacheItem.available) {
                            boolean fileExists = false;
                            if (cacheEnabled && radio.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(radio.cacheService.getPath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (!fileExists) {
                                radio.cacheService.setAvailable(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // update it based on its current state
                            boolean fileExists = false;
                            if (cacheEnabled && radio.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(radio.cacheService.getPath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            // A record marked DOWNLOADED but not available becomes available when
                            // its file exists, or is reset to NONE when it does not; either way it
                            // counts as a change.
                            if (fileExists) {
                                radio.cacheService.setAvailable(fromUri, true);
                            } else {
                                radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a queued downloadable non-stream track starts
                        // downloading. A record still marked PLAYING or STREAMING that is not the
                        // service's current item of this playlist is set to STOPPED.
                        if (sequentialEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.cacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isPlaying || !audioItemMatches) {
                                radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The track the service is playing from this playlist gets STREAMING or
                    // PLAYING while it plays and PAUSED while paused, whether or not it had a
                    // cache record.
                    if (isPlaying && audioItemMatches) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service, only the file checks run; no playback states are set
                // or cleared.
                changed = false;
                count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    if (radio.cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                        if (cacheItem.available) {
                            boolean fileExists = false;
                            if (cacheEnabled && radio.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(radio.cacheService.getPath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (!fileExists) {
                                radio.cacheService.setAvailable(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // update it based on its current state
                            boolean fileExists = false;
                            if (cacheEnabled && radio.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(radio.cacheService.getPath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (fileExists) {
                                radio.cacheService.setAvailable(fromUri, true);
                            } else {
                                radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && ((Boolean) value).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the player binding. On connect it takes the service from the binder, refreshes the
     * controls and resumes the blink if paused. It then settles which playlist object both sides
     * use and makes at most one autoplay attempt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist without
                // autoplay. If the service already holds the same playlist, its instance replaces
                // the local one, so both share the current index and state, and the adapter is
                // pointed at it. A different playlist in the service is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Autoplay may start a track only when the service is stopped, or paused on
                // another playlist. Example: launched with AutoPlayTrack 3 while the service is
                // stopped, track 3 plays; while another playlist is playing nothing plays, but the
                // request is still consumed.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Handles the cache binding. On each connection the service is told to use "audio_cache.dat"
     * and is then given "Radio238920_cache.dat" through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio238920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackLoader = null;
        }
    };
    /**
     * Receives playlist-manager results. A load or expansion replaces the local playlist with the
     * manager's current one, resets repeat to OFF, applies the stored order, syncs the playlist to
     * the service and redraws the list. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean retainExistingPlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // The new playlist also becomes the service's when the service has no playlist
                    // or already holds this one; audioService is non-null whenever this flag is
                    // true.
                    retainExistingPlaylist = p == null || p.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist p = Radio238920_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (retainExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isPlaying = p == null || p.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist p = Radio238920_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends whether or not the manager supplied a playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error changes the UI, by ending the refresh progress; save
                    // and load errors are ignored here. valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Timer for the seek bar and time label. Each run reads the service position and, while the
     * service is playing, reposts itself one second later on the seek bar's queue, or on the time
     * label's queue when there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int curTime = audioService.getPosition();
                // A position of -1 is passed to the bar unchanged, and the time shows 0:00.
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    setTimeText(TimeFormatter.format(curTime));
                } else {
                    seekBar.setProgress(curTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int curTime = audioService.getPosition();
                if (curTime != -1) {
                    setTimeText(TimeFormatter.format(curTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over directly. Otherwise, when
        // the service's playlist is not the same as the activity's and not the same playlist as
        // the new one, nothing is handed over and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the service's playlist still has
                    // the service's current item at that index. Otherwise the item is looked up in
                    // the new playlist, first as an item and then by URI. Example: a service at
                    // index -1 playing an item with URI u that indexOf misses but indexOfUri finds
                    // at 2 sets the new playlist's current index to 2; an item found nowhere
                    // leaves the index untouched.
                    int indexPlaying = servicePlaylist.getCurrentIndex();
                    if (indexPlaying == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexPlaying), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            indexPlaying = newPlaylist.indexOf(nowPlayingItem);
                            if (indexPlaying == -1) {
                                indexPlaying = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            indexPlaying = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexPlaying)) {
                        newPlaylist.setCurrentIndex(indexPlaying);
                    }
                }
                // The new playlist takes over the service's player state, which savePositionState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls to the
     * row saved by savePositionState. It then makes the pending autoplay attempt under the same
     * rule as onServiceConnected; with no service yet, autoplay waits for the connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238920));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll list to last-known position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped plays track 2, and both autoplay
            // markers are then cleared. With neither marker set, the method returns before
            // touching them.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist carrying the name, load policy, order and repeat mode is set
     * as the manager's current one first, and the finished playlist comes back as a
     * PLAYLIST_EXPANDED broadcast. The refresh progress starts now, or once the menu exists.
     */
    private void expandPlaylist() {
        Intent si = new Intent("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio238920_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio238920" + "/radio_playlist_393166_295341_238920";
        pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        pe.playbackOrder = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClass = getClass().getName();
        Playlist p = pe.build();
        Radio238920_PlaylistManager.setCurrentPlaylist(p);
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238920_track_files);
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238920_track_titles);
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238920_track_descriptions);
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238920_track_types);
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME",
                "Radio238920_playlist.json");
        si.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(si);
        updateRefreshMenuState();
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist has an item at pos,
     * that the item is not a live stream and, for ringtones, that the device has a phone. The
     * first failure shows a toast, naming the sound type where the message takes one. On success,
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsSound(final int pos, final int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            int resId = R.string.unable_to_set_no_external_storage;
            String typeName = getSoundTypeName(type);
            String message = getString(resId, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    int resId = R.string.unable_to_set_live_stream;
                    String message = getString(resId, typeName);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (!hasPhoneService()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when no title view exists, and looks the view up again
     * after onStop or playTrack has dropped it.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Finds the time label lazily; unlike the title view, onStop does not drop it.
     */
    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * Redraws the controls only while the service holds this playlist. The title is reloaded only
     * when titleView was dropped, so a status message set later stays in place. The progress timer
     * starts only while playing, and an inactive service shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int curTime;

            // if the player is playing (or paused) update the UI
            if (audioService.isActive()) {

                if (titleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTitleText(trackTitle);
                }

                curTime = audioService.getPosition();
                if (curTime != -1) {
                    setTimeText(TimeFormatter.format(curTime));
                } else {
                    setTimeText("0:00");
                }

                // set up the progress timer
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes position current in the local playlist, hands the playlist to the service and sends
     * the play intent with that index. titleView is dropped so refreshPlaybackUi reloads the
     * now-playing title, and if the service is not bound yet the same intent is also used to bind.
     * Nothing is sent when the adapter has no item at that position or there is no service
     * reference.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in the activity's own preferences file.
     */
    private void savePositionState() {
        if (layoutManager == null) {
            return;
        }
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == -1) {
            firstPosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Makes the activity's playlist the manager's current one before starting the SAVE action,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238920.PlaylistManager.action.SAVE",
                null, Radio238920.this, Radio238920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME",
                "Radio238920_playlist.json");
        Radio238920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The check used throughout to ignore playback state that belongs to another playlist; false
     * when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the order in this sequence: the stored PLAYLIST_MODE, then the local playlist, then
     * the service, then SEQUENTIAL. A stored name must match a PlaybackOrder constant, or valueOf
     * throws.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder order = null;
        String orderName = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (orderName != null) {
            order = Playlist.PlaybackOrder.valueOf(orderName);
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the item does not
     * exist yet, it sets progressPending so onCreateOptionsMenu can apply the progress later.
     */
    private void updateRefreshMenuState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears progressPending.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 leaves the control strip as it is; the text colour is passed
        // on, where -1 means the theme's colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
}
