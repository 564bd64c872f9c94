/*
 * Tests YouTubeService refreshing one channel's videos from an Atom feed served by a local
 * StubServer. Each test inserts a channel row and writes a feed file. It then starts the service
 * with the feed URL, the channel id and the remove-missing flag, and settles. Finally it reads the
 * channel's stored videos from the YouTubeContract provider and the feed broadcasts the service
 * sent.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {

    /**
     * The stub server answers this URL from a file under the data folder; serveFeed writes that
     * file.
     */
    private static final String FEED_URL = "http://www.youtube.com/feeds/videos.xml?channel_id=UCtest";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StubServer server;
    private Application app;
    private long channelId;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(data.getRoot()).start();
        app = RuntimeEnvironment.getApplication();
        ContentValues channel = new ContentValues();
        channel.put("title", FEED_URL);
        channel.put("link", FEED_URL);
        // The new row's id is the last segment of the inserted URI, and every video query filters
        // on it.
        channelId = ContentUris.parseId(app.getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, channel));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveFeed(String body) throws Exception {
        // The feed URL's host, path and query map to this path, with '_' where the URL has '?'.
        File file = new File(data.getRoot(), "www.youtube.com/feeds/videos.xml_channel_id=UCtest");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static String feed(String... entries) {
        // Declares the default Atom namespace and the yt and media prefixes that the entries use.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (String entry : entries) {
            // Each entry string is "id|title|day". The single-digit day completes the published
            // timestamp, and the title is reused for the media title and for the description
            // "About <title>".
            String[] parts = entry.split("\\|");
            xml.append("<entry><yt:videoId>").append(parts[0]).append("</yt:videoId><title>").append(parts[1])
                    .append("</title><published>2024-05-0").append(parts[2]).append("T10:00:00+00:00</published><media:group><media:title>")
                    .append(parts[1]).append("</media:title><media:thumbnail url=\"http://i.ytimg.com/vi/").append(parts[0])
                    .append("/hqdefault.jpg\" width=\"480\" height=\"360\"/><media:description>About ").append(parts[1])
                    .append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** Starts the service the way YouTubeActivityBase does and lets it run. */
    private void refresh() {
        Intent intent = new Intent(app, YouTubeService.class);
        intent.putExtra("URL", FEED_URL);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        app.startService(intent);
        new ServiceHost(app).settle();
    }

    /** "video_id|title|pubdate|thumb|description" of the channel's videos, newest first. */
    private List<String> videos() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI,
                new String[]{"video_id", "title", "pubdate", "thumb", "description"}, "channel_id = ?", new String[]{"" + channelId}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        return rows;
    }

    private List<String> feedBroadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // STARTING defaults to true when absent, so a logged false means the extra was sent as
            // false.
            seen.add(intent.getAction().replace("com.mivorio.dev295341.app393166.intent.action.", "") + " " + intent.getStringExtra("URL")
                    + " " + intent.getBooleanExtra("STARTING", true));
        }
        return seen;
    }

    @Test
    public void refreshStoresTheFeedsVideosUnderTheChannel() throws Exception {
        serveFeed(feed("vid00000001|First|1", "vid00000002|Second|2"));

        refresh();

        // The stored pubdate drops the offset and puts a space between date and time. The
        // thumbnail is the hqdefault URL from the feed.
        assertEquals(List.of(
                "vid00000002|Second|2024-05-02 10:00:00|http://i.ytimg.com/vi/vid00000002/hqdefault.jpg|About Second",
                "vid00000001|First|2024-05-01 10:00:00|http://i.ytimg.com/vi/vid00000001/hqdefault.jpg|About First"), videos());
        assertEquals(List.of("FEED_STARTING " + FEED_URL + " false", "FEED_PROCESSED " + FEED_URL + " false"), feedBroadcasts());
    }

    @Test
    public void refreshOfAChangedFeedUpdatesAddsAndRemoves() throws Exception {
        serveFeed(feed("vid00000001|First|1", "vid00000002|Second|2"));
        refresh();
        // The second feed retitles Second, leaves out First and adds Third.
        serveFeed(feed("vid00000002|Second, retitled|2", "vid00000003|Third|3"));

        refresh();

        // First is gone because REMOVE_ITEMS_NOT_IN_FEED is set. Second keeps its video id but
        // takes the new title and description.
        assertEquals(List.of(
                "vid00000003|Third|2024-05-03 10:00:00|http://i.ytimg.com/vi/vid00000003/hqdefault.jpg|About Third",
                "vid00000002|Second, retitled|2024-05-02 10:00:00|http://i.ytimg.com/vi/vid00000002/hqdefault.jpg|About Second, retitled"), videos());
    }

    @Test
    public void unreachableOrMalformedFeedEndsProcessedAndKeepsTheVideos() throws Exception {
        serveFeed(feed("vid00000001|First|1"));
        refresh();
        List<String> stored = videos();

        // Runs once with a truncated feed and once with no feed file at all.
        for (boolean malformed : new boolean[]{true, false}) {
            File file = new File(data.getRoot(), "www.youtube.com/feeds/videos.xml_channel_id=UCtest");
            if (malformed) {
                // Cutting at 300 characters ends the XML inside its first entry, before any
                // closing tags.
                serveFeed(feed("vid00000009|Never stored|9").substring(0, 300));
            } else {
                // With the file gone, the server has nothing to return for the feed URL.
                file.delete();
            }
            // Clears earlier broadcasts so that only this refresh's two broadcasts are compared.
            shadowOf(app).clearBroadcastIntents();

            refresh();

            // The stored videos stay exactly as the good refresh left them.
            assertEquals(stored, videos());
            assertEquals(List.of("FEED_STARTING " + FEED_URL + " false", "FEED_PROCESSED " + FEED_URL + " false"), feedBroadcasts());
        }
    }
}
