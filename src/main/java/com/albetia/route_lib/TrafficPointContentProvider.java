/*
 * Serves traffic points and their types through content provider URIs, backed by the
 * TrafficPointDbHelper that onCreate creates. Points can be inserted one at a time or in one bulk
 * transaction. They can be queried whole, by their _data15 value or inside a latitude/longitude
 * box, and updated or deleted by selection or by _data15. Types can be inserted and queried whole
 * or by _data23. Every change and every returned cursor uses the single
 * TrafficPointContract.CONTENT_URI, so observers of that URI hear about changes to both points and
 * types.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.route.TrafficPointDbHelper;
import app.route.TrafficPointContract;

import java.util.Objects;

public class TrafficPointContentProvider extends ContentProvider {

    // Variables
    public static final UriMatcher uriMatcher;
    /**
     * Set only by onCreate, and null when no Context was available there.
     */
    public TrafficPointDbHelper database;

    // Block of statics
    static
    {
        // A "#" segment matches only digits, so "trafficpoint/in_bounds" gets code 4 and not code
        // 2. Code 2 is handled only by getType.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint", 1);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint/#", 2);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint/trafficpointid/#", 3);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint/in_bounds", 4);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint/trafficpoint_type", 5);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints", "trafficpoint/trafficpoint_type/#", 6);
    }

    // Methods of content provider

    @Override
    public final String getType(final Uri uri)
    {
        // Every code other than 1 and 2, matched or not, yields null.
        switch (uriMatcher.match(uri)) {
            case 1:  return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints_trafficpoint";
            case 2:  return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints_trafficpoint";
            default: return null;
        }
    }

    @Override
    public final Uri insert(final Uri uri, final ContentValues values)
    {
        final long id;
        switch (uriMatcher.match(uri)) {
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that breaks a unique constraint
            // replaces the older row.
            case 1:  id = database.getWritableDatabase().insertWithOnConflict("trafficpoint", null, values, 5); break;
            case 5:  id = database.getWritableDatabase().insertWithOnConflict("trafficpoint_type", null, values, 5); break;
            default: throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
        }
        // A failed insert returns null and sends no notification.
        if (id == -1L) {
            return null;
        }
        final Context context = getContext();
        if (context != null) {
            // Type inserts also notify the points URI, since one URI covers both tables.
            context.getContentResolver().notifyChange(TrafficPointContract.CONTENT_URI, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public final boolean onCreate()
    {
        final Context context = getContext();
        if (context == null) {
            return false;
        }
        database = new TrafficPointDbHelper(context);
        return true;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOderString)
    {
        final Cursor cursor;
        switch (uriMatcher.match(uri)) {

            case 1:
                // A null PARAM_LIMIT is passed to SQLiteDatabase.query as no LIMIT clause.
                cursor = database.getReadableDatabase().query("trafficpoint", projection, selection, selectionArgs, null, null, sortOderString, uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case 3:
                try {
                    // The lookup matches the _data15 column, not _id. For example,
                    // trafficpoint/trafficpointid/42 binds "42" to "_data15 = ?".
                    cursor = database.getReadableDatabase().query("trafficpoint", projection, "_data15 = ?", new String[] {Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))}, null, null, null, null);
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 4:
                try {
                    // All four bounds must be present and numeric. A missing or non-numeric bound
                    // is rethrown as IllegalArgumentException.
                    cursor = database.queryPoints(projection,
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            selection, selectionArgs, sortOderString, uri.getQueryParameter("PARAM_LIMIT"));
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid param: "));
                }

            case 5:
                cursor = database.getReadableDatabase().query("trafficpoint_type", projection, selection, selectionArgs, null, null, sortOderString, uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case 6:
                try {
                    // The segment is parsed as an int and then widened. A value such as 3000000000
                    // therefore throws NumberFormatException and is reported as an invalid item,
                    // even though it fits in a long.
                    cursor = database.getReadableDatabase().query("trafficpoint_type", projection, "_data23 = ?", new String[] {Long.toString((long)Integer.parseInt(Objects.requireNonNull(uri.getLastPathSegment())))}, null, null, null, null);
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            default: throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
        }
        final Context context = getContext();
        if ((context != null) && (cursor != null)) {
            // Cursors for both tables watch the same CONTENT_URI.
            cursor.setNotificationUri(context.getContentResolver(), TrafficPointContract.CONTENT_URI);
        }
        return cursor;
    }

    /**
     * Code 1 updates by the caller's selection, and code 3 updates rows whose _data15 equals the
     * last path segment. Observers are notified only when a row changed.
     */
    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        final int rowsUpdated;
        final int uriType = uriMatcher.match(uri);
        if (uriType == 1) {
            rowsUpdated = database.getWritableDatabase().update("trafficpoint", values, selection, selectionArgs);
        }
        else {
            if (uriType == 3) {
                try {
                    // Only NullPointerException is caught here. A NumberFormatException from a bad
                    // segment propagates directly, but it is itself an IllegalArgumentException,
                    // so callers see the same type.
                    rowsUpdated = database.getWritableDatabase().update("trafficpoint", values, "_data15 = ?", new String[] {Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))});
                }
                catch (NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
                }
            }
            else {
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
            }
        }
        if (rowsUpdated > 0) {
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(TrafficPointContract.CONTENT_URI, null);
            }
        }
        return rowsUpdated;
    }

    @Override
    public final int bulkInsert(final Uri uri, final ContentValues[] values)
    {
        int numInserted = 0;
        if (uriMatcher.match(uri) == 1) {
            final SQLiteDatabase sqlDB = database.getWritableDatabase();
            try {
                // Rows are committed only when setTransactionSuccessful runs before
                // endTransaction. If an exception escapes the loop, the finally block rolls back
                // every row of the batch. A row that returns -1 is just not counted.
                sqlDB.beginTransaction();
                for (ContentValues cv : values) {
                    final long newID = sqlDB.insertWithOnConflict("trafficpoint", null, cv, 5);
                    if (-1 != newID) {
                        ++numInserted;
                    }
                }
                sqlDB.setTransactionSuccessful();
            }
            finally {
                sqlDB.endTransaction();
            }
        }
        else {
            // If no match then use the default implementation
            numInserted = super.bulkInsert(uri, values);
        }
        if (numInserted > 0) {
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(TrafficPointContract.CONTENT_URI, null);
            }
        }
        return numInserted;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        final int rowsDeleted;
        switch (uriMatcher.match(uri)) {

            case 1:
                // The selection is passed as given, so a null selection removes every point.
                rowsDeleted = database.getWritableDatabase().delete("trafficpoint", selection, selectionArgs);
                break;

            case 3:
                try {
                    // Only NullPointerException is caught. A NumberFormatException still reaches
                    // the caller as an IllegalArgumentException subtype.
                    rowsDeleted = database.getWritableDatabase().delete("trafficpoint", "_data15 = ?", new String[] {Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))});
                    break;
                }
                catch (NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
                }

            default: throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
        }
        if (rowsDeleted > 0) {
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(TrafficPointContract.CONTENT_URI, null);
            }
        }
        return rowsDeleted;
    }

}
