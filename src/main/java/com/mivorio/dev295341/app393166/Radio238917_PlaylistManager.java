/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. onHandleIntent picks the work by intent action. A
 * load reads a file through Playlist.PlaylistLoader and keeps the result in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources and replaces
 * currentPlaylist, and a save writes currentPlaylist to a file. Status changes go through
 * setStatus, which also stores the status name in shared preferences so the static isLoading,
 * isSaving and isExpanding checks can read it without a service instance. Cancel requests arrive
 * through onStartCommand on the main thread and set volatile state that the worker checks between
 * steps.
 */
package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238917_PlaylistManager extends IntentService {
    /**
     * Called whenever a playlist starts loading
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Called whenever a playlist starts expanding
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Called whenever a playlist starts saving
     */
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Called whenever the current operation is cancelled
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast action when playlist is loaded
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action when playlist is not loaded
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action when playlist is expanded
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action for errors
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Broadcast action for save
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent extra with filename
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra with the maximum age in milliseconds of the stored file
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra with files resource id
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra with track types resource id
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra with titles resource id
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra with descriptions resource id
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for playlist id
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra for status
     */
    static final String EXTRA_STATUS = "com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS";

    /**
     * Intent extra for save after expanding
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate. Every broadcast from this service goes through it, so receivers must be
     * registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy, so it is volatile. setStatus mirrors
     * each new value into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save so that onStartCommand, on the main thread, can mark the
     * running loader CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced for each expansion so that onStartCommand and onDestroy can cancel it while
     * expand() runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by an ACTION_CANCEL intent. onHandleIntent checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. Load and expand set it, save and expand
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio238917_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Radio238917_PlaylistManager");
    }

    /**
     * Create an intent for loading the specified
     * filename.  The caller must launch the intent via startService();
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service. onHandleIntent dispatches on
        // ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238917_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist (expiresMilliseconds <= 0).
        // Without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A failed load
     * without an exception sets ERROR_LOADING; a cancelled one leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long expiresMilliseconds) {
       // Stored in the field before load() runs, so an ACTION_CANCEL arriving meanwhile can reach
       // this loader.
       playlistLoader = new Playlist.PlaylistLoader();
       Playlist playlist = null;
       if (playlistLoader != null) {
           try {
                boolean validLoad = false;

                // The request time is taken before loading, so the file age is measured from when
                // the load began.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()  && !playlistLoader.hasFailed()) {
                    validLoad = true;
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (validLoad) {
                    // The age is the request time minus the loader's stored timestamp. Example:
                    // with a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms earlier
                    // gives STALE. A negative age also gives STALE unless the limit is 0 or less.
                    long timestampDiff = timestamp - playlistLoader.timestamp;

                    if ((expiresMilliseconds <= 0) || (timestampDiff >= 0 && timestampDiff <= expiresMilliseconds)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

           } catch (FileNotFoundException exception) {
               setStatus(PlaylistStatus.NOT_FOUND);
           } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
       }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // While status is SAVING, onDestroy leaves this loader running instead of marking it
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // Reached on invalid arguments or an IOException. If filename is null, the error broadcast
        // simply has no filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because a Context is needed; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be inside onHandleIntent, so the
        // flags set here reach the job that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The cancel intent is still passed to super and queued. onHandleIntent treats it as a
            // no-op.
            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @return
     *      The actionPrefix used in Intents
     */
    public static String getActionPrefix() {
        // Static fields call this during class initialisation, so it must not depend on instance
        // state.
        String result = "com.mivorio.dev295341.app393166.Radio238917.PlaylistManager" + ".";
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. createLoadIntent always supplies
                // 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // If no filename then nothing to do
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Continue only if neither the service nor the loader or expander was cancelled
                if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                    // If playlist was loaded, we are good to go
                    if (playlist != null) {
                       if (playlist != null) {
                           Intent intent2 = new Intent();
                           intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                           intent2.addCategory(Intent.CATEGORY_DEFAULT);
                           // Set before the broadcast, so receivers that call getCurrentPlaylist
                           // see the new playlist.
                           currentPlaylist = playlist;

                           intent2.putExtra(EXTRA_FILENAME, filename);
                           intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(intent2);
                       }

                   } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why from the status name, for example STALE when the
                        // file is older than the max age or NOT_FOUND when it is missing.
                        intent2.putExtra(EXTRA_STATUS, status.name());

                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }

                } else {
                    // Cancellation is reported as an error broadcast carrying CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the in-memory currentPlaylist, not anything carried by the intent. A null
                // current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, stopSelf() is called by the
                // onStartCommand

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist2 = null;
                // Expansion works on the playlist left by an earlier load or by
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;

                // Nothing to expand without a current playlist
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each of the four ids is passed to getStringArray, so all four extras are needed
                // for the expansion to read its data.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // An empty filename turns off saving. A null filename passes this check and is
                // then rejected by savePlaylist with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = saveAfterExpanding && true;
                } else {
                    saveAfterExpanding = saveAfterExpanding && false;
                }

                // Handles a cancel that arrived before expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Stored in the field before expand() runs, so onStartCommand and
                        // onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            // Read the track data arrays from the resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Expand the tracks and build the playlist
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types. The copied description, image URL, author and link
                            // carry over into the built playlist.
                            playlist2 = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                }

                // Cancellation is checked before playlist2, so a result built by a cancelled
                // expander is never broadcast or stored.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist2 != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later ACTION_SAVE writes the
                        // expanded playlist.
                        currentPlaylist = playlist2;

                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so status moves on through SAVING to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist2, filename);
                    }

                } else  {
                    // Reached when getResources returned null or the build gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store the new status
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager",Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the causes, such as ERROR_LOADING,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent2.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent2);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        // Reads the stored value, so it works from any component without a service instance.
        if (getStoredStatus(context) == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
     currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING also counts as loading.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

   static boolean isSaving(ContextWrapper context) {
       boolean result = false;

       PlaylistStatus status = getStoredStatus(context);
       // EXPANDING also counts as saving, since an expansion may end in a save.
       if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
       return result;
   }


    private static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager",Context.MODE_PRIVATE);
        if (pref != null) {
            // A missing key yields UNKNOWN. A stored value is a constant name written by
            // setStatus, which valueOf turns back into the enum.
            if(pref.contains("STATUS")){
                result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }


}
