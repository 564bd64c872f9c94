/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the
 * extras, downloads the feed, turns it into one ContentValues per entry with parseFeed, and passes
 * them to storeVideos. storeVideos matches the entries against the channel's stored video_ids and
 * sends every insert, update and delete to YouTubeProvider's authority in a single applyBatch.
 * Storing starts only after the whole feed has parsed, so a broken feed writes nothing.
 */
package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Refreshes one feed: downloads it, stores its entries as the videos of the channel (new ones
 * inserted, known ones updated, and with REMOVE_ITEMS_NOT_IN_FEED those no longer in the feed
 * removed), all in one batch. It broadcasts FEED_STARTING when it begins and FEED_PROCESSED when it
 * ends, on failure too; a feed that can't be read or parsed leaves the stored videos as they are.
 */
public class YouTubeService extends IntentService {

    private static final String TAG = "YouTubeService";
    /**
     * Thirty seconds, passed as both of openConnection's time arguments.
     */
    private static final int TIMEOUT = 30 * 1000;

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no feed, and neither broadcast is sent.
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra("URL");
        // Falls back to -1 when the extra is missing; that value is then used as the channel_id
        // for the query and for the stored videos.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        final boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        broadcast("com.mivorio.dev295341.app393166.intent.action.FEED_STARTING", url);
        try {
            final HttpURLConnection connection = HttpHelper.openConnection(url, null, null, TIMEOUT, TIMEOUT);
            final List<ContentValues> entries;
            try {
                // parseFeed reads the stream up to the end of the document before disconnect runs
                // in the finally.
                entries = parseFeed(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            storeVideos(channelId, entries, removeItemsNotInFeed);
        } catch (IOException | XmlPullParserException | RemoteException | OperationApplicationException | RuntimeException e) {
            // RuntimeException is caught too, so a failure from the network, the parser or the
            // provider ends in a log line instead of escaping onHandleIntent.
            Log.w(TAG, "Feed not refreshed: " + url, e);
        } finally {
            broadcast("com.mivorio.dev295341.app393166.intent.action.FEED_PROCESSED", url);
        }
    }

    private void broadcast(String action, String url) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits the broadcast to this app's receivers; STARTING is false in both
        // broadcasts, even FEED_STARTING.
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", false);
        sendBroadcast(intent);
    }

    /**
     * The feed's entries, each with its title, video_id, description, pubdate and thumb.
     */
    static List<ContentValues> parseFeed(InputStream in) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives the local name without its prefix, so a
        // prefixed videoId or thumbnail tag matches the plain names below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        final List<ContentValues> entries = new ArrayList<>();
        // Null outside an entry, so titles and other tags at feed level are skipped.
        ContentValues entry = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if ("entry".equals(name)) {
                    entry = new ContentValues();
                } else if (entry != null) {
                    if ("videoId".equals(name)) {
                        entry.put("video_id", parser.nextText().trim());
                    } else if ("title".equals(name) && !entry.containsKey("title")) {
                        entry.put("title", parser.nextText().trim());
                    } else if ("published".equals(name)) {
                        entry.put("pubdate", toStoredDate(parser.nextText().trim()));
                    } else if ("description".equals(name)) {
                        entry.put("description", parser.nextText().trim());
                    } else if ("thumbnail".equals(name)) {
                        // The thumbnail comes from its url attribute, not its text, and with
                        // several thumbnails the last one wins.
                        entry.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && entry != null) {
                // An entry without a videoId is dropped, since storeVideos matches entries to
                // stored rows by video_id.
                if (entry.getAsString("video_id") != null) {
                    entries.add(entry);
                }
                entry = null;
            }
        }
        return entries;
    }

    /**
     * A feed date ("2024-05-01T10:00:00+00:00") in DateUtil's format; the feed's text if it is
     * not such a date.
     */
    private static String toStoredDate(String feedDate) {
        try {
            // The pattern's XXX takes an offset such as +00:00 or Z; a date with fractional
            // seconds fails to parse.
            return DateUtil.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(feedDate));
        } catch (ParseException e) {
            // Keeps the feed's own text, so such a pubdate is stored unconverted.
            return feedDate;
        }
    }

    private void storeVideos(long channelId, List<ContentValues> entries, boolean removeItemsNotInFeed)
            throws RemoteException, OperationApplicationException {
        // Maps video_id to _id for this channel's stored videos. Entries take their own keys out,
        // so whatever remains are the videos missing from the feed.
        final Map<String, Long> known = new HashMap<>();
        final Cursor cursor = getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, new String[]{"_id", "video_id"},
                "channel_id = ?", new String[]{"" + channelId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                known.put(cursor.getString(1), cursor.getLong(0));
            }
            cursor.close();
        }

        final String now = DateUtil.getCurrentDate();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ContentValues entry : entries) {
            // channel_id and last_update are added to each entry's own values, which serve for
            // both the insert and the update.
            entry.put("channel_id", channelId);
            entry.put("last_update", now);
            final Long id = known.remove(entry.getAsString("video_id"));
            if (id != null) {
                // The update writes every column the entry holds over the stored row, including
                // pubdate and thumb.
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(YouTubeContract.Videos.CONTENT_URI, id))
                        .withValues(entry).build());
            } else {
                operations.add(ContentProviderOperation.newInsert(YouTubeContract.Videos.CONTENT_URI).withValues(entry).build());
            }
        }
        // Without the flag, videos gone from the feed stay stored.
        if (removeItemsNotInFeed) {
            for (Long id : known.values()) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(YouTubeContract.Videos.CONTENT_URI, id)).build());
            }
        }
        // One call carries every operation; its exceptions reach onHandleIntent's catch, which
        // logs them.
        getContentResolver().applyBatch(YouTubeContract.AUTHORITY, operations);
    }
}
