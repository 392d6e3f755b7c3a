/*
 * Serves a SQLite store of trip odometers, telemetry, pending reports and ELD records to other
 * components through content URIs under one authority. Each of query, insert, update and delete
 * matches the URI against the static matcher and runs that table's logic on the helper's database.
 * When something changed, it notifies observers of the table's contract URI. Position fixes
 * inserted at the tripstat path pass through a one-row cache table: the distance from the cached
 * fix is added to a per-region row and to a running trip row in tripstat_odo, together with an
 * unsent amount. A sync update later posts each region's unsent amount over HTTP and clears it
 * when the server answers with status 200; dbHelper is built in onCreate and every other method
 * relies on it.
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
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import app.map.HttpFetcher;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import app.route.TripStatDbHelper;
import app.route.TripStatContract;

import java.util.Objects;

import app.map.util.GpsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStatContentProvider extends ContentProvider {
  /**
   * Codes returned by the matcher for each registered path; the switch statements in the CRUD
   * methods key on them, so each must stay distinct and differ from the matcher's no-match value
   * of -1.
   */
  private static final int PATH_TRIPSTAT = 1;
  private static final int PATH_TRIPSTAT_ITEM = 2;
  private static final int PATH_TRIPSTAT_RESET = 3;
  private static final int PATH_QUERY_DISTANCE = 4;
  private static final int PATH_QUERY_ALL_REGION_DISTANCES = 5;
  private static final int PATH_UPDATE_SYNC = 6;
  private static final int PATH_PENDING_REPORTS = 7;
  private static final int PATH_PENDING_REPORTS_ITEM = 8;
  private static final int PATH_ELD = 9;
  private static final int PATH_ELD_ITEM = 10;
  private static final int PATH_TRIPSTAT_RESTORE = 11;
  private static final int PATH_QUERY_ALL_DISTANCES = 12;
  private static final int PATH_TELEMETRY = 13;
  private static final int PATH_TELEMETRY_ITEM = 14;

  /**
   * Built with -1 as the no-match code, so an unregistered URI matches no case and reaches the
   * default branch, which throws IllegalArgumentException. It is public and static, so every
   * instance shares it.
   */
  public static final UriMatcher uriMatcher = new UriMatcher(-1);

  static {
    // Literal segments such as RESET or PATH_QUERY_DISTANCE cannot collide with tripstat/#,
    // because # matches only digits.
    final String authority = "com.albetia.smarttruckroute4.au.route_lib.provider.tripstats";
    uriMatcher.addURI(authority, "tripstat", PATH_TRIPSTAT);
    uriMatcher.addURI(authority, "tripstat/#", PATH_TRIPSTAT_ITEM);
    uriMatcher.addURI(authority, "tripstat/RESET", PATH_TRIPSTAT_RESET);
    uriMatcher.addURI(authority, "tripstat/PATH_QUERY_DISTANCE", PATH_QUERY_DISTANCE);
    uriMatcher.addURI(authority, "tripstat/PATH_QUERY_ALL_REGION_DISTANCES", PATH_QUERY_ALL_REGION_DISTANCES);
    uriMatcher.addURI(authority, "tripstat/PATH_UPDATE_SYNC", PATH_UPDATE_SYNC);

    uriMatcher.addURI(authority, "pending_reports", PATH_PENDING_REPORTS);
    uriMatcher.addURI(authority, "pending_reports/#", PATH_PENDING_REPORTS_ITEM);

    uriMatcher.addURI(authority, "eld", PATH_ELD);
    uriMatcher.addURI(authority, "eld/#", PATH_ELD_ITEM);

    uriMatcher.addURI(authority, "tripstat/RESTORE", PATH_TRIPSTAT_RESTORE);
    uriMatcher.addURI(authority, "tripstat/PATH_QUERY_ALL_DISTANCES", PATH_QUERY_ALL_DISTANCES);

    uriMatcher.addURI(authority, "telemetry", PATH_TELEMETRY);
    uriMatcher.addURI(authority, "telemetry/#", PATH_TELEMETRY_ITEM);
  }

  /**
   * Set in onCreate; each CRUD method opens its database through it, so it stays null until the
   * provider has been created with a context.
   */
  public TripStatDbHelper dbHelper;

  @Override
  public final boolean onCreate() {
    final Context context = getContext();
    // Without a context no helper can be built, so creation reports failure and dbHelper stays
    // null.
    if (context == null) {
      return false;
    }
    dbHelper = new TripStatDbHelper(context);
    return true;
  }

  @Override
  public final String getType(final Uri uri) {
    // Only the list and item paths of the four tables have MIME types; action paths such as RESET,
    // RESTORE or the distance queries fall through and yield null.
    final int uriMatch = uriMatcher.match(uri);
    switch (uriMatch) {
    case PATH_TRIPSTAT: {
      return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_tripstat";
    }

    case PATH_TRIPSTAT_ITEM: {

      return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_tripstat";
    }

    case PATH_TELEMETRY: {
      return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_telemetry";
    }

    case PATH_TELEMETRY_ITEM: {

      return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_telemetry";
    }

    case PATH_PENDING_REPORTS: {
      return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_pending_reports";
    }

    case PATH_PENDING_REPORTS_ITEM: {

      return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_pending_reports";
    }

    case PATH_ELD: {
      return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_eld";
    }

    case PATH_ELD_ITEM: {

      return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.tripstats_eld";
    }
    }
    return null;
  }

  @Override
  public final Cursor query(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    final Cursor result;
    final Uri notifyUri;
    switch (uriMatcher.match(uri)) {
    // Returns the odometer row for one region and country. When either query parameter is missing,
    // it returns the trip row instead, which is keyed by _TRIP in both columns.
    case PATH_QUERY_DISTANCE: {
      final String paramRegion = uri.getQueryParameter("PARAM_REGION");
      final String paramCountry = uri.getQueryParameter("PARAM_COUNTRY");
      if (paramRegion == null || paramCountry == null) {
        result = dbHelper.queryOdo("_TRIP", "_TRIP");
      } else {
        result = dbHelper.queryOdo(paramRegion, paramCountry);
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    case PATH_TELEMETRY: {
      // PARAM_LIMIT is handed to SQLite as the LIMIT clause; when it is absent it is null and all
      // matching rows come back. Projection, selection and sort order come straight from the
      // caller.
      final String paramLimit = uri.getQueryParameter("PARAM_LIMIT");
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      result = db.query(
          "telemetry",
          projection,
          selection,
          selectionArgs,
          null,
          null,
          sortOrder,
          paramLimit);
      notifyUri = TripStatContract.TELEMETRY_URI;
      break;
    }

    case PATH_PENDING_REPORTS: {
      // Same limit handling as the telemetry case, over the pending_reports table.
      final String paramLimit = uri.getQueryParameter("PARAM_LIMIT");
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      result = db.query(
          "pending_reports",
          projection,
          selection,
          selectionArgs,
          null,
          null,
          sortOrder,
          paramLimit);
      notifyUri = TripStatContract.PENDING_REPORTS_URI;
      break;
    }

    case PATH_ELD: {
      // Same limit handling again, over the eld table.
      final String paramLimit = uri.getQueryParameter("PARAM_LIMIT");
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      result = db.query("eld", projection, selection, selectionArgs, null, null, sortOrder, paramLimit);
      notifyUri = TripStatContract.ELD_URI;
      break;
    }

    // Returns every odometer row, including the trip row, with distance, region, country and date,
    // sorted by region.
    case PATH_QUERY_ALL_DISTANCES: {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      result = db.query(
          "tripstat_odo",
          new String[] {
              "_data7",
              "_data10",
              "_data12",
              "_data5" },
          null,
          null,
          null,
          null,
          "_data10 ASC",
          null);
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    // Builds an in-memory cursor with one row per region, sorted by region and excluding the trip
    // row. An extra last row has _REGION_TOTAL as both region and country and holds the sum of
    // those regions' distances. For example, regions with 100 and 250 metres give three rows, the
    // last holding 350.
    case PATH_QUERY_ALL_REGION_DISTANCES: {
      final String[] projectionIn = new String[] {
          "_data7",
          "_data10",
          "_data12" };
      // The capacity of 1 is only the initial size; MatrixCursor grows as rows are added.
      final MatrixCursor cursor = new MatrixCursor(projectionIn, 1);
      // selectionArgs1 is set once here and feeds both the regions query and the sum query below.
      final String[] selectionArgs1 = new String[1];
      selectionArgs1[0] = "_TRIP";
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      { // list per region
        final Cursor regionsCursor = db.query(
            "tripstat_odo",
            projectionIn,
            "`_data10` IS NOT ?",
            selectionArgs1,
            null,
            null,
            "_data10 ASC",
            null);
        try {
          // Rows are copied into the MatrixCursor so the source cursor can be closed here, before
          // the result is handed out.
          if (GpsUtils.moveToFirstSafely(regionsCursor)) {
            do {
              cursor.newRow()
                  .add(regionsCursor.getDouble(regionsCursor.getColumnIndexOrThrow("_data7")))
                  .add(regionsCursor.getString(regionsCursor.getColumnIndexOrThrow("_data10")))
                  .add(regionsCursor.getString(regionsCursor.getColumnIndexOrThrow("_data12")));
            } while (regionsCursor.moveToNext());
          }
        } finally {
          regionsCursor.close();
        }
      }

      { // query distance sum
        // SUM without GROUP BY yields one row even when no region row matches, so the total row
        // does not depend on regions existing.
        final Cursor sumCursor = db.rawQuery(
            "SELECT SUM(`_data7`) AS `_data7` FROM `tripstat_odo` WHERE `_data10` IS NOT ?",
            selectionArgs1);
        try {
          if (GpsUtils.moveToFirstSafely(sumCursor)) {
            cursor.newRow()
                .add(sumCursor.getDouble(sumCursor.getColumnIndexOrThrow("_data7")))
                .add("_REGION_TOTAL")
                .add("_REGION_TOTAL");
          }
        } finally {
          sumCursor.close();
        }
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      result = cursor;
      break;
    }

    default: {
      // Any URI without a query case, item paths included, throws rather than returning null.
      throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
    }
    }
    // Registering the contract URI lets the cursor's observers learn when later inserts, updates
    // or deletes notify that URI.
    final Context context = getContext();
    if (context != null && notifyUri != null) {
      result.setNotificationUri(context.getContentResolver(), notifyUri);
    }
    return result;
  }

  @Override
  public final Uri insert(final Uri uri, final ContentValues values) {
    // -1 means nothing was inserted. It stays -1 on every path that only updates or skips, so no
    // change is notified and the returned URI ends in -1.
    long rowId = -1;
    final Uri notifyUri;
    switch (uriMatcher.match(uri)) {
    case PATH_TRIPSTAT: {
      // Only the exact value 1 sets this; then distance still adds to the odometers but not to a
      // region's unsent amount.
      final boolean disableDelta = "1".equals(uri.getQueryParameter("PARAM_DISABLE_DELTA"));
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // odoArgs and keyArgs belong to this call and are overwritten in place for each query below.
      // Their contents are valid only until the next query that reuses them.
      final String[] odoArgs = new String[2];
      // Throughout this provider _data1 and _data2 are used as latitude and longitude, _data4 as
      // speed, _data5 as a time in milliseconds, _data10 as region and _data12 as country.
      final Double lat = values.getAsDouble("_data1");
      final Double lon = values.getAsDouble("_data2");
      final Double speed = values.getAsDouble("_data4");
      final Long dateTime = values.getAsLong("_data5");
      final String region = values.getAsString("_data10");
      final String country = values.getAsString("_data12");
      // A fix lacking position, time, region or country is ignored entirely: nothing is written,
      // rowId stays -1 and no change is notified.
      if (lat != null && lon != null && dateTime != null && !TextUtils.isEmpty(region)
          && !TextUtils.isEmpty(country)) {
        // Dropping _id lets SQLite assign the key when the fix is stored in the cache.
        values.remove("_id");
        // tripstat_cache is kept to the single previous fix, because each write below into a
        // non-empty cache deletes all its rows first.
        final Cursor cacheCursor = db.query("tripstat_cache", null, null, null, null, null, null, null);
        if (cacheCursor != null) {
          // The cache swap and both odometer updates share one transaction, so a failure part way
          // leaves neither the cache nor the odometers half updated.
          db.beginTransaction();
          try {
            if (GpsUtils.moveToFirstSafely(cacheCursor)) {
              final double lastLat = cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_data1"));
              final double lastLon = cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_data2"));
              final int indexSpeed = cacheCursor.getColumnIndexOrThrow("_data4");
              final Double lastSpeed = cacheCursor.isNull(indexSpeed) ? null : cacheCursor.getDouble(indexSpeed);
              final long lastDate = cacheCursor.getLong(cacheCursor.getColumnIndexOrThrow("_data5"));
              final String lastRegion = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_data10"));
              final String lastCountry = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_data12"));
              // A fix no newer than the cached one (elapsed of zero or less) changes nothing,
              // which drops duplicate and out-of-order fixes.
              final long elapsed = dateTime - lastDate;
              if (elapsed > 0L) {
                if (elapsed > TripStatDbHelper.MAX_TRIP_GAP_MILLIS) {
                  // gap too long to measure: restart from this fix
                  db.delete("tripstat_cache", "1", null);
                  rowId = db.insert("tripstat_cache", null, values);
                } else if (speed != null && speed > 0.0 || lastSpeed != null && lastSpeed > 0.0) {
                  final float[] results = new float[3];
                  Location.distanceBetween(lastLat, lastLon, lat, lon, results);
                  // Average speed over the hop: 900 m over 30000 ms gives 900 / 30 = 30 m/s, which
                  // passes the 45 m/s check, while 900 m over 10000 ms gives 90 m/s and is not
                  // counted.
                  final double metersPerSecond = results[0] / (elapsed / 1000.0);
                  // The cache is replaced whether or not the hop passes the speed check, so a
                  // rejected jump is not measured again on the next fix.
                  db.delete("tripstat_cache", "1", null);
                  rowId = db.insert("tripstat_cache", null, values);
                  // implausibly fast moves are not added to the odometers
                  if (metersPerSecond <= 45.0) {
                    // The hop is credited to the region and country of the cached fix, not of the
                    // new one.
                    odoArgs[0] = lastRegion;
                    odoArgs[1] = lastCountry;
                    final Cursor regionCursor = db.query(
                        "tripstat_odo",
                        new String[] { "_id", "_data7", "_data6" },
                        "`_data10` = ? AND `_data12` = ?",
                        odoArgs,
                        null,
                        null,
                        null);
                    final String[] keyArgs = new String[1];
                    if (regionCursor != null) {
                      try {
                        // An existing region row gets the hop added to its total and, unless delta
                        // is disabled, to its unsent amount; its date moves to this fix.
                        if (GpsUtils.moveToFirstSafely(regionCursor)) {
                          keyArgs[0] = regionCursor.getString(regionCursor.getColumnIndexOrThrow("_id"));
                          final double distance = regionCursor.getDouble(regionCursor.getColumnIndexOrThrow("_data7"));
                          final double unsent = regionCursor.getDouble(regionCursor.getColumnIndexOrThrow("_data6"));
                          final ContentValues updateValues = new ContentValues(3);
                          updateValues.put("_data7", distance + results[0]);
                          if (!disableDelta) {
                            updateValues.put("_data6", unsent + results[0]);
                          }
                          updateValues.put("_data5", dateTime);
                          db.update("tripstat_odo", updateValues, "`_id` = ?", keyArgs);
                        } else {
                          // First distance in this region: a new row starts with the hop as its
                          // total and as its unsent amount, or with zero unsent when delta is
                          // disabled.
                          final ContentValues insertValues = new ContentValues(5);
                          insertValues.put("_data10", odoArgs[0]);
                          insertValues.put("_data12", odoArgs[1]);
                          insertValues.put("_data7", Double.valueOf(results[0]));
                          insertValues.put("_data6", Double.valueOf(disableDelta ? 0.0 : results[0]));
                          insertValues.put("_data5", dateTime);
                          db.insert("tripstat_odo", null, insertValues);
                        }
                      } finally {
                        regionCursor.close();
                      }
                    }
                    // running total of the current trip
                    odoArgs[0] = "_TRIP";
                    odoArgs[1] = "_TRIP";
                    final Cursor tripCursor = db.query(
                        "tripstat_odo",
                        new String[] { "_id", "_data7" },
                        "`_data10` = ? AND `_data12` = ?",
                        odoArgs,
                        null,
                        null,
                        null);
                    if (tripCursor != null) {
                      try {
                        // The trip row tracks only total and date: its unsent amount is never
                        // raised here, and a newly created trip row starts with zero unsent.
                        if (GpsUtils.moveToFirstSafely(tripCursor)) {
                          keyArgs[0] = tripCursor.getString(tripCursor.getColumnIndexOrThrow("_id"));
                          final double distance = tripCursor.getDouble(tripCursor.getColumnIndexOrThrow("_data7"));
                          final ContentValues updateValues = new ContentValues(2);
                          updateValues.put("_data7", distance + results[0]);
                          updateValues.put("_data5", dateTime);
                          db.update("tripstat_odo", updateValues, "`_id` = ?", keyArgs);
                        } else {
                          final ContentValues insertValues = new ContentValues(5);
                          insertValues.put("_data10", odoArgs[0]);
                          insertValues.put("_data12", odoArgs[1]);
                          insertValues.put("_data7", Double.valueOf(results[0]));
                          insertValues.put("_data6", Double.valueOf(0.0));
                          insertValues.put("_data5", dateTime);
                          db.insert("tripstat_odo", null, insertValues);
                        }
                      } finally {
                        tripCursor.close();
                      }
                    }
                  }
                }
              }
            } else {
              // No cached fix yet, so this one is stored as the starting point and no distance is
              // counted.
              rowId = db.insert("tripstat_cache", null, values);
            }
            // Reached only when no step threw; on an exception endTransaction rolls everything
            // back, and the cache cursor is still closed.
            db.setTransactionSuccessful();
          } finally {
            db.endTransaction();
            cacheCursor.close();
          }
        }
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    case PATH_TELEMETRY: {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // _id is dropped so SQLite assigns the key.
      values.remove("_id");
      rowId = db.insert("telemetry", null, values);
      notifyUri = TripStatContract.TELEMETRY_URI;
      break;
    }

    case PATH_PENDING_REPORTS: {
      // Stamps the insert time in _data13. With CONFLICT_REPLACE, a row that clashes on a unique
      // key is deleted and replaced, so the stamp is refreshed as well.
      values.put("_data13", System.currentTimeMillis());
      rowId = dbHelper.getWritableDatabase()
          .insertWithOnConflict("pending_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      notifyUri = TripStatContract.PENDING_REPORTS_URI;
      break;
    }

    case PATH_ELD: {
      final String[] selectionArgs = new String[1];
      final Long dateTime = values.getAsLong("_data5");
      // A record without a time in _data5 is rejected: nothing is written and the returned id is
      // -1.
      if (dateTime == null) {
        rowId = -1;
      } else {
        final Double lat = values.getAsDouble("_data1");
        final Double lon = values.getAsDouble("_data2");
        final String region = values.getAsString("_data10");
        final String country = values.getAsString("_data12");
        final String eldState = values.getAsString("_data23");
        final String eldEvent = values.getAsString("_data24");
        // _data8 starts at this record's time and is moved forward each time the row is later
        // extended.
        values.put("_data8", dateTime);
        values.remove("_id");
        // _data7, the accumulated distance, and _data25 are never taken from the caller, so a new
        // row starts without them.
        values.remove("_data7");
        values.remove("_data25");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the newest row by start time matters, because it is the one that may be extended
        // instead of inserting a new row.
        final Cursor cursor = db.query("eld", null, null, null, null, null, "_data5 DESC", "1");
        try {
          if (GpsUtils.moveToFirstSafely(cursor)) {
            final int indexLat = cursor.getColumnIndexOrThrow("_data1");
            final int indexLon = cursor.getColumnIndexOrThrow("_data2");
            final int indexRegion = cursor.getColumnIndexOrThrow("_data10");
            final int indexCountry = cursor.getColumnIndexOrThrow("_data12");
            final int indexEldState = cursor.getColumnIndexOrThrow("_data23");
            selectionArgs[0] = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

            final Double lastLat = cursor.isNull(indexLat) ? null : cursor.getDouble(indexLat);
            final Double lastLon = cursor.isNull(indexLon) ? null : cursor.getDouble(indexLon);
            final String lastRegion = cursor.isNull(indexRegion) ? null : cursor.getString(indexRegion);
            final String lastCountry = cursor.isNull(indexCountry) ? null : cursor.getString(indexCountry);
            final String lastEldState = cursor.isNull(indexEldState) ? null : cursor.getString(indexEldState);
            final long lastDate = cursor.getLong(cursor.getColumnIndexOrThrow("_data8"));
            // lastDate is when the newest row was last extended, not when it started. A record
            // whose time is not after it is dropped, with rowId -1.
            if (dateTime > lastDate) {
              if (lat != null && lon != null) {
                // With positions on both sides and no event, the newest row is stretched to the
                // new position: its distance grows by the hop and its end time moves on. A
                // separate row is inserted only if region, country or ELD state changed; otherwise
                // the existing row's id is returned.
                if (lastLat != null && lastLon != null && eldEvent == null) {
                  // extend the last line to this position
                  final float[] hop = new float[1];
                  Location.distanceBetween(lastLat, lastLon, lat, lon, hop);
                  final ContentValues updateValues = new ContentValues(3);
                  updateValues.put("_data1", lat);
                  updateValues.put("_data2", lon);
                  updateValues.put(
                      "_data7",
                      cursor.getDouble(cursor.getColumnIndexOrThrow("_data7")) + hop[0]);
                  updateValues.put("_data8", dateTime);
                  if (db.update("eld", updateValues, "`_id` = ?", selectionArgs) == 1) {
                    if (TextUtils.equals(region, lastRegion) &&
                        TextUtils.equals(country, lastCountry) &&
                        TextUtils.equals(eldState, lastEldState)) {
                      rowId = Long.parseLong(selectionArgs[0]);
                    } else {
                      rowId = db.insert("eld", null, values);
                    }
                  }
                } else if (eldEvent == null) {
                  final ContentValues updateValues = new ContentValues(1);
                  updateValues.put("_data8", dateTime);
                  if (db.update("eld", updateValues, "`_id` = ?", selectionArgs) == 1) {
                    rowId = db.insert("eld", null, values);
                  }
                } else {
                  rowId = db.insert("eld", null, values);
                }
              } else { // no location in the new record
                // Without an event, the newest row's end time is advanced first, and the rest runs
                // only if that update hit exactly one row. An event skips the update and always
                // continues.
                boolean lastLineUpdated = true;
                if (eldEvent == null) {
                  final ContentValues updateValues = new ContentValues(1);
                  updateValues.put("_data8", dateTime);
                  lastLineUpdated = db.update("eld", updateValues, "`_id` = ?", selectionArgs) == 1;
                }
                if (lastLineUpdated) {
                  // Same state and no event: the record merges into the newest row and that row's
                  // id is returned.
                  if (TextUtils.equals(eldState, lastEldState) && eldEvent == null) {
                    rowId = Long.parseLong(selectionArgs[0]);
                  } else if (lastLat != null && lastLon != null) {
                    // An event in an unchanged state also merges into the newest row, except when
                    // the state is the string "2", which always gets its own row.
                    if (eldEvent != null &&
                        TextUtils.equals(eldState, lastEldState) && !TextUtils.equals(eldState, Integer.toString(2))) {
                      rowId = Long.parseLong(selectionArgs[0]);
                    } else {
                      // start the new record at the last known position
                      values.put("_data1", lastLat);
                      values.put("_data2", lastLon);
                      // Region and country are copied only when the last row has them; otherwise
                      // the caller's values stay.
                      if (lastRegion != null) {
                        values.put("_data10", lastRegion);
                      }
                      if (lastCountry != null) {
                        values.put("_data12", lastCountry);
                      }
                      rowId = db.insert("eld", null, values);
                    }
                  } else {
                    // There is no last position to borrow, so the record is stored as given,
                    // without coordinates.
                    rowId = db.insert("eld", null, values);
                  }
                }
              }
            }
          } else {
            // The table is empty, so the first record is inserted as it is.
            rowId = db.insert("eld", null, values);
          }
        } finally {
          cursor.close();
        }
      }
      notifyUri = TripStatContract.ELD_URI;
      break;
    }

    default: {
      throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
    }
    }
    // Observers are notified only when a row id was produced, but the returned URI always carries
    // rowId, even -1.
    if (rowId != -1) {
      final Context ctx = getContext();
      if (ctx != null && notifyUri != null) {
        ctx.getContentResolver().notifyChange(notifyUri, null);
      }
    }
    return ContentUris.withAppendedId(uri, rowId);
  }

  @Override
  public final int update(
      final Uri uri,
      final ContentValues values,
      final String selection,
      final String[] selectionArgs) {
    int affectedRows = 0;
    final Uri notifyUri;
    switch (uriMatcher.match(uri)) {
    case PATH_TELEMETRY: {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // Passes the caller's selection through unchanged; a null selection updates every telemetry
      // row.
      affectedRows = db.update("telemetry", values, selection, selectionArgs);
      notifyUri = TripStatContract.TELEMETRY_URI;
      break;
    }

    case PATH_PENDING_REPORTS_ITEM: {
      // The path must end in a number; a non-numeric id throws NumberFormatException to the
      // caller.
      final String lastPathSegment = uri.getLastPathSegment();
      Objects.requireNonNull(lastPathSegment);
      final long id = Long.parseLong(lastPathSegment);
      // _data13, the insert time stamped by insert, is never overwritten by an update.
      values.remove("_data13");
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      affectedRows = db.update("pending_reports", values, "`_id` = ?", new String[] { Long.toString(id) });
      notifyUri = TripStatContract.PENDING_REPORTS_URI;
      break;
    }

    // Merges a saved odometer row back. If a row with the same region and country exists, the
    // given _data7 distance is added to its total; otherwise the values are inserted as a new row
    // without _id and _data25. For example, restoring 500 onto an existing 1200 leaves 1700.
    case PATH_TRIPSTAT_RESTORE: {
      final String region = values.getAsString("_data10");
      final String[] regionRestoreArgs = new String[2];
      regionRestoreArgs[0] = region;
      regionRestoreArgs[1] = values.getAsString("_data12");
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      final Cursor cursor = db.query("tripstat_odo",
          new String[] { "_id", "_data7" },
          "`_data10` = ? AND `_data12` = ?",
          regionRestoreArgs,
          null,
          null,
          null,
          null);
      if (cursor != null) {
        try {
          if (GpsUtils.moveToFirstSafely(cursor)) {
            final long id = cursor.getLong(0);
            final ContentValues updateValues = new ContentValues(1);
            updateValues.put(
                "_data7",
                values.getAsDouble("_data7") +
                    cursor.getDouble(1));
            affectedRows = dbHelper.getWritableDatabase().update(
                "tripstat_odo",
                updateValues,
                "`_id` = ?",
                new String[] { Long.toString(id) });
          } else {
            final SQLiteDatabase db2 = dbHelper.getWritableDatabase();
            values.remove("_id");
            values.remove("_data25");
            final long rowId = db2.insert("tripstat_odo", null, values);
            // A failed insert reports zero affected rows, so no notification follows.
            affectedRows = rowId == -1 ? 0 : 1;
          }
        } finally {
          cursor.close();
        }
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    // Zeroes the trip row's total and unsent amounts, stamps the reset time and clears its
    // last-post time; region rows are left as they are.
    case PATH_TRIPSTAT_RESET: {
      final ContentValues updateValues = new ContentValues(2);
      updateValues.put("_data7", 0.0);
      updateValues.put("_data6", 0.0);
      updateValues.put("_data5", System.currentTimeMillis());
      updateValues.putNull("_data25");
      final String[] selectionArgs2 = new String[2];
      selectionArgs2[0] = "_TRIP";
      selectionArgs2[1] = "_TRIP";
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      affectedRows = db.update(
          "tripstat_odo",
          updateValues,
          "`_data10` = ? AND `_data12` = ?",
          selectionArgs2);
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    // Posts each odometer row that has unsent distance over HTTP. PARAM_SERIAL is sent as Serial,
    // and PARAM_NOW=1 forces a post regardless of the refresh interval. PARAM_PREVIOUSLY_OFF=1 is
    // forwarded as PreviouslyOff=true.
    case PATH_UPDATE_SYNC: {
      final String serial = uri.getQueryParameter("PARAM_SERIAL");
      final boolean pump = "1".equals(uri.getQueryParameter("PARAM_NOW"));
      final boolean previouslyOff = "1".equals(uri.getQueryParameter("PARAM_PREVIOUSLY_OFF"));
      final String[] currentArgs = new String[1];
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      final Cursor cursor;
      // If the query throws, the transaction just begun is ended before rethrowing, because the
      // outer finally that normally ends it has not been entered yet.
      try {
        db.beginTransaction();
        // Only rows with a positive unsent amount are read, so rows already cleared by a
        // successful post are not sent again.
        cursor = db.query(
            "tripstat_odo",
            new String[] {
                "_id",
                "_data10",
                "_data6",
                "_data5",
                "_data25" },
            "`_data6` > 0.0",
            null,
            null,
            null,
            null,
            null);
      } catch (Throwable th) {
        db.endTransaction();
        throw th;
      }
      try {
        try {
          if (GpsUtils.moveToFirstSafely(cursor)) {
            final int indexId = cursor.getColumnIndexOrThrow("_id");
            final int indexRegion = cursor.getColumnIndexOrThrow("_data10");
            final int indexUnsent = cursor.getColumnIndexOrThrow("_data6");
            final int indexDate = cursor.getColumnIndexOrThrow("_data5");
            final int indexLastPostDate = cursor.getColumnIndexOrThrow("_data25");
            // A continue inside this do-while jumps to the moveToNext condition, so a skipped row
            // still advances the cursor.
            do {
              // With a last post at time T, the row is skipped while now is before T +
              // REFRESH_INTERVAL_MILLIS unless forced; a row never posted (null _data25) is always
              // sent.
              final Long lastPostDate = cursor.isNull(indexLastPostDate) ? null : cursor.getLong(indexLastPostDate);
              // posted recently and not forced: skip this row
              if (!pump && lastPostDate != null
                  && lastPostDate + TripStatDbHelper.REFRESH_INTERVAL_MILLIS > System.currentTimeMillis()) {
                continue;
              }
              // A new fetcher is made for each row and configured as a POST with two URLs, three
              // retries, a 500 ms connect timeout and a 6000 ms read timeout.
              final HttpFetcher fetcher = new HttpFetcher();
              fetcher.addUrl("https://" + "reports-primary.example" + "/scripts/ifta_report.php");
              fetcher.addUrl("https://" + "reports-backup.example" + "/scripts/ifta_report.php");
              fetcher.post = true;
              fetcher.connectTimeout = 500;
              fetcher.readTimeout = 6000;
              fetcher.doInput = true;
              fetcher.retries = 3;
              fetcher.addParam("Action", "CheckDeviceSerial&SubmitInfo");
              // Date, State and Meters carry the row's date, region and unsent amount as the
              // strings stored in the database.
              fetcher.addParam("Date", cursor.getString(indexDate));
              fetcher.addParam("Serial", serial);
              fetcher.addParam("State", cursor.getString(indexRegion));
              fetcher.addParam("Meters", cursor.getString(indexUnsent));
              fetcher.addParam("FuelPurchased", "0");
              fetcher.addParam("FuelCost", "0");
              fetcher.addParam("PreviouslyOff", previouslyOff ? "true" : "false");
              // The location fields are added only when a last location is available; otherwise
              // they are left out of the request.
              final Location lastLocation = Application.getLastLocation();
              if (lastLocation != null) {
                fetcher.addParam("LocationPos",
                    new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude()).toString());
                fetcher.addParam("LocationTime", Long.toString(lastLocation.getTime()));
              }
              final ContentValues updateValues = new ContentValues();
              // The unsent distance is cleared only when the call succeeds and its JSON status is
              // "200"; any other outcome leaves it for a later attempt.
              if (fetcher.execute()) {
                try {
                  final JSONObject response = new JSONObject(fetcher.getText());
                  final String status = response.getString("status");
                  if ("200".equals(status)) {
                    updateValues.put("_data6", 0.0);
                  }
                } catch (JSONException | NumberFormatException e) {
                  // the unsent distance stays for the next attempt
                }
              }
              // The post time is stamped whatever the outcome, so a failed row also waits out the
              // refresh interval before it is tried again, unless forced.
              updateValues.put("_data25", System.currentTimeMillis());
              currentArgs[0] = cursor.getString(indexId);
              // affectedRows counts every row stamped, whether or not its post succeeded.
              affectedRows += db.update(
                  "tripstat_odo",
                  updateValues,
                  "`_id` = ?",
                  currentArgs);
            } while (cursor.moveToNext());
          }
        } finally {
          cursor.close();
        }
        // The network requests run inside this transaction, so the write transaction stays open
        // until every row has been handled.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    default: {
      throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
    }
    }
    // Observers are notified only when a row changed; for the sync path this happens whenever any
    // row was stamped.
    if (affectedRows > 0) {
      final Context context = getContext();
      if (context != null && notifyUri != null) {
        context.getContentResolver().notifyChange(notifyUri, null);
      }
    }
    return affectedRows;
  }

  @Override
  public final int delete(
      final Uri uri, final String selection, final String[] selectionArgs) {
    int affectedRows = 0;
    final Uri notifyUri;
    switch (uriMatcher.match(uri)) {
    case PATH_TRIPSTAT: {
      final String[] keyArgs = new String[1];
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      try {
        // clears every region row but keeps the trip row
        keyArgs[0] = "_TRIP";
        db.beginTransaction();
        // The count adds the rows removed from both tables. Emptying the cache also means the next
        // fix starts a fresh measurement with no distance.
        affectedRows = db.delete("tripstat_odo", "`_data10` IS NOT ?", keyArgs)
            + db.delete("tripstat_cache", "1", null);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      notifyUri = TripStatContract.TRIPSTAT_URI;
      break;
    }

    case PATH_TELEMETRY: {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // The caller's selection is used as it is; a null selection deletes every telemetry row.
      affectedRows = db.delete("telemetry", selection, selectionArgs);
      notifyUri = TripStatContract.TELEMETRY_URI;
      break;
    }

    case PATH_PENDING_REPORTS_ITEM: {
      try {
        final String lastPathSegment = uri.getLastPathSegment();
        Objects.requireNonNull(lastPathSegment);
        final long id = Long.parseLong(lastPathSegment);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        affectedRows = db.delete("pending_reports", "`_id` = ?", new String[] { Long.toString(id) });
      } catch (NumberFormatException | NullPointerException ne) {
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
      }
      notifyUri = TripStatContract.PENDING_REPORTS_URI;
      break;
    }

    case PATH_ELD: {
      // "1" as the where clause removes every ELD row while still returning the count, so
      // observers are notified when rows were removed.
      affectedRows = dbHelper.getWritableDatabase().delete("eld", "1", null);
      notifyUri = TripStatContract.ELD_URI;
      break;
    }

    default: {
      throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
    }
    }
    // Observers hear of a delete only when at least one row was actually removed.
    if (affectedRows > 0) {
      final Context context = getContext();
      if (context != null && notifyUri != null) {
        context.getContentResolver().notifyChange(notifyUri, null);
      }
    }
    return affectedRows;
  }
}
