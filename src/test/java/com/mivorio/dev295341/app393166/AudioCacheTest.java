/*
 * Runs AudioCacheService through a ServiceHost on the Robolectric application, against a
 * StubServer that serves the files setUp writes into a temporary folder. Each test binds the
 * service and selects the shared cache file the way the radio screens do. It then starts, cancels
 * or deletes downloads and settles the host until a condition holds or a timeout passes. Results
 * are read from the service's own queries and from its local broadcasts, which setUp collects into
 * events by the last segment of their action names.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** AudioCacheService, bound and called the way the radio screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * setUp writes the served bytes under the folder path media.example.com/news.ogg, and the
     * first test expects a download of this URL to return exactly those bytes.
     */
    private static final String TRACK = "http://media.example.com/news.ogg";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files served in one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StubServer server;
    private Application app;
    private ServiceHost host;
    /**
     * Action suffixes in arrival order; JUnit builds a new test instance per method, so the list
     * starts empty in each test.
     */
    private final List<String> events = new ArrayList<>();
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        // 50 KiB of non-repeating bytes, so a short or shifted copy fails the byte comparison; for
        // example i = 9 gives 279, which is stored as 23.
        served = new byte[50 * 1024];
        for (int i = 0; i < served.length; i++) served[i] = (byte) (i * 31);
        write("media.example.com/news.ogg", served);
        // A file that exists on the server but that the second test expects the service to reject
        // with ERROR.
        write("media.example.com/notice.html", "<html><body>Moved</body></html>".getBytes());
        server = new StubServer(data.getRoot()).start();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Called before any bind, the same step the reload test uses to start as a new process.
        AudioCacheService.putCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // Six cache actions share one prefix, and the receiver keeps only the part after the last
        // dot.
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.mivorio.dev295341.app393166.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so
                // "...broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test can start its own on a fresh folder.
        server.stop();
    }

    private void write(String name, byte[] bytes) throws Exception {
        File file = new File(data.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Binds the cache service as the radio screens do, which then select the shared cache file. */
    private AudioCacheService bind() {
        // serveBinds hands back the bound service instance. The settle after selectFile lets the
        // work it queues finish before the test calls the service.
        AudioCacheService cache = host.serveBinds(new Intent(app, AudioCacheService.class));
        cache.selectFile("audio_cache.dat");
        host.settle();
        return cache;
    }

    @Test
    public void downloadThroughTheStandInCachesTheTrack() throws Exception {
        AudioCacheService cache = bind();

        cache.download(TRACK);
        // Downloading runs off the test thread, so this polls for up to 5000 ms before the asserts
        // below.
        host.settleUntil(() -> cache.isInCache(TRACK), 5000);

        assertTrue(cache.isInCache(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        assertArrayEquals(served, Files.readAllBytes(new File(cache.getPath(TRACK)).toPath()));
        assertTrue(events.containsAll(List.of("DOWNLOADING", "DOWNLOADED")));

        // The track is already cached, so a second download request is expected to report
        // ALREADY_IN_CACHE.
        cache.download(TRACK);
        host.settle();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
    }

    @Test
    public void cancelledMissingOrUnacceptableDownloadsLeaveTheTrackUncached() throws Exception {
        AudioCacheService cache = bind();
        // missing.ogg was never written, so the server has nothing to return; notice.html is
        // served but holds HTML.
        for (String uri : new String[]{"http://media.example.com/missing.ogg", "http://media.example.com/notice.html"}) {
            // Cleared each pass so that the wait for ERROR refers to this URI only.
            events.clear();
            cache.download(uri);
            host.settleUntil(() -> events.contains("ERROR"), 5000);
            assertFalse(uri, cache.isInCache(uri));
            assertEquals(uri, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertTrue(uri, events.contains("ERROR"));
        }

        host.settle();
        // A 600 ms server delay keeps the download running long enough to observe the foreground
        // notification and cancel it.
        server.responseDelayMillis = 600;
        cache.download(TRACK);
        // download only queues a start of the service. The test takes that intent and runs
        // startCommand itself so the download starts now.
        Intent download = shadowOf(app).getNextStartedService();
        host.controllerFor(download).withIntent(download).startCommand(0, 1);
        Thread.sleep(200);
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        events.clear();
        cache.cancelDownload(TRACK);
        host.settleUntil(() -> cache.getItem(TRACK).state == CacheItem.CacheState.CANCELLED, 5000);
        // Sleeping past the 600 ms delay lets the late response arrive after the cancel, and the
        // asserts show it neither caches the track nor leaves its file.
        Thread.sleep(800);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(cache.isInCache(TRACK));
        assertFalse(new File(cache.getPath(TRACK)).exists());
    }

    @Test
    public void cacheComesBackAfterASaveAndALoad() {
        AudioCacheService cache = bind();
        cache.download(TRACK);
        host.settleUntil(() -> cache.isInCache(TRACK), 5000);
        String path = cache.getPath(TRACK);
        // Waits until the cache file exists in the app's files folder, so the reload below has
        // something to read.
        host.settleUntil(() -> app.getFileStreamPath("audio_cache.dat").isFile(), 5000);

        // A new process: the services start again and load the saved cache file.
        AudioCacheService.putCache("audio_cache.dat", null);
        // A second host on the same application, whose bound service must find the track only
        // through the saved file.
        ServiceHost again = new ServiceHost(app);
        AudioCacheService reloaded = again.serveBinds(new Intent(app, AudioCacheService.class));
        reloaded.selectFile("audio_cache.dat");
        again.settleUntil(() -> reloaded.isInCache(TRACK), 5000);

        assertTrue(reloaded.isInCache(TRACK));
        assertEquals(path, reloaded.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getItem(TRACK).state);
    }

    @Test
    public void deleteRemovesTheFileAndReportsIt() {
        AudioCacheService cache = bind();
        cache.download(TRACK);
        host.settleUntil(() -> cache.isInCache(TRACK), 5000);
        File file = new File(cache.getPath(TRACK));

        assertTrue(cache.deleteFromCache(TRACK));
        host.settleUntil(() -> events.contains("DELETED"), 5000);

        assertFalse(file.exists());
        assertFalse(cache.isInCache(TRACK));
        assertTrue(events.contains("DELETED"));
    }
}
