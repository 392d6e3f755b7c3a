/*
 * Exposes the firebasemessaging SQLite table through a content provider that answers three URI
 * forms: the whole table, one row by numeric id, and rows whose `_data96` column is NULL. onCreate
 * builds the database helper that every other method reads or writes through, so no query, insert
 * or update can work until it has returned true. Reads attach the contract-wide notification URI
 * to the returned cursor. Successful inserts and updates call notifyChange on that same URI, so
 * open cursors are told to refresh after a write. Delete is rejected for every URI, and update
 * accepts only the single-row form.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.route.FirebaseMessagingContract;
import app.route.VehicleDbHelper;

import java.util.Objects;

public class FirebaseMessagingContentProvider extends ContentProvider {
    /**
     * Maps the three paths under the provider authority to codes 1 (table), 2 (row id) and 3
     * (unread). -1 is UriMatcher's no-match value, so any other URI falls into each method's
     * default branch. The # wildcard matches only digits, so query_unread never collides with the
     * row form.
     */
    public static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging",
                           "firebasemessaging",
                           1);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging",
                           "firebasemessaging/#",
                           2);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging",
                           "firebasemessaging/query_unread",
                           3);
    }

    /**
     * Database Helper
     */
    public VehicleDbHelper dbHelper;

    /**
     * Returns false when no context is available, and dbHelper then stays null.
     */
    @Override
    public final boolean onCreate () {
        Context context = getContext ();
        if ((context == null))
            return false;

        dbHelper = new VehicleDbHelper (context.getApplicationContext (),
                                        "firebasemessaging.db",
                                        null,
                                        1,
                                        0);

        return true;
    }

    @Override
    public final Cursor query (final Uri uri,
                               final String[] projection,
                               final String selection,
                               final String[] selectionArgs,
                               final String sortOrder) {

        // An optional row cap from the PARAM_LIMIT query parameter, passed as the LIMIT in every
        // query branch; when the parameter is absent it is null and no limit applies.
        final String limit = uri.getQueryParameter ("PARAM_LIMIT");

        Cursor cursor;
        switch (uriMatcher.match (uri)) {
            case 1:
                cursor = dbHelper.getReadableDatabase ()
                                 .query ("firebasemessaging",
                                         projection,
                                         selection,
                                         selectionArgs,
                                         null,
                                         null,
                                         sortOrder,
                                         limit);
                break;
            case 2:
                try {
                    // The last path segment is the numeric id. A missing segment makes
                    // requireNonNull throw and a non-numeric one makes parseLong throw; both
                    // become the IllegalArgumentException below.
                    final long itemId = Long.parseLong (Objects.requireNonNull (uri.getLastPathSegment ()));

                    final String where;
                    final String[] whereArgs;
                    // The id test is ANDed onto any caller selection and its argument is appended
                    // last, matching the placeholder order. Example: selection "read = ?" with
                    // args {"0"} on .../firebasemessaging/42 becomes "(read = ?) AND (`_id` = ?)"
                    // with args {"0", "42"}.
                    if (TextUtils.isEmpty (selection)) {
                        where = "`_id` = ?";

                        whereArgs = new String[]{Long.toString (itemId)};
                    }
                    else {
                        where =
                                '(' + selection + ") AND (`_id` = ?)";

                        // A selection given without arguments gets only the id argument, so that
                        // selection must carry no placeholders of its own.
                        if ((selectionArgs == null) || (selectionArgs.length == 0)) {
                            whereArgs = new String[]{Long.toString (itemId)};
                        }
                        else {
                            whereArgs = new String[selectionArgs.length + 1];

                            System.arraycopy (selectionArgs, 0, whereArgs, 0, selectionArgs.length);

                            whereArgs[selectionArgs.length] = Long.toString (itemId);
                        }
                    }

                    cursor = dbHelper.getReadableDatabase ()
                                     .query ("firebasemessaging",
                                             projection,
                                             where,
                                             whereArgs,
                                             null,
                                             null,
                                             sortOrder,
                                             limit);
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException (UiHelpers.concatUri (uri, "invalid item: "));
                }
                break;
            case 3:
                // Unread rows are those whose `_data96` column is NULL. The caller's selectionArgs
                // pass through unchanged because this condition adds no placeholder.
                final String unread = "`_data96`";

                final String where =
                        TextUtils.isEmpty (selection) ? unread + " IS NULL" : '(' + selection + ") AND (" + unread + " IS NULL)";

                cursor = dbHelper.getReadableDatabase ()
                                 .query ("firebasemessaging",
                                         projection,
                                         where,
                                         selectionArgs,
                                         null,
                                         null,
                                         sortOrder,
                                         limit);
                break;
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported query for: "));
        }

        // Set up notification URI for the resulting Cursor.
        final Context context = getContext ();
        // The notification URI is the contract-wide one, not the request URI, so one notifyChange
        // reaches table, row and unread cursors alike.
        if (context != null)
            cursor.setNotificationUri (context.getContentResolver (), FirebaseMessagingContract.CONTENT_URI);

        return cursor;
    }

    /**
     * Only the table and single-row URIs report a MIME type; the unread URI and unknown URIs
     * return null.
     */
    @Override
    public final String getType (final Uri uri) {
        switch (uriMatcher.match (uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging_firebasemessaging";
            case 2:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.firebasemessaging_firebasemessaging";
            case 3:
            default:
                // Unknown URI
                return null;
        }
    }

    @Override
    public final Uri insert (final Uri uri, final ContentValues values) {
        final long itemId;

        // Only the table URI accepts inserts. The new id is appended to the request URI, so id 7
        // gives .../firebasemessaging/7.
        switch (uriMatcher.match (uri)) {
            case 1:
                itemId = dbHelper.getWritableDatabase ()
                                 .insert ("firebasemessaging",
                                          null,
                                          values);

                // The insert returns -1 on failure, so observers are notified only when a row was
                // actually added.
                if (itemId != -1) {
                    // Notify any observers of the change in the data set.
                    final Context context = getContext ();
                    if (context != null)
                        context.getContentResolver ()
                               .notifyChange (FirebaseMessagingContract.CONTENT_URI, null);
                }
                break;
            case 2:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported insert for: "));
        }

        // Return the URI of the inserted row (id -1 if the insert failed).
        return ContentUris.withAppendedId (uri, itemId);
    }

    /**
     * Rejects every URI, including unmatched ones, so rows cannot be removed through this
     * provider.
     */
    @Override
    public final int delete (final Uri uri, final String selection, final String[] selectionArgs) {
        switch (uriMatcher.match (uri)) {
            case 1:
            case 2:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported delete for: "));
        }
    }

    @Override
    public final int update (final Uri uri,
                             final ContentValues changes,
                             final String selection,
                             final String[] selectionArgs) {
        final int count;
        // Updates are allowed only on the single-row URI. The id from the path becomes the only
        // WHERE condition, and any caller selection and selectionArgs are ignored.
        switch (uriMatcher.match (uri)) {
            case 1:
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported update for: "));
            case 2:
                try {
                    final long itemId = Long.parseLong (Objects.requireNonNull (uri.getLastPathSegment ()));

                    count = dbHelper.getWritableDatabase ()
                                    .update ("firebasemessaging",
                                             changes,
                                             "`_id` = ?",
                                             new String[]{Long.toString (itemId)});
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException (UiHelpers.concatUri (uri, "invalid item: "));
                }
                break;
            case 3:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported update for: "));
        }

        // Observers are notified only when at least one row changed. An id that matches no row
        // returns 0 without an error.
        if (count > 0) {
            // Notify any observers of the change in the data set.
            final Context context = getContext ();
            if (context != null)
                context.getContentResolver ()
                       .notifyChange (FirebaseMessagingContract.CONTENT_URI, null);
        }

        return count;
    }
}
