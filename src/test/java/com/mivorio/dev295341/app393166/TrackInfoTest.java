/*
 * Tests four background helpers outside any screen. MetadataTask and HtmlFetchTask read media
 * tags, StreamInfoTask reads a stream status page or reports an error code, and SetRingtoneService
 * sets a bundled track as the ringtone. Tags come from ShadowMediaMetadataRetriever, keyed by data
 * source, and pages come from a local StubServer. Results are collected through listeners or local
 * broadcasts while ServiceHost settles the loopers until they arrive.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Application app;
    private ServiceHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
    }

    @Test
    public void metadataTaskReadsTheTagsOfABundledAsset() throws Exception {
        // The device's media: the tags that the asset holds, for its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("radio238909_ident.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station ident");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Radio 238909");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // A one-slot array lets the listener lambda store the result for the asserts.
        TrackMetadata[] loaded = new TrackMetadata[1];
        // The task gets its own descriptor, but the tags still apply because the key uses only the
        // asset's offset.
        new MetadataTask(metadata -> loaded[0] = metadata).execute(app.getAssets().openFd("radio238909_ident.ogg"));
        host.settleUntil(() -> loaded[0] != null, 5000);

        assertEquals("Station ident", loaded[0].title);
        assertEquals("Radio 238909", loaded[0].artist);
        assertEquals("2026", loaded[0].year);
        // No album tag was added for this source, so the field stays null.
        assertNull(loaded[0].album);

        String remote = "http://media.radiomivorio.com/238909/morning-news.ogg";
        // A URL source is keyed with an empty header map. Only the album is checked for
        // HtmlFetchTask.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "News");
        TrackMetadata[] fetched = new TrackMetadata[1];
        new HtmlFetchTask(metadata -> fetched[0] = metadata).execute(remote);
        host.settleUntil(() -> fetched[0] != null, 5000);
        assertEquals("News", fetched[0].album);
    }

    /** Runs the task on the stream and gives what the listener heard: "error url code" lines, then the info. */
    private List<Object> streamInfo(String streamUrl) {
        List<Object> heard = new ArrayList<>();
        new StreamInfoTask(new StreamInfoTask.LoadListener() {
            @Override
            public void onLoaded(StreamInfo info) {
                heard.add(info);
            }

            @Override
            public void onLoadError(String url, int errorCode) {
                heard.add("error " + url + " " + errorCode);
            }
        }).execute(streamUrl);
        // Waits until the last entry is a StreamInfo, so an error report followed by info leaves
        // both in the list, with the error first.
        host.settleUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof StreamInfo, 5000);
        return heard;
    }

    @Test
    public void streamInfoTaskReadsTheStatusPageOrGivesAnErrorCode() throws Exception {
        // The default data holds this stream's status page, whose figures the asserts below read.
        StubServer server = new StubServer(StubServer.defaultData()).start();
        List<Object> heard;
        try {
            heard = streamInfo("http://s238909.radiomivorio.com:8000/");
        } finally {
            server.stop();
        }
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(31, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("The Morning Crew - Weather and traffic", info.getSongTitle());

        // The new server over the temporary folder serves only this page, which exists but holds
        // no status figures.
        File page = new File(data.getRoot(), "s1.example.com/7.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>Server is down for maintenance</body></html>".getBytes());
        server = new StubServer(data.getRoot()).start();
        try {
            heard = streamInfo("http://s1.example.com:8000/live");
            // The page without figures reports -1 and then delivers the shared empty StreamInfo.
            // The s2 host, which has no page, reports -2.
            assertEquals("error http://s1.example.com:8000/live -1", heard.get(0));
            assertSame(StreamInfo.empty(), heard.get(1));
            assertEquals("error http://s2.example.com:8000/ -2", streamInfo("http://s2.example.com:8000/").get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void setRingtoneServiceSetsABundledTrackAndRefusesALiveStream() throws Exception {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, leaving RINGTONE_SET or
                // ERROR.
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        AudioItem asset = new AudioItem("Station ident", null, "radio238909_ident.ogg", AudioItem.Type.ASSET, null, null, null);
        AudioItem live = new AudioItem("Live", null, "http://s238909.radiomivorio.com:8000/", AudioItem.Type.LIVE_STREAM, null, null, null);
        // Each item is sent and settled before the next one, so the results list follows the same
        // order.
        for (AudioItem item : new AudioItem[]{asset, live}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            app.startService(intent);
            host.settle();
        }

        // The bundled asset succeeds and the live stream is refused, in that order.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getAssets().open("radio238909_ident.ogg"); InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
        // The refusal also shows a toast that includes the item's title.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Live"));
    }
}
