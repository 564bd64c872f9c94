/*
 * Leaves the SQL to subclasses, which supply the open helper and the three write methods, and
 * wraps each call in transaction handling. A single insert, update or delete commits and notifies
 * its uri through inTransaction. applyBatch opens one transaction, marks the calling thread, and
 * lets super.applyBatch route each operation back through insert, update or delete, which then
 * join that transaction without notifying.
 */
package com.mivorio.dev295341.app393166;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider over one SQLite database. Every insert, update and delete runs in a transaction;
 * a batch runs all its operations in one, and observers hear of its changes once it is committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread flag set only while applyBatch runs on that thread, so a single insert from
     * another thread at the same moment still gets its own transaction.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

    private SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper createOpenHelper(Context context);

    protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

    protected abstract int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first getDatabase call.
        openHelper = createOpenHelper(getContext());
        return true;
    }

    protected final SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the database on first use and returns the open one
        // after that.
        return openHelper.getWritableDatabase();
    }

    private boolean isInBatch() {
        return Boolean.TRUE.equals(transactionActive.get());
    }

    /**
     * One insert, update or delete on the database.
     */
    private interface Change<T> {
        T apply(SQLiteDatabase db);
    }

    /**
     * Runs the change in the batch's transaction, or else in one of its own, after which observers
     * of the uri are told.
     */
    private <T> T inTransaction(Uri uri, Change<T> change) {
        final SQLiteDatabase db = getDatabase();
        if (isInBatch()) {
            // Inside a batch the change joins the open transaction and observers are not told yet;
            // applyBatch notifies them after commit.
            return change.apply(db);
        }
        final T result;
        db.beginTransaction();
        try {
            result = change.apply(db);
            db.setTransactionSuccessful();
        } finally {
            // If apply throws, setTransactionSuccessful was never reached, so endTransaction rolls
            // back, and notifyChange is skipped as the exception propagates.
            db.endTransaction();
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return inTransaction(uri, new Change<Uri>() {
            @Override
            public Uri apply(SQLiteDatabase db) {
                return insertInTransaction(db, uri, values);
            }
        });
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return inTransaction(uri, new Change<Integer>() {
            @Override
            public Integer apply(SQLiteDatabase db) {
                return updateInTransaction(db, uri, values, selection, selectionArgs);
            }
        });
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return inTransaction(uri, new Change<Integer>() {
            @Override
            public Integer apply(SQLiteDatabase db) {
                return deleteInTransaction(db, uri, selection, selectionArgs);
            }
        });
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase();
        final ContentProviderResult[] results;
        db.beginTransaction();
        transactionActive.set(true);
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            // Cleared before endTransaction and also on failure, so later calls on this thread are
            // not mistaken for batch calls.
            transactionActive.set(false);
            db.endTransaction();
        }
        // One notification per operation, sent after commit: three operations on the same uri
        // notify it three times, and a failed batch notifies nothing.
        for (ContentProviderOperation operation : operations) {
            notifyChange(operation.getUri());
        }
        return results;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
