/*
 * Starts Radio238909_PlaylistManager with EXPAND, SAVE and LOAD intents and records the broadcasts
 * it sends. run puts the file name on every intent and adds a maximum age only when one is given.
 * For EXPAND it also passes the track array resource ids and asks for a save afterwards. run then
 * settles the host, so the work is finished before the asserts. Playlists enter and leave the
 * manager only through its static current playlist, so tests set it before an action and read it
 * after.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** Radio238909_PlaylistManager, started with the intents that Radio238909 sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names and extra keys use different prefixes; only the action prefix contains
     * Radio238909.
     */
    private static final String ACTION = "com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev295341.app393166.PlaylistManager.extra.";

    /**
     * A server started on this empty folder has no files to serve.
     */
    @Rule
    public TemporaryFolder emptyData = new TemporaryFolder();

    private Application app;
    private ServiceHost host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.mivorio.dev295341.app393166.Radio238909.PlaylistManager.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // An action ending in PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void run(String action, long maxAge) {
        Intent intent = new Intent(ACTION + action, null, app, Radio238909_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Radio238909_playlist.json");
        // A negative maxAge leaves the extra out.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio238909_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio238909_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio238909_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio238909_track_types);
            // Asks for a save after expanding, which is why a successful EXPAND is followed by
            // PLAYLIST_SAVED.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        app.startService(intent);
        host.settle();
    }

    /** The unexpanded playlist that Radio238909 hands the manager before EXPAND. */
    private static void handOverUnexpanded() {
        // Only an id and a name, with no tracks. The five tracks expected after EXPAND come from
        // what the server serves for this id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio238909/radio_playlist_393166_295341_238909",
                "Radio238909/radio_playlist_393166_295341_238909");
        Radio238909_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @Test
    public void expandsThePlaylistFileServedByTheStandInAndSavesIt() throws Exception {
        StubServer server = new StubServer(StubServer.defaultData()).start();
        try {
            handOverUnexpanded();
            // run settles before returning, so the expand is complete before the finally block
            // stops the server.
            run("EXPAND", -1);
        } finally {
            server.stop();
        }

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Radio238909_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Talk channel", expanded.getItem(3).title);
        // Item 3 is expected as a live stream, while item 4 keeps its remote file URI.
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertEquals("http://media.radiomivorio.com/238909/evening-show.ogg", expanded.getItemUri(4));
        assertEquals("Radio238909/radio_playlist_393166_295341_238909", expanded.id);
        // The save asked for by EXPAND writes the file into the app's files folder.
        assertTrue(app.getFileStreamPath("Radio238909_playlist.json").isFile());
    }

    @Test
    public void reportsAnUnreachablePlaylistFileAsAnError() throws Exception {
        StubServer server = new StubServer(emptyData.getRoot()).start();
        try {
            handOverUnexpanded();
            run("EXPAND", -1);
        } finally {
            server.stop();
        }
        // The expand fails with ERROR_EXPANDING, and no save is reported.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void loadsASavedListAndReportsAStaleOrMissingOne() throws Exception {
        // 86400000 ms is one day. Nothing has been saved yet, so the load reports NOT_FOUND.
        run("LOAD", 86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

        Playlist saved = new Playlist.PlaylistExpander("Radio238909/list", "Radio238909/list")
                .expand(new String[]{"radio238909_ident.ogg"}, new String[]{"Ident"}, new String[0], new String[]{"asset"}).build();
        Radio238909_PlaylistManager.setCurrentPlaylist(saved);
        run("SAVE", -1);
        // Clears the current playlist so that it can only come back from the file.
        Radio238909_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", 86400000L);
        assertTrue(Radio238909_PlaylistManager.getCurrentPlaylist().isSamePlaylist(saved));
        assertEquals("Ident", Radio238909_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Five ms make the saved file older than the 1 ms maximum age of the next load, which
        // reports STALE.
        Thread.sleep(5);
        run("LOAD", 1L);
        // Overwrites the saved file with text that is not a playlist, so the next load reports
        // ERROR_LOADING.
        try (java.io.OutputStream out = app.openFileOutput("Radio238909_playlist.json", 0)) {
            out.write("not a saved playlist".getBytes());
        }
        run("LOAD", 86400000L);
        // Every broadcast of the test, in the order the actions ran.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }
}
