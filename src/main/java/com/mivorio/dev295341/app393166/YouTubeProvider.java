/*
 * Maps the YouTubeContract uris onto two SQLite tables: table picks the table, and where and
 * whereArgs narrow an item uri such as videos/7 to its row. Both put the id first, so the clause
 * and the arguments stay aligned. query, update and delete all go through these three helpers, and
 * inserts, updates and deletes arrive through the base class's InTransaction hooks with the
 * database handed in. A channel insert looks up its link first, so a repeated link doesn't hit the
 * link column's UNIQUE constraint.
 */
package com.mivorio.dev295341.app393166;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the YouTube feeds (channels) and their videos (YouTubeContract). A channel is known by its
 * link: inserting a link already stored gives back that channel's uri.
 */
public class YouTubeProvider extends SQLiteContentProvider {

    /**
     * Codes the matcher gives for each uri shape; CHANNEL_ID and VIDEO_ID mark a uri that ends in
     * a numeric row id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // The # matches only digits, so channels/abc matches nothing and table throws for it.
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos/#", VIDEO_ID);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        // The database file is at version 1, and onUpgrade is empty, so a higher version would
        // keep the existing tables unchanged.
        return new SQLiteOpenHelper(context, "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // A video_id may repeat across channels but only once per channel; a second insert
                // of the same pair makes insertOrThrow throw.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, "
                        + "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The table a uri names, or an IllegalArgumentException for a uri of another provider.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case VIDEOS:
            case VIDEO_ID:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * The selection, narrowed to the row's _id for a uri that ends in one.
     */
    private static String where(Uri uri, String selection) {
        final int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != VIDEO_ID) {
            return selection;
        }
        // concatenateWhere returns the id clause alone for an empty selection, and otherwise (_id
        // = ?) AND (selection), so the id's placeholder always comes first.
        return DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    /**
     * The selection arguments, led by the row's _id for a uri that ends in one.
     */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        final int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != VIDEO_ID) {
            return selectionArgs;
        }
        // Example: videos/42 with arguments {"x"} gives {"42", "x"}, matching the placeholder
        // order that where builds.
        final String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Videos default to the newest pubdate first, compared as text; channels keep the
        // database's order unless a sort is given.
        final Cursor cursor = getDatabase().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder != null ? sortOrder : (table(uri).equals("videos") ? "pubdate DESC" : null));
        // Ties the cursor to this uri, so its observers are told when a change is reported for the
        // uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Any uri with more than one path segment counts as an item, so videos/7 gives
        // vnd.android.cursor.item/vnd.<authority>.videos.
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir")
                + "/vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    @Override
    protected Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
        final String table = table(uri);
        final Uri tableUri = table.equals("channels") ? YouTubeContract.Channels.CONTENT_URI : YouTubeContract.Videos.CONTENT_URI;
        // A channel inserted without a link skips the lookup and is inserted as is.
        if (table.equals("channels") && values.containsKey("link")) {
            final Cursor known = db.query("channels", new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (known.moveToFirst()) {
                    // The stored row is returned untouched; the new values, such as a changed
                    // title, are not written.
                    return ContentUris.withAppendedId(tableUri, known.getLong(0));
                }
            } finally {
                known.close();
            }
        }
        // Throws on a constraint failure instead of returning -1, so a failed insert never yields
        // a uri ending in -1.
        final long id = db.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(tableUri, id);
    }

    @Override
    protected int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    protected int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
