/*
 * SQLite helper for the geoplace.db database, which holds the geoplace, itinerary and
 * streetviewcache tables. Each place row has a key in the UNIQUE column _data19, computed from a
 * GeoPlace built out of the row's values. The save and update paths recompute that key so that two
 * rows never share it. A row whose _data20 is non-null is never replaced by a conflicting write:
 * the write is refused instead. Most writes stamp _data21 with the current time in milliseconds,
 * and stored extras JSON in _data29 has its favoriteId member removed.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.UiHelpers;
import app.util.Checksums;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoPlaceDbHelper extends SQLiteOpenHelper {
    /**
     * Scratch array that queryWithinBounds overwrites on every call. Its order is minLon, maxLon,
     * maxLat, minLat, which matches the four placeholders of the bounds clause. When the caller
     * passes no extra arguments, this array itself is handed to the query.
     */
    public final String[] boundsArgs = new String[4];

    public GeoPlaceDbHelper(Context context) {
        // Passes the application context, so the helper keeps no shorter-lived context. Version 11
        // makes SQLiteOpenHelper call onUpgrade on any database stored with a lower version.
        super(context.getApplicationContext(), "geoplace.db", (SQLiteDatabase.CursorFactory) null, 11);
    }

    /**
     * Returns a new GeoPlace copied from geoPlace in which only the keys present in contentValues
     * override fields. A string key that is present but null clears its field. Each coordinate
     * pair is applied only when both halves are present and non-null. For example, values holding
     * _data1 = 1.5 but no _data2 leave the old position as it was.
     */
    public static GeoPlace mergeValues(GeoPlace geoPlace, ContentValues contentValues) {
        Double lonC;
        GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
        Double latC = null;
        Double lat = contentValues.containsKey("_data1") ? contentValues.getAsDouble("_data1") : null;
        Double lon = contentValues.containsKey("_data2") ? contentValues.getAsDouble("_data2") : null;
        Double latB = contentValues.containsKey("_data1b") ? contentValues.getAsDouble("_data1b") : null;
        Double lonB = contentValues.containsKey("_data2b") ? contentValues.getAsDouble("_data2b") : null;
        Double latCValue = contentValues.containsKey("_data1c") ? contentValues.getAsDouble("_data1c") : null;
        if (contentValues.containsKey("_data2c")) {
            lonC = contentValues.getAsDouble("_data2c");
            latC = latCValue;
        } else {
            lonC = null;
            latC = latCValue;
        }
        if (contentValues.containsKey("_data3")) {
            builder.data3 = contentValues.getAsString("_data3");
        }
        if (contentValues.containsKey("_data37")) {
            builder.data37 = contentValues.getAsString("_data37");
        }
        if (contentValues.containsKey("_data5")) {
            builder.data5 = contentValues.getAsString("_data5");
        }
        if (contentValues.containsKey("_data4")) {
            builder.data4 = contentValues.getAsString("_data4");
        }
        if (contentValues.containsKey("_data6")) {
            builder.data6 = contentValues.getAsString("_data6");
        }
        if (contentValues.containsKey("_data7")) {
            builder.data7 = contentValues.getAsString("_data7");
        }
        if (contentValues.containsKey("_data8")) {
            builder.data8 = contentValues.getAsString("_data8");
        }
        if (contentValues.containsKey("_data9")) {
            builder.data9 = contentValues.getAsString("_data9");
        }
        if (contentValues.containsKey("_data10")) {
            builder.data10 = contentValues.getAsString("_data10");
        }
        if (contentValues.containsKey("_data11")) {
            builder.data11 = contentValues.getAsString("_data11");
        }
        if (contentValues.containsKey("_data12")) {
            builder.data12 = contentValues.getAsString("_data12");
        }
        if (contentValues.containsKey("_data13")) {
            builder.data13 = contentValues.getAsString("_data13");
        }
        if (contentValues.containsKey("_data14")) {
            builder.data14 = contentValues.getAsString("_data14");
        }
        if (contentValues.containsKey("_data15")) {
            builder.data15 = contentValues.getAsString("_data15");
        }
        if (contentValues.containsKey("_data16")) {
            builder.data16 = contentValues.getAsString("_data16");
        }
        if (contentValues.containsKey("_data17")) {
            // _data17 is parsed by LatLonBounds.fromString, not stored as a raw string.
            builder.bounds = LatLonBounds.fromString(contentValues.getAsString("_data17"));
        }
        if (contentValues.containsKey("_data18")) {
            builder.setData18(contentValues.getAsString("_data18"));
        }
        // A null extras value stays null, text that fails to parse as JSON is kept unchanged, and
        // valid JSON is stored without its favoriteId member.
        if (contentValues.containsKey("_data29")) {
            String extras = contentValues.getAsString("_data29");
            if (extras != null) {
                try {
                    JSONObject json = new JSONObject(extras);
                    json.remove("favoriteId");
                    extras = json.toString();
                } catch (JSONException e) {
                    // unparsable extras are kept as they are
                }
            }
            builder.extrasJson = extras;
        }
        if (!(lat == null || lon == null)) {
            builder.setPosition(lat.doubleValue(), lon.doubleValue());
        }
        if (!(latB == null || lonB == null)) {
            builder.positionB = new LatLon(latB.doubleValue(), lonB.doubleValue());
        }
        if (!(latC == null || lonC == null)) {
            builder.positionC = new LatLon(latC.doubleValue(), lonC.doubleValue());
        }
        return builder.build();
    }

    /**
     * A null selection becomes "1", which matches every row, so passing null deletes the whole
     * table. SQLiteDatabase.delete still reports the count of deleted rows for this clause.
     */
    public final int deleteGeoPlaces(String selection, String[] selectionArgs) {
        if (selection == null) {
            selection = "1";
        }
        return getWritableDatabase().delete("geoplace", selection, selectionArgs);
    }

    /**
     * Deletes the row if it has no _data20 and returns 1. Otherwise it sets _data21 to 0 on a row
     * that does have _data20. For example, id 7 with _data20 NULL is deleted and the method
     * returns 1; with _data20 "x" the row is kept, _data21 becomes 0 and it returns 1; if id 7 is
     * absent it returns 0.
     */
    public final int resetSyncTime(long id) {
        int deleted = deleteGeoPlaces("_id = ? AND _data20 IS NULL", new String[]{Long.toString(id)});
        if (deleted != 0) {
            return deleted;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data21", (Integer) 0);
        return getWritableDatabase().update("geoplace", contentValues, "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Works like resetSyncTime but matches _data15 against the decimal string of ref, which can
     * hit several rows. Once any row is deleted, the update step is skipped, so rows with the same
     * _data15 that carry _data20 keep their _data21.
     */
    public final int resetSyncTimeByRef(long ref) {
        int deleted = deleteGeoPlaces("_data15 = ? AND _data20 IS NULL", new String[]{Long.toString(ref)});
        if (deleted != 0) {
            return deleted;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data21", (Integer) 0);
        return getWritableDatabase().update("geoplace", contentValues, "_data15 = ?", new String[]{Long.toString(ref)});
    }

    /**
     * Inserts or updates the row whose key matches the values. It returns the new or existing _id,
     * or -1 on a refused conflict or a failed write. If resultFlags is non-empty, resultFlags[0]
     * ends as 1 only when an existing row that had _data20 was updated. The caller's contentValues
     * is changed in place.
     */
    public final long saveGeoPlace(ContentValues contentValues, int[] resultFlags, boolean touch) {
        boolean conflict = false;
        // The flag is reset first, so a caller sees 0 after an insert, a conflict or a failed
        // update.
        if (resultFlags.length > 0) {
            resultFlags[0] = 0;
        }
        // Starts from a fresh builder, not from a stored row as mergeValues does, so any key
        // missing from contentValues counts as null when the key is computed.
        GeoPlace.Builder builder = new GeoPlace.Builder(0);
        Double lat = contentValues.getAsDouble("_data1");
        Double lon = contentValues.getAsDouble("_data2");
        if (!(lat == null || lon == null)) {
            builder.setPosition(lat.doubleValue(), lon.doubleValue());
        }
        Double latB = contentValues.getAsDouble("_data1b");
        Double lonB = contentValues.getAsDouble("_data2b");
        if (!(latB == null || lonB == null)) {
            builder.positionB = new LatLon(latB.doubleValue(), lonB.doubleValue());
        }
        Double latC = contentValues.getAsDouble("_data1c");
        Double lonC = contentValues.getAsDouble("_data2c");
        if (!(latC == null || lonC == null)) {
            builder.positionC = new LatLon(latC.doubleValue(), lonC.doubleValue());
        }
        builder.data3 = contentValues.getAsString("_data3");
        builder.data37 = contentValues.getAsString("_data37");
        builder.data4 = contentValues.getAsString("_data4");
        builder.data5 = contentValues.getAsString("_data5");
        builder.data6 = contentValues.getAsString("_data6");
        builder.data7 = contentValues.getAsString("_data7");
        builder.data8 = contentValues.getAsString("_data8");
        builder.data9 = contentValues.getAsString("_data9");
        builder.data10 = contentValues.getAsString("_data10");
        builder.data11 = contentValues.getAsString("_data11");
        builder.data12 = contentValues.getAsString("_data12");
        builder.data13 = contentValues.getAsString("_data13");
        builder.data14 = contentValues.getAsString("_data14");
        builder.data15 = contentValues.getAsString("_data15");
        builder.data16 = contentValues.getAsString("_data16");
        builder.bounds = LatLonBounds.fromString(contentValues.getAsString("_data17"));
        builder.setData18(contentValues.getAsString("_data18"));
        builder.extrasJson = contentValues.getAsString("_data29");
        String key = builder.build().getKey();
        // Removing _id lets insert assign a new id and stops an update from rewriting the primary
        // key.
        contentValues.remove("_id");
        contentValues.put("_data19", key);
        // With touch false, _data21 is written as 0 rather than the current time.
        contentValues.put("_data21", Long.valueOf(touch ? System.currentTimeMillis() : 0));
        String extras = contentValues.getAsString("_data29");
        if (extras != null) {
            try {
                JSONObject json = new JSONObject(extras);
                json.remove("favoriteId");
                contentValues.put("_data29", json.toString());
            } catch (JSONException e) {
                // unparsable extras are kept as they are
            }
        }
        Cursor cursor = null;
        try {
            cursor = queryGeoPlaces(new String[]{"_id", "_data20"}, "_data19 = ?", new String[]{key}, (String) null, (String) null);
            // When no row holds this key, the values are inserted. insert returns -1 if SQLite
            // rejects the row, for example when _data1 or _data2 is missing, since both columns
            // are NOT NULL.
            if (cursor == null || !GpsUtils.moveToFirstSafely(cursor)) {
                if (cursor != null) {
                    cursor.close();
                }
                return getWritableDatabase().insert("geoplace", (String) null, contentValues);
            }
            long id = cursor.getLong(0);
            String syncData = cursor.isNull(1) ? null : cursor.getString(1);
            // Conflict needs both a stored _data20 and an incoming _data20 key that differs from
            // it. For example, stored "a" with incoming "b" or incoming null returns -1. When the
            // incoming values lack _data20, the update goes ahead and the stored "a" is kept.
            if (syncData != null && contentValues.containsKey("_data20") && !syncData.equals(contentValues.getAsString("_data20"))) {
                conflict = true;
            }
            if (conflict) {
                cursor.close();
                return -1;
            }
            // Updates by the found _id. The new _data19 equals the lookup key, so the UNIQUE
            // constraint holds.
            boolean updated = getWritableDatabase().update("geoplace", contentValues, "_id = ?", new String[]{Long.toString(id)}) > 0;
            if (updated && syncData != null && resultFlags.length > 0) {
                resultFlags[0] = 1;
            }
            if (!updated) {
                id = -1;
            }
            cursor.close();
            return id;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
    }

    /**
     * Returns -2 without writing when _data3 is present and a row with that _data3 already exists.
     * Otherwise it inserts and returns the new _id, or -1 if insert fails. Because _data3 is NOT
     * NULL UNIQUE, values without _data3 also end in -1.
     */
    public final long insertItinerary(ContentValues contentValues) {
        if (contentValues.containsKey("_data3")) {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor query = readableDatabase.query("itinerary", new String[]{"_id"}, "_data3 = ?", new String[]{contentValues.getAsString("_data3")}, (String) null, (String) null, (String) null);
            if (query != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(query) && query.getLong(0) > 0) {
                        return -2;
                    }
                } finally {
                    query.close();
                }
            }
        }
        // One timestamp fills both _idata2 and _data24, so a new itinerary starts with equal
        // values in both; updateItinerary later refreshes only _data24.
        long currentTimeMillis = System.currentTimeMillis();
        contentValues.put("_idata2", Long.valueOf(currentTimeMillis));
        contentValues.put("_data24", Long.valueOf(currentTimeMillis));
        return getWritableDatabase().insert("itinerary", (String) null, contentValues);
    }

    /**
     * Thin wrapper over a query on geoplace; a null projection returns all columns.
     */
    public final Cursor queryGeoPlaces(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return getReadableDatabase().query("geoplace", projection, selection, selectionArgs, (String) null, (String) null, sortOrder, limit);
    }

    /**
     * Keeps rows strictly inside the box, so points exactly on an edge are excluded. For example,
     * minLat 10, minLon 20, maxLat 11, maxLon 21 give the arguments "20.0", "21.0", "11.0",
     * "10.0", which select _data2 in (20, 21) and _data1 in (10, 11). The index on (_data2,
     * _data1) from onCreate serves this clause.
     */
    public final Cursor queryWithinBounds(String[] projection, double minLat, double minLon, double maxLat, double maxLon, String selection, String[] selectionArgs, String sortOrder, String limit) {
        String[] args;
        String where;
        this.boundsArgs[0] = Double.toString(minLon);
        this.boundsArgs[1] = Double.toString(maxLon);
        this.boundsArgs[2] = Double.toString(maxLat);
        this.boundsArgs[3] = Double.toString(minLat);
        // An empty selection uses only the bounds clause with the four bound arguments.
        if (selection.isEmpty()) {
            args = this.boundsArgs;
            where = "(_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)";
        } else {
            // The caller's clause is wrapped in parentheses after the bounds test, so its own
            // terms are ANDed with the box as one group.
            selection = UiHelpers.concatThree("((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)) AND (", selection, ")");
            if (selectionArgs == null || selectionArgs.length <= 0) {
                args = this.boundsArgs;
            } else {
                String[] combined = new String[(this.boundsArgs.length + selectionArgs.length)];
                System.arraycopy(this.boundsArgs, 0, combined, 0, this.boundsArgs.length);
                // Caller arguments start at index 4, right after the bound values, matching the
                // order of placeholders in the combined clause.
                System.arraycopy(selectionArgs, 0, combined, 4, selectionArgs.length);
                args = combined;
            }
            where = selection;
        }
        return getReadableDatabase().query("geoplace", projection, where, args, (String) null, (String) null, sortOrder, limit);
    }

    /**
     * Updates one row by _id and returns the count of rows changed. It returns 0 when the row is
     * missing or when another row that has _data20 already owns the merged key. Null values only
     * refresh _data21.
     */
    public final int updateGeoPlace(long id, ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
            contentValues.put("_data21", Long.valueOf(System.currentTimeMillis()));
            return getWritableDatabase().update("geoplace", contentValues, "_id = ?", new String[]{Long.toString(id)});
        }
        // _id and _data19 are removed so callers can't set them; the key is recomputed below from
        // the merged place.
        contentValues.remove("_id");
        contentValues.remove("_data19");
        String extras = contentValues.getAsString("_data29");
        if (extras != null) {
            try {
                JSONObject json = new JSONObject(extras);
                json.remove("favoriteId");
                contentValues.put("_data29", json.toString());
            } catch (JSONException e) {
                // unparsable extras are kept as they are
            }
        }
        Cursor placeCursor = null;
        try {
            placeCursor = queryGeoPlaces((String[]) null, "_id = ?", new String[]{Long.toString(id)}, (String) null, (String) null);
            if (placeCursor != null && GpsUtils.moveToFirstSafely(placeCursor)) {
                // The stored row is merged with the incoming values, so the key reflects the row
                // as it will look after the update, not just the changed fields.
                GeoPlace place = mergeValues(new GeoPlace.Builder(placeCursor).build(), contentValues);
                String key = place.getKey();
                Cursor keyCursor = null;
                try {
                    keyCursor = queryGeoPlaces(new String[]{"_id", "_data20"}, "_data19 = ?", new String[]{key}, (String) null, (String) null);
                    if (GpsUtils.moveToFirstSafely(keyCursor)) {
                        long otherId = keyCursor.getLong(0);
                        // The key is unchanged or was already this row's own, so it can be written
                        // back without breaking UNIQUE.
                        if (otherId == id) {
                            contentValues.put("_data19", key);
                        } else if (keyCursor.isNull(1)) {
                            // another unsynced place already has this key: replace it with the merged one
                            if (contentValues.containsKey("_data20")) {
                                // A _data20 key that is present but null is passed on as an empty
                                // string, which keeps it apart from an absent key, where null is
                                // passed.
                                String syncData = contentValues.getAsString("_data20");
                                if (syncData == null) {
                                    syncData = "";
                                }
                                // Here the whole merged place replaces the partial values, so the
                                // update writes every field, not only the ones the caller changed.
                                contentValues = place.toContentValues(syncData);
                            } else {
                                contentValues = place.toContentValues(null);
                            }
                            // The other row must be deleted before the update below, or the UNIQUE
                            // constraint on _data19 would reject the key.
                            deleteGeoPlaces("_id = ?", new String[]{Long.toString(otherId)});
                            contentValues.put("_data19", key);
                        } else {
                            // The key belongs to a row that has _data20, so nothing is written and
                            // 0 is returned.
                            keyCursor.close();
                            placeCursor.close();
                            return 0;
                        }
                    } else {
                        contentValues.put("_data19", key);
                    }
                } catch (Throwable e) {
                    if (keyCursor != null) {
                        keyCursor.close();
                    }
                    throw e;
                }
                if (keyCursor != null) {
                    keyCursor.close();
                }
                placeCursor.close();
                // Every successful path stamps _data21 with the current time just before writing.
                contentValues.put("_data21", Long.valueOf(System.currentTimeMillis()));
                return getWritableDatabase().update("geoplace", contentValues, "_id = ?", new String[]{Long.toString(id)});
            } else if (placeCursor != null) {
                placeCursor.close();
            }
        } catch (Throwable e) {
            if (placeCursor != null) {
                placeCursor.close();
            }
            throw e;
        }
        return 0;
    }

    /**
     * Stores data in _data20 and derives _data27 and _data36 from it through PlaceRecord. A null
     * data clears all three columns and leaves _data21 unchanged; a non-null data also sets
     * _data21 to now.
     */
    public final int updateFromString(long id, String data) {
        ContentValues contentValues = new ContentValues();
        if (data == null) {
            contentValues.putNull("_data20");
            contentValues.putNull("_data27");
            contentValues.putNull("_data36");
        } else {
            contentValues.put("_data20", data);
            PlaceRecord placeRecord = new PlaceRecord(data);
            // A minZoom of -1.0 is stored as NULL rather than as a number.
            if (placeRecord.minZoom == -1.0d) {
                contentValues.putNull("_data27");
            } else {
                contentValues.put("_data27", Double.valueOf(placeRecord.minZoom));
            }
            contentValues.put("_data21", Long.valueOf(System.currentTimeMillis()));
            String folderOrEmpty = placeRecord.getFolderOrEmpty();
            // The folder is trimmed before it is stored, and a blank result becomes NULL. For
            // example, "  Work " is stored as "Work", while "   " is stored as NULL.
            if (folderOrEmpty == null || folderOrEmpty.trim().isEmpty()) {
                contentValues.putNull("_data36");
            } else {
                contentValues.put("_data36", folderOrEmpty.trim());
            }
        }
        return getWritableDatabase().update("geoplace", contentValues, "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * The row is always limited to the given id, and any caller selection is ANDed with it. For
     * example, id 5 with selection "_data3 = ?" and args {"x"} becomes "(_id = ?) AND (_data3 =
     * ?)" with {"5", "x"}. The caller's contentValues is changed in place.
     */
    public final int updateItinerary(long id, ContentValues contentValues, String selection, String[] selectionArgs) {
        String[] args;
        if (selection == null || selection.isEmpty()) {
            args = new String[]{Long.toString(id)};
            selection = "_id = ?";
        } else {
            selection = UiHelpers.concatThree("(_id = ?) AND (", selection, ")");
            if (selectionArgs == null || selectionArgs.length <= 0) {
                args = new String[]{Long.toString(id)};
            } else {
                args = new String[(selectionArgs.length + 1)];
                args[0] = Long.toString(id);
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
        }
        // _idata2 is removed so the value set by insertItinerary is never overwritten, while
        // _data24 is refreshed on every update.
        contentValues.remove("_idata2");
        contentValues.put("_data24", Long.valueOf(System.currentTimeMillis()));
        return getWritableDatabase().update("itinerary", contentValues, selection, args);
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this on an existing database and
     * only missing tables or indexes get created. In geoplace, _data19 UNIQUE backs the key rules
     * above, _data1 and _data2 are required, and _data21 must be set by each insert.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `geoplace` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data1b` REAL DEFAULT NULL, `_data2b` REAL DEFAULT NULL, `_data1c` REAL DEFAULT NULL, `_data2c` REAL DEFAULT NULL, `_data3` TEXT DEFAULT NULL, `_data37` TEXT DEFAULT NULL, `_data4` TEXT DEFAULT NULL, `_data5` TEXT DEFAULT NULL, `_data6` TEXT DEFAULT NULL, `_data7` TEXT DEFAULT NULL, `_data8` TEXT DEFAULT NULL, `_data9` TEXT DEFAULT NULL, `_data10` TEXT DEFAULT NULL, `_data11` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data13` TEXT DEFAULT NULL, `_data14` TEXT DEFAULT NULL, `_data15` TEXT DEFAULT NULL, `_data16` TEXT DEFAULT NULL, `_data17` TEXT DEFAULT NULL, `_data18` TEXT DEFAULT NULL, `_data29` TEXT DEFAULT NULL, `_data19` TEXT NOT NULL UNIQUE, `_data20` TEXT DEFAULT NULL, `_data36` TEXT DEFAULT NULL, `_data21` INTEGER NOT NULL, `_data27` REAL DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `itinerary` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT NOT NULL UNIQUE, `_idata1` TEXT NOT NULL, `_idata2` INTEGER NOT NULL, `_data24` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `streetviewcache` (`_id` INTEGER PRIMARY KEY, `_svcdata1` TEXT NOT NULL UNIQUE, `_svcdata2` TEXT, `_svcdata3` TEXT, `_svcdata4` REAL, `_svcdata5` REAL, `_svcdata6` TEXT, `_svcdata7` REAL, `_data21` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idxgeoplace_data2_data1` ON `geoplace` (`_data2` ASC, `_data1` DESC)");
    }

    /**
     * Ignores both version numbers. It adds each geoplace column that Checksums.isColumnMissing
     * reports as missing, and then relies on onCreate for missing tables and the index. ALTER
     * TABLE appends the new columns at the end, so their order can differ from a database made by
     * onCreate.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Checksums.isColumnMissing(db, "_data1b")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data1b` REAL DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data2b")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data2b` REAL DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data1c")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data1c` REAL DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data2c")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data2c` REAL DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data29")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data29` TEXT DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data27")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data27` REAL DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data36")) {
            // In this path _data36 gets TEXT affinity, as onCreate declares it.
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data36` TEXT DEFAULT NULL");
        }
        if (Checksums.isColumnMissing(db, "_data37")) {
            db.execSQL("ALTER TABLE `geoplace` ADD COLUMN `_data37` TEXT DEFAULT NULL");
        }
        // The street view cache is dropped on every upgrade and then recreated empty by onCreate.
        // Place and itinerary rows are kept.
        db.execSQL("DROP TABLE IF EXISTS `streetviewcache`");
        onCreate(db);
    }
}
