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
 * Acts as the click listener for the play, pause and stop buttons and as both PlaylistAdapter
 * listeners, so row taps and row context menus are handled here too.
 */
public class Radio238909 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {
   /**
    * Used by savePlaybackState to read the first fully visible row and by updateList to scroll
    * back to the position saved under "listIndex".
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Replaced by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls with
    * the swatch text color; accentColor starts equal to themeColor and is changed only when the
    * toolbar theme attribute resolves.
    */
   private int themeColor = -0x20000001;
   private int accentColor = -0x20000001;
   private int toolbarColor;
   /**
    * Set by playbackConnection once bound, and cleared only in onDestroy, so it can still point to
    * the service after onStop unbinds; almost every method checks it for null before use.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * The list this screen shows; a LOADED or EXPANDED broadcast replaces it, and
    * onServiceConnected replaces it with the service's instance when that instance holds the same
    * playlist, so both then share one current index.
    */
   private Playlist playlist;
   /**
    * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
    * bindService is called; onStop unbinds when either is true, so a bind still waiting for its
    * connection is undone as well.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Takes the return value of bindService in onStart and is set again on connect, so a bind the
    * system refused is never unbound in onStop.
    */
   private boolean cacheBound;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Cancelled and dropped in onStop; the task's onPostExecute checks isCancelled before touching
    * the list.
    */
   private CacheSyncTask cacheTask;
   /**
    * True while the track info dialog (id 2) is meant to be up; saved in the instance state and
    * cleared by the dialog's OK button or by cancelling it.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the description in the track info dialog; captured in onSaveInstanceState
    * and applied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * These strings are the dialog's contents; showTrackInfo or the metadata listener fills them,
    * onSaveInstanceState saves them, and onPrepareDialog shows each one only when it is non-empty.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose info is being fetched; it is saved as "GettingTrackInfo", and a restored one
    * makes onCreate treat the track info as still in progress.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch, either StreamInfoTask, MetadataTask or HtmlFetchTask; cancelling the
    * progress dialog or onDestroy cancels it.
    */
   Loader trackInfoTask;
   private View trackInfoView;
   /**
    * The last URI whose stream info came back empty; isNewHtml returns false for it, so that
    * stream's info is not fetched again while this value lasts, and a different failing URI
    * overwrites it.
    */
   volatile String lastBadHtml;
   /**
    * These flags decide which context menu entries are added and whether onContextItemSelected
    * acts on them; all start true and nothing here changes them.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * True when the resource arrays describe an expandable playlist; it enables the LOAD/EXPAND
    * path, the save in onStop and the ad refresh in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Last text passed to setTrackTitle, kept even when the view is not yet found, so onCreate can
    * put it back after a restore.
    */
   private String statusText;
   /**
    * One-shot request to play track 0; set only on a fresh launch not opened from a notification,
    * and cleared once the service and playlist are both ready.
    */
   private boolean autoStartPending;
   private boolean configChanging;
   /**
    * A single Toast is reused so that quick repeated toggles change its text instead of queueing
    * new toasts.
    */
   private Toast toast = null;
   /**
    * refreshItem is the refresh menu entry; refreshSpinning records a spinner request made before
    * that entry exists, and needRefreshAction decides whether the entry is kept in the menu at
    * all.
    */
   private MenuItem refreshItem;
   private boolean refreshSpinning;
   private boolean needRefreshAction;
   private static boolean firstRun = true;
   /**
    * -1 in both means no ringtone request is pending; the code is the permission request code (1,
    * 2 or 3) and the action is the playlist row index.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestAction = -1;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private int rotation = -1;
   /**
    * Resource id of the app name, used in the share fallback text "listening to <app name>".
    */
   int appNameResId = -1;
   /**
    * Row index taken from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
    * cleared after the first attempt to play it.
    */
   private int autoPlayTrack = -1;
   /**
    * Runs the runnable given in the constructor on its own schedule; startTimeBlink and
    * stopTimeBlink switch it on when paused and off otherwise.
    */
   private BlinkHelper statusBlinker;
   private boolean statusBlinkOn = false;
   /**
    * Created during construction on the main thread, so work posted to it from fetch callbacks
    * runs on the UI thread.
    */
   private final Handler handler = new Handler();
   private CacheCallbacks pendingTask;
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * Shared by all instances and used only by isParentReachable.
    */
   private static ParentChecker activityHelper = new ParentChecker();
   private ServiceConnection playbackConnection;
   private ServiceConnection cacheConnection;
   private Runnable progressUpdater;

   /**
    * All callbacks are built once per instance, so the same ServiceConnection objects reach both
    * bindService and unbindService, which Android requires to match.
    */
   public Radio238909() {
      // Toggles the elapsed time display on and off.
      this.statusBlinker = new BlinkHelper(new Runnable() {
         @Override
         public final void run() {
            // currentTimeView is found lazily by setTimeText, so a blink tick before the first
            // time update does nothing.
            if(Radio238909.this.currentTimeView != null) {
               if(Radio238909.this.statusBlinkOn) {
                  Radio238909.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Radio238909.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               // The flag is flipped after being applied, so ticks alternate visible and invisible
               // starting with the current flag value.
               Radio238909.this.statusBlinkOn = !Radio238909.this.statusBlinkOn;
            }

         }
      });
      // Polls the service position once a second: it reschedules itself only while the service
      // reports playing, so a pause or stop ends the loop and updatePlaybackUi starts it again.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Radio238909.this.audioService != null) {
               if(Radio238909.this.seekBar != null) {
                  int position = Radio238909.this.audioService.getPosition();
                  // A position of -1 stands for no position and is shown as 0:00; for example
                  // 75000 would be shown as whatever TimeFormatter.format gives for 75000.
                  if(position != -1) {
                     Radio238909.this.seekBar.setProgress(position);
                     Radio238909.this.setTimeText(TimeFormatter.format(position));
                  } else {
                     Radio238909.this.seekBar.setProgress(position);
                     Radio238909.this.setTimeText("0:00");
                  }

                  // The ticker is posted on the seek bar when there is one and otherwise on the
                  // time view, so it runs only while that view is present.
                  if(Radio238909.this.audioService.isPlaying()) {
                     Radio238909.this.seekBar.postDelayed(Radio238909.this.progressUpdater, 1000L);
                  }

               } else {
                  int position = Radio238909.this.audioService.getPosition();
                  if(position != -1) {
                     Radio238909.this.setTimeText(TimeFormatter.format(position));
                  } else {
                     Radio238909.this.setTimeText("0:00");
                  }

                  if(Radio238909.this.audioService.isPlaying()) {
                     Radio238909.this.currentTimeView.postDelayed(Radio238909.this.progressUpdater, 1000L);
                  }

               }
            }
         }
      };
      this.playbackConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read out of ServiceBinder's serviceRef; audioService is
            // checked for null below before it is used.
            Radio238909.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio238909.this.serviceBound = true;
            // Refreshing first makes the title, time and buttons match a service that was already
            // playing this list before the screen started.
            Radio238909.this.updatePlaybackUi();
            // A service paused on this same list starts the elapsed time blinking, as the Paused
            // broadcast does.
            if(Radio238909.this.audioService != null && Radio238909.this.isPlayingPlaylist() && Radio238909.this.audioService.getState() == AudioService.PlayerState.Paused) {
               Radio238909.this.startTimeBlink();
            }

            // Both a loaded playlist and the service are needed; when the playlist is not loaded
            // yet, PlaylistManagerReceiver later does this syncing through syncServicePlaylist and
            // updateList.
            if(Radio238909.this.playlist != null && Radio238909.this.audioService != null) {
               Playlist servicePlaylist = Radio238909.this.audioService.getPlaylist();
               // A service with no playlist or an empty one is given this screen's list; a service
               // busy with a different non-empty list keeps it, and only a matching list is
               // adopted.
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Radio238909.this.playlist.isSamePlaylist(servicePlaylist)) {
                     // The service's instance is taken over so the activity, the adapter and the
                     // service all read one current index and state.
                     Radio238909.this.playlist = servicePlaylist;
                     Radio238909.this.audioService.playerType = 3;
                     Radio238909.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Radio238909.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Radio238909.this.audioService.setPlaylist(Radio238909.this.playlist);
                  Radio238909.this.audioService.playerType = 3;
                  Radio238909.this.audioService.setAutoPlay(false);
               }

               // A track index passed in the launch intent takes precedence over the plain
               // auto-start. Both flags are cleared so that a later updateList cannot start
               // playback a second time. As in updateList, playback starts only when the service
               // is stopped, or paused on a different playlist.
               boolean canAutoPlay = Radio238909.this.audioService.isStopped() || Radio238909.this.audioService.isPaused() && !Radio238909.this.playlist.isSamePlaylist(Radio238909.this.audioService.getPlaylist());
               if(Radio238909.this.autoPlayTrack >= 0) {
                  if(canAutoPlay) {
                     Radio238909.this.playTrack(Radio238909.this.autoPlayTrack);
                  }
                  Radio238909.this.autoPlayTrack = -1;
                  Radio238909.this.autoStartPending = false;
                  return;
               }

               if(Radio238909.this.autoStartPending) {
                  if(canAutoPlay) {
                     Radio238909.this.playTrack(0);
                  }
                  Radio238909.this.autoStartPending = false;
               }
            }

         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio238909.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connect, including a reconnect, first selects the shared cache file and then
            // merges in and deletes the screen's own cache file.
            Radio238909.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio238909.this.cacheBound = true;
            Radio238909.this.audioCacheService.selectFile("audio_cache.dat");
            Radio238909.this.audioCacheService.mergeAndDelete("Radio238909_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Radio238909.this.cacheBound = false;
            // The cache service is gone, so any pending cache callback is dropped with it.
            Radio238909.this.pendingTask = null;
         }
      };
   }

   /**
    * Builds "title (artist, album, year)" from whichever parts are present, then appends the URL.
    * For example, title "Song", artist "A", year "1999" and URL "u" give "Song (A, 1999) u". With
    * no title, only the URL is used. Non-empty text goes into the listening_to string, and empty
    * text is returned as an empty string.
    */
   private String formatNowPlaying(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         // A title is required for the "title (details) url" form; without one only the URI is
         // used, and without that either the text stays empty.
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one detail exists; for example title "Song"
            // with only album "B" and year "2001" becomes "Song (B, 2001)".
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            if(item.hasUri()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String url = item.uri;
            if(url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      // Empty text is returned as "" rather than wrapped, so callers can test the length and fall
      // back to the app-name text.
      return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
   }

   /**
    * The request is stored first so that the rationale dialog, onRequestPermissionsResult and
    * onActivityResult can continue it or clear it.
    */
   private void checkPermissionAndSetRingtone(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestAction = itemIndex;
      // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage writing is not
      // yet granted.
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When Android advises a rationale, the confirm dialog asks first; OK (BUTTON_POSITIVE,
         // -1) requests the permission under pendingRequestCode, while Cancel (BUTTON_NEGATIVE,
         // -2) or dismissing clears the pending request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case -2:
                     Radio238909.this.pendingRequestCode = -1;
                     Radio238909.this.pendingRequestAction = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Radio238909.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio238909.this.pendingRequestCode);
                     return;
                  default:
                     Radio238909.this.pendingRequestCode = -1;
                     Radio238909.this.pendingRequestAction = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio238909.this.pendingRequestCode = -1;
                  Radio238909.this.pendingRequestAction = -1;
               }
            });
         } else {
            // Without a rationale the permission is asked at once; the answer arrives in
            // onRequestPermissionsResult under the same code, which then calls setRingtone.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Permission already held: request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4;
         // for example the alarm entry (group 3) gives type 4, which getRingtoneTypeName names
         // alarm_sound.
         switch(requestCode) {
         case 1:
            this.setRingtone(itemIndex, 1);
            break;
         case 2:
            this.setRingtone(itemIndex, 2);
            break;
         case 3:
            this.setRingtone(itemIndex, 4);
         }

         this.pendingRequestCode = -1;
         this.pendingRequestAction = -1;
      }

   }

   /**
    * Writes the order to the activity's playlist, the service's playlist (often the same object
    * after onServiceConnected) and the "PLAYLIST_MODE" preference as the enum name, which
    * getPlaylistMode reads back with valueOf.
    */
   private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
      if(this.playlist != null) {
         this.playlist.playbackOrder = order;
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.playbackOrder = order;
      }

      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }

      // Menu items pass null so no toast is shown; the shuffle indicator passes a message.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * The service gets the mode through its setter, the activity playlist through its field, and
    * the mode is stored as the enum name under "REPEAT_MODE".
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Takes the result of a stream info fetch; task and pending item are cleared before the posted
    * work so that a late cancel of the progress dialog finds nothing to cancel.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog (id 3) is removed before the info dialog (id 2) is shown, so
               // the two never stay up together.
               Radio238909.this.removeDialog(3);
               String shoutcastText;
               // StreamInfo.empty() is compared by identity, as the marker for no usable info;
               // such info leaves only the item's title and description.
               if(info != null && info != StreamInfo.empty()) {
                  String separator = System.getProperty("line.separator");
                  // A song title is placed under the item title after a blank line, for example
                  // "Station", empty line, "Song".
                  if(info.getSongTitle().length() > 0) {
                     Radio238909.this.trackTitle = item.title + separator + separator + info.getSongTitle();
                  } else {
                     Radio238909.this.trackTitle = item.title;
                  }

                  // Status 0 counts as offline and any other value as online; listener counts and
                  // bitrate follow on separate lines.
                  shoutcastText = Radio238909.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcastText = shoutcastText + separator + Radio238909.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                  shoutcastText = shoutcastText + separator + Radio238909.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                  shoutcastText = shoutcastText + separator + Radio238909.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                  shoutcastText = shoutcastText + separator + Radio238909.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               } else {
                  Radio238909.this.trackTitle = item.title;
                  shoutcastText = "";
               }

               Radio238909.this.trackShoutcast = shoutcastText;
               // Stream info has no artist, album or year, so those sections are emptied and
               // onPrepareDialog hides them.
               Radio238909.this.trackArtist = "";
               Radio238909.this.trackAlbum = "";
               Radio238909.this.trackYear = "";
               Radio238909.this.trackDescription = item.description;
               Radio238909.this.trackInfoScrollY = 0;
               Radio238909.this.showingTrackInfo = true;
               Radio238909.this.showDialog(2);
               // The label depends on isNewHtml: after an empty result, lastBadHtml equals this
               // URI and the second label is logged.
               Analytics.logAction("Radio", "Show Track Info", Radio238909.this.isNewHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
            }
         });
      }

   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; dismissing by
    * back or outside touch calls cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only when the service is playing and holds this screen's list;
    * playing some other list leaves play visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      // Buttons are looked up lazily and stay cached, because onStop clears only the title view
      // and the seek bar.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * The cache service maps the cached file name to a path, and the result is true only if that
    * file exists; with no bound cache service or an empty name it is false.
    */
   private boolean isCachedFileAvailable(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getPath(path))).exists();
   }

   /**
    * Returns false for null and for the URI remembered in lastBadHtml, so onPrepareDialog shows
    * empty info at once instead of fetching again.
    */
   private boolean isNewHtml(String url) {
      boolean isNew;
      if(url != null && !url.equals(this.lastBadHtml)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * The request is stored before the dialog so that onActivityResult, under request code 50, can
    * continue into the storage permission step once the system settings screen returns.
    */
   private void requestWriteSettings(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestAction = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Radio238909.this.pendingRequestCode = -1;
               Radio238909.this.pendingRequestAction = -1;
               return;
            case -1:
               // Opens the system screen where the user lets this package change system settings;
               // the dialog's result arrives in onActivityResult.
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
               Radio238909.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio238909.this.pendingRequestCode = -1;
               Radio238909.this.pendingRequestAction = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio238909.this.pendingRequestCode = -1;
            Radio238909.this.pendingRequestAction = -1;
         }
      });
   }

   // Keeps the service playlist in step with a freshly loaded or expanded playlist.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service or a new list nothing changes; a service with no playlist goes straight
      // to setPlaylist below.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds the activity's current playlist object the position
            // is kept as is; otherwise only a service list of the same playlist has its position
            // carried over, and a different list returns before setPlaylist, so the service keeps
            // playing it.
            if(!servicePlaylist.isSame(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is reused only if it still points at the service's current
               // item; otherwise the item is searched in the new list, first as an item and then
               // by URI, for example when the playing track moved from row 3 to row 5 after
               // expanding.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // -1 or an out-of-range index leaves the new playlist's own current index
               // unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the player state lets the new list show the playing or paused row correctly.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }

   }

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
    * -1 means take the text color of the toolbar theme; any other value is used directly; when the
    * theme attribute does not resolve, the previous color is kept.
    */
   private void applyThemeColor(int color) {
      if(color == -1) {
         int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeAttr != 0) {
            this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
         }
      } else {
         this.themeColor = color;
      }

      this.accentColor = this.themeColor;
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeAttr != 0) {
         this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.themeColor);
      }

      // The tint is applied to play, pause, stop, the title and the elapsed time; missing views
      // are skipped.
      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.themeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.themeColor);
      }

      imageView = (ImageView)this.findViewById(R.id.stop);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Checks run in this order: external storage mounted, playlist present, valid row, not a live
    * stream, and a phone for ringtone type 1; only then is the item, the playlist folder and the
    * type handed to SetRingtoneService.
    */
   private void setRingtone(int itemIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.getItem(itemIndex);
            } else {
               item = null;
            }

            if(item != null) {
               // Live streams cannot be set; the toast names the requested type through
               // getRingtoneTypeName.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone (type 1) needs telephony; notification and alarm sounds are
                  // allowed on devices without a phone.
                  if(!this.hasPhoneService() && ringtoneType == 1) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                     intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     this.startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The time view is looked up on first use; if the layout has none, the text is dropped.
    */
   private void setTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Sets the row on the activity's list, reads the item through the adapter, hands the list to
    * the service and sends its play action with the row index; with no adapter or no service only
    * the index changes.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", index);
         this.startService(intent);
         // updatePlaybackUi sets the title only when trackTitleView is null, so clearing it here
         // makes the next refresh show the new track's text.
         this.trackTitleView = null;
         // If the service is not bound yet, it is bound with the same intent and
         // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlaybackUi();
      }

   }

   /**
    * statusText is recorded even when no view is found, so the text still reaches
    * onSaveInstanceState.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Types 1, 2 and 4 map to the ringtone, notification and alarm names; 3 and any other value
    * throw IllegalArgumentException, and the callers here pass only 1, 2 and 4.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch(ringtoneType) {
      case 1:
         resId = R.string.ringtone;
         break;
      case 2:
         resId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * Returns "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Gives the manager an empty descriptor with this list's name, saved playback order and repeat
    * off, set in its static holder before the service is started; the EXPAND intent names the four
    * resource arrays and the file, and SAVE_AFTER_EXPANDING asks for the result to be saved.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio238909_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Radio238909/radio_playlist_393166_295341_238909";
      expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
      expander.playbackOrder = this.getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClass = this.getClass().getName();
      Radio238909_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238909_track_files);
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238909_track_titles);
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238909_track_descriptions);
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238909_track_types);
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238909_playlist.json");
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
      // status.
      this.startRefreshSpinner();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the saved row and finally handles a pending one-shot auto-play.
    */
   private void updateList() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio238909));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // Row position is kept in the activity's own preferences, apart from the named file that
      // holds playback order and repeat mode.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      // Without a service the auto-play flags are left alone, and onServiceConnected handles them
      // instead.
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Auto-play fires if the service is stopped, or if it is paused on some other playlist.
            // The && binds tighter than ||, so a service paused on this same playlist is left
            // paused.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // Neither an index nor a plain start is pending, so there is nothing to play.
            if(!this.autoStartPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         // Cleared once the service and playlist are ready, whether or not playback was started.
         this.autoStartPending = false;
      }

   }

   /**
    * Playback order and repeat mode live in this named file, which getPlaylistMode reads.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * A saved name takes precedence; otherwise the current playlist's order, then the service's
    * order, then SEQUENTIAL; a saved name that is not an enum constant makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.PlaybackOrder getPlaylistMode() {
      SharedPreferences preferences = this.getPrefs();
      String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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
    * Stores the first fully visible row, with -1 (no row fully visible, for example an empty list)
    * saved as 0, plus the playlist's player state name and current index; nothing is saved before
    * the layout manager exists.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
    * True when the service holds a playlist that isSamePlaylist as this screen's, whether or not
    * audio is currently playing.
    */
   private boolean isPlayingPlaylist() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * The time view is forced visible so a blink stopped on its hidden phase does not leave the
    * time hidden.
    */
   private void stopTimeBlink() {
      if(this.statusBlinker != null && this.currentTimeView != null) {
         this.statusBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Before API 23 no runtime check exists and writing settings counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE (0) means none.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      boolean hasPhone;
      if(telephonyManager == null || telephonyManager.getPhoneType() != 0) {
         hasPhone = true;
      } else {
         hasPhone = false;
      }

      return hasPhone;
   }

   /**
    * With the menu entry present its action view is expanded now; otherwise refreshSpinning
    * remembers the request, and onCreateOptionsMenu starts the spinner once the entry exists.
    */
   private void startRefreshSpinner() {
      boolean startWhenReady = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         startWhenReady = false;
      }

      this.refreshSpinning = startWhenReady;
   }

   /**
    * Puts the seek bar at 0 and the time at 0:00; used when the service reports Stopped.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Clears the deferred request too, so a later menu rebuild does not start the spinner again.
    */
   private void stopRefreshSpinner() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * Does nothing unless the service holds this screen's list; an inactive service shows 0:00, an
    * active one shows its position and, while playing, starts the one-second ticker.
    */
   private void updatePlaybackUi() {
      if(this.audioService != null && this.isPlayingPlaylist()) {
         if(this.audioService.isActive()) {
            if(this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            String timeText;
            if(position != -1) {
               timeText = TimeFormatter.format(position);
            } else {
               timeText = "0:00";
            }

            this.setTimeText(timeText);
            if(this.audioService.isPlaying() && this.currentTimeView != null) {
               this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         // The buttons are updated in both cases from the service's playing state.
         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   /**
    * The playlist is handed over in the manager's static holder before the SAVE intent is sent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.action.SAVE", (Uri)null, this, Radio238909_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238909_playlist.json");
      Radio238909_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startTimeBlink() {
      if(this.statusBlinker != null) {
         this.statusBlinker.start();
      }

   }

   @Override
   public final void onItemClick(int index) {
      // A negative row, such as RecyclerView's NO_POSITION of -1, is ignored.
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio238909");
   }

   @Override
   public final void onItemContextMenu(ContextMenu menu, int index) {
      // Group ids carry the action and item ids carry the row index; onContextItemSelected reads
      // both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 play offline, 12 save
      // offline, 19 delete offline.
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         // A null item gets the generic header and no info entry, but the sound and share entries
         // are still added.
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on devices with telephony, matching the check in
         // setRingtone.
         if(this.ringtoneAllowed && this.hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }

         // A remote file can be kept for offline play, and its offline copy deleted.
         if(item != null && item.isDownloadable()) {
            menu.add(11, index, 0, R.string.audio_context_menu_play_offline);
            menu.add(12, index, 0, R.string.audio_context_menu_save_offline);
            if(this.audioCacheService != null && this.audioCacheService.isInCache(item.uri)) {
               menu.add(19, index, 0, R.string.audio_context_menu_delete_offline);
            }
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio238909_activity_title);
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
    * The possible parent screens are read from a resource array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code used by requestWriteSettings; when writing settings is now allowed and a
      // request is pending, it moves on to the storage permission step, otherwise the pending
      // request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingRequestAction != -1) {
               this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRequestAction);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingRequestAction = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         switch(view.getId()) {
         // Play hands this list to the service and plays its current row, or row 0 when no list is
         // loaded.
         case R.id.play:
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio238909");
            }
            break;
         case R.id.pause:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         // When the service holds this list it moves the track itself; otherwise only the
         // activity's cursor moves and the list is redrawn, without starting playback.
         case R.id.prev:
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.next:
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         // Toggles between the two orders; any order other than SEQUENTIAL switches back to
         // SEQUENTIAL.
         case R.id.indicator_shuffle:
            if(this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            break;
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the mode counts as
         // OFF, so the first tap sets ONE_TRACK.
         case R.id.indicator_repeat:
            switch(this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      // An item id of -1 is not a row index, so it is left to the superclass.
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // The item is kept for onPrepareDialog, which starts the fetch when the progress dialog (id
      // 3) is shown.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               item.type.isLiveStream();
               this.pendingTrackItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      // Ringtone, notification and alarm: with write-settings access the flow goes to the storage
      // permission step, otherwise it asks for write-settings first; both record the pending
      // request, and a disabled entry falls through to the final return true.
      switch(groupId) {
      case 1:
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetRingtone(1, itemId);
            } else {
               this.requestWriteSettings(1, itemId);
            }
            return true;
         }
         break;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetRingtone(2, itemId);
            } else {
               this.requestWriteSettings(2, itemId);
            }
            return true;
         }
         break;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetRingtone(3, itemId);
            } else {
               this.requestWriteSettings(3, itemId);
            }
            return true;
         }
         break;
      // The share text comes from formatNowPlaying, or is "listening to <app name>" when that text
      // is empty.
      case 4:
         if(this.shareAllowed) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  String nowPlaying = this.formatNowPlaying(item);
                  String shareText = nowPlaying;
                  if(nowPlaying.length() == 0) {
                     shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
               return true;
            }
         }
         break;
      // Play offline: a PendingIntent for AudioService's play action carries the row, player type,
      // playlist id, manager prefix, title and a nested PendingIntent that loads the playlist
      // file, and the download is started with it as its autoplay intent.
      case 11:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
               // Each PendingIntent takes a fresh request code from IdGenerator, because
               // PendingIntents that differ only in extras would otherwise match one another.
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = item.title;
               Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", (Uri)null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238909_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
               }

               Intent loadIntent = Radio238909_PlaylistManager.createLoadIntent(this, "Radio238909_playlist.json");
               playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(playPendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               // With the cache service bound the download goes through it; otherwise the DOWNLOAD
               // intent starts the service with the same URI and autoplay intent.
               if(this.audioCacheService != null) {
                  this.audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
               } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(downloadIntent);
               }

               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio238909");
               return true;
            }
         }
         break;
      // Save offline downloads without autoplay, through the bound service or, when it is not
      // bound, a DOWNLOAD intent with AUTOPLAY false.
      case 12:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.download(item.uri);
                  return true;
               }

               Intent downloadIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
               downloadIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
               this.startService(downloadIntent);
               return true;
            }
         }
         break;
      // Cancelling needs a bound cache service; without one the selection falls through to return
      // true.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.audioCacheService.cancelDownload(item.uri);
               return true;
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(itemId);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Play", "Radio238909");
         return true;
      // Pause and stop act only when the service holds this list and the row is its current track.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            return true;
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            return true;
         }
         break;
      // Resets the saved progress of the row to 0, first stopping playback when the row is the one
      // playing; the list is redrawn only when something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.audioService.stopPlayback();
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
               }
               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;
      // Deleting the offline copy goes through the bound cache service or, when it is not bound, a
      // DELETE intent.
      case 19:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.deleteFromCache(item.uri);
                  return true;
               }

               Intent deleteIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", item.uri);
               this.startService(deleteIntent);
               return true;
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio238909_activity_title);
      // The controls stub is inflated before the buttons are looked up, since the buttons belong
      // to the inflated layout.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
         controlsStub.setInflatedId(-1);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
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
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean restoringTrackInfo;
      // A restore that shows the info dialog or has a pending fetch sets restoringTrackInfo, which
      // changes the load age below.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            restoringTrackInfo = true;
         }

         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // Playback starts by itself only on a fresh launch that did not come from a notification, so
      // a rotation does not restart it.
      this.autoStartPending = savedInstanceState == null && !fromNotification;
      // When the manager is not already loading: an expandable list is loaded from the JSON file
      // with MAX_AGE_MILLISECS of 86400000 (24 hours), or 0 while track info is up or being
      // restored; a plain list is built from the resource arrays at once.
      if(!Radio238909_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238909_track_types, R.array.Radio238909_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.action.LOAD", (Uri)null, this, Radio238909_PlaylistManager.class);
            loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238909_playlist.json");
            loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio238909/radio_playlist_393166_295341_238909";
            expander = expander.fromResources(this, R.array.Radio238909_track_files, R.array.Radio238909_track_titles, R.array.Radio238909_track_descriptions, R.array.Radio238909_track_types);
            expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
            expander.playbackOrder = this.getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClass = this.getClass().getName();
            this.playlist = expander.build();
            this.updateList();
         }
      } else {
         // The manager is already busy, for example across a rotation, so no second request is
         // sent and its broadcast will deliver the list; a fresh launch recomputes expandability,
         // while a restore keeps the saved flags.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238909_track_types, R.array.Radio238909_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Radio238909_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 takes the colors from the toolbar theme until the toolbar swatch supplies its own.
      this.applyThemeColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs are created once and reused, so onCreateDialog only builds them and
      // onPrepareDialog fills them on each showDialog.
      switch(id) {
      case 2:
         // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
         // read its scroll position.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Radio238909.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Radio238909.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
         // request builds a new one and runs onPrepareDialog again.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Radio238909.this.trackInfoTask != null) {
                  Radio238909.this.trackInfoTask.cancel(true);
                  Radio238909.this.trackInfoTask = null;
                  Radio238909.this.pendingTrackItem = null;
                  Radio238909.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      // 2 is SHOW_AS_ACTION_ALWAYS, so the share action stays on the toolbar with its icon.
      if(this.shareVisible) {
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

      // The refresh entry exists only for expandable lists; a spinner requested before the menu
      // existed is started now.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshSpinner();
         }
      } else {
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
    * Stops any info fetch and drops the service reference, which onStop leaves in place after
    * unbinding.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      // No jump is made; the entry shows a toast only.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Position and state are saved before asking the manager to rebuild the list.
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Refresh", "Radio238909");
         Analytics.logAction("Radio", "Refresh", null);
         handled = true;
         break;
      // Without a loaded list the repeat entries are not handled and go to the superclass.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      // While the service is active the text is "listening to <now playing>" plus the current URI,
      // skipping the now-playing part when it equals no_track; otherwise the list's current item
      // is used, and empty text falls back to the app name.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isActive()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatNowPlaying(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      // The shuffle entries change the order but report unhandled, so the superclass also receives
      // them.
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         return super.onOptionsItemSelected(menuItem);
      }

      return true;
   }

   @Override
   protected void onPause() {
      // Saving on every pause keeps the scroll position and player state up to date before the
      // screen can be stopped.
      super.onPause();
      this.savePlaybackState();
      this.configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled only while showingTrackInfo is true; each section's heading, divider
      // and text are shown together when its string is non-empty and hidden together otherwise.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty title falls back to the track_has_no_title string.
               titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Restore the saved scroll position once the layout is done.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio238909.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Returning here skips nothing, since the description is the last section.
                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                     public final void onLoaded(StreamInfo info) {
                        if(info != null && info != StreamInfo.empty()) {
                           Radio238909.this.showTrackInfo(item, info);
                        } else {
                           // The failing URI is remembered so later requests for it skip the fetch
                           // and show empty info directly.
                           Radio238909.this.lastBadHtml = item.uri;
                           Radio238909.this.showTrackInfo(item, StreamInfo.empty());
                        }

                     }

                     // A failed read is followed by onLoaded with the empty info.
                     public final void onLoadError(String url, int errorCode) {
                     }
                  };
                  StreamInfoTask fetchTask = new StreamInfoTask(streamListener);
                  this.trackInfoTask = fetchTask;
                  fetchTask.execute(new String[]{item.uri});
                  return;
               }

               // A URI that already failed is shown at once with only its title and description.
               this.showTrackInfo(item, StreamInfo.empty());
               return;
            }

            this.pendingTrackItem = item;
            MetadataListener fileListener = new MetadataListener() {
               // The track's tags fill the artist, album and year sections.
               public final void onMetadataLoaded(TrackMetadata metadata) {
                  Radio238909.this.trackInfoTask = null;
                  Radio238909.this.pendingTrackItem = null;
                  Radio238909.this.removeDialog(3);
                  Radio238909.this.trackTitle = item.title;
                  Radio238909.this.trackArtist = metadata.artist;
                  Radio238909.this.trackAlbum = metadata.album;
                  Radio238909.this.trackYear = metadata.year;
                  Radio238909.this.trackShoutcast = "";
                  Radio238909.this.trackDescription = item.description;
                  Radio238909.this.trackInfoScrollY = 0;
                  Radio238909.this.showingTrackInfo = true;
                  Radio238909.this.showDialog(2);
               }
            };
            // Asset paths are prefixed with the playlist folder when it is set; for example folder
            // "songs" and URI "x.mp3" open "songs/x.mp3".
            if(item.isAsset()) {
               MetadataTask metadataTask = new MetadataTask(fileListener);
               this.trackInfoTask = metadataTask;
               try {
                  String url = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio238909.this.showTrackInfo(item, StreamInfo.empty());
                        }
                     });
                  }
                  return;
               }
            }

            HtmlFetchTask remoteTask = new HtmlFetchTask(fileListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item the progress dialog is removed in a posted runnable, after this
         // prepare call has returned.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Radio238909.this.removeDialog(3);
               }
            });
         }

         Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; a result of 0 is
      // PERMISSION_GRANTED, and an empty result, as from an interrupted request, counts as denied.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestAction, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestAction, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingRequestAction, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared after every result, including codes passed on to the
      // superclass.
      this.pendingRequestCode = -1;
      this.pendingRequestAction = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only screens with an expandable list refresh their ads when restarted.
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      // These keys are the ones onCreate reads back; the scroll offset is saved only while the
      // dialog is shown, and onCreate defaults it to 0 otherwise.
      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The seek bar, which onStop lets go, follows the playback again.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      // The player type preference is read on each start.
      this.playbackMode = PodcastPreferences.getPlayerType(this);
      // The playback service is bound through its START action; the bindRequested check keeps a
      // second onStart before the connection arrives from binding twice.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", (Uri)null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
         this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         // cacheBound takes bindService's result, so a refused bind is not unbound in onStop.
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Receivers are created only when null and onStop nulls them, so each start and stop pair
      // registers and unregisters each one once.
      if(this.audioReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Brings the controls in line with a service that kept playing while the screen was stopped.
      this.updatePlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving one.
      if(this.playlistExpandable && !Radio238909_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Unbinds even when only a bind request was made, so a connection still pending does not
      // outlive the stop.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The title view and seek bar are dropped so the next start looks them up again; the ticker
      // then falls back to the time view until onStart finds the seek bar.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // -1 means no swatch color, which leaves the controls background unchanged; the text color
      // goes to applyThemeColor either way, where -1 takes the theme color.
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColor(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Background pass that brings each cache record in line with the files on disk and with what
    * the service is playing, returning whether any record changed so onPostExecute can redraw the
    * list.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio238909 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // Reads the activity's playlist, service and cache service from the background thread
            // through the activity field.
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service holds another list, an empty item is compared instead, so no row
               // is treated as current.
               AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = this.activity.playlist.size();
               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if(this.activity.audioCacheService.containsItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // A record marked available but with caching off or its file missing is
                        // marked unavailable; a DOWNLOADED record that is not available becomes
                        // available when its file exists and caching is on, and is reset to NONE
                        // otherwise.
                        if(cacheItem.available) {
                           if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setAvailable(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setAvailable(url, true);
                           } else {
                              this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // Uses the state read before the updates above; QUEUED items start
                        // downloading when auto-download is on, and PLAYING or STREAMING records
                        // that are not the current track are set to STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and left unchanged when the service is
                     // stopped.
                     if(samePlaylist && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the availability checks run; continue skips the changed
               // flag when a record already matches its file.
               int size = this.activity.playlist.size();
               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     if(this.activity.audioCacheService.containsItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if(cacheItem.available) {
                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setAvailable(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setAvailable(url, true);
                           } else {
                              this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // A cancelled task, as after onStop, leaves the list untouched.
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored while the service holds a different playlist, so another list's
         // playback does not change this screen.
         if(!Radio238909.this.isPlayingPlaylist()) {
            return;
         }

         if("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
            intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlayerState.valueOf(state)) {
            // Preparing shows the service's now-playing text and the pause button, stops the blink
            // and resets the position to 0:00.
            case Preparing:
               if(Radio238909.this.audioService != null) {
                  Radio238909.this.setTrackTitle(Radio238909.this.audioService.getNowPlayingText());
               }

               Radio238909.this.updatePlayPauseButtons(true);
               Radio238909.this.stopTimeBlink();
               if(Radio238909.this.seekBar != null) {
                  Radio238909.this.seekBar.setProgress(0);
               }

               Radio238909.this.setTimeText("0:00");
               break;
            // Stopped resets position and buttons and blanks the title, unless it already shows
            // the no_track text.
            case Stopped:
               Radio238909.this.resetProgress();
               Radio238909.this.updatePlayPauseButtons(false);
               Radio238909.this.stopTimeBlink();
               if(Radio238909.this.statusText != null && !Radio238909.this.statusText.equals(Radio238909.this.getString(R.string.no_track))) {
                  Radio238909.this.setTrackTitle("");
               }
               break;
            // Playing goes through updatePlaybackUi, which also starts the one-second ticker.
            case Playing:
               Radio238909.this.updatePlaybackUi();
               Radio238909.this.updatePlayPauseButtons(true);
               Radio238909.this.stopTimeBlink();
               break;
            case Paused:
               Radio238909.this.updatePlayPauseButtons(false);
               Radio238909.this.startTimeBlink();
               break;
            default:
               break;
            }

            // The list is redrawn after each state change so rows show the new playing state.
            RecyclerView.Adapter adapter = Radio238909.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek position defaults to 0 when the extra is missing.
            if(Radio238909.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
               Radio238909.this.seekBar.setProgress(position);
               Radio238909.this.setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
               Radio238909.this.setTimeText(TimeFormatter.format(position));
            }
         } else if("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; a non-empty text is blanked when the service is
            // stopped and the title shows something other than no_track.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Radio238909.this.audioService != null && Radio238909.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio238909.this.statusText != null && !Radio238909.this.statusText.equals(Radio238909.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Radio238909.this.getString(R.string.no_track);
            }

            Radio238909.this.setTrackTitle(nowPlaying);
         } else if(!"com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Radio238909.this.setTrackTitle(errorMessage);
            }
         }

      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // updateService is decided against the old playlist before it is replaced, so the service
         // is updated only if it had no list or held the same one.
         if("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService;
            if(Radio238909.this.audioService != null && (Radio238909.this.audioService.getPlaylist() == null || Radio238909.this.audioService.getPlaylist().isSamePlaylist(Radio238909.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder playbackOrder = Radio238909.this.getPlaylistMode();
            Playlist loadedPlaylist = Radio238909_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               // The loaded list always gets repeat OFF and the saved playback order before it is
               // synced, shown and saved.
               Radio238909.this.playlist = loadedPlaylist;
               Radio238909.this.playlist.repeatMode = repeatMode;
               Radio238909.this.playlist.playbackOrder = playbackOrder;
               Radio238909.this.syncServicePlaylist(Radio238909.this.playlist);
               Radio238909.this.updateList();
               Radio238909.this.savePlaylist();
               if(updateService) {
                  Radio238909.this.audioService.setPlaylist(Radio238909.this.playlist);
                  Radio238909.this.audioService.playerType = 3;
               }

               Radio238909.this.updatePlaybackUi();
               if(Radio238909.this.audioService != null && Radio238909.this.isPlayingPlaylist() && Radio238909.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  Radio238909.this.startTimeBlink();
               }
            }
         } else if("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio238909.this.expandPlaylist();
         } else if("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService;
            if(Radio238909.this.audioService != null && (Radio238909.this.audioService.getPlaylist() == null || Radio238909.this.audioService.getPlaylist().isSamePlaylist(Radio238909.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder playbackOrder = Radio238909.this.getPlaylistMode();
            Playlist expandedPlaylist = Radio238909_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Radio238909.this.playlist = expandedPlaylist;
               Radio238909.this.playlist.repeatMode = repeatMode;
               Radio238909.this.playlist.playbackOrder = playbackOrder;
               Radio238909.this.syncServicePlaylist(Radio238909.this.playlist);
               Radio238909.this.updateList();
               if(updateService) {
                  Radio238909.this.audioService.setPlaylist(Radio238909.this.playlist);
                  Radio238909.this.audioService.playerType = 3;
               }
            }

            Radio238909.this.stopRefreshSpinner();
         } else if(!"com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio238909.this.stopRefreshSpinner();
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
         if(!"com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action);
         }

      }
   }
}
