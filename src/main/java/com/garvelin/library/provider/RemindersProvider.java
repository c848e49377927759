/*
 * Exposes the "reminders" table of an SQLCipher database as a content provider whose authority
 * comes from the subclass's getAuthority(). onCreate must run first: it builds the shared metadata
 * object and the static URI matcher and projection map that getType, query and update all read.
 * Queries and updates open the database through DatabaseHelper with the password it supplies, and
 * both read the reminder id from the second path segment of a single-reminder URI. Updates notify
 * observers of the URI and query cursors register for that same URI, so open cursors learn of
 * changes.
 */
package com.garvelin.library.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.util.Logging;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public abstract class RemindersProvider extends ContentProvider {
    /**
     * Read during onCreate for both the URI matcher and GKRemindersMetaData.CONTENT_URI, so it
     * must already return the final authority at that point.
     */
    public abstract String getAuthority();

    private static final String AUTHORITY = "com.garvelin.logbook.RemindersProvider";
    private static final int INCOMING_REMINDER_COLLECTION_URI_INDICATOR = 1;
    private static final int INCOMING_SINGLE_REMINDER_URI_INDICATOR = 2;

    /**
     * Null until onCreate assigns it; getType reads its MIME type fields.
     */
    public static GKRemindersMetaData sGKRemindersMetaData;
    /**
     * Built from a fixed authority string rather than getAuthority(); the reminders URI for the
     * running subclass is GKRemindersMetaData.CONTENT_URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.garvelin.logbook.RemindersProvider");

    /**
     * Static, so every instance shares them and each createUriMatcher call replaces them.
     */
    private static UriMatcher sUriMatcher;
    private static HashMap<String, String> sRemindersProjectionMap;
    private final Logging logger = Logging.getLogger(getClass().getSimpleName());

    /**
     * Holds the reminders URI and MIME types for the running provider; the private constructor
     * means only this class creates it, in onCreate.
     */
    public static final class GKRemindersMetaData implements BaseColumns {
        private RemindersProvider mRemindersProvider;

        private GKRemindersMetaData(RemindersProvider remindersProvider) {
            mRemindersProvider = remindersProvider;
            CONTENT_URI = Uri.parse("content://" + mRemindersProvider.getAuthority() + "/reminders");
        }

        public final Uri CONTENT_URI;
        public final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.garvelin.reminders";
        public final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.garvelin.reminders";
    }

    private DatabaseHelper getDatabaseHelper() {
        return (DatabaseHelper) DatabaseHelper.getHelper(getContext());
    }

    /**
     * Maps each of the six exposed column names to itself and registers both reminder patterns
     * under getAuthority(); "*" matches exactly one segment, so a single-reminder URI always has a
     * path segment at index 1.
     */
    public void createUriMatcher() {
        sRemindersProjectionMap = new HashMap<>();
        sRemindersProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sRemindersProjectionMap.put("updatedAt", "updatedAt");
        sRemindersProjectionMap.put("softDeleted", "softDeleted");
        sRemindersProjectionMap.put("minutes_from_midnight", "minutes_from_midnight");
        sRemindersProjectionMap.put("days_of_week", "days_of_week");
        sRemindersProjectionMap.put("enabled", "enabled");

        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(getAuthority(), "reminders", INCOMING_REMINDER_COLLECTION_URI_INDICATOR);
        sUriMatcher.addURI(getAuthority(), "reminders/*", INCOMING_SINGLE_REMINDER_URI_INDICATOR);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Writes nothing and always returns null.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get the directory MIME type, single-reminder URIs the item type;
        // anything else throws.
        switch (sUriMatcher.match(uri)) {
            case INCOMING_REMINDER_COLLECTION_URI_INDICATOR:
                return sGKRemindersMetaData.CONTENT_TYPE;
            case INCOMING_SINGLE_REMINDER_URI_INDICATOR:
                return sGKRemindersMetaData.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        sGKRemindersMetaData = new GKRemindersMetaData(this);
        createUriMatcher();
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase(DatabaseHelper.getDatabasePassword(getContext()));
        int count;
        // Only single-reminder URIs are updated; the collection URI is rejected like an unknown
        // one.
        switch (sUriMatcher.match(uri)) {
            case INCOMING_SINGLE_REMINDER_URI_INDICATOR:
                String recordId = uri.getPathSegments().get(1);
                // The id is quoted by sqlEscapeString and the caller's clause is parenthesised, so
                // id 42 with "enabled=?" gives _id='42' AND (enabled=?), keeping an OR in the
                // caller's clause inside the id filter; returns the number of rows changed.
                count = db.update(
                        "reminders",
                        contentValues,
                        BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(recordId)
                                + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : ""),
                        whereArgs);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        logger.d(Logging.Tags.NONE, "Updating " + uri.getPath());
        // Runs after every matched update, even when count is 0, so cursors registered on this URI
        // are told to requery.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase(DatabaseHelper.getDatabasePassword(getContext()));
        logger.d(Logging.Tags.NONE, "Querying " + uri.getPath());
        switch (sUriMatcher.match(uri)) {
            case INCOMING_SINGLE_REMINDER_URI_INDICATOR:
                String recordId = uri.getPathSegments().get(1);
                qb.setTables("reminders");
                qb.setProjectionMap(sRemindersProjectionMap);
                // The trailing " AND " relies on the softDeleted clause appended after the switch
                // to complete the WHERE.
                qb.appendWhere(BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(recordId) + " AND ");
                break;

            // The collection is filtered only by softDeleted and the caller's selection.
            case INCOMING_REMINDER_COLLECTION_URI_INDICATOR:
                qb.setTables("reminders");
                qb.setProjectionMap(sRemindersProjectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Applies to both cases, so soft-deleted reminders are never returned; id 42 yields
        // _id='42' AND softDeleted=0.
        qb.appendWhere("softDeleted=0");
        Cursor c;
        try {
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception exception) {
            logger.e(Logging.Tags.NONE, "Unable to query reminders", exception);
            c = null;
        }
        // Registers the cursor for the request URI so notifyChange in update reaches it; skipped
        // when the query failed.
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and always reports 0 rows.
        return 0;
    }
}
