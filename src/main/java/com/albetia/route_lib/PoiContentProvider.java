/*
 * Serves a local POI SQLite store through a content provider, sending each request URI through the
 * static matcher either to a PoiDatabase call or to an HTTP exchange with three endpoint URLs. A
 * category insert downloads that category's file, streams its JSON array into the poi table inside
 * one transaction, then writes the category row. A single-item insert or a server-id query
 * refreshes one POI's extended fields from the server and writes them back locally. Updates clear
 * and re-set the _data28 flag for route corridors or a bounds box, or set per-type _data27 values.
 * The database field is assigned only in onCreate, and the other methods use it without a null
 * check.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import app.map.HttpFetcher;

import com.albetia.route_lib.model.LatLonBounds;

import app.route.RouteRepository;
import app.route.DownloadTask;
import route.ProgressInputStream;
import app.route.PoiDatabase;
import app.route.PoiContract;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.map.util.GpsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database provider for POIs
 * @see PoiDatabase
 */
public class PoiContentProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. query, insert and update each switch on them and throw
     * IllegalArgumentException for a code their switch lacks, while getType returns null instead.
     */
    private static final int URI_POIS = 1;
    private static final int URI_POIS_ITEM = 2;
    private static final int URI_POIID_ITEM = 3;
    private static final int URI_SERVERID_ITEM = 4;
    private static final int URI_POIS_IN_BOUNDS = 5;
    private static final int URI_POI_ITEM_TYPE = 6;
    private static final int URI_POIS_CORRIDOR = 7;
    private static final int URI_POIS_SEARCH = 8;
    private static final int URI_CATEGORIES = 9;
    private static final int URI_CATEGORIES_ITEM = 10;

    /**
     * Static and shared by every instance. "#" matches one numeric segment and "*" any text, so
     * poi/storeid/12/abc yields URI_POIS_SEARCH, and poi/poiid/5 cannot match poi/# because
     * "poiid" is not numeric.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Every pattern uses the same authority, so a URI with any other authority gets
        // UriMatcher.NO_MATCH and reaches the default branch of each switch.
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi", URI_POIS);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/#", URI_POIS_ITEM);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/poiid/#", URI_POIID_ITEM);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/poiid_server/#", URI_SERVERID_ITEM);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/in_bounds", URI_POIS_IN_BOUNDS);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/type/#", URI_POI_ITEM_TYPE);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/corridor", URI_POIS_CORRIDOR);
        // The store number becomes path segment 2 and the search text segment 3, which is what
        // query reads back from getPathSegments.
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi/storeid/#/*", URI_POIS_SEARCH);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi_category", URI_CATEGORIES);
        uriMatcher.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.pois", "poi_category/#", URI_CATEGORIES_ITEM);
    }

    /** provides database connections */
    public PoiDatabase database;

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * A MIME type is given only for the poi list and a single poi row; poiid, server-id, category
     * and every other match return null.
     */
    @Override
    public final String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case URI_POIS:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.pois_poi";
            case URI_POIS_ITEM:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.pois_poi";
            default:
                return null;
        }
    }

    /**
     * Only two codes are accepted. URI_CATEGORIES downloads and imports a whole category, then
     * stores the category row. URI_POIID_ITEM refreshes one POI from the server when its refresh
     * time is missing or stale. Any other code throws. The result is the request URI with the new
     * row id appended, or null when nothing was stored.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {

        // -1 is the failure sentinel for both branches. Each path must assign it before its break,
        // because it is read after the switch.
        long rowId;

        switch (uriMatcher.match(uri)) {
            case URI_CATEGORIES:
                // Without PARAM_SERIAL nothing is fetched and the insert returns null.
                String serverId = uri.getQueryParameter("PARAM_SERIAL");
                // The request uses POST with a 500 ms connect timeout and a 6000 ms read timeout.
                // The serial and the type are its two parameters.
                HttpFetcher httpFetcher = new HttpFetcher();
                httpFetcher.addUrl("https://primary.poi-host.example/places/client_updates/get_poi.php");
                httpFetcher.addUrl("https://secondary.poi-host.example/places/client_updates/get_poi.php");
                httpFetcher.addUrl("https://tertiary.poi-host.example/places/client_updates/get_poi.php");
                httpFetcher.post = true;
                httpFetcher.connectTimeout = 500;
                httpFetcher.readTimeout = 6000;
                httpFetcher.doInput = true;
                if (serverId != null) {
                    httpFetcher.addParam("serial", serverId);
                } else {
                    rowId = -1L;
                    break;
                }
                // The category must arrive in values under _data23 as an integer; a missing key,
                // or a value getAsInteger cannot convert, ends the insert with null. The number
                // also names both cache files: category 42 uses 42.poi and 42.gz.
                Integer category = values.containsKey("_data23")
                        ? values.getAsInteger("_data23")
                        : null;
                if (category == null) {
                    rowId = -1L;
                    break;
                } else {
                    // The same _data23 value is sent as text, so the server's type parameter
                    // always equals the number used for the file names.
                    httpFetcher.addParam("type", values.getAsString("_data23"));
                }
                // The cache directory needs a context, and getContext is null until the provider
                // is attached.
                Context nullable = getContext();
                if (nullable == null) {
                    rowId = -1L;
                    break;
                }
                File poiFile = new File(nullable.getCacheDir(), category + ".poi");
                File gzFile = new File(nullable.getCacheDir(), category + ".gz");
                // The finally deletes both cache files on every exit from this try, including the
                // early breaks, so a failed download leaves no partial files behind.
                try {
                    // longs[0]: download result flag, longs[1]: downloaded size in bytes
                    long[] longs = new long[2];
                    // The consumer fills longs while execute runs, so both slots are read only
                    // after execute returns.
                    httpFetcher.streamConsumer = new DownloadTask(gzFile, poiFile, longs, 0);
                    // The HTTP exchange and the consumer's own result flag must both succeed
                    // before the downloaded file is read.
                    if (!httpFetcher.execute() || longs[0] != 1) {
                        rowId = -1L;
                        break;
                    }
                    // Used only to report the import duration in the log lines below.
                    long startTime = SystemClock.elapsedRealtime();
                    FileInputStream stream;
                    try {
                        // If the consumer produced no .poi file, the insert ends with null.
                        stream = new FileInputStream(poiFile);
                    } catch (FileNotFoundException e) {
                        rowId = -1L;
                        break;
                    }
                    // The size is shown in KB with grouping. For example, longs[1] = 1536000
                    // prints "1,500.0 KB", and an 800 ms import prints "0.8 sec".
                    if (importPoiStream(stream, category, longs[1])) {
                        Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) processed in %.1f sec", poiFile.getName(), longs[1] / 1024.0, (SystemClock.elapsedRealtime() - startTime) / 1000.0));
                    } else {
                        Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) failed in %.1f sec", poiFile.getName(), longs[1] / 1024.0, (SystemClock.elapsedRealtime() - startTime) / 1000.0));
                    }
                    // This runs after either log branch, so the category row is written even when
                    // importPoiStream returned false. CONFLICT_REPLACE makes a repeated import of
                    // the same category replace the existing row instead of failing.
                    rowId = database.getWritableDatabase().insertWithOnConflict("poi_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } finally {
                    gzFile.delete();
                    poiFile.delete();
                }
                break;
            // rowId stays -1, and the insert returns null, when the id segment is missing, the POI
            // is not stored locally, its data is still fresh, or the server fetch fails.
            case URI_POIID_ITEM:
                String id = uri.getLastPathSegment();
                rowId = -1L;
                if (id != null) {
                    // Reads only _data25, the time fetchPoiFromServer stamps on every successful
                    // refresh.
                    try (Cursor cursor = database.getAmenityById(Long.parseLong(id), new String[] { "_data25" })) {
                        // A refresh runs when no refresh time exists yet or its age exceeds
                        // PoiContract.STALE_INTERVAL. For example, a row refreshed 600000 ms ago
                        // is fetched again only if the interval is below 600000.
                        if (cursor != null && GpsUtils.moveToFirstSafely(cursor) && (cursor.isNull(0) || System.currentTimeMillis() - cursor.getLong(0) > PoiContract.STALE_INTERVAL)) {
                            // fetch/refresh POI with extended fields
                            try (Cursor refreshCursor = fetchPoiFromServer(id, new String[] { "_id" })) {
                                // On a 404 the POI is deleted and the empty cursor that comes back
                                // has no row, so rowId stays -1.
                                if (refreshCursor != null && GpsUtils.moveToFirstSafely(refreshCursor)) {
                                    rowId = refreshCursor.getLong(0);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
        }

        // Nothing was stored, so null is returned and observers are not notified.
        if (rowId == -1) {
            return null;
        }
        Context context = getContext();
        if (context != null) {
            // The notification goes to the base PoiContract.CONTENT_URI rather than the request
            // URI. Cursors returned by query are registered on that same URI.
            context.getContentResolver().notifyChange(PoiContract.CONTENT_URI, null);
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Returns false and leaves database null when no context is available.
     */
    @Override
    public final boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        database = new PoiDatabase(context);
        return true;
    }

    /**
     * Every cursor is built by PoiDatabase, except URI_CATEGORIES, which builds a MatrixCursor
     * from a server reply. Bad or missing required parameters become IllegalArgumentException, and
     * an unmatched URI throws.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            // When PARAM_LAT and PARAM_LON both parse, the distance-aware query runs. If either is
            // missing or malformed, the plain listing runs instead, with the optional PARAM_LIMIT.
            case URI_POIS:
                try {
                    // requireNonNull turns a missing parameter into a NullPointerException, so one
                    // catch covers both an absent value and an unparsable one.
                    double lat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LAT")));
                    double lon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LON")));
                    cursor = database.queryNearby(projection, lat, lon, selection, selectionArgs, sortOrder);
                } catch (NumberFormatException |NullPointerException e) {
                    cursor = database.queryAmenities(projection, selection, selectionArgs,
                            sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                }
                break;
            case URI_POIS_ITEM:
                try {
                    // Parsing and re-printing the id normalises it, for example "007" becomes "7".
                    // A segment too long for a long throws NumberFormatException and becomes
                    // IllegalArgumentException.
                    cursor = database.queryAmenities(
                            projection,
                            "_id = ?",
                            new String[]{Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))},
                            null, null);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            case URI_POIID_ITEM:
                try {
                    cursor = database.getAmenityById(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())), projection);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            case URI_SERVERID_ITEM:
                // This does network work synchronously on the calling thread. A null return on
                // fetch failure is passed straight to the caller.
                cursor = fetchPoiFromServer(uri.getLastPathSegment(), projection);
                break;
            case URI_POIS_IN_BOUNDS:
                // The catch resets lat, so lat and lon are either both parsed or both null. For
                // example, a valid PARAM_LAT with a bad PARAM_LON gives null and null.
                Double lat = null, lon = null;
                try {
                    lat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LAT")));
                    lon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_LON")));
                } catch (NumberFormatException | NullPointerException e) {
                    lat = null;
                }
                try {
                    // The four bounds are passed in south, west, north, east order and are all
                    // mandatory; any missing or malformed one raises IllegalArgumentException.
                    cursor = database.queryBounds(projection, lat, lon,
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            selection, selectionArgs, sortOrder,
                            uri.getQueryParameter("PARAM_LIMIT")
                    );
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid param: "));
                }
                break;
            case URI_POIS_SEARCH:
                try {
                    // For poi/storeid/12/text the segments are [poi, storeid, 12, text], so index
                    // 2 holds the store number and index 3 the search text.
                    List<String> searchSegments = uri.getPathSegments();
                    cursor = searchSegments.size() > 3 ? database.searchAmenities(
                            Integer.parseInt(searchSegments.get(2)),
                            searchSegments.get(3),
                            projection,
                            selection, selectionArgs,
                            sortOrder,
                            uri.getQueryParameter("PARAM_LIMIT")
                    ) : null;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            case URI_CATEGORIES:
                // Asks the server which categories changed and returns only those PoiDatabase
                // reports as stale, as rows of type (_data23) and modified time (_data24). A
                // network, JSON or number failure returns an empty cursor instead of throwing.
                String serverId = uri.getQueryParameter("PARAM_SERIAL");
                MatrixCursor staleRows = new MatrixCursor(new String[] {"_data23", "_data24" });
                HttpFetcher httpFetcher = new HttpFetcher();
                httpFetcher.addUrl("https://primary.poi-host.example/places/client_updates/new_poi.php");
                httpFetcher.addUrl("https://secondary.poi-host.example/places/client_updates/new_poi.php");
                httpFetcher.addUrl("https://tertiary.poi-host.example/places/client_updates/new_poi.php");
                httpFetcher.post = true;
                httpFetcher.connectTimeout = 500;
                httpFetcher.readTimeout = 6000;
                httpFetcher.doInput = true;
                // Unlike the category insert, the serial is optional here; the request is sent
                // without it.
                if (serverId != null) {
                    httpFetcher.addParam("serial", serverId);
                }
                try {
                    if (httpFetcher.execute()) {
                        String response = httpFetcher.getText();
                        JSONObject root = new JSONObject(response);
                        // The code arrives as a string. A non-numeric value falls to the outer
                        // catch and yields an empty cursor.
                        int code = Integer.parseInt(root.getString("code"));
                        if (code != 200) {
                            Log.w("PoiService", "Code: " + code + " Msg: " + root.getString("message"));
                        } else {
                            JSONArray categories = root.getJSONArray("poi_list");
                            // The catch inside the loop drops only the bad entry. For example,
                            // [{type:"5",modified:"100"},{type:"x"}] still checks type 5.
                            for (int i = 0, len = categories.length(); i < len; i++) {
                                try {
                                    JSONObject category = categories.getJSONObject(i);
                                    int serverCategory = Integer.parseInt(category.getString("type"));
                                    long timestamp = Long.parseLong(category.getString("modified"));
                                    String.format("Type:%s | Modified:%d", serverCategory, timestamp);
                                    // The comparison against the stored modification time is left
                                    // to PoiDatabase; only entries it reports as stale are
                                    // returned.
                                    if (database.isStaleCategory(serverCategory, timestamp)) {
                                        staleRows.addRow(new Object[] { serverCategory, timestamp });
                                    }
                                } catch (JSONException | NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // noop
                }
                // The cursor is returned even when empty, so a failed request and a reply with
                // nothing stale look the same to the caller.
                cursor = staleRows;
                break;
            case URI_CATEGORIES_ITEM:
                try {
                    cursor = database.getCategory(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())), projection);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
                }
                break;
            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
        }

        // Registering on the base content URI makes every notifyChange from insert and update
        // reach this cursor. A null cursor, such as from a failed server fetch, is returned
        // without registration.
        Context context = getContext();
        if (context != null && cursor != null) {
            cursor.setNotificationUri(context.getContentResolver(), PoiContract.CONTENT_URI);
        }
        return cursor;
    }

    /**
     * Updates a row set and notifies observers only when the returned count is positive. Unmatched
     * URIs, and a type path segment too large for int, raise exceptions.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        int rowsUpdated;

        switch (uriMatcher.match(uri)) {
            // A plain caller-driven update in its own transaction. If update throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the change back.
            case URI_POIS:
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                try {
                    writableDatabase.beginTransaction();
                    rowsUpdated = writableDatabase.update("poi", values, selection, selectionArgs);
                    writableDatabase.setTransactionSuccessful();
                } finally {
                    writableDatabase.endTransaction();
                }
                break;
            // Clears every _data28 flag, then sets flag 1 inside the tiles of both corridor sets
            // and marks the mile-marker bounds dirty. rowsUpdated counts only the re-flagging, so
            // a run with no route returns 0 and sends no notification.
            case URI_POIS_CORRIDOR:
                rowsUpdated = 0;
                // A failure to open the transaction is ignored and the statements below still run.
                // setTransactionSuccessful is guarded the same way.
                try {
                    database.getWritableDatabase().beginTransaction();
                } catch (SQLiteException | IllegalStateException e) {
                }
                try {
                    ContentValues deleteValues = new ContentValues(1);
                    deleteValues.putNull("_data28");
                    // Unlike the in-bounds branch, this clears every flagged row, whatever its
                    // value.
                    database.getWritableDatabase().update("poi", deleteValues, "`_data28` IS NOT NULL", null);
                    RouteRepository repo = RouteRepository.getInstance2();
                    if (repo.hasRoute()) {
                        // flag POIs inside the route corridors
                        List<LatLonBounds> corridorTiles = repo.loadCorridors(false);
                        // Each tile's south-west and north-east corners are passed as south, west,
                        // north, east.
                        for (LatLonBounds bounds : corridorTiles) {
                            rowsUpdated += database.setTypeInBounds(bounds.southWest.latitude, bounds.southWest.longitude, bounds.northEast.latitude, bounds.northEast.longitude, 1);
                        }
                        // Both corridor lists, from loadCorridors(false) and loadCorridors(true),
                        // are flagged with the same value 1.
                        corridorTiles = repo.loadCorridors(true);
                        for (LatLonBounds bounds : corridorTiles) {
                            rowsUpdated += database.setTypeInBounds(bounds.southWest.latitude, bounds.southWest.longitude, bounds.northEast.latitude, bounds.northEast.longitude, 1);
                        }
                        // The mile-marker tiles are only marked dirty, not flagged, but their
                        // counts are still added to rowsUpdated.
                        List<LatLonBounds> mileMarkerTiles = repo.loadMileMarkerBounds();
                        for (LatLonBounds bounds : mileMarkerTiles) {
                            rowsUpdated += database.markBoundsDirty(bounds.southWest.latitude, bounds.southWest.longitude, bounds.northEast.latitude, bounds.northEast.longitude);
                        }
                    }
                    try {
                        database.getWritableDatabase().setTransactionSuccessful();
                    } catch (SQLiteException | IllegalStateException e) {
                    }
                } finally {
                    // The transaction is committed only if setTransactionSuccessful was reached;
                    // otherwise every change in this branch is rolled back.
                    database.endTransactionQuietly();
                }
                break;
            // Only rows flagged 4 are cleared, so corridor flags of 1 are left alone by the clear.
            // Rows inside the given box are then flagged 4.
            case URI_POIS_IN_BOUNDS:
                rowsUpdated = 0;
                try {
                    database.getWritableDatabase().beginTransaction();
                } catch (SQLiteException | IllegalStateException e) {
                }
                try {
                    ContentValues deleteValues = new ContentValues(1);
                    deleteValues.putNull("_data28");
                    database.getWritableDatabase().update("poi", deleteValues, "`_data28` == ?", new String[] { Integer.toString(4) });
                    // A missing or malformed bound is not caught here. The exception leaves
                    // update, and the finally ends the transaction without commit, which also
                    // undoes the clear above.
                    rowsUpdated = database.setTypeInBounds(
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            4
                    );
                    try {
                        database.getWritableDatabase().setTransactionSuccessful();
                    } catch (SQLiteException | IllegalStateException e) {
                    }
                } finally {
                    database.endTransactionQuietly();
                }
                break;
            // Sets _data27 on every POI whose _data23 equals the type in the path.
            // PARAM_VISIBILITY = "1" selects the per-type value; any other or missing value writes
            // 100.0. For example, poi/type/7897?PARAM_VISIBILITY=1 writes 9.5.
            case URI_POI_ITEM_TYPE:
                String typeString = uri.getLastPathSegment();
                if (typeString == null) {
                    throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
                } else {
                    boolean onScreen = "1".equals(uri.getQueryParameter("PARAM_VISIBILITY"));
                    // The segment is digits only, but a value beyond the int range throws
                    // NumberFormatException out of update.
                    int type = Integer.parseInt(typeString);
                    // per-type display threshold
                    ContentValues typeValues = new ContentValues(1);
                    if (onScreen) {
                        switch (type) {
                            case 5540:
                                typeValues.put("_data27", 12.5);
                                break;
                            case 7897:
                            case 9719:
                            case 10000023:
                                typeValues.put("_data27", 9.5);
                                break;
                            case 10000001:
                            case 10000005:
                            case 10000009:
                            case 10000011:
                            case 10000012:
                            case 10000014:
                                typeValues.put("_data27", 13.0);
                                break;
                            default:
                                typeValues.put("_data27", 4.0);
                                break;
                        }
                    } else {
                        typeValues.put("_data27", 100.0);
                    }
                    String[] typeArgs;
                    String typeSelection;
                    // The type placeholder comes first, so the type takes index 0 ahead of the
                    // caller's arguments. For example, type 7897 with args ["4"] gives
                    // ["7897","4"].
                    if (selection == null) {
                        typeArgs = new String[]{Integer.toString(type)};
                        typeSelection = "_data23 = ?";
                    } else {
                        typeSelection = UiHelpers.concatThree("(_data23 = ?) AND (", selection, ")");
                        if (selectionArgs != null && selectionArgs.length > 0) {
                            typeArgs = new String[selectionArgs.length + 1];
                            typeArgs[0] = Integer.toString(type);
                            System.arraycopy(selectionArgs, 0, typeArgs, 1, selectionArgs.length);
                        } else {
                            typeArgs = new String[]{Integer.toString(type)};
                        }
                    }
                    // Unlike the other update branches, this single statement runs without an
                    // explicit transaction.
                    rowsUpdated = database.getWritableDatabase().update("poi", typeValues, typeSelection, typeArgs);
                }
                break;
            default:
                throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
        }

        if (rowsUpdated > 0) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(PoiContract.CONTENT_URI, null);
            }
        }
        return rowsUpdated;
    }

    /**
     * Streams a JSON array of POI objects into the poi table under the given category, inside one
     * transaction with the spatial index switched off. Each object needs id, lat and lng; optional
     * fields become nullable columns, and unknown fields are logged and skipped. After the array,
     * PoiDatabase.deletePoisByCategory runs within the same transaction. Returns false without a
     * context or on an IO or structural error, otherwise true.
     */
    public final boolean importPoiStream(FileInputStream in, int category, long totalLength) {

        Context nullable = getContext();
        if (nullable == null) {
            return false;
        }

        try {
            try {
                // A failure to open the transaction is ignored, and setTransactionSuccessful below
                // is guarded the same way.
                database.getWritableDatabase().beginTransaction();
            } catch (SQLiteException | IllegalStateException e) {
            }
            // The index is switched off for the bulk insert. From here on, the outer finally
            // switches it back on for every exit, including a failed import.
            database.setSpatialIndex(false);
            // The file stream is wrapped together with the context, the category and the expected
            // total length before the JSON is parsed.
            JsonReader reader = new JsonReader(new ProgressInputStream(nullable, in, category, totalLength));
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Reset for each object, so a field missing from one POI never inherits the
                    // value of the previous one.
                    Long poiId = null;
                    Double latitude = null;
                    Double longitude = null;
                    Integer hwyChainId = null;
                    String serverId = null;
                    String hwyMile = null;
                    String interstate = null;
                    while (reader.hasNext()) {
                        // A NumberFormatException is thrown after nextString has consumed the
                        // value, so dropping the field leaves the reader positioned at the next
                        // name.
                        try {
                            String name = reader.nextName();
                            switch (name) {
                                case "id":
                                    // Numbers are accepted as well as strings because nextString
                                    // returns a number token as its text, so 12345 and "12345"
                                    // both give 12345L.
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        poiId = Long.parseLong(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "lat":
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        latitude = Double.parseDouble(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "lng":
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        longitude = Double.parseDouble(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "chain":
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        hwyChainId = Integer.parseInt(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "sid":
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        serverId = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "hwy_location":
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        hwyMile = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case "interstate":
                                    // Only a null interstate is skipped here; any other token is
                                    // read with nextString.
                                    if (reader.peek() != JsonToken.NULL) {
                                        interstate = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                default:
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        // Only string and number values are logged; any other
                                        // value is skipped so the reader stays in position.
                                        Log.i("PoiService", "Unprocessed Field, Value = " + name + ", " + reader.nextString());
                                    } else if (reader.peek() == JsonToken.NULL) {
                                        Log.i("PoiService", "Unprocessed Field, Value = " + name + ", (null)");
                                        reader.skipValue();
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                            }
                        } catch (IllegalStateException | NumberFormatException ignored) {
                            // skip the malformed field and go on with the next one
                        }
                    }
                    // Objects missing id, lat or lng are still consumed but not inserted. For
                    // example, {"id":5,"lat":"-33.8"} adds no row.
                    if (poiId != null && latitude != null && longitude != null) {
                        ContentValues values = new ContentValues(4);
                        // The category comes from the caller, not from the file, so every row of
                        // one import shares it.
                        values.put("_data23", category);
                        values.put("_data15", poiId);
                        values.put("_data1", latitude);
                        values.put("_data2", longitude);
                        // Each optional column is always present in values, as null when the
                        // object lacks it.
                        if (hwyChainId == null) {
                            values.putNull("_data22");
                        } else {
                            values.put("_data22", hwyChainId);
                        }
                        if (serverId == null) {
                            values.putNull("_data30");
                        } else {
                            values.put("_data30", serverId);
                        }
                        if (hwyMile == null) {
                            values.putNull("_data32");
                        } else {
                            values.put("_data32", hwyMile);
                        }
                        if (interstate == null) {
                            values.putNull("_data37");
                        } else {
                            values.put("_data37", interstate);
                        }
                        values.put("_data35", 1);
                        // A failed insert is only logged, and the import goes on with the next
                        // object.
                        if (database.insertPoi(values) == -1) {
                            Log.e("RouteLib_ERROR", "error inserting: " + values);
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            // This runs only after the whole array was read, inside the same transaction, so its
            // deletions commit or roll back together with the inserts.
            Log.i("PoiService", database.deletePoisByCategory(category) + " POI(s) removed from " + category);
            try {
                database.getWritableDatabase().setTransactionSuccessful();
            } catch (SQLiteException | IllegalStateException e) {
            }
        } catch (IOException | IllegalStateException e) {
            // On an IO error or a malformed file, setTransactionSuccessful is never reached, so
            // endTransactionQuietly rolls back every insert of this import.
            return false;
        } finally {
            // Runs on every exit, including the early return false, so the transaction is always
            // ended and the spatial index always re-enabled.
            database.endTransactionQuietly();
            database.setSpatialIndex(true);
        }

        return true;
    }

    /**
     * Uses the locally stored category to choose the extra request parameter and the hours object
     * to read. On status 200 it writes the server details into the local row and returns that row
     * in the caller's projection. On 404 it deletes the local POI and returns an empty cursor. Any
     * other status, a network failure, or bad JSON returns null.
     */
    public final Cursor fetchPoiFromServer(String id, String[] projection) {

        // Stays -1 when the id is not numeric or no local row exists. In that case the hours
        // parameter is not sent and both hours columns are written as null.
        int category = -1;
        try {
            try (Cursor typeCursor = database.getAmenityById(Long.parseLong(id), new String[] { "_data23" })) {
                if (typeCursor != null && typeCursor.moveToFirst()) {
                    category = typeCursor.getInt(0);
                }
            }
        } catch (NumberFormatException ignored) {
        }

        HttpFetcher httpFetcher = new HttpFetcher();
        httpFetcher.addUrl("https://primary.poi-host.example/places/");
        httpFetcher.addUrl("https://secondary.poi-host.example/places/");
        httpFetcher.addUrl("https://tertiary.poi-host.example/places/");
        httpFetcher.post = false;
        httpFetcher.addParam("id", id);
        // Only these four categories add openingHours=1 to the request.
        if (category == 9522
                || category == 9710
                || category == 9720
                || category == 10000026) {
            // these types carry opening or parking hours
            httpFetcher.addParam("openingHours", "1");
        }
        httpFetcher.connectTimeout = 500;
        httpFetcher.readTimeout = 6000;
        httpFetcher.doInput = true;
        if (httpFetcher.execute()) {
            String response = httpFetcher.getText();
            try {
                JSONObject root = new JSONObject(response);
                // The status is a string. Values other than 200 and 404 leave the switch and the
                // method returns null.
                switch (Integer.parseInt(root.getString("status"))) {
                    case 200:
                        JSONObject details = root.getJSONObject("details");
                        ContentValues values = new ContentValues(11);
                        // lat and lng are mandatory: a missing or unparsable one ends in the
                        // catch, and the local row is left unchanged.
                        values.put("_data1", Double.parseDouble(details.getString("lat")));
                        values.put("_data2", Double.parseDouble(details.getString("lng")));
                        putStringFromJson(values, "_data3", details, "name");
                        putStringFromJson(values, "_data6", details, "addr");
                        putStringFromJson(values, "_data9", details, "city");
                        // putStringFromJson returns true whenever region is present, even as null,
                        // so state is read only when region is absent or unreadable.
                        if (!putStringFromJson(values, "_data10", details, "region")) {
                            putStringFromJson(values, "_data10", details, "state");
                        }
                        putStringFromJson(values, "_data11", details, "zip");
                        putStringFromJson(values, "_data13", details, "phone");
                        putIntFromJson(values, "_data22", details, "chain");
                        putStringFromJson(values, "_data30", details, "sid");
                        putLongFromJson(values, "_data24", details, "modified");
                        putStringFromJson(values, "_data32", details, "hwy_location");
                        putStringFromJson(values, "_data37", details, "interstate");
                        putDoubleFromJson(values, "_data33", details, "avgRating");
                        putIntFromJson(values, "_data34", details, "totalReviews");
                        putIntFromJson(values, "_data100", details, "wifi");
                        putIntFromJson(values, "_data101", details, "idle");
                        putIntFromJson(values, "_data102", details, "scale");
                        putIntFromJson(values, "_data103", details, "service");
                        putIntFromJson(values, "_data104", details, "wash");
                        putIntFromJson(values, "_data105", details, "showers");
                        putIntFromJson(values, "_data106", details, "parking_spaces");
                        putIntFromJson(values, "_data106a", details, "parking_spaces_available");
                        // The server sends this time in seconds and it is stored in milliseconds,
                        // for example 1234 becomes 1234000. A JSON null returns true but stores
                        // null, which the second check skips.
                        if (putLongFromJson(values, "_data106b", details, "parking_spaces_timestamp") && values.getAsLong("_data106b") != null) {
                            values.put("_data106b", values.getAsLong("_data106b") * 1000);
                        }
                        putStringFromJson(values, "_data107", details, "restaurants");
                        putDoubleFromJson(values, "_data108", details, "unleaded");
                        putDoubleFromJson(values, "_data109", details, "midgrade");
                        putDoubleFromJson(values, "_data110", details, "premium");
                        putDoubleFromJson(values, "_data111", details, "diesel");
                        putIntFromJson(values, "_data200", details, "survey_is_open");
                        if (putLongFromJson(values, "_data201", details, "survey_timestamp") && values.getAsLong("_data201") != null) {
                            values.put("_data201", values.getAsLong("_data201") * 1000);
                        }
                        // Category 9710 reads opening_hours, while the three parking-hour
                        // categories read parking_spaces_hours.
                        JSONObject openingHours;
                        if (category == 9710) {
                            openingHours = details.optJSONObject("opening_hours");
                        } else if (category == 9522 || category == 9720 || category == 10000026) {
                            openingHours = details.optJSONObject("parking_spaces_hours");
                        } else {
                            openingHours = null;
                        }
                        // Both hours columns are always written, as JSON array text or as null, so
                        // hours from an earlier refresh are cleared when the reply has none.
                        if (openingHours == null) {
                            values.putNull("_data202");
                            values.putNull("_data203");
                        } else {
                            JSONArray periods = openingHours.optJSONArray("periods");
                            if (periods == null) {
                                values.putNull("_data202");
                            } else {
                                values.put("_data202", periods.toString());
                            }
                            JSONArray reports = openingHours.optJSONArray("previous_reports");
                            if (reports == null) {
                                values.putNull("_data203");
                            } else {
                                values.put("_data203", reports.toString());
                            }
                        }
                        // This refresh time is what insert compares against
                        // PoiContract.STALE_INTERVAL.
                        values.put("_data25", System.currentTimeMillis());
                        // A non-numeric id throws here, before any write, and the method returns
                        // null.
                        long poiId = Long.parseLong(id);
                        database.updatePoi(poiId, values);
                        database.updateTimestamp(poiId);
                        // The caller gets a fresh read of the local row in its projection, not the
                        // raw server fields.
                        return database.getAmenityById(poiId, projection);
                    case 404:
                        // The empty cursor, with columns but no rows, distinguishes "deleted on
                        // the server" from the null returned on failure.
                        database.deletePoi(Long.parseLong(id));
                        return new MatrixCursor(new String[] { "_id", "_data15" }, 0);
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns true when the key exists and its value was stored, including an explicit null.
     * Returns false when the key is absent or unreadable, in which case the column is left out of
     * values. The Android org.json getString coerces numbers to text, so 123 is stored as "123".
     */
    public static boolean putStringFromJson(ContentValues values, String column, JSONObject object, String key) {
        if (object.has(key)) {
            if (object.isNull(key)) {
                values.putNull(column);
                return true;
            }
            try {
                values.put(column, object.getString(key));
                return true;
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * Parses the text form of the value, so "12.5" throws NumberFormatException, returns false and
     * leaves the column out of values. The callers read the boolean before scaling seconds to
     * milliseconds.
     */
    public static boolean putLongFromJson(ContentValues values, String column, JSONObject object, String key) {
        if (object.has(key)) {
            if (object.isNull(key)) {
                values.putNull(column);
                return true;
            }
            try {
                values.put(column, Long.parseLong(object.getString(key)));
                return true;
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Like the long variant but returns nothing: a JSON null stores null, and an absent or
     * unparsable key leaves the column out of values entirely.
     */
    public static void putIntFromJson(ContentValues values, String column, JSONObject object, String key) {
        if (object.has(key)) {
            if (object.isNull(key)) {
                values.putNull(column);
                return;
            }
            try {
                values.put(column, Integer.parseInt(object.getString(key)));
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }

    /**
     * Same rules as the int variant, with a double parse, so "3.7" stores 3.7 and "n/a" leaves the
     * column unset.
     */
    public static void putDoubleFromJson(ContentValues values, String column, JSONObject object, String key) {
        if (object.has(key)) {
            if (object.isNull(key)) {
                values.putNull(column);
                return;
            }
            try {
                values.put(column, Double.parseDouble(object.getString(key)));
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }
}
