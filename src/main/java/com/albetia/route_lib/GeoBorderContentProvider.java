/*
 * Serves read-only geographic lookups through a content provider with two working query forms. One
 * passes a latitude and longitude to the border database helper; the other asks a remote service
 * for the zipcode, city, state and time zone of a point. Both read their coordinates from URI
 * query parameters and turn missing or malformed values into IllegalArgumentException. The table
 * and row URIs only report MIME types, and insert, delete and update reject every URI.
 * lookupZipcode is static, so it can also be called directly with a preferred host.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.map.HttpFetcher;

import app.route.RouteGeoDatabase;
import app.route.GeoBorderColumns;

import java.util.Objects;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoBorderContentProvider extends ContentProvider {
    /**
     * Codes 1 and 2 are used only by getType; codes 3 and 4 are the two queries. Unmatched URIs
     * give -1 and fall into the default branches.
     */
    public static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher (-1);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.geoborders",
                           "geoborder",
                           1);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.geoborders",
                           "geoborder/#",
                           2);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.geoborders",
                           "geoborder/query_position_in_bounds",
                           3);
        uriMatcher.addURI ("com.albetia.smarttruckroute4.au.route_lib.provider.geoborders",
                           "geoborder/query_zipcode_from_server",
                           4);
    }

    /**
     * Database Helper
     */
    public RouteGeoDatabase geoBorderHelper;

    /**
     * Without a context the helper is never built and stays null.
     */
    @Override
    public final boolean onCreate () {
        final Context context = getContext ();
        if (context == null)
            return false;

        geoBorderHelper = new RouteGeoDatabase (context, 0);

        return true;
    }

    @Override
    public final Cursor query (final Uri uri,
                               final String[] projection,
                               final String selection,
                               final String[] selectionArgs,
                               final String sortOrder) {

        final Cursor cursor;
        switch (uriMatcher.match (uri)) {
            // Both coordinates are required: a missing parameter trips requireNonNull and an
            // unparsable one trips parseDouble, and either becomes IllegalArgumentException.
            // Selection, arguments and sort order go to the helper unchanged.
            case 3:
                try {
                    cursor = geoBorderHelper.queryGeoBorders (projection,
                                                              Double.parseDouble (Objects.requireNonNull (uri.getQueryParameter (
                                                                      "PARAM_LATITUDE"))),
                                                              Double.parseDouble (Objects.requireNonNull (uri.getQueryParameter (
                                                                      "PARAM_LONGITUDE"))),
                                                              selection,
                                                              selectionArgs,
                                                              sortOrder);
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException (UiHelpers.concatUri (uri, "invalid param: "));
                }
                break;
            // No preferred host is passed, so only the two default endpoints are added. If
            // PARAM_SERIAL is absent, it is passed on as null.
            case 4:
                try {
                    cursor = lookupZipcode (Double.parseDouble (Objects.requireNonNull (uri.getQueryParameter (
                            "PARAM_LATITUDE"))),
                                            Double.parseDouble (Objects.requireNonNull (uri.getQueryParameter (
                                                    "PARAM_LONGITUDE"))),
                                            uri.getQueryParameter ("PARAM_SERIAL"),
                                            null);
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException (UiHelpers.concatUri (uri, "invalid param: "));
                }
                break;
            // Plain table and row queries are rejected even though getType describes them.
            case 2:
            case 1:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported query for: "));
        }

        // Set up notification URI for the resulting Cursor.
        final Context context = getContext ();
        if (context != null)
            cursor.setNotificationUri (context.getContentResolver (), GeoBorderColumns.geoBorderUri);

        return cursor;
    }

    /**
     * The two query URIs and unknown URIs have no MIME type and return null.
     */
    @Override
    public final String getType (final Uri uri) {
        switch (uriMatcher.match (uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.geoborders_geoborder";
            case 2:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.geoborders_geoborder";
            case 3:
            case 4:
            default:
                // Unknown URI
                return null;
        }
    }

    /**
     * Every URI is rejected, so the provider offers no way to add rows.
     */
    @Override
    public final Uri insert (final Uri uri, final ContentValues values) {
        switch (uriMatcher.match (uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported insert for: "));
        }
    }

    @Override
    public final int delete (final Uri uri, final String selection, final String[] selectionArgs) {
        switch (uriMatcher.match (uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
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
        switch (uriMatcher.match (uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                // Unknown URI
                throw new IllegalArgumentException (UiHelpers.concatUri (uri, "unsupported update for: "));
        }
    }

    /**
     * Builds a cursor with at most one row: the input latitude and longitude, then the zipcode,
     * city, state and timezone_id strings from the server's result object, in the column order
     * declared below. A failed request, a JSON error, a code other than 200 or a null result each
     * leave the cursor empty.
     */
    public static MatrixCursor lookupZipcode (double latitude, double longitude, String serial, String host) {
        final MatrixCursor matrixCursor = new MatrixCursor (new String[]{
                "_data1",
                "_data2",
                "_data11",
                "_data9",
                "_data10",
                "_data400"
        });

        final HttpFetcher httpFetcher = new HttpFetcher ();

        // The given host is tried first, then the default hosts not already listed
        if (host != null) {
            // The list only ever holds the given host, so the checks below just skip a default
            // endpoint equal to it and avoid adding that URL twice.
            final ArrayList<String> hosts = new ArrayList<> ();
            hosts.add (host);

            httpFetcher.addUrl ("https://" + host + "/places/zipcode/get_zipcode.php");

            if (!hosts.contains ("alpha.host-one.example"))
                httpFetcher.addUrl ("https://alpha.host-one.example/places/zipcode/get_zipcode.php");

            if (!hosts.contains ("beta.host-two.example"))
                httpFetcher.addUrl ("https://beta.host-two.example/places/zipcode/get_zipcode.php");
        } else {
            httpFetcher.addUrl ("https://alpha.host-one.example/places/zipcode/get_zipcode.php");

            httpFetcher.addUrl ("https://beta.host-two.example/places/zipcode/get_zipcode.php");
        }

        // The connect timeout is far shorter than the read timeout, so failing to connect gives up
        // sooner than waiting on a slow reply.
        httpFetcher.post = true;
        httpFetcher.connectTimeout = 500;
        httpFetcher.readTimeout = 6000;
        httpFetcher.doInput = true;

        httpFetcher.addParam ("serial", serial);
        httpFetcher.addParam ("latitude", Double.toString (latitude));
        httpFetcher.addParam ("longitude", Double.toString (longitude));

        if (httpFetcher.execute ())
            try {
                JSONObject rootJsonObject = new JSONObject (httpFetcher.getText ());

                // The body's code field is a string compared numerically with 200, and a null
                // result counts as no match. Example: {"code":"200","result":{...}} adds one row,
                // while code "404" or a null result leaves the cursor empty.
                if (Integer.parseInt (rootJsonObject.getString ("code")) == HttpURLConnection.HTTP_OK &&
                        !rootJsonObject.isNull ("result")) {
                    JSONObject resultJsonObject = rootJsonObject.getJSONObject ("result");
                    // The first two columns hold the coordinates that were sent, not any that the
                    // server returns.
                    matrixCursor.newRow ()
                                .add (latitude)
                                .add (longitude)
                                .add (resultJsonObject.getString ("zipcode"))
                                .add (resultJsonObject.getString ("city"))
                                .add (resultJsonObject.getString ("state"))
                                .add (resultJsonObject.getString ("timezone_id"));
                }
            }
            catch (JSONException ignore) {
            }

        // The cursor is still empty here when execute returned false or a JSONException was
        // swallowed.
        return matrixCursor;
    }
}
