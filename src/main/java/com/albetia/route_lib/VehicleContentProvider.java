/*
 * Exposes two SQLite tables, "vehicle" and "vehicle_preload", through Android's ContentProvider
 * interface. Each entry point runs the incoming Uri through the static uriMatcher to get one of
 * four codes: the whole table or a single row by numeric id, for each of the two tables. It then
 * runs the SQL against the helper that onCreate builds. Queries register their cursor on
 * VehicleContract.VEHICLE_URI or VEHICLE_PRELOAD_URI, and writes that change at least one row
 * notify that same Uri, so open cursors learn to reload. Every other method uses dbHelper without
 * a null check, so onCreate must have succeeded first.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;
import app.route.VehicleContract;
import app.route.VehicleDbHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.Objects;

public class VehicleContentProvider extends ContentProvider {

    /**
     * Set only by onCreate. It stays null when onCreate returns false for lack of a Context.
     */
    public VehicleDbHelper dbHelper;

    /**
     * These codes must stay equal to the literal codes 1 to 4 passed to addURI below, because the
     * switch statements compare the result of uriMatcher.match against these constants.
     */
    private static final int ITEMS = 1;
    private static final int PRELOAD_ITEMS = 2;
    private static final int ITEM_BY_ID = 3;
    private static final int PRELOAD_ITEM_BY_ID = 4;

    public static final UriMatcher uriMatcher;
    static
    {
        // Any Uri that fits none of the four patterns matches as NO_MATCH, which lands in the
        // default branch of every switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.vehicles", "vehicle", 1);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.vehicles", "vehicle_preload", 2);
        // "#" matches only a run of digits, so "vehicle/42" maps to code 3 while "vehicle/abc"
        // falls to NO_MATCH.
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.vehicles", "vehicle/#", 3);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.vehicles", "vehicle_preload/#", 4);
    }

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        if(context == null) {
            return false;
        }

        // The helper is built on the application Context rather than the provider's own Context.
        dbHelper = new VehicleDbHelper(context.getApplicationContext(),
                "vehicle.db",
                null,
                2,
                1);

        return true;
    }

    /**
     * Whole-table Uris honour the caller's selection, arguments and sort order. By-id Uris replace
     * the selection with the id from the path and drop sortOrder.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        boolean allRowChange;

        switch(uriMatcher.match(uri))
        {
            case ITEMS:
                allRowChange = true;
                // The optional PARAM_LIMIT query parameter becomes the SQL LIMIT. For example,
                // "vehicle?PARAM_LIMIT=10" returns at most ten rows, and an absent parameter
                // yields null, which means no limit.
                cursor = dbHelper.getReadableDatabase().query("vehicle",
                        projection,
                        selection,
                        selectionArgs,
                        null, null, sortOrder,
                        uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case PRELOAD_ITEMS:
                allRowChange = false;
                cursor = dbHelper.getReadableDatabase().query("vehicle_preload",
                        projection,
                        selection,
                        selectionArgs,
                        null, null, sortOrder,
                        uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case ITEM_BY_ID:
            {
                allRowChange = true;
                try {
                    // The "#" pattern already limits the segment to digits, so the parse fails
                    // only on overflow. For example, "vehicle/99999999999999999999" matches code
                    // 3, but parseLong throws, and the catch turns that into
                    // IllegalArgumentException.
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    cursor = dbHelper.getReadableDatabase().query("vehicle",
                            projection,
                            "_id = ?",
                            new String[]{Long.toString(id)},
                            null, null, null, null);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            }

            case PRELOAD_ITEM_BY_ID:
            {
                allRowChange = false;
                try {
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    cursor = dbHelper.getReadableDatabase().query("vehicle_preload",
                            projection,
                            "_id = ?",
                            new String[] { Long.toString(id) },
                            null, null, null, null);
                } catch (NumberFormatException | NullPointerException ex) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            }

            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
        }

        // The notification Uri is chosen by table, not by the queried Uri. A single-row cursor
        // therefore also refreshes when any row of its table changes.
        if(cursor != null)
        {
            Context context = getContext();
            if(context != null)
            {
                cursor.setNotificationUri(context.getContentResolver(),
                        allRowChange ? VehicleContract.VEHICLE_URI : VehicleContract.VEHICLE_PRELOAD_URI);
            }
        }

        return cursor;
    }

    /**
     * The "dir" MIME prefix marks the multi-row Uris and the "item" prefix marks the single-row
     * ones. Unmatched Uris return null instead of throwing.
     */
    @Override
    public final String getType(Uri uri) {
        switch(uriMatcher.match(uri)) {
            case ITEMS:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.vehicles_vehicle";
            case PRELOAD_ITEMS:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.vehicles_vehicle_preload";
            case ITEM_BY_ID:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.vehicles_vehicle";
            case PRELOAD_ITEM_BY_ID:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.vehicles_vehicle_preload";
            default:
                return null;
        }
    }

    /**
     * Only the whole-table Uris accept inserts. A by-id Uri falls to the default branch and
     * throws.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        long id;
        boolean isPreloadTable;

        switch(uriMatcher.match(uri))
        {
            case ITEMS:
            {
                isPreloadTable = false;
                if(contentValues == null) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "contentValues is null: "));
                }
                long now = System.currentTimeMillis();
                // The caller's _id is discarded so SQLite assigns the row id itself.
                contentValues.remove("_id");
                // Both timestamp columns get the same insert time in milliseconds, overwriting any
                // value the caller supplied.
                contentValues.put("_vdata2", Long.valueOf(now));
                contentValues.put("_data24", Long.valueOf(now));
                // SQLiteDatabase.insert returns -1 when the row cannot be written.
                id = dbHelper.getWritableDatabase().insert("vehicle", null, contentValues);
                break;
            }
            case PRELOAD_ITEMS:
            {
                isPreloadTable = true;
                if(contentValues == null) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "contentValues is null: "));
                }
                long now = System.currentTimeMillis();
                contentValues.remove("_id");
                contentValues.put("_vdata2", Long.valueOf(now));
                contentValues.put("_data24", Long.valueOf(now));
                // 5 = replace on conflict
                id = dbHelper.getWritableDatabase().insertWithOnConflict("vehicle_preload", null, contentValues, 5);
                break;
            }
            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
        }

        // A -1 id skips the notification, but it is still appended to the returned Uri, for
        // example "vehicle/-1".
        if(id != -1) {
            Context context = getContext();
            if (context != null) {
                // Notify cursors subscribed to updates of this table
                context.getContentResolver().notifyChange(isPreloadTable ? VehicleContract.VEHICLE_PRELOAD_URI : VehicleContract.VEHICLE_URI, null);
            }
        }

        // The new id is appended to the request Uri, so inserting through "vehicle" with id 5
        // yields "vehicle/5". That result matches the ITEM_BY_ID pattern for later calls.
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Only single-row Uris can be updated, and the selection arguments are ignored. The id from
     * the path and the values are handed to the helper's per-table method, whose return value is
     * taken as the count of changed rows.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        boolean isPreloadTable;

        switch(uriMatcher.match(uri)) {
            case ITEM_BY_ID:
                isPreloadTable = false;
                if (values == null) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "contentValues is null: "));
                }
                try {
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    // The helper receives the same ContentValues object the caller passed in.
                    rowsUpdated = dbHelper.updateVehicle(id, values);
                }
                catch (NumberFormatException | NullPointerException ex)
                {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;

            case PRELOAD_ITEM_BY_ID:
                isPreloadTable = true;
                if (values == null) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "contentValues is null: "));
                }
                try {
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    rowsUpdated = dbHelper.updatePreload(id, values);
                }
                catch (NumberFormatException | NullPointerException ex)
                {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;

            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
        }

        // A zero count, such as an id with no matching row, leaves observers unnotified.
        if(rowsUpdated > 0) {
            // Notify the cursors that listen on this table that an item has been updated
            Context context = getContext();
            if(context != null) {
                // Only generate notifications if there had been a row updated.
                context.getContentResolver().notifyChange(isPreloadTable ? VehicleContract.VEHICLE_PRELOAD_URI : VehicleContract.VEHICLE_URI, null);
            }
        }

        return rowsUpdated;
    }

    /**
     * Whole-table Uris delete by the caller's selection. Single-row Uris ignore it and delete by
     * the id from the path.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        // The flag starts false, so a branch that does not set it notifies the preload Uri.
        boolean allRowChange = false;

        switch (uriMatcher.match(uri)) {
            case ITEMS:
                allRowChange = true;
                rowsDeleted = dbHelper.getWritableDatabase().delete("vehicle",
                        selection == null ? "1" : selection, selectionArgs);
                break;

            case PRELOAD_ITEMS:
                allRowChange = false;
                rowsDeleted = dbHelper.getWritableDatabase().delete("vehicle_preload",
                        selection == null ? "1" : selection, selectionArgs);
                break;

            case ITEM_BY_ID:
                try {
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    rowsDeleted = dbHelper.getWritableDatabase().delete("vehicle",
                            "_id = ?", new String[] { Long.toString(id) });
                }
                catch (NumberFormatException | NullPointerException ex)
                {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                // The flag is set only after the delete succeeds, and a failed parse throws before
                // reaching this line.
                allRowChange = true;
                break;

            case PRELOAD_ITEM_BY_ID:
                try {
                    long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    rowsDeleted = dbHelper.getWritableDatabase().delete("vehicle_preload",
                            "_id = ?", new String[] { Long.toString(id) });
                }
                catch (NumberFormatException | NullPointerException ex)
                {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;

            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
        }

        // Observers are told of a change only when the delete actually removed something.
        if(rowsDeleted > 0) {
            Context context = getContext();

            if(context != null) {
                // Single-row deletes notify the table-level Uri, so every cursor on that table
                // refreshes, not just those tied to the deleted id.
                context.getContentResolver().notifyChange(allRowChange ? VehicleContract.VEHICLE_URI : VehicleContract.VEHICLE_PRELOAD_URI, null);
            }
        }

        return rowsDeleted;
    }
}
