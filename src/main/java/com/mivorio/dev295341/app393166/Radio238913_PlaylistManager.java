/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action begins with ACTION_PREFIX. Each step
 * records a PlaylistStatus in the status field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any Context without a
 * reference to the service. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE requests use as their source; with no current
 * playlist both report an error. CANCEL is handled in onStartCommand rather than being queued: it
 * sets a flag, cancels the active loader or expander and stops the service, so the request in
 * progress ends with a CANCELLED status.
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

public class Radio238913_PlaylistManager extends IntentService {

  /**
   * Broadcast actions are this prefix plus a suffix such as "broadcast.PLAYLIST_LOADED" or
   * "broadcast.ERROR"; receivers must filter on the combined string, and getActionPrefix exposes
   * the prefix to them.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.";
  /**
   * Name of the shared preferences file that holds the last status under the key "STATUS";
   * setStatus writes it and readStatus reads it.
   */
  private static final String STATUS_PREFS = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager";

  public static final String ACTION_LOAD = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.LOAD";
  public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String ACTION_EXPAND = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String ACTION_SAVE = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.SAVE";

  public static final String ACTION_CANCEL = "com.mivorio.dev295341.app393166.Radio238913.PlaylistManager.action.CANCEL";

  public static final String EXTRA_STATUS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Static, so it outlives a single service instance; IntentService stops itself when its queue is
   * empty, and the next request runs in a new instance.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;

  public Radio238913_PlaylistManager() {
    super("Radio238913_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * would get the one-day default from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio238913_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist or null, leaving the reason for a null in status (ERROR_LOADING, STALE or
   * NOT_FOUND); on cancellation status stays LOADING until onHandleIntent overwrites it. The
   * loader is kept in a field so CANCEL and onDestroy can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so the time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        /* Check that the playlist load operation was not cancelled or had some error */
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          // A failure sets ERROR_LOADING. On cancellation the caller's cancellation check decides
          // what is reported.
          if (!playlistLoader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        /* Check the playlist is not too old if a maximum age has been specified (not 0) */
        long age = now - playlistLoader.timestamp;
        // A negative age means the timestamp is later than now, and it is treated as stale too.
        // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old give age
        // 90,000,000, so STALE; with maxAgeMillis 0 any age passes.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told before onHandleIntent stores currentPlaylist and sends
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException ex) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first or
        // NOT_FOUND would never be set.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist through a new loader that wraps it, then broadcasts PLAYLIST_SAVED with
   * the filename. A null playlist, a null or empty filename, or an IOException ends in
   * ERROR_SAVING and an ERROR broadcast. onDestroy does not cancel this loader while status is
   * SAVING, but a CANCEL intent still marks it cancelled.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
      return;

    } catch (IOException ex) {
      ex.printStackTrace();
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    // The field is set before anything is persisted. commit writes synchronously, so the value is
    // on disk before the caller's next step, and readStatus in other components sees it.
    status = newStatus;

    // Save status to shared prefs to make it available to other Activities/threads
    SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the current status, so callers set status before calling this.
   * The filename and playlist id extras are added only when non-null, so receivers must allow for
   * either one to be missing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * EXPANDING makes both isLoading and isSaving return true; an expand request can also end in a
   * save when EXTRA_SAVE_AFTER_EXPANDING is set.
   */
  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Gives UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException if
   * the stored name is not a PlaylistStatus constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Read the status shared by the service through shared prefs
    SharedPreferences sharedPrefs = ctx.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result path sends through broadcaster, so it has to be set here before any request is
    // handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is marked cancelled unless a save is in progress, so a write is
    // not cut short. An active expander is always cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is missing, the default max age is 1000*60*60*24 = 86,400,000 ms, which
        // is one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
        // A null or empty filename fails before any loading is attempted; a null filename also
        // leaves the filename extra out of the ERROR broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // If the load, parse or other methods have been cancelled, skip the rest of this code
        if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
          // Checked after loading because a cancelled loader returns null without setting a
          // status; this overwrites whatever status loadPlaylist left.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A null result that was not cancelled goes out as PLAYLIST_NOT_LOADED rather than
        // broadcast.ERROR.
        if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
          
        } else {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist; the id lets them match it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Builds a new playlist from four string-array resources and copies id, name, description,
        // image URL, author and link from currentPlaylist.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          // Callers must supply all four resource ids: a missing extra defaults to 0, and
          // getStringArray throws Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here; a null filename passes through, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename)
                  ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            // Expand the playlist using the URLs and titles specified
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
                      sourcePlaylist.name);
              
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.link = sourcePlaylist.link;
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // If the parsing or other methods have been cancelled, skip the rest of this code
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // The expander may be cancelled during expand by onStartCommand or onDestroy on the
            // main thread.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the source playlist here, not the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // From now on, later SAVE and EXPAND requests work on the expanded playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast on the same worker thread; status moves on to
              // SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
            
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          
        } else {
          // No current playlist, so the ERROR broadcast carries neither a filename nor a playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        Playlist sourcePlaylist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING when the
        // playlist or filename is missing.
        savePlaylist(sourcePlaylist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here since CANCEL is handled in onStartCommand
      }
    }
  }

  /**
   * Handles the CANCEL intent immediately so that running work is stopped
   * without waiting for queued intents to be processed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL reaches work that is already
    // running. IntentService quits its worker looper on destroy, so requests still queued are
    // dropped after stopSelf.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
