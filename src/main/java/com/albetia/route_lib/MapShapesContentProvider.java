/*
 * Exposes map shape circles and restrictions through content provider URIs, and routes each call
 * by the code the static UriMatcher assigns to its path. Circles can be inserted with a derived
 * bounding box, deleted by selection or by id, and queried whole, by id or inside a
 * latitude/longitude box. Restrictions can be deleted, queried inside a box, fetched with route
 * and vehicle options, or counted. The data methods all go through the MapShapeDb built in
 * onCreate. Changed rows notify the table's contract URI, and queries register that URI on the
 * returned cursor so observers reload.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import com.albetia.route_lib.model.Vehicle;

import app.route.MapShapeDb;
import app.route.MapShapesContract;

import app.util.Checksums;

import app.geo.GeoUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MapShapesContentProvider extends ContentProvider {

    // Variables
    public static final UriMatcher uriMatcher;
    /**
     * Set only by onCreate, and stays null when onCreate finds no Context.
     */
    public MapShapeDb database;

    // Block of statics
    static
    {
        // A URI whose path is not registered matches -1, which lands in the default branch of each
        // method.
        uriMatcher = new UriMatcher(-1);
        // A "#" segment matches only digits, so "mapshapescircles/in_bounds" gets code 5 and not
        // code 4. Codes 1, 2 and 7 are handled only by getType.
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapes", 1);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapes/#", 2);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapescircles", 3);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapescircles/#", 4);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapescircles/in_bounds", 5);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapesrestrictions", 6);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapesrestrictions/#", 7);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapesrestrictions/in_bounds", 8);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapesrestrictions/from_server", 9);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes", "mapshapesrestrictions/count", 10);
    }

    // Methods of content provider

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        // Returns the number of removed rows. Observers are notified only when that number is
        // above zero.
        final int uriType = uriMatcher.match(uri);
        Uri uri2;
        final int rowsDeleted;
        switch (uriType) {

            case 3:
                // A null selection would not report the number of deleted rows, so "1" is used instead
                rowsDeleted = database.getWritableDatabase().delete("mapshapescircles", selection == null ? "1" : selection, selectionArgs);
                uri2 = MapShapesContract.CIRCLES_URI;
                break;

            case 4:
                try {
                    // The last segment is parsed and re-formatted so that only a valid long is
                    // bound as the argument. A segment that is missing, or too large for a long
                    // such as 99999999999999999999, becomes an IllegalArgumentException.
                    rowsDeleted = database.getWritableDatabase().delete("mapshapescircles", "_id = ?", new String[] {Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))});
                    uri2 = MapShapesContract.CIRCLES_URI;
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 6:
                rowsDeleted = database.getWritableDatabase().delete("mapshapesrestrictions", selection == null ? "1" : selection, selectionArgs);
                uri2 = MapShapesContract.RESTRICTIONS_URI;
                break;

            default: throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
        }
        if (rowsDeleted > 0) {
            final Context context = getContext();
            if ((context != null) && (uri2 != null)) {
                context.getContentResolver().notifyChange(uri2, null);
            }
        }
        return rowsDeleted;
    }

    /**
     * Returns the MIME or vendor-specific type of the data at the given
     * content URI.
     */
    @Override
    public final String getType(final Uri uri)
    {
        // Null is returned both for unknown URIs and for matched codes that have no type here,
        // namely 5, 8, 9 and 10.
        switch (uriMatcher.match(uri)) {
            case 1:  return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapes";
            case 2:  return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapes";
            case 3:  return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapescircles";
            case 4:  return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapescircles";
            case 6:  return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapesrestrictions";
            case 7:  return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes_mapshapesrestrictions";
            default: return null;
        }
    }

    /**
     * Only the circles URI (code 3) is accepted. Null is returned when a required field is missing
     * or SQLite rejects the row.
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues values)
    {
        final long id;
        final Uri uri2;
        final int uriType = uriMatcher.match(uri);
        if (uriType == 3) {
            // The copy keeps the caller's ContentValues unchanged while keys are removed and
            // added.
            final ContentValues circleValues = new ContentValues(values);
            final Double latitude = circleValues.getAsDouble("_data1");
            final Double longitude = circleValues.getAsDouble("_data2");
            final Float radius = circleValues.getAsFloat("_data26");
            // getAsDouble and getAsFloat give null for a missing or non-convertible value, so all
            // three of _data1, _data2 and _data26 must be usable for a row to be written.
            if ((latitude != null) && (longitude != null) && (radius != null)) {
                // Removing any caller-supplied _id lets SQLite assign the row id.
                circleValues.remove("_id");
                // The checksum input joins the three values as text. For example, latitude 51.5,
                // longitude -0.1 and radius 100.0 give "51.5-0.1100.0".
                circleValues.put("_data19", Checksums.compute("" + latitude + longitude + radius));
                circleValues.put("_data24", Long.valueOf(System.currentTimeMillis()));
                // Bounding box of the circle: points at bearings 0, 90, 180 and 270 degrees
                final double[] point = new double[2];
                // The single point array is overwritten by each call, so each value is read
                // immediately after its call. Index 0 goes to a key paired with latitude
                // (_data1*), and index 1 to a key paired with longitude (_data2*).
                GeoUtils.destinationPoint(latitude, longitude, 0.0F, radius, point);
                circleValues.put("_data1b", Double.valueOf(point[0]));
                GeoUtils.destinationPoint(latitude, longitude, 90.0F, radius, point);
                circleValues.put("_data2b", Double.valueOf(point[1]));
                GeoUtils.destinationPoint(latitude, longitude, 180.0F, radius, point);
                circleValues.put("_data1c", Double.valueOf(point[0]));
                GeoUtils.destinationPoint(latitude, longitude, 270.0F, radius, point);
                circleValues.put("_data2c", Double.valueOf(point[1]));
                // 5 is SQLiteDatabase.CONFLICT_REPLACE: a row that breaks a unique constraint
                // replaces the existing one. The call returns -1 on failure.
                id = database.getWritableDatabase().insertWithOnConflict("mapshapescircles", null, circleValues, 5);
            }
            else {
                id = -1L;
            }
            uri2 = MapShapesContract.CIRCLES_URI;
        }
        else {
            throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
        }
        if (id == -1) {
            return null;
        }
        final Context context = getContext();
        if ((context != null) && (uri2 != null)) {
            context.getContentResolver().notifyChange(uri2, null);
        }
        // The new row id is appended to the incoming URI, not to CIRCLES_URI.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public final boolean onCreate()
    {
        final Context context = getContext();
        if (context == null) {
            return false;
        }
        database = new MapShapeDb(context);
        return true;
    }

    /**
     * Each branch chooses both the cursor and the URI it watches. Malformed ids or parameters
     * surface as IllegalArgumentException.
     */
    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrderString)
    {
        final Cursor cursor;
        final Uri uri2;
        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case 3:
                // The row limit comes from the PARAM_LIMIT query parameter of the URI.
                cursor = database.queryCircles(projection, selection, selectionArgs, sortOrderString, uri.getQueryParameter("PARAM_LIMIT"));
                uri2 = MapShapesContract.CIRCLES_URI;
                break;

            case 4:
                try {
                    // The by-id lookup ignores the caller's selection and sort order.
                    cursor = database.queryCircles(projection, "_id = ?", new String[] {Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))}, null, null);
                    uri2 = MapShapesContract.CIRCLES_URI;
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 5:
                try {
                    // All four bounds must be present and numeric, for example
                    // ?PARAM_SOUTH=-34&PARAM_WEST=150&PARAM_NORTH=-33&PARAM_EAST=151. A missing
                    // bound throws NullPointerException from requireNonNull and a bad number
                    // throws NumberFormatException; both are rethrown as IllegalArgumentException.
                    cursor = database.queryCirclesInBounds(projection,
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            selection, selectionArgs, sortOrderString, uri.getQueryParameter("PARAM_LIMIT"));
                    uri2 = MapShapesContract.CIRCLES_URI;
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 8:
                try {
                    cursor = database.queryRestrictions(projection,
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            selection, selectionArgs, sortOrderString, uri.getQueryParameter("PARAM_LIMIT"));
                    uri2 = MapShapesContract.RESTRICTIONS_URI;
                    break;
                }
                catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 9:
                try {
                    // All ten parameters are required, and the vehicle is a JSON object turned
                    // into a Vehicle through its builder. The caller's projection, selection,
                    // arguments and sort order are not used on this path.
                    cursor = database.fetchRestrictions(
                            Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("PARAM_ROUTE_TYPE"))),
                            Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("PARAM_AVOID_TOLLS"))),
                            Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("PARAM_AVOID_TUNNELS"))),
                            Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("PARAM_AVOID_WEIGH_STATIONS"))),
                            Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("PARAM_AVOID_BORDER_CROSSINGS"))),
                            Vehicle.fromJson(new JSONObject(Objects.requireNonNull(uri.getQueryParameter("PARAM_VEHICLE")))).build(),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))));
                    uri2 = MapShapesContract.RESTRICTIONS_URI;
                    break;
                }
                catch (NumberFormatException | NullPointerException | JSONException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }

            case 10:
                // Returns one row with one "count" column that holds the number of rows in the
                // restrictions table, whatever projection or selection was passed.
                cursor = new MatrixCursor(new String[] {"count"});
                //noinspection ConstantConditions
                ((MatrixCursor)cursor).addRow(new Long[] {DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "mapshapesrestrictions")});
                uri2 = MapShapesContract.RESTRICTIONS_URI;
                break;

            default: throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
        }
        final Context context = getContext();
        // A null cursor from the database helper is returned without a notification URI.
        if ((context != null) && (uri2 != null) && (cursor != null)) {
            cursor.setNotificationUri(context.getContentResolver(), uri2);
            // Restrictions fetched from the server also notify the observers
            if (9 == uriType) {
                context.getContentResolver().notifyChange(uri2, null);
            }
        }
        return cursor;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        // Every update throws, whatever the URI.
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
    }

}
