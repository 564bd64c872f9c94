/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each of their outcomes through local broadcasts whose actions begin with
 * BROADCAST_PREFIX. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress without a service instance. A successful
 * load or expansion replaces the static currentPlaylist, which later expand and save actions read.
 * A CANCEL intent is caught in onStartCommand on the main thread, where it sets flags on the
 * running loader or expander that the worker checks after each step.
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

public class Radio238918_PlaylistManager extends IntentService
{
    /**
     * Every broadcast sent here has this prefix followed by one of PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.broadcast.";

    /**
     * The action strings below begin with this value, but the extra keys do not, and
     * BROADCAST_PREFIX adds a further broadcast segment.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.";
    }

    /**
     * MAX_AGE is set to 0, which loadPlaylist treats as no age limit, so a playlist loaded through
     * this intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.LOAD", null, context, Radio238918_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * True for SAVING or EXPANDING, read from the persisted status, so it works from any
     * ContextWrapper with no running service; the stored value stays until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(context);

        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
        {
            isSaving = true;
        }

        return isSaving;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);

        if(status == PlaylistStatus.EXPANDING)
        {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * As in isSaving, EXPANDING also counts here, so during an expansion callers see both
     * isLoading and isSaving as true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(context);

        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
        {
            isLoading = true;
        }

        return isLoading;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
     * into its constant with valueOf, so it must be a name that setStatus wrote.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager", Context.MODE_PRIVATE);

        if(null != sharedPref)
        {
            if(sharedPref.contains("STATUS"))
            {
                String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; loadPlaylist and savePlaylist each replace it, so it holds whichever load or
     * save ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Mirror of the persisted status, read by onDestroy and copied into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared on this instance.
     */
    private volatile boolean cancelled = false;

    public Radio238918_PlaylistManager()
    {
        super("Radio238918_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set here before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're not saving the playlist
        if (PlaylistStatus.SAVING != status)
        {
            // Cancel any in-progress load
            if ((null != playlistLoader) &&
                    (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                // Only reached when not saving; during a save this field holds the loader that
                // savePlaylist created, which must not be marked CANCELLED.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any in-progress expansion
        if ((null != playlistExpander) &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one intent at a time, so each action runs
        // to its end before the next queued intent starts.
        if (null != intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);

                // A null or empty name skips loading entirely and reports ERROR_LOADING.
                if((null != fileName) && !"".equals(fileName))
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation wins over any result: a playlist returned before the flags were
                    // set is dropped and never becomes current.
                    if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (null != playlist)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING; a cancelled load with no exception leaves it
                        // at LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expansion left in the static field;
                // with none, it ends in ERROR_EXPANDING at once.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if(null != playlist)
                {
                    final String id = playlist.id;

                    // Each id must name a string-array resource, since getStringArray is called on
                    // it below; a missing extra yields 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME");
                    // A save happens only when the flag is set and the name is not empty; a null
                    // name passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // If the expansion was cancelled
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(null != playlist)
                    {
                        // Get a Resources object for retrieving the resources.
                        Resources resources = getResources();

                        // If we got a Resources object
                        if(null != resources)
                        {
                            // The expander starts from the current playlist's id and name, and the
                            // fields below are copied in before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            // If we got a PlaylistExpander
                            if(null != playlistExpander)
                            {
                                // Get all the strings we need.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's dates and settings over to the expander.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;

                                // Expand the playlist.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expansion was cancelled
                    if ((null != playlistExpander) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (null != newPlaylist)
                    {
                        // EXPANDED is set before AudioService is told and before any save, which
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the old playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        setCurrentPlaylist(newPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // If we need to save the expanded playlist.
                        if(save)
                        {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING and
                // sends an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
     * expansion already running on the worker; the intent is still passed to super and later
     * reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If we need to cancel it
        if((null != intent) && "com.mivorio.dev295341.app393166.Radio238918.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Set the cancelled flag
            cancelled = true;

            // Cancel any in-progress load
            if(null != playlistLoader)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel any in-progress expansion
            if(null != playlistExpander)
            {
                playlistExpander.cancel();
            }

            // Stop this service.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and passed the age check; every
     * other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(null != playlistLoader)
        {
            try
            {
                // Taken before loading, so the time spent reading the file is not counted as age.
                long now = System.currentTimeMillis();

                // Load the playlist using the PlaylistLoader (have to do this so we can cancel...)
                playlistLoader.load(this, filename);

                // If the load wasn't cancelled
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    boolean tooOld = false;

                    // If a positive MAX_AGE was passed in
                    if(maxAgeMillisecs > 0)
                    {
                        // If the playlist created date is older than the max age (or sometime in the future).
                        long playlistAgeMillisecs = now - playlistLoader.timestamp;

                        // Example: a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                        // now give an age above the limit, so the playlist is STALE; a timestamp
                        // after now gives a negative age and is STALE as well.
                        if((0 > playlistAgeMillisecs) || (playlistAgeMillisecs > maxAgeMillisecs))
                        {
                            tooOld = true;
                        }
                    }

                    if(tooOld)
                    {
                        // The stored playlist is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Use the loaded playlist.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is passed on to AudioService; a stale one is not.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf)
            {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Every path but a successful save falls through to ERROR_SAVING and an error broadcast: a
        // null playlist, a null or empty name, or an IOException.
        if ((null != playlist) && (null != fileName) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistLoader with one wrapping the playlist; onDestroy relies on status
            // SAVING to leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(null != playlistLoader)
            {
                try
                {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here skips the error tail below.
                    return;
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status)
    {
        // Sets the field and the stored value; commit writes synchronously, so a readStatus right
        // after sees the new status.
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev295341.app393166.Radio238918.PlaylistManager", Context.MODE_PRIVATE);

        if(null != sharedPref)
        {
            SharedPreferences.Editor editor = sharedPref.edit();

            if(null != editor)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
        // The status comes from the field, so setStatus must be called before this; filename and
        // id are added only when not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS", status.name());
        if(null != filename)
        {
            broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", filename);
        }
        if(null != id)
        {
            broadcastIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
