/*
 * Exposes a SQLite-backed store of places, an itinerary table and a street-view cache through the
 * Android ContentProvider interface. Each of query, insert, delete and update turns the incoming
 * URI into an integer code with the shared URI_MATCHER, switches on it, and mostly hands the SQL
 * work to the GeoPlaceDbHelper built in onCreate, so onCreate must have succeeded before any other
 * call. Favorite and history views are the same geoplace table narrowed by conditions on _data20
 * and _data21, added to any caller selection. Most write paths notify the history, favorites and
 * folder URIs of GeoPlaceColumns after a change, and query registers each cursor for one of those
 * URIs so it can requery.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.route.GeoPlaceColumns;
import app.route.GeoPlaceDbHelper;

import java.util.Objects;

import app.map.util.PlaceRecord;

public class GeoPlaceContentProvider extends ContentProvider
{
  /**
   * Maps URIs of the single provider authority to the integer codes that the switch statements
   * below dispatch on; a "#" segment only matches digits, so "geoplace/COUNT" reaches code 2 and
   * "geoplace/12" reaches code 3. An unmatched URI yields NO_MATCH and falls into each method's
   * default branch, which throws IllegalArgumentException.
   */
  public static final UriMatcher URI_MATCHER;

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace", 1);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/COUNT", 2);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/#", 3);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/FAVORITES", 4);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/FAVORITES/COUNT", 5);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/FAVORITES/in_bounds", 6);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/HISTORY", 7);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/HISTORY/COUNT", 8);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/HISTORY/#", 9);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/HISTORY/POIID/#", 10);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/itinerary",      11);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/itinerary/#",    12);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/streetviewcache", 13);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/streetviewcache/#", 14);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/RESTORE_FAVORITES", 15);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/FAVORITES_FOLDERS",  16);
    URI_MATCHER.addURI("com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces", "geoplace/FAVORITES_FOLDERS_ONLY",  17);
  }


  /**
   * Set only in onCreate and dereferenced by every other method, so it stays null if onCreate
   * returned false for lack of a context.
   */
  public GeoPlaceDbHelper dbHelper;

  @Nullable
  @Override
  public final String getType(@NonNull Uri uri) {
    switch (URI_MATCHER.match(uri)) {
      case 1:
        return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces_geoplace";

      case 3:
        return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces_geoplace";
    }
    return null;
  }

  @Override
  public final boolean onCreate() {
    final Context context = getContext();
    // Without a context the helper cannot be built, so the provider reports a failed start and
    // dbHelper is left unset.
    if (context == null) {
      return false;
    }
    dbHelper = new GeoPlaceDbHelper(context);
    return true;
  }


  /**
   * Builds one cursor per match code and then registers it on cursorNotifyUri, which starts as the
   * history URI and is switched per branch: the favorites URI for the favorites codes,
   * favoritesFoldersOnlyUri for code 17, and null for the street-view cache so that cursor gets no
   * registration.
   */
  @Nullable
  @Override
  public final Cursor query(@NonNull Uri uri, @Nullable String[] columns,
                      @Nullable String selection, @Nullable String[] selectionArgs,
                      @Nullable String sortOrder) {
    Cursor cursor;

    final int match        = URI_MATCHER.match(uri);
    final Context context  = getContext();
    Uri cursorNotifyUri = GeoPlaceColumns.historyUri;
    final GeoPlaceDbHelper dbHelper = this.dbHelper;

    switch(match) {
      case 1: {
        final String queryParamLimit = uri.getQueryParameter("PARAM_LIMIT");
        final String queryParamFavorite = uri.getQueryParameter("PARAM_FAVORITE");
        // Without PARAM_FAVORITE the caller's selection, sort order and PARAM_LIMIT pass straight
        // through; with it they are all ignored and only rows whose _data19 equals the parameter
        // value come back, unsorted and unlimited.
        if(queryParamFavorite == null) {
          cursor = dbHelper.queryGeoPlaces(columns, selection, selectionArgs, sortOrder, queryParamLimit);
        } else {
          cursor = dbHelper.queryGeoPlaces(columns, "_data19 = ?", new String[] { queryParamFavorite }, null, null);
          if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), GeoPlaceColumns.favoritesUri);
          }
        }
        break;
      }

      case 2: {
        // Count URIs ignore columns and selection and return a single-row cursor with one column
        // named COUNT.
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS 'COUNT' FROM `geoplace`", null);
        break;
      }

      case 3: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          // A missing segment raises NullPointerException and a digit string too large for a long,
          // such as "99999999999999999999", raises NumberFormatException; the catch turns both
          // into IllegalArgumentException. Re-stringifying the parsed id makes a segment "007"
          // bind as "7".
          Objects.requireNonNull(lastPathSegment);
          final long dataId = Long.parseLong(lastPathSegment);
          cursor = dbHelper.queryGeoPlaces(columns, "_id = ?", new String[] { Long.toString(dataId) }, null, null);
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 4: {
        // An empty selection is replaced by the favorites condition alone; otherwise the caller's
        // text is joined to it through UiHelpers.concatThree, and selectionArgs still bind only
        // the caller's own placeholders.
        if(TextUtils.isEmpty(selection)) {
          selection = "_data20 IS NOT NULL";
        } else {
          selection = UiHelpers.concatThree("(", selection, ") AND (`_data20` IS NOT NULL)");
        }

        cursor = dbHelper.queryGeoPlaces(columns, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));

        cursorNotifyUri = GeoPlaceColumns.favoritesUri;
        break;
      }

      case 5: {
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS 'COUNT' FROM `geoplace` WHERE `_data20` IS NOT NULL", null);
        cursorNotifyUri = GeoPlaceColumns.favoritesUri;
        break;
      }

      case 6: {
        // All four bounds are mandatory: a missing one fails requireNonNull and an unparsable one
        // fails parseDouble, and both are reported as IllegalArgumentException. For example,
        // selection "_data19 = ?" becomes "(_data19 = ?) AND (`_data20` IS NOT NULL)" before
        // queryWithinBounds applies the box and the optional PARAM_LIMIT.
        try {
          if(TextUtils.isEmpty(selection)) {
            selection = "_data20 IS NOT NULL";
          } else {
            selection = "(" + selection + ") AND (`_data20` IS NOT NULL)";
          }
          final String queryParamSouth = uri.getQueryParameter("PARAM_SOUTH");
          Objects.requireNonNull(queryParamSouth);
          final double south = Double.parseDouble(queryParamSouth);

          final String queryParamWest  = uri.getQueryParameter("PARAM_WEST");
          Objects.requireNonNull(queryParamWest);
          final double west = Double.parseDouble(queryParamWest);

          final String queryParamNorth = uri.getQueryParameter("PARAM_NORTH");
          Objects.requireNonNull(queryParamNorth);
          final double north = Double.parseDouble(queryParamNorth);

          final String queryParamEast  = uri.getQueryParameter("PARAM_EAST");
          Objects.requireNonNull(queryParamEast);
          final double east = Double.parseDouble(queryParamEast);

          final String queryParamLimit = uri.getQueryParameter("PARAM_LIMIT");

          cursor = dbHelper.queryWithinBounds(columns, south, west, north, east, selection, selectionArgs, sortOrder, queryParamLimit);
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid param: "));
        }
        break;
      }

      case 7: {
        final String queryParamLimit = uri.getQueryParameter("PARAM_LIMIT");
        // History rows are those with a nonzero _data21; that condition is appended to a non-empty
        // caller selection through UiHelpers.concatStrings.
        if(TextUtils.isEmpty(selection)) {
          selection = "_data21 <> 0";
        } else {
          selection = UiHelpers.concatStrings(selection, " AND _data21 <> 0");
        }

        cursor = dbHelper.queryGeoPlaces(columns, selection, selectionArgs, sortOrder, queryParamLimit);
        break;
      }

      case 8: {
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS 'COUNT' FROM `geoplace` WHERE `_data21` <> 0", null);
        break;
      }

      case 11: {
        final String queryParamLimit = uri.getQueryParameter("PARAM_LIMIT");
        // Itinerary rows are read straight from the itinerary table with the caller's arguments,
        // and the cursor keeps the default history notification URI.
        cursor = dbHelper.getReadableDatabase().query("itinerary", columns,
                            selection, selectionArgs, null, null, sortOrder, queryParamLimit);
        break;
      }

      case 13: {
        final String queryParamLimit = uri.getQueryParameter("PARAM_LIMIT");
        cursor = dbHelper.getReadableDatabase().query("streetviewcache", columns,
                                                      selection, selectionArgs, null,  null,
                                                      sortOrder, queryParamLimit);
        // Clearing the URI skips the registration step after the switch, so street-view cache
        // cursors are not registered for change notifications.
        cursorNotifyUri = null;
        break;
      }

      case 16: {
        // folders (grouped by folder name) followed by the favorites without a folder
        String selection2 = "(_data20 IS NOT NULL) AND (`_data36` IS NOT NULL)";

        if(TextUtils.isEmpty(selection)) {
          selection = "(_data20 IS NOT NULL) AND (`_data36` IS NULL)";
        } else {
          final String favoriteSelection = UiHelpers.concatThree("(", selection, ") AND (`_data20` IS NOT NULL)");
          selection2 = favoriteSelection.concat(" AND (`_data36` IS NOT NULL)");
          selection = favoriteSelection.concat(" AND (`_data36` IS NULL)");
        }

        // Grouping by _data36 yields one row per folder, ordered by folder name ignoring case; the
        // caller's sortOrder applies only to the folderless cursor.
        final Cursor cursor_folders  = dbHelper.getReadableDatabase().query("geoplace", columns, selection2, selectionArgs, "_data36", null, "_data36 COLLATE NOCASE ASC", null);

        final Cursor cursor_folderless = dbHelper.queryGeoPlaces(columns, selection, selectionArgs, sortOrder, null);

        // The merged cursor yields the folder rows first and then the favorites without a folder.
        cursor = new MergeCursor(new Cursor[] {cursor_folders, cursor_folderless});

        cursorNotifyUri = GeoPlaceColumns.favoritesUri;
        break;
      }

      case 17: {
        if(TextUtils.isEmpty(selection)) {
          selection = "(_data20 IS NOT NULL) AND (`_data36` IS NOT NULL)";
        } else {
          // Same filter as the folder half of code 16, without the folderless rows; plain
          // concatenation turns selection "x = ?" into "(x = ?) AND (`_data20` IS NOT NULL) AND
          // (`_data36` IS NOT NULL)".
          selection = ("(" + selection + ") AND (`_data20` IS NOT NULL)").concat(" AND (`_data36` IS NOT NULL)");
        }

        cursor = dbHelper.getReadableDatabase().query("geoplace", columns, selection, selectionArgs, "_data36", null, "_data36 COLLATE NOCASE ASC", null);

        cursorNotifyUri = GeoPlaceColumns.favoritesFoldersOnlyUri;
        break;
      }

      default:
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
    }

    // A null context or a cleared notify URI skips registration, but the cursor is still returned.
    if(context != null && cursorNotifyUri != null) {
      cursor.setNotificationUri(context.getContentResolver(), cursorNotifyUri);
    }
    return cursor;
  }

  /**
   * Inserts by match code and returns the new row's URI; place inserts add a was_update query
   * parameter read from the one-element array handed to saveGeoPlace, e.g.
   * "geoplace/42?was_update=0". An id of -1 suppresses the notifications, yet the URI is still
   * built with it.
   */
  @Nullable
  @Override
  public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    long id;
    final int wasUpdate[];

    switch(URI_MATCHER.match(uri)) {
      case 1: {
        // Codes 1 and 4 run identical code; the array starts at 0, so was_update reports 0 unless
        // saveGeoPlace writes to it.
        wasUpdate = new int[] {0};
        id = dbHelper.saveGeoPlace(values, wasUpdate, true);
        break;
      }

      case 4: {
        wasUpdate = new int[] {0};
        id = dbHelper.saveGeoPlace(values, wasUpdate, true);
        break;
      }

      case 11: {
        // these columns are maintained by the provider and may not be supplied
        if(values.containsKey("_id")
        || values.containsKey("_idata2")
        || values.containsKey("_data24")){
          values.toString();
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "supplied values not allowed in ContentValues: "));
        }
        // _idata3 is removed before the write, so it never reaches the table; when it is true,
        // _idata2 and _data24 get the same current time and the row goes through
        // insertWithOnConflict with CONFLICT_REPLACE, replacing any row it clashes with on a
        // unique key, while false, null or absent goes through insertItinerary.
        if(values.containsKey("_idata3")) {
          Boolean isReference = values.getAsBoolean("_idata3");
          wasUpdate = null;
          values.remove("_idata3");
          if(Boolean.TRUE.equals(isReference)) {
            final long now = System.currentTimeMillis();
            values.put("_idata2", now);
            values.put("_data24", now);
            id = dbHelper.getWritableDatabase().insertWithOnConflict("itinerary", null, values, SQLiteDatabase.CONFLICT_REPLACE);
          } else {
            id = dbHelper.insertItinerary(values);
          }
        } else {
          wasUpdate = null;
          id = dbHelper.insertItinerary(values);
        }
        break;
      }

      case 13: {
        // Each cache entry is stamped with the insert time in _data21 and replaces any conflicting
        // row; this branch returns early, so no change notification is sent for the cache.
        values.put("_data21", System.currentTimeMillis());
        return ContentUris.withAppendedId(uri,
                dbHelper.getWritableDatabase().insertWithOnConflict("streetviewcache", null, values, SQLiteDatabase.CONFLICT_REPLACE));
      }

      case 15: {
        wasUpdate = new int[] {0};
        // Same as code 1 except that saveGeoPlace receives false as its third argument.
        id = dbHelper.saveGeoPlace(values, wasUpdate, false);
        break;
      }

      default:
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported insert for: "));
    }

    // Only an id other than -1 notifies; the three place URIs are notified even for itinerary
    // inserts, while itineraryUri is not.
    if(id != -1) {
      final Context context = getContext();
      if (context != null) {
        context.getContentResolver().notifyChange(GeoPlaceColumns.historyUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesFoldersUri, null);
      }
    }

    // Itinerary inserts leave wasUpdate null and get a plain id URI; place inserts carry the flag,
    // e.g. "geoplace/42?was_update=1".
    if(wasUpdate == null) {
      return ContentUris.withAppendedId(uri, id);
    } else {
      return ContentUris.withAppendedId(uri.buildUpon().appendQueryParameter("was_update", Integer.toString(wasUpdate[0])).build(), id);
    }
  }

  /**
   * Removes or resets rows by match code and returns the affected count; any count above zero
   * notifies the history, favorites and folder URIs, including for deletions from the itinerary
   * table.
   */
  @Override
  public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    int noRows;

    switch(URI_MATCHER.match(uri)) {
      case 1: {
        // selection and selectionArgs pass unchanged to deleteGeoPlaces.
        noRows = dbHelper.deleteGeoPlaces(selection, selectionArgs);
        break;
      }

      case 3: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          noRows = dbHelper.deleteGeoPlaces("_id = ?", new String[]{Long.toString(id)});
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 7: {
        // Clearing history is two steps in one transaction: every row with null _data20 is
        // deleted, whether or not it had a nonzero _data21, and remaining rows with nonzero
        // _data21 are reset to 0. With 5 such deletions and 2 favorite history rows the result is
        // 5 + 2 = 7. If either step throws, endTransaction runs without setTransactionSuccessful
        // and both steps are rolled back.
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
          database.beginTransaction();
          // places that are not favorites are removed, favorites only leave the history
          final int deleted = database.delete("geoplace", "_data20 IS NULL", null);
          final ContentValues values = new ContentValues();
          values.put("_data21", 0);
          noRows = database.update("geoplace", values, "_data21 <> 0", null) + deleted;
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        break;
      }

      case 9: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          // The parsed id goes to dbHelper.resetSyncTime, and its return value is treated as the
          // affected row count for the notification check.
          noRows = dbHelper.resetSyncTime(id);
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 10: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          // Code 10 takes its id from the segment after POIID and passes it to resetSyncTimeByRef
          // instead.
          noRows = dbHelper.resetSyncTimeByRef(id);
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 12: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          final SQLiteDatabase database = dbHelper.getWritableDatabase();
          // Itinerary rows are deleted directly by _id here, without going through the helper.
          noRows = database.delete("itinerary",
                                   "_id = ?",
                                   new String[]{Long.toString(id)});
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      default:
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported delete for: "));
    }

    if(noRows > 0) {
      final Context context = getContext();
      if (context != null) {
        context.getContentResolver().notifyChange(GeoPlaceColumns.historyUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesFoldersUri, null);
      }
    }
    return noRows;
  }

  /**
   * Applies an update by match code; codes 1, 3, 12 and 16 share the final notification of the
   * three place URIs, while code 11 notifies only itineraryUri and returns on its own.
   */
  @Override
  public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
    int numRows;

    switch(URI_MATCHER.match(uri)) {
      case 1: {
        final String hasBeenFavorite = uri.getQueryParameter("PARAM_FAVORITE");
        // On the collection URI only PARAM_FAVORITE=0 writes anything; values, selection and
        // selectionArgs are ignored, and any other or absent parameter returns 0.
        if("0".equals(hasBeenFavorite)) {
          // clear the favorite state of every favorite
          final ContentValues clearValues = new ContentValues();
          clearValues.putNull("_data20");
          clearValues.putNull("_data27");
          clearValues.putNull("_data36");
          numRows = dbHelper.getWritableDatabase().update("geoplace", clearValues, "_data20 IS NOT NULL", null);
        } else {
          numRows = 0;
        }
        break;
      }

      case 3: {
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          final String queryParam = uri.getQueryParameter("PARAM_FAVORITE");
          // PARAM_FAVORITE picks the operation: "0" passes null to updateFromString, "1" passes
          // the string value of _data20 from values and changes nothing without one, no parameter
          // edits the row through updateGeoPlace, and any other value changes nothing.
          if("0".equals(queryParam)) {
            numRows = dbHelper.updateFromString(id, null);
          } else if("1".equals(queryParam)) {
            if(values.containsKey("_data20")) {
              final String isFavorite = values.getAsString("_data20");
              if(isFavorite != null) {
                numRows = dbHelper.updateFromString(id, isFavorite);
              } else {
                numRows = 0;
              }
            } else {
              numRows = 0;
            }
          } else if(queryParam == null) {
            // edit, not changing favorite status
            numRows = dbHelper.updateGeoPlace(id, values);
          } else {
            numRows = 0;
          }
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 16: {
        // Only selectionArgs matter here: the caller's selection text must be non-empty but is
        // replaced by a fixed folder filter, and without both the method returns -1, which sends
        // no notification.
        if(!TextUtils.isEmpty(selection) && selectionArgs != null && selectionArgs.length != 0) {
          // move every favorite of the folder given in selectionArgs to the folder given in values
          numRows = 0;
          final Cursor placeCursor = dbHelper.getReadableDatabase().query("geoplace",
                                            new String[]{"_id", "_data20"},
                                            "(`_data20` IS NOT NULL) AND (`_data36` = ?)",
                                            selectionArgs,
                                            null, null, null, null);
          if(placeCursor != null) {
            try {
              if(placeCursor.moveToFirst()) {
                final String folderName;
                // Without a _data36 key the rebuilt records get a null folder name.
                if(values.containsKey("_data36")) {
                  folderName = values.getAsString("_data36");
                } else {
                  folderName = null;
                }
                final SQLiteDatabase database = dbHelper.getWritableDatabase();
                // All per-row writes share one transaction, so an exception rolls back every move
                // made so far; the read cursor is closed in the outer finally either way.
                database.beginTransaction();
                try {
                  do {
                    PlaceRecord place = PlaceRecord.fromCursor(placeCursor);
                    if (place != null) {
                      // Each record is rebuilt from its own fields except the fifth constructor
                      // argument, set to the current time, and the last, the new folder name, then
                      // written back as JSON through updateFromString; counts add up, so three
                      // places whose writes each report one row give 3.
                      place = new PlaceRecord(place.id, place.drawable, place.color, place.dateCreated, System.currentTimeMillis(), place.notes, place.avoid, place.avoidRadius, place.minZoom, folderName);
                      numRows += dbHelper.updateFromString(place.id, place.toJson().toString());
                    }
                  } while (placeCursor.moveToNext());
                  dbHelper.getWritableDatabase().setTransactionSuccessful();
                } finally {
                  database.endTransaction();
                }
              }
            } finally {
              placeCursor.close();
            }
          }
        } else {
          numRows = -1;
        }
        break;
      }

      case 12: {
        // these columns are maintained by the provider and may not be supplied
        if(values.containsKey("_id")
        || values.containsKey("_idata2")
        || values.containsKey("_data24")){
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "supplied values not allowed in ContentValues: "));
        }
        try {
          final String lastPathSegment = uri.getLastPathSegment();
          Objects.requireNonNull(lastPathSegment);
          final long id = Long.parseLong(lastPathSegment);
          // The id from the path, the values and the caller's selection all go to updateItinerary
          // together.
          numRows = dbHelper.updateItinerary(id, values, selection, selectionArgs);
        } catch(final NumberFormatException | NullPointerException e) {
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "invalid item: "));
        }
        break;
      }

      case 11: {
        // these columns are maintained by the provider and may not be supplied
        if(values.containsKey("_id")
        || values.containsKey("_idata2")
        || values.containsKey("_data24")){
          throw new IllegalArgumentException(UiHelpers.concatUri(uri, "supplied values not allowed in ContentValues: "));
        }
        // Every itinerary update through code 11 is stamped with the current time in _data24 and
        // applies to whatever rows the caller's selection matches, which is every row when the
        // selection is null or empty.
        values.remove("_idata2");
        values.put("_data24", System.currentTimeMillis());
        numRows = dbHelper.getWritableDatabase().update("itinerary", values, selection, selectionArgs);
        // Only itineraryUri is notified here, and the early return skips the three place URIs
        // notified at the end of this method.
        if(numRows > 0) {
          final Context context = getContext();
          if (context != null) {
            context.getContentResolver().notifyChange(GeoPlaceColumns.itineraryUri, null);
          }
        }
        return numRows;
      }

      default:
        throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported update for: "));
    }

    // Code 16's -1 and any zero count skip the notification.
    if(numRows > 0) {
      final Context context = getContext();
      if (context != null) {
        context.getContentResolver().notifyChange(GeoPlaceColumns.historyUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesUri, null);
        context.getContentResolver().notifyChange(GeoPlaceColumns.favoritesFoldersUri, null);
      }
    }
    return numRows;
  }
}
