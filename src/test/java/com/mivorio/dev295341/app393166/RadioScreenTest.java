/*
 * Runs the same UI checks against every radio screen in the list below, one parameterized run per
 * screen id. Each test copies the stub data into a temporary folder and serves it with a local
 * StubServer. It binds the audio service through ServiceHost, then opens the screen from the home
 * list and waits for its five-row playlist. Helpers reach rows, context menus and buttons, and
 * they call host.settle() after each action so that background work and loopers finish before the
 * asserts run. The tests drive playback, repeat and shuffle modes, track info, ringtone setting,
 * sharing, offline caching and playlist refresh, and check both the service's state and the views.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.StubServer;

/** The jobs of the radio screens, each screen opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreenTest {

    /**
     * Each id gives one run. The name pattern {0} puts the id into each test's name, and the
     * constructor receives the id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[]{"238909", "238912", "238913", "238915", "238916", "238917", "238918", "238919", "238920", "238921"}) {
            screens.add(new Object[]{id});
        }
        return screens;
    }

    /** The place of each kind of track in every radio screen's arrays. */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    /**
     * A fresh folder for each test, so a test that rewrites a served file leaves the other tests
     * untouched.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Picks the screen: openFromHome builds the class name from Radio plus this id, and the
     * refresh test reads the Radio<id>_track_files array.
     */
    private final String id;
    private StubServer server;
    private Application app;
    private ServiceHost host;
    private AudioService audioService;
    /**
     * Set only by openFromHome, and every helper below reads it, so each test opens the screen
     * first.
     */
    private Activity screen;

    public RadioScreenTest(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        // The stand-in serves a copy of the stub data, which a test may change.
        Path source = StubServer.defaultData().toPath();
        // Files.walk visits a directory before its contents, so each folder exists before files
        // are copied into it. Relativize keeps the same layout under the temporary root.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.getRoot().toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
            }
        }
        // Serves the copy, not the default data, so a file a test changes affects only that test.
        server = new StubServer(data.getRoot()).start();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        host.serveRadioScreens();
        // Keeps the bound AudioService instance so tests can read its state, current item,
        // playlist and player directly.
        audioService = host.serveBinds(new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, app, AudioService.class));
        AudioCacheService.putCache("audio_cache.dat", null);
        // Set before any screen opens, so the screen sees mounted storage from its first start.
        ShadowEnvironment.setExternalStorageState("mounted");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the screen's entry on the home screen, starts the screen it opens, and waits for its playlist. */
    private Activity openFromHome() throws Exception {
        // The home list position for this screen is the index of its full class name in
        // home_classes, for example the package name followed by .Radio238909.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.findViewById(R.id.home_list);
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.home_classes));
        shadowOf(list).performItemClick(classes.indexOf(getClass().getPackage().getName() + ".Radio" + id));
        // The click only records the intent. buildActivity then starts the class that the intent
        // names, with that same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Waits for five rows: the screen's tracks with its playlist file expanded. A false result
        // means the 5000 limit passed before the count was reached.
        assertTrue(host.settleUntil(() -> adapter().getItemCount() == 5, 5000));
        return screen;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem track(int position) {
        return (AudioItem) adapter().getItem(position);
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Scrolling and idling the loopers lays out and binds the row. Without that, an off-screen
        // position has no view holder.
        recycler.scrollToPosition(position);
        ServiceHost.idleLoopers();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and taps the entry of its context menu. */
    private void contextMenu(int position, int titleResId) {
        // Builds the menu the row would show on a long press, then matches an entry by its
        // displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleResId))) {
                // Hands the item to the activity as a user's selection would, then settles so that
                // any work it starts runs before the caller checks.
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleResId) + " in the menu of " + track(position).title);
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
    }

    private void playFor(long millis) {
        // Advances the main looper's clock by millis, so timed updates such as the elapsed time
        // and the seek bar run as if that much time had passed.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsItsTracksWithThePlaylistFileExpanded() throws Exception {
        openFromHome();
        // Positions 0 to 2 hold the fixed track kinds. Positions 3 and 4 come from the expanded
        // playlist file: one live stream and one remote file.
        assertEquals(AudioItem.Type.ASSET, track(ASSET).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, track(REMOTE).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, track(STREAM).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, track(3).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, track(4).type);
        // Checks that the bound row view shows the adapter's title, not only that the data holds
        // it.
        assertEquals(track(REMOTE).title, ((TextView) row(REMOTE).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesStopsAndSkipsWithTimeSeekBarAndTitle() throws Exception {
        openFromHome();
        row(REMOTE).performClick();
        host.settle();
        playFor(2100);
        assertEquals(AudioService.PlayerState.Playing, audioService.getState());
        assertEquals(track(REMOTE).title, text(R.id.track_title));
        // 2100 ms on the clock shows as 0:02, so the shown time counts whole seconds.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        playFor(100);
        assertEquals(AudioService.PlayerState.Playing, audioService.getState());

        // Next moves from the remote file at position 1 to the stream at position 2, and prev
        // comes back to 1. isSameAs compares the service's item with the adapter's item.
        click(R.id.next);
        playFor(100);
        assertEquals(track(STREAM).title, text(R.id.track_title));
        assertTrue(audioService.getCurrentItem().isSameAs(track(STREAM)));
        click(R.id.prev);
        playFor(100);
        assertTrue(audioService.getCurrentItem().isSameAs(track(REMOTE)));

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
        // Stop also resets the shown time to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void setsRepeatAndShuffleFromTheMenuAndTheIndicators() throws Exception {
        openFromHome();
        // Menu choices go straight to onOptionsItemSelected, and RoboMenuItem carries only the id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        host.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audioService.getPlaylist().playbackOrder);

        // No settle follows these two choices, so the asserts expect them to take effect at once.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audioService.getPlaylist().playbackOrder);

        // Each tap of an indicator goes on from the mode in force.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        // From ONE_TRACK, the repeat indicator goes to ALL_TRACKS and then to OFF. The shuffle
        // indicator toggles between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audioService.getPlaylist().playbackOrder);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audioService.getPlaylist().playbackOrder);
    }

    /** Opens the track's info and gives the texts that its dialog shows. */
    private String trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The dialog's fields can appear only after loading, so this waits until the latest dialog
        // is showing and has its title view.
        assertTrue(host.settleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Only visible fields join the result, each followed by '|'. Hidden fields leave no gap,
        // so the expected strings list just the fields that are shown.
        for (int viewId : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(viewId);
            if (view.getVisibility() == View.VISIBLE) shown.append(view.getText()).append('|');
        }
        // Dismissing and removing the dialog lets the next call build a fresh one and find it as
        // the latest.
        dialog.dismiss();
        screen.removeDialog(2);
        return shown.toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        openFromHome();
        AssetFileDescriptor asset = app.getAssets().openFd(track(ASSET).uri);
        // The transform ignores the descriptor and keys on the offset alone. The screen's own
        // openFd of the same asset therefore maps to the same data source as this one and finds
        // the artist tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The station");
        // The remote track's tags are keyed by its URI with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                track(REMOTE).uri, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The news");

        // Expected: the title, then the artist for the asset or the album for the remote file,
        // then the description, each closed by '|'.
        assertEquals(track(ASSET).title + "|The station|" + track(ASSET).description + "|", trackInfo(ASSET));
        assertEquals(track(REMOTE).title + "|The news|" + track(REMOTE).description + "|", trackInfo(REMOTE));
        // The stream's info comes from its status page on the stub server, so only the title, the
        // online status and a bitrate of 128 are checked.
        String live = trackInfo(STREAM);
        assertTrue(live, live.startsWith(track(STREAM).title));
        assertTrue(live, live.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(live, live.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterAskingForThePermissions() throws Exception {
        openFromHome();
        // Each row pairs a context menu title with the RingtoneManager type whose default it
        // should change.
        int[][] kinds = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Starts with the write-settings app op refused, so the first choice has to go through the
        // permission steps.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (int[] kind : kinds) {
            contextMenu(ASSET, kind[0]);
            // Only the ringtone kind, which comes first, meets the prompts. After it the op is
            // allowed and storage is granted, so the later kinds apply directly.
            if (kind[1] == RingtoneManager.TYPE_RINGTONE) {
                // The app may not change system settings yet: it says why, then opens the system's page.
                AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.settle();
                Intent settings;
                // Skips started activities that have no action until the settings page request
                // turns up.
                do {
                    settings = shadowOf(screen).getNextStartedActivityForResult().intent;
                } while (settings.getAction() == null);
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
                // The op is allowed before the result comes back, so the screen sees the
                // permission when its result callback runs.
                shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                // Then it asks for the storage permission, which the user grants.
                assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
                shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
                // 0 is PackageManager.PERMISSION_GRANTED. The request code is taken from the
                // screen's own request so the callback matches it.
                screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
            }
            host.settle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]);
            assertNotNull(screen.getString(kind[0]), sound);
            // The sound that the system now points to must hold exactly the asset's bytes.
            try (InputStream in = app.getAssets().open(track(ASSET).uri); InputStream copy = app.getContentResolver().openInputStream(sound)) {
                assertTrue(Arrays.equals(in.readAllBytes(), copy.readAllBytes()));
            }
        }
    }

    @Test
    public void sharesATrack() throws Exception {
        openFromHome();
        contextMenu(REMOTE, R.string.audio_context_menu_share);
        // Sharing starts an ACTION_SEND whose text is the listening_to string, filled with the
        // title, a space and the URI.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, track(REMOTE).title + " " + track(REMOTE).uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        openFromHome();
        // Binds the cache service through the host so its entries and paths can be queried.
        AudioCacheService cache = host.serveBinds(new Intent(app, AudioCacheService.class));
        String uri = track(REMOTE).uri;
        contextMenu(REMOTE, R.string.audio_context_menu_save_offline);
        assertTrue(host.settleUntil(() -> cache.isInCache(uri), 5000));
        File file = new File(cache.getPath(uri));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(data.getRoot(), uri.replace("http://", "")).toPath()), Files.readAllBytes(file.toPath())));

        contextMenu(REMOTE, R.string.audio_context_menu_play_offline);
        playFor(200);
        // Play offline hands the player the cache file's path instead of the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audioService.player).getDataSource());
        // The save left no foreground notification on the cache service.
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // A plain tap on a cached track also plays the file, and the service does not count it as
        // streaming.
        row(REMOTE).performClick();
        host.settle();
        playFor(200);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audioService.player).getDataSource());
        assertFalse(audioService.isStreaming());

        contextMenu(REMOTE, R.string.audio_context_menu_delete_offline);
        // The file goes on a worker thread; the cache map follows on the main thread.
        assertTrue(host.settleUntil(() -> !file.exists() && !cache.isInCache(uri), 5000));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        openFromHome();
        File playlistFile = null;
        for (int i = 0; i < 4; i++) {
            String uri = screen.getResources().getStringArray(screen.getResources().getIdentifier("Radio" + id + "_track_files", "array", app.getPackageName()))[i];
            if (uri.endsWith(".pls") || uri.endsWith(".m3u")) playlistFile = new File(data.getRoot(), uri.replace("http://", ""));
        }
        String text = new String(Files.readAllBytes(playlistFile.toPath()));
        // Adds one entry in the file's own format. The .pls branch raises NumberOfEntries from 2
        // to 3, which relies on the file listing two entries. The .m3u branch appends an EXTINF
        // line and the URL.
        String added = playlistFile.getName().endsWith(".pls")
                ? text.replace("NumberOfEntries=2", "NumberOfEntries=3") + "File3=http://media.example.com/extra.ogg\nTitle3=Extra\n"
                : text + "#EXTINF:-1,Extra\nhttp://media.example.com/extra.ogg\n";
        Files.write(playlistFile.toPath(), added.getBytes());

        // Refresh fetches the changed file again, so five rows become six and the new entry,
        // titled Extra, is last at position 5.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(host.settleUntil(() -> adapter().getItemCount() == 6, 5000));
        assertEquals("Extra", track(5).title);
    }
}
