/*
 * Keeps a local SQLite store of points of interest in four tables: poi rows keyed by the unique
 * _data15, optional poi_amenity rows sharing that key, poi_premult rows holding the sine and
 * cosine of each point's coordinates, and poi_category rows keyed by _data23. Writes enter through
 * insertPoi, which fills poi and poi_premult together, and updatePoi, which splits incoming values
 * between poi and poi_amenity. Deletions remove the matching rows of all three keyed tables inside
 * one transaction. Reads go through the view_poi_amenity view or through raw SQL that joins
 * poi_premult to compute a distance score used for sorting. filterColumns limits the projections
 * of the view and join queries to known names, and the shared arrays mBounds and mUpdateBounds
 * carry the bound arguments for the rectangle queries and updates.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.common.UiHelpers;
import app.map.util.GpsUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * As an SQLiteOpenHelper subclass, the database file is opened lazily by getReadableDatabase or
 * getWritableDatabase, and onCreate or onUpgrade run on that first open when the file is missing
 * or its stored version is below DATABASE_VERSION.
 */
public final class PoiDatabase extends SQLiteOpenHelper {

    /**
     * The name of the database file.
     */
    private static final String DATABASE_NAME = "poi.db";

    /**
     * The version of the database schema.
     */
    private static final int DATABASE_VERSION = 28;

    /**
     * Bound arguments in placeholder order west, east, north, south, overwritten by every call to
     * setTypeInBounds and queryBounds; queryBounds may pass this very array to rawQuery, so its
     * contents always belong to the latest of those calls.
     */
    public final String[] mBounds = new String[4]; // WARNING: not thread safe
    /**
     * Same four bounds followed by the category ID at index 4, filled only by markBoundsDirty so
     * that method never overwrites mBounds.
     */
    public final String[] mUpdateBounds = new String[5]; // WARNING: not thread safe

    public PoiDatabase(final Context context) {
        // A null cursor factory means the default cursor is used; only the file name and schema
        // version are configured here.
        super(context, PoiDatabase.DATABASE_NAME, null, PoiDatabase.DATABASE_VERSION);
    }

    //--------------------------------------------------------------------------------------------
    // Creation and Upgrade
    //--------------------------------------------------------------------------------------------

    /**
     * Called when the database is to be created.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Category rows: _data23 is unique and is the key isStaleCategory looks up, while _data24
        // is the stored time it compares against.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi_category` (`_id` INTEGER PRIMARY KEY, `_data23` INTEGER UNIQUE NOT NULL, `_data24` INTEGER NOT NULL)");
        // The unique _data15 is what lets insertPoi replace an existing POI and lets the other
        // tables join to and delete by it; _data1 and _data2 are the coordinates the rectangle
        // conditions and the premult values are built from.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` TEXT DEFAULT NULL, `_data6` TEXT DEFAULT NULL, `_data9` TEXT DEFAULT NULL, `_data10` TEXT DEFAULT NULL, `_data11` TEXT DEFAULT NULL, `_data13` TEXT DEFAULT NULL, `_data15` INTEGER UNIQUE NOT NULL, `_data22` INTEGER DEFAULT NULL, `_data30` TEXT DEFAULT NULL, `_data23` INTEGER NOT NULL, `_data24` INTEGER DEFAULT NULL, `_data25` INTEGER DEFAULT NULL, `_data27` REAL DEFAULT NULL, `_data28` INTEGER DEFAULT NULL, `_data32` TEXT DEFAULT NULL, `_data37` TEXT DEFAULT NULL, `_data33` REAL DEFAULT NULL, `_data34` INTEGER DEFAULT NULL, `_data35` INTEGER DEFAULT NULL )");
        // Optional extra columns for a POI, at most one row per _data15 because of the UNIQUE
        // constraint; updatePoi writes this table with replace semantics.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi_amenity` (`_id` INTEGER PRIMARY KEY, `_data15` INTEGER UNIQUE NOT NULL, `_data100` INTEGER DEFAULT NULL, `_data101` INTEGER DEFAULT NULL, `_data102` INTEGER DEFAULT NULL, `_data103` INTEGER DEFAULT NULL, `_data104` INTEGER DEFAULT NULL, `_data105` INTEGER DEFAULT NULL, `_data106` INTEGER DEFAULT NULL, `_data106a` INTEGER DEFAULT NULL, `_data106b` INTEGER DEFAULT NULL, `_data107` TEXT DEFAULT NULL, `_data108` REAL DEFAULT NULL, `_data109` REAL DEFAULT NULL, `_data110` REAL DEFAULT NULL, `_data111` REAL DEFAULT NULL, `_data200` INTEGER DEFAULT NULL, `_data201` INTEGER DEFAULT NULL, `_data202` TEXT DEFAULT NULL, `_data203` TEXT DEFAULT NULL)");
        // Sine and cosine of each POI's latitude and longitude in radians, precomputed by
        // insertPoi so queryNearby and queryBounds can score distance in SQL with plain
        // multiplication.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi_premult` (`_id` INTEGER PRIMARY KEY, `_data15` INTEGER UNIQUE NOT NULL, `_cos_lat` REAL NOT NULL, `_sin_lat` REAL NOT NULL, `_cos_lon` REAL NOT NULL, `_sin_lon` REAL NOT NULL)");

        // The left outer join keeps POIs that have no poi_amenity row and returns NULL for all of
        // their amenity columns; queryAmenities, searchAmenities and getAmenityById read from this
        // view.
        db.execSQL("CREATE VIEW IF NOT EXISTS `view_poi_amenity` AS SELECT poi._id, poi._data15, poi._data1, poi._data2, poi._data3, poi._data6, poi._data9, poi._data10, poi._data11, poi._data13, poi._data22, poi._data30, poi._data23, poi._data24, poi._data25, poi._data27, poi._data28, poi._data32, poi._data37, poi._data33, poi._data34, poi_amenity._data100, poi_amenity._data101, poi_amenity._data102, poi_amenity._data103, poi_amenity._data104, poi_amenity._data105, poi_amenity._data106, poi_amenity._data106a, poi_amenity._data106b, poi_amenity._data107, poi_amenity._data108, poi_amenity._data109, poi_amenity._data110, poi_amenity._data111, poi_amenity._data200, poi_amenity._data201, poi_amenity._data202, poi_amenity._data203 FROM poi LEFT OUTER JOIN poi_amenity ON poi._data15=poi_amenity._data15 ORDER BY poi._data23");

        // Composite index on the two coordinate columns the rectangle conditions filter on;
        // setSpatialIndex creates the same index under the same name, so both definitions have to
        // change together.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data2_data1` ON `poi` (`_data2` ASC, `_data1` DESC)");
    }

    /**
     * Upgrade the database to a new version when the database is older than the specs.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Every upgrade is a full rebuild: the index, the view and all four tables are dropped
        // whatever oldVersion is, and onCreate recreates them empty.
        PoiDatabase.dropSpatialIndex(db);

        // The view is dropped before the tables it selects from.
        db.execSQL("DROP VIEW IF EXISTS `view_poi_amenity`");
        db.execSQL("DROP TABLE IF EXISTS `poi_amenity`");
        db.execSQL("DROP TABLE IF EXISTS `poi_premult`");
        db.execSQL("DROP TABLE IF EXISTS `poi_category`");
        db.execSQL("DROP TABLE IF EXISTS `poi`");

        // onCreate uses IF NOT EXISTS throughout, so it can run here on the same connection right
        // after the drops.
        onCreate(db);
    }

    /**
     * Turns the spatial index of the database on or off.
     *
     * @param status <code>true</code> to turn the spatial index on,
     *               <code>false</code> otherwise.
     */
    public void setSpatialIndex(final boolean status) {
        // The IF NOT EXISTS and IF EXISTS clauses mean calling this twice with the same status
        // changes nothing the second time.
        if (status) {
            getWritableDatabase().execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data2_data1` ON `poi` (`_data2` ASC, `_data1` DESC)");
        } else {
            PoiDatabase.dropSpatialIndex(getWritableDatabase());
        }
    }

    /**
     * Removes the spatial index from the database.
     *
     * @param db The database.
     */
    public static void dropSpatialIndex(final SQLiteDatabase db) {
        // Takes the database as a parameter because onUpgrade must work on the instance it is
        // handed instead of calling getWritableDatabase while the open is still in progress.
        db.execSQL("DROP INDEX IF EXISTS `idxpoi_data2_data1`");
    }

    /**
     * Ends the current transaction of the writable database, ignoring errors.
     */
    public void endTransactionQuietly() {
        // Android's endTransaction throws IllegalStateException when no transaction is open, so
        // this can be called from cleanup code without knowing whether a transaction was begun.
        try {
            getWritableDatabase().endTransaction();
        } catch (final SQLiteException | IllegalStateException e) {
            // No transaction to end.
        }
    }

    /**
     * Checks whether the stored timestamp of a category is older than the given time.
     *
     * @param typeId The type ID of the category.
     * @param time   The time of the data.
     * @return <code>false</code> if the category exists and its timestamp is not older than
     * <code>time</code>, <code>true</code> otherwise.
     */
    public boolean isStaleCategory(final int typeId, final long time) {
        // Only _data24 is read, for the row whose _data23 equals typeId; since _data23 is unique
        // there is at most one such row.
        final Cursor cursor = getReadableDatabase().query(
                "poi_category",
                new String[]{"_data24"},
                "_data23 = ?",
                new String[]{Integer.toString(typeId)},
                null, null, null
        );
        try {
            // Example: stored 1000 with time 1000 gives false, time 1001 gives true; with no
            // matching row there is no first row and the result is true, so an unknown category
            // counts as stale.
            if (GpsUtils.moveToFirstSafely(cursor) && (time <= cursor.getLong(0))) {
                return false;
            }
            return true;
        } finally {
            // The cursor is closed on both return paths.
            cursor.close();
        }
    }

    /**
     * Returns category values based on category ID.
     *
     * @param id The category ID.
     * @param columns An array of columns to use. Columns that the category table does not have
     *                are dropped. <code>null</code> or an empty array requests all columns.
     * @return A cursor with the category.
     */
    public Cursor getCategory(final long id, final String[] columns) {
        final SQLiteDatabase db = this.getReadableDatabase();
        final String[] targets;
        // Only the three category column names pass; any other name is dropped, and a null entry
        // makes the string switch throw NullPointerException.
        if ((columns != null) && (columns.length != 0)) {
            final ArrayList<String> filteredColumns = new ArrayList<>(columns.length);
            for (final String column : columns) {
                switch (column) {
                    case "_id": {
                        filteredColumns.add("_id");
                        break;
                    }
                    case "_data23": {
                        filteredColumns.add("_data23");
                        break;
                    }
                    case "_data24": {
                        filteredColumns.add("_data24");
                        break;
                    }
                }
            }
            // This can be an empty array when none of the requested names is a category column.
            targets = filteredColumns.toArray(new String[filteredColumns.size()]);
        } else {
            // A null projection makes the query return every column of poi_category.
            targets = null;
        }
        // Lookup is by _id, not by the _data23 key used in isStaleCategory; the caller owns and
        // must close the returned cursor.
        return db.query(
                "poi_category",
                targets,
                "_id = ?", new String[]{Long.toString(id)},
                null, null, null, null
        );
    }

    /**
     * Inserts a POI into the <code>poi</code> table.
     *
     * @param values The values for the <code>poi</code> table. They are also used to fill the
     *               <code>poi_premult</code> table.
     * @return The row ID of the inserted POI, or <code>-1</code> if a coordinate could not be
     * parsed.
     */
    public long insertPoi(final ContentValues values) {
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The poi insert and the premult insert share one transaction, so a failure after the
            // first insert leaves neither row behind.
            db.beginTransaction();

            // With CONFLICT_REPLACE an existing row with the same _data15 is deleted and the new
            // row inserted, so poi columns absent from values fall back to their defaults; any
            // poi_amenity row for that key is left as it was.
            final long poiId = db.insertWithOnConflict("poi", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // Insert premult values.
            final Long poiLocationId = values.getAsLong("_data15");
            // A missing _data15 throws here; the transaction was never marked successful, so the
            // finally block rolls the poi insert back.
            Objects.requireNonNull(poiLocationId);
            // Example: a _data1 of "60" gives latRad of about 1.0472, so _cos_lat becomes 0.5 and
            // _sin_lat about 0.8660.
            final double latRad = Math.toRadians(Double.parseDouble(values.getAsString("_data1"))); // NumberFormatException
            final double lonRad = Math.toRadians(Double.parseDouble(values.getAsString("_data2"))); // NumberFormatException

            final ContentValues premultValues = new ContentValues(6);
            // The premult row reuses the poi row ID as its _id, and replace semantics remove any
            // earlier premult row that holds either that _id or the same _data15.
            premultValues.put("_id", poiId);
            premultValues.put("_data15", poiLocationId);
            premultValues.put("_cos_lat", Math.cos(latRad));
            premultValues.put("_sin_lat", Math.sin(latRad));
            premultValues.put("_cos_lon", Math.cos(lonRad));
            premultValues.put("_sin_lon", Math.sin(lonRad));
            db.insertWithOnConflict("poi_premult", null, premultValues, SQLiteDatabase.CONFLICT_REPLACE);

            // Reached only after both inserts succeeded; the finally block then commits them
            // together.
            db.setTransactionSuccessful();
            return poiId;
        } catch (final NumberFormatException e) {
            return -1L;
        } finally {
            // endTransaction runs only while a transaction is open, which covers the normal
            // return, the -1 return and exceptions raised after beginTransaction.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Updates the POI.
     *
     * @param poiLocationId The key (<i>_data15</i>) of the POI that should be updated.
     * @param values        New values for the database row.
     */
    public void updatePoi(final long poiLocationId, final ContentValues values) {
        // Copy POI values.
        final ContentValues poiValues = new ContentValues(values);

        // Copy values for table "poi_amenity".
        final ContentValues amenityValues = new ContentValues(13);
        // The key goes in first so the replace into poi_amenity targets this POI's row.
        amenityValues.put("_data15", poiLocationId);
        // Becomes true when any amenity key is present in values, even one mapped to null, and
        // decides whether poi_amenity is written at all.
        boolean hasRowWithExtendedValues = false;
        // Each call removes the key from poiValues when present, so the poi update only names
        // columns of poi, while the typed copy lands in amenityValues.
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data100");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data101");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data102");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data103");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data104");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data105");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data106");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data106a");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data106b");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data107");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data108");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data109");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data110");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data111");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data200");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data201");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data202");
        hasRowWithExtendedValues |= moveTypedValue(poiValues, amenityValues, "_data203");

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The poi update and the amenity replace share one transaction and are committed only
            // after both have run.
            db.beginTransaction();

            // Update POI values: If a timestamp is given, the row is only changed if the stored
            // timestamp is older or the values differ.
            final Long timestamp;
            // A _data24 key mapped to null also yields a null timestamp, which takes the
            // unconditional update path below.
            if (poiValues.containsKey("_data24")) {
                timestamp = poiValues.getAsLong("_data24");
            } else {
                timestamp = null;
            }
            final Double poiLatitude;
            if (poiValues.containsKey("_data33")) {
                poiLatitude = poiValues.getAsDouble("_data33");
            } else {
                poiLatitude = null;
            }
            final Integer poiTypeId;
            if (poiValues.containsKey("_data34")) {
                poiTypeId = poiValues.getAsInteger("_data34");
            } else {
                poiTypeId = null;
            }

            // Without a timestamp the row is overwritten whatever it currently holds.
            if (timestamp == null) {
                db.update("poi", poiValues, "_data15 = ?", new String[]{
                        Long.toString(poiLocationId)
                });
            } else if ((poiLatitude != null) && (poiTypeId != null)) {
                // Example: stored _data24 500, _data33 1.5, _data34 7; new values 500, 1.5 and 7
                // change nothing, while 600, or a different _data33 or _data34, updates the row. A
                // NULL stored _data33 or _data34 makes that inequality unknown, so only the
                // timestamp tests can match then.
                db.update("poi", poiValues, "(_data15 = ?) AND (_data24 IS NULL OR _data24 < ? OR _data33 <> ? OR _data34 <> ?)", new String[]{
                        Long.toString(poiLocationId),
                        Long.toString(timestamp),
                        Double.toString(poiLatitude),
                        Integer.toString(poiTypeId)
                });
            } else {
                // When only one of _data33 and _data34 is given, only the timestamp test applies:
                // the row changes when its stored _data24 is NULL or strictly smaller.
                db.update("poi", poiValues, "(_data15 = ?) AND (_data24 IS NULL OR _data24 < ?)", new String[]{
                        Long.toString(poiLocationId),
                        Long.toString(timestamp)
                });
            }

            // The amenity row is written even when the poi update matched no row, whether because
            // the key does not exist or because the timestamp test failed.
            if (hasRowWithExtendedValues) {
                // REPLACE deletes any existing row with this _data15 and inserts the new one, so
                // amenity columns not supplied in this call become NULL instead of keeping their
                // old values.
                db.insertWithOnConflict("poi_amenity", null, amenityValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Committed only if both the poi update and the optional amenity write completed
            // without throwing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets <i>_data25</i> of the POI to the current time.
     *
     * @param poiLocationId The key (<i>_data15</i>) of the POI.
     */
    public void updateTimestamp(final long poiLocationId) {
        final ContentValues values = new ContentValues(1);
        // Stores wall-clock milliseconds; no row changes when poiLocationId is not in the table.
        values.put("_data25", System.currentTimeMillis());
        getWritableDatabase().update("poi", values, "_data15 = ?", new String[]{
                Long.toString(poiLocationId)
        });
    }

    /**
     * Sets <i>_data28</i> to {@code 2} for all POIs of category {@code 10000001} in the given
     * bounds.
     *
     * @param solederLatitude   The south latitude coordinate (minY).
     * @param westLongitude     The west longitude coordinate (minX).
     * @param noederLatitude    The north latitude coordinate (maxY).
     * @param eastLongitude     The east longitude coordinate (maxX).
     * @return The number of updated POIs.
     */
    public int markBoundsDirty(final double solederLatitude, final double westLongitude, final double noederLatitude, final double eastLongitude) {
        // Array order must match the placeholders below: the two longitude limits for _data2, then
        // north and south for _data1, then the category.
        mUpdateBounds[0] = Double.toString(westLongitude);
        mUpdateBounds[1] = Double.toString(eastLongitude);
        mUpdateBounds[2] = Double.toString(noederLatitude);
        mUpdateBounds[3] = Double.toString(solederLatitude);
        mUpdateBounds[4] = Integer.toString(10000001);

        final ContentValues values = new ContentValues(1);
        values.put("_data28", 2);

        // Strict comparisons leave POIs lying exactly on an edge outside the area, and with
        // westLongitude greater than eastLongitude no row can match; unlike setTypeInBounds, rows
        // that already have a _data28 value are overwritten.
        return getWritableDatabase().update("poi", values, "((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)) AND (_data23 = ?)", mUpdateBounds);
    }

    /**
     * Sets <i>_data28</i> to the given type for all POIs in the given bounds that have none yet.
     *
     * @return The number of updated POIs.
     */
    public int setTypeInBounds(final double solederLatitude, final double westLongitude, final double noederLatitude, final double eastLongitude, final int type) {
        // Fills the shared mBounds in the same order as the four placeholders below.
        mBounds[0] = Double.toString(westLongitude);
        mBounds[1] = Double.toString(eastLongitude);
        mBounds[2] = Double.toString(noederLatitude);
        mBounds[3] = Double.toString(solederLatitude);

        final ContentValues values = new ContentValues(1);
        values.put("_data28", type);

        // Rows that already have any _data28 value keep it, so repeated calls only touch POIs in
        // the area that are still unset.
        return getWritableDatabase().update("poi", values, "((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)) AND (`_data28` IS NULL)", mBounds);
    }

    /**
     * Deletes the POI together with its amenity and premult rows.
     *
     * @param poiLocationId The key (<i>_data15</i>) of the POI that should be deleted.
     */
    public void deletePoi(final long poiLocationId) {
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // All three deletes and the commit happen inside one transaction.
            db.beginTransaction();
            final String[] whereArgs = new String[]{
                Long.toString(poiLocationId)
            };

            // The companion deletes and the commit only happen when exactly one poi row went away;
            // with _data15 unique that means the POI existed, and otherwise the transaction ends
            // without any change.
            if (db.delete("poi", "_data15 = ?", whereArgs) == 1) {
                db.delete("poi_amenity", "_data15 = ?", whereArgs);
                db.delete("poi_premult", "_data15 = ?", whereArgs);

                db.setTransactionSuccessful();
            }
        } finally {
            // Commits when setTransactionSuccessful ran above, otherwise rolls back.
            db.endTransaction();
        }
    }

    /**
     * Deletes all POIs of the given category whose <i>_data35</i> is not set.
     *
     * @param desiredCategoryId The ID of the category.
     * @return The number of deleted POIs.
     */
    public int deletePoisByCategory(final int desiredCategoryId) {
        final SQLiteDatabase db = this.getWritableDatabase();

        // Delete invalid POIs:
        try {
            // All per-row deletes and the final reset run in one transaction, so an exception part
            // way through leaves the category as it was.
            db.beginTransaction();

            int num = 0;

            // Iterate through all items of the category that are not marked
            final String[] whereArgs = new String[]{Integer.toString(desiredCategoryId)};

            // Selects the keys of this category's POIs whose _data35 is NULL; rows with any
            // _data35 value survive this call.
            final Cursor cursor = db.query("poi", new String[]{"_data15"}, "(_data23 = ?) AND (_data35 IS NULL)", whereArgs, null, null, null);
            if (cursor != null) {
                try {

                    if (cursor.moveToFirst()) {
                        // One argument array is reused for every row and overwritten before each
                        // group of three deletes.
                        final String[] subWhereArgs = new String[1];
                        do {
                            try {
                                final String poiLocationId = Long.toString(cursor.getLong(0));
                                subWhereArgs[0] = poiLocationId;

                                // Each key is removed from poi, poi_amenity and poi_premult so no
                                // companion row is left behind; num counts keys visited, not rows
                                // deleted.
                                db.delete("poi", "_data15 = ?", subWhereArgs);
                                db.delete("poi_amenity", "_data15 = ?", subWhereArgs);
                                db.delete("poi_premult", "_data15 = ?", subWhereArgs);
                                ++num;
                            } catch (final NumberFormatException e) {
                                // Skip this row.
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closed before the reset below, whether or not the loop finished normally.
                    cursor.close();
                }
            }

            // Reset the update marks of the POIs that have not been deleted.
            final ContentValues values = new ContentValues(1);
            // Runs after the deletes because clearing _data35 first would make every row of the
            // category match the query and be deleted. Afterwards every remaining POI of the
            // category has _data35 NULL, so a later call deletes any that are not marked again in
            // between.
            values.putNull("_data35");
            db.update("poi", values, "_data23 = ?", whereArgs);

            db.setTransactionSuccessful();
            return num;
        } catch (final NumberFormatException e) {
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Searches for all POIs in the database whose <i>_data30</i> matches <code>terms</code> and
     * whose <i>_data22</i> equals <code>categoryId</code>. The search will be performed using the
     * <code>SQL LIKE</code> operator.
     *
     * @param categoryId The unique ID of the category.
     * @param terms      The pattern to search.
     */
    public Cursor searchAmenities(final int categoryId, final String terms, final String[] columns, final String selection, final String[] selectionArgs, final String sortOrder, final String limit) {
        // TextUtils.isEmpty treats null and the empty string alike, so either gives only the
        // category and pattern filter.
        if (TextUtils.isEmpty(selection)) {
            final String where = "_data22 = ? AND _data30 LIKE ?";

            // terms goes to LIKE unchanged, so the caller supplies any % or _ wildcards: "%cafe%"
            // matches anywhere in _data30, while "cafe" matches only the whole value, compared
            // case-insensitively for ASCII letters by SQLite.
            final String[] whereArgs = new String[]{Integer.toString(categoryId), terms};
            return queryAmenities(columns, where, whereArgs, sortOrder, limit);
        } else {
            // The caller's selection is placed before the added clause, which is why its arguments
            // come first in whereArgs below.
            final String where = UiHelpers.concatStrings(selection, " AND (_data22 = ? AND _data30 LIKE ?)");

            final String[] whereArgs;
            if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                // Example: two selection args give a four-element array holding the two caller
                // args, then the category ID, then terms.
                whereArgs = new String[selectionArgs.length + 2];
                System.arraycopy(selectionArgs, 0, whereArgs, 0, selectionArgs.length);
                System.arraycopy(new String[]{Integer.toString(categoryId), terms}, 0, whereArgs, selectionArgs.length, 2);
            } else {
                whereArgs = new String[]{Integer.toString(categoryId), terms};
            }
            return queryAmenities(columns, where, whereArgs, sortOrder, limit);
        }
    }

    /**
     * Queries one POI with its amenities.
     *
     * @param poiLocationId The key (<i>_data15</i>) of the POI.
     * @param columns An array of columns to use. Unknown columns are dropped. <code>null</code>
     *                or an empty array requests all columns.
     * @return A cursor with the POI.
     */
    public Cursor getAmenityById(final long poiLocationId, final String[] columns) {
        // Since _data15 is unique in both poi and poi_amenity, the join yields at most one row for
        // this key.
        return queryAmenities(columns, "_data15 = ?", new String[]{
                Long.toString(poiLocationId)
        }, null, null);
    }

    /**
     * Shared read path over view_poi_amenity; where, whereArgs, sortOrder and limit are handed to
     * SQLiteDatabase.query unchanged, and the caller must close the returned cursor.
     */
    public Cursor queryAmenities(final String[] columns, final String where, final String[] whereArgs, final String sortOrder, final String limit) {
        // A null result, from null or empty columns, selects every view column including _data28,
        // which filterColumns never lets through when asked for by name.
        final String[] targets = filterColumns(columns);
        return this.getReadableDatabase().query("view_poi_amenity", targets, where, whereArgs, null, null, sortOrder, limit);
    }

    /**
     * Searches for all nearby POIs in the database. This query will include the distance to the center coordinate.
     *
     * @param columns  An array of columns to use. Unknown columns are dropped. <code>null</code>
     *                 or an empty array requests all columns.
     * @param latDeg   The center latitude coordinate given in decimal degrees.
     * @param lonDeg   The center longitude coordinate given in decimal degrees.
     * @param selection     The selection string.
     * @param selectionArgs The arguments to use in the selection string.
     * @param sortOrder        Sort the results.
     */
    public Cursor queryNearby(final String[] columns, final double latDeg, final double lonDeg, final String selection, final String[] selectionArgs, final String sortOrder) {
        // The center's sines and cosines are computed once per call, so SQL only multiplies them
        // with the stored premult values.
        final double latRad = Math.toRadians(latDeg);
        final double lonRad = Math.toRadians(lonDeg);
        final double cosLat = Math.cos(latRad);
        final double sinLat = Math.sin(latRad);
        final double cosLon = Math.cos(lonRad);
        final double sinLon = Math.sin(lonRad);
        // The expression sinLat*_sin_lat + cosLat*_cos_lat*(cosLon*_cos_lon + sinLon*_sin_lon)
        // equals the cosine of the angle between the center and the POI, so larger means closer.
        // Example: a POI at the center scores 1 and one on the opposite side of the globe scores
        // -1. Locale.US keeps a decimal point and %f rounds each factor to six decimals.
        final String distanceSnippet = String.format(Locale.US, "('%f' * `%s`.`%s` + '%f' * `%s`.`%s` * ('%f' * `%s`.`%s` + '%f' * `%s`.`%s`)) AS `%s`",
                sinLat, "poi_premult", "_sin_lat", cosLat, "poi_premult", "_cos_lat", cosLon, "poi_premult", "_cos_lon", sinLon, "poi_premult", "_sin_lon", "_data26");

        final String columnsSnippet;
        // Explicit columns are qualified by table because _id and _data15 exist in poi,
        // poi_amenity and poi_premult and would be ambiguous unqualified.
        if ((columns != null) && (columns.length != 0)) {
            final StringBuilder columnBuilder = new StringBuilder();
            for (final String column : filterColumns(columns)) {
                if (columnBuilder.length() > 0) {
                    columnBuilder.append(", ");
                }
                switch (column) {
                    default: {
                        // Every name outside the amenity list below is taken from poi, including
                        // _id and _data15.
                        columnBuilder.append('`').append("poi").append('`').append('.');
                        break;
                    }
                    case "_data100":
                    case "_data101":
                    case "_data102":
                    case "_data103":
                    case "_data104":
                    case "_data105":
                    case "_data106":
                    case "_data106a":
                    case "_data106b":
                    case "_data107":
                    case "_data108":
                    case "_data109":
                    case "_data110":
                    case "_data111":
                    case "_data200":
                    case "_data201":
                    case "_data202":
                    case "_data203": {
                        columnBuilder.append('`').append("poi_amenity").append('`').append('.');
                        break;
                    }
                }
                columnBuilder.append('`').append(column).append('`');
            }
            // When no requested column survives filtering the builder is empty, and the projection
            // holds only the distance column.
            if (columnBuilder.length() > 0) {
                columnBuilder.append(", ");
            }
            columnsSnippet = columnBuilder.append(distanceSnippet).toString();
        } else {
            // Default projection: the poi and amenity columns without _data28, followed by the
            // distance column aliased _data26.
            columnsSnippet =
                    "`poi`.`_id`, `poi`.`_data15`, `poi`.`_data1`, `poi`.`_data2`, `poi`.`_data3`, `poi`.`_data6`, `poi`.`_data9`, `poi`.`_data10`, `poi`.`_data11`, `poi`.`_data13`, `poi`.`_data22`, `poi`.`_data30`, `poi`.`_data23`, `poi`.`_data24`, `poi`.`_data25`, `poi`.`_data27`, `poi`.`_data32`, `poi`.`_data37`, `poi`.`_data33`, `poi`.`_data34`, `poi_amenity`.`_data100`, `poi_amenity`.`_data101`, `poi_amenity`.`_data102`, `poi_amenity`.`_data103`, `poi_amenity`.`_data104`, `poi_amenity`.`_data105`, `poi_amenity`.`_data106`, `poi_amenity`.`_data106a`, `poi_amenity`.`_data106b`, `poi_amenity`.`_data107`, `poi_amenity`.`_data108`, `poi_amenity`.`_data109`, `poi_amenity`.`_data110`, `poi_amenity`.`_data111`, `poi_amenity`.`_data200`, `poi_amenity`.`_data201`, `poi_amenity`.`_data202`, `poi_amenity`.`_data203`," +
                            distanceSnippet;
        }

        final String whereSnippet;
        if ((selection != null) && !selection.isEmpty()) {
            // The premult equality makes the comma join an inner join, so POIs without a
            // poi_premult row never appear; the caller's selection is added in parentheses.
            whereSnippet = "WHERE (`poi_premult`.`_data15` = `poi`.`_data15`)" + " AND (" + selection + ")";
        } else {
            whereSnippet = "WHERE (`poi_premult`.`_data15` = `poi`.`_data15`)";
        }

        // Distance sorts first in every case, nearest first, and the caller's order only breaks
        // ties.
        final String orderSnippet = !TextUtils.isEmpty(sortOrder)
                ? UiHelpers.concatTwo("ORDER BY `_data26` DESC, ", sortOrder)
                : "ORDER BY `_data26` DESC";

        // No LIMIT is added here, so every joined row is returned.
        final String query = UiHelpers.newBuilderFive("SELECT ", columnsSnippet,
                " FROM `poi` LEFT OUTER JOIN `poi_amenity` ON `poi`.`_data15` = `poi_amenity`.`_data15`, `poi_premult` ",
                whereSnippet, " ").append(orderSnippet).toString();
        // selectionArgs are passed as given because the caller's selection holds the only
        // placeholders in this query.
        return getReadableDatabase().rawQuery(query, selectionArgs);
    }

    /**
     * Searches for all POIs in the database that are inside of the given bounds.
     *
     * @param columns    An array of columns to use. Unknown columns are dropped.
     *                   <code>null</code> or an empty array requests all columns.
     * @param selection  The selection string.
     * @param selectionArgs The arguments to use in the selection string.
     * @param sortOrder     Sort the results.
     * @param maxItems       The Maximum number of items to return.
     * @param solederLatitude The minY coordinate.
     * @param westLongitude   The minX coordinate.
     * @param noederLatitude  The maxY coordinate.
     * @param eastLongitude   The maxX coordinate.
     * @return A cursor with the POIs.
     */
    public Cursor queryBounds(final String[] columns, final Double latDeg, final Double lonDeg, final double solederLatitude, final double westLongitude, final double noederLatitude, final double eastLongitude, final String selection, final String[] selectionArgs, final String sortOrder, final String maxItems) {
        // Filled before branching because both branches bind these four values as the first
        // arguments.
        mBounds[0] = Double.toString(westLongitude);
        mBounds[1] = Double.toString(eastLongitude);
        mBounds[2] = Double.toString(noederLatitude);
        mBounds[3] = Double.toString(solederLatitude);

        final String query;
        final String[] queryArgs;
        // Both center coordinates are needed for the distance column; with either one null the
        // query skips poi_premult and orders only by sortOrder.
        if ((latDeg != null) && (lonDeg != null)) {
            final double latRad = Math.toRadians(latDeg);
            final double lonRad = Math.toRadians(lonDeg);
            final double cosLat = Math.cos(latRad);
            final double sinLat = Math.sin(latRad);
            final double cosLon = Math.cos(lonRad);
            final double sinLon = Math.sin(lonRad);
            final String distanceSnippet = String.format(Locale.US, "('%f' * `%s`.`%s` + '%f' * `%s`.`%s` * ('%f' * `%s`.`%s` + '%f' * `%s`.`%s`)) AS `%s`",
                    sinLat, "poi_premult", "_sin_lat", cosLat, "poi_premult", "_cos_lat", cosLon, "poi_premult", "_cos_lon", sinLon, "poi_premult", "_sin_lon", "_data26");

            final String columnsSnippet;
            if ((columns != null) && (columns.length != 0)) {
                final StringBuilder columnBuilder = new StringBuilder();
                for (final String column : filterColumns(columns)) {
                    if (columnBuilder.length() > 0) {
                        columnBuilder.append(", ");
                    }
                    switch (column) {
                        default: {
                            columnBuilder.append('`').append("poi").append('`').append('.');
                            break;
                        }
                        case "_data100":
                        case "_data101":
                        case "_data102":
                        case "_data103":
                        case "_data104":
                        case "_data105":
                        case "_data106":
                        case "_data106a":
                        case "_data106b":
                        case "_data107":
                        case "_data108":
                        case "_data109":
                        case "_data110":
                        case "_data111":
                        case "_data200":
                        case "_data201":
                        case "_data202":
                        case "_data203": {
                            columnBuilder.append('`').append("poi_amenity").append('`').append('.');
                            break;
                        }
                    }
                    columnBuilder.append('`').append(column).append('`');
                }
                if (columnBuilder.length() > 0) {
                    columnBuilder.append(", ");
                }
                columnsSnippet = columnBuilder.append(distanceSnippet).toString();
            } else {
                columnsSnippet =
                        "`poi`.`_id`, `poi`.`_data15`, `poi`.`_data1`, `poi`.`_data2`, `poi`.`_data3`, `poi`.`_data6`, `poi`.`_data9`, `poi`.`_data10`, `poi`.`_data11`, `poi`.`_data13`, `poi`.`_data22`, `poi`.`_data30`, `poi`.`_data23`, `poi`.`_data24`, `poi`.`_data25`, `poi`.`_data27`, `poi`.`_data32`, `poi`.`_data37`, `poi`.`_data33`, `poi`.`_data34`, `poi_amenity`.`_data100`, `poi_amenity`.`_data101`, `poi_amenity`.`_data102`, `poi_amenity`.`_data103`, `poi_amenity`.`_data104`, `poi_amenity`.`_data105`, `poi_amenity`.`_data106`, `poi_amenity`.`_data106a`, `poi_amenity`.`_data106b`, `poi_amenity`.`_data107`, `poi_amenity`.`_data108`, `poi_amenity`.`_data109`, `poi_amenity`.`_data110`, `poi_amenity`.`_data111`, `poi_amenity`.`_data200`, `poi_amenity`.`_data201`, `poi_amenity`.`_data202`, `poi_amenity`.`_data203`, " +
                                distanceSnippet;
            }

            final String whereSnippet;
            if ((selection != null) && !selection.isEmpty()) {
                // Column names are unqualified here since only poi has _data1 and _data2; the
                // bounds placeholders come first in the text, so the four bounds lead the argument
                // array.
                whereSnippet = "WHERE ((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?))" + " AND (`poi_premult`.`_data15` = `poi`.`_data15`)" + " AND (" + selection + ")";
                if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                    final String[] allArgs = new String[mBounds.length + selectionArgs.length];
                    System.arraycopy(mBounds, 0, allArgs, 0, mBounds.length);
                    // Caller arguments start at index 4, right after the four bounds; two
                    // selection args, for example, make a six-element array.
                    System.arraycopy(selectionArgs, 0, allArgs, 4, selectionArgs.length);
                    queryArgs = allArgs;
                } else {
                    // Without caller arguments the shared mBounds array itself is what gets bound.
                    queryArgs = mBounds;
                }
            } else {
                whereSnippet = "WHERE ((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)) AND (`poi_premult`.`_data15` = `poi`.`_data15`)";
                queryArgs = mBounds;
            }

            final String orderSnippet = !TextUtils.isEmpty(sortOrder)
                    ? UiHelpers.concatTwo("ORDER BY `_data26` DESC, ", sortOrder)
                    : "ORDER BY `_data26` DESC";

            final String groupSnippet = UiHelpers.newBuilderFive("SELECT ", columnsSnippet,
                    " FROM `poi` LEFT OUTER JOIN `poi_amenity` ON `poi`.`_data15` = `poi_amenity`.`_data15`, `poi_premult` ",
                    whereSnippet, " ").append(orderSnippet).toString();

            // maxItems is appended as text after LIMIT rather than as a bound argument.
            if (!TextUtils.isEmpty(maxItems)) {
                query = UiHelpers.concatThreeStrings(groupSnippet, " LIMIT ", maxItems);
            } else {
                query = groupSnippet;
            }
        } else {
            // Without a center there is no poi_premult join and no distance column, so POIs
            // lacking a premult row are still returned.
            final String columnsSnippet;
            if ((columns != null) && (columns.length != 0)) {
                final StringBuilder columnBuilder = new StringBuilder();
                for (final String column : filterColumns(columns)) {
                    if (columnBuilder.length() > 0) {
                        columnBuilder.append(", ");
                    }
                    switch (column) {
                        default: {
                            columnBuilder.append('`').append("poi").append('`').append('.');
                            break;
                        }
                        case "_data100":
                        case "_data101":
                        case "_data102":
                        case "_data103":
                        case "_data104":
                        case "_data105":
                        case "_data106":
                        case "_data106a":
                        case "_data106b":
                        case "_data107":
                        case "_data108":
                        case "_data109":
                        case "_data110":
                        case "_data111":
                        case "_data200":
                        case "_data201":
                        case "_data202":
                        case "_data203": {
                            columnBuilder.append('`').append("poi_amenity").append('`').append('.');
                            break;
                        }
                    }
                    columnBuilder.append('`').append(column).append('`');
                }
                // No distance column follows in this branch, so the list ends with the last
                // requested column.
                columnsSnippet = columnBuilder.toString();
            } else {
                columnsSnippet =
                        "`poi`.`_id`, `poi`.`_data15`, `poi`.`_data1`, `poi`.`_data2`, `poi`.`_data3`, `poi`.`_data6`, `poi`.`_data9`, `poi`.`_data10`, `poi`.`_data11`, `poi`.`_data13`, `poi`.`_data22`, `poi`.`_data30`, `poi`.`_data23`, `poi`.`_data24`, `poi`.`_data25`, `poi`.`_data27`, `poi`.`_data32`, `poi`.`_data37`, `poi`.`_data33`, `poi`.`_data34`, `poi_amenity`.`_data100`, `poi_amenity`.`_data101`, `poi_amenity`.`_data102`, `poi_amenity`.`_data103`, `poi_amenity`.`_data104`, `poi_amenity`.`_data105`, `poi_amenity`.`_data106`, `poi_amenity`.`_data106a`, `poi_amenity`.`_data106b`, `poi_amenity`.`_data107`, `poi_amenity`.`_data108`, `poi_amenity`.`_data109`, `poi_amenity`.`_data110`, `poi_amenity`.`_data111`, `poi_amenity`.`_data200`, `poi_amenity`.`_data201`, `poi_amenity`.`_data202`, `poi_amenity`.`_data203`"
                ;
            }

            final String whereSnippet;
            if ((selection != null) && !selection.isEmpty()) {
                whereSnippet = "WHERE ((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?))" + " AND (" + selection + ")";
                if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                    final String[] allArgs = new String[mBounds.length + selectionArgs.length];
                    System.arraycopy(mBounds, 0, allArgs, 0, mBounds.length);
                    System.arraycopy(selectionArgs, 0, allArgs, 4, selectionArgs.length);
                    queryArgs = allArgs;
                } else {
                    queryArgs = mBounds;
                }
            } else {
                whereSnippet = "WHERE ((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?))";
                queryArgs = mBounds;
            }

            final String groupSnippet;
            // Without sortOrder no ORDER BY clause is added and row order is left to SQLite.
            if (TextUtils.isEmpty(sortOrder)) {
                groupSnippet = UiHelpers.concatFour("SELECT ", columnsSnippet,
                        " FROM `poi` LEFT OUTER JOIN `poi_amenity` ON `poi`.`_data15` = `poi_amenity`.`_data15` ",
                        whereSnippet);
            } else {
                groupSnippet = UiHelpers.newBuilderFive("SELECT ", columnsSnippet,
                        " FROM `poi` LEFT OUTER JOIN `poi_amenity` ON `poi`.`_data15` = `poi_amenity`.`_data15` ",
                        whereSnippet, " ORDER BY ")
                        .append(sortOrder).toString();
            }

            if (!TextUtils.isEmpty(maxItems)) {
                query = UiHelpers.concatThreeStrings(groupSnippet, " LIMIT ", maxItems);
            } else {
                query = groupSnippet;
            }
        }
        // queryArgs starts with the four bounds in both branches, followed by caller arguments
        // when given; the caller must close the cursor.
        return getReadableDatabase().rawQuery(query, queryArgs);
    }

    //--------------------------------------------------------------------------------------------
    // Static Utilities
    //--------------------------------------------------------------------------------------------

    /**
     * Creates a list of database columns that exist.
     *
     * @param columns The columns to filter.
     * @return The known columns in the given order, or <code>null</code> if no columns were given.
     */
    public static String[] filterColumns(final String[] columns) {
        // Whitelist of names that view_poi_amenity exposes from poi and poi_amenity; _data28 and
        // _data35 are not in it.
        if ((columns != null) && (columns.length != 0)) {
            final ArrayList<String> filteredColumns = new ArrayList<>(columns.length);
            for (final String column : columns) {
                // Unknown names are dropped, duplicates are kept in order, and a null entry makes
                // the string switch throw NullPointerException. Example: {"_id", "x", "_data100"}
                // gives {"_id", "_data100"}.
                switch (column) {
                    case "_id": {
                        filteredColumns.add("_id");
                        break;
                    }
                    case "_data1": {
                        filteredColumns.add("_data1");
                        break;
                    }
                    case "_data2": {
                        filteredColumns.add("_data2");
                        break;
                    }
                    case "_data3": {
                        filteredColumns.add("_data3");
                        break;
                    }
                    case "_data6": {
                        filteredColumns.add("_data6");
                        break;
                    }
                    case "_data9": {
                        filteredColumns.add("_data9");
                        break;
                    }
                    case "_data10": {
                        filteredColumns.add("_data10");
                        break;
                    }
                    case "_data11": {
                        filteredColumns.add("_data11");
                        break;
                    }
                    case "_data13": {
                        filteredColumns.add("_data13");
                        break;
                    }
                    case "_data15": {
                        filteredColumns.add("_data15");
                        break;
                    }
                    case "_data22": {
                        filteredColumns.add("_data22");
                        break;
                    }
                    case "_data30": {
                        filteredColumns.add("_data30");
                        break;
                    }
                    case "_data23": {
                        filteredColumns.add("_data23");
                        break;
                    }
                    case "_data24": {
                        filteredColumns.add("_data24");
                        break;
                    }
                    case "_data25": {
                        filteredColumns.add("_data25");
                        break;
                    }
                    case "_data27": {
                        filteredColumns.add("_data27");
                        break;
                    }
                    case "_data32": {
                        filteredColumns.add("_data32");
                        break;
                    }
                    case "_data37": {
                        filteredColumns.add("_data37");
                        break;
                    }
                    case "_data33": {
                        filteredColumns.add("_data33");
                        break;
                    }
                    case "_data34": {
                        filteredColumns.add("_data34");
                        break;
                    }
                    case "_data100": {
                        filteredColumns.add("_data100");
                        break;
                    }
                    case "_data101": {
                        filteredColumns.add("_data101");
                        break;
                    }
                    case "_data102": {
                        filteredColumns.add("_data102");
                        break;
                    }
                    case "_data103": {
                        filteredColumns.add("_data103");
                        break;
                    }
                    case "_data104": {
                        filteredColumns.add("_data104");
                        break;
                    }
                    case "_data105": {
                        filteredColumns.add("_data105");
                        break;
                    }
                    case "_data106": {
                        filteredColumns.add("_data106");
                        break;
                    }
                    case "_data106a": {
                        filteredColumns.add("_data106a");
                        break;
                    }
                    case "_data106b": {
                        filteredColumns.add("_data106b");
                        break;
                    }
                    case "_data107": {
                        filteredColumns.add("_data107");
                        break;
                    }
                    case "_data108": {
                        filteredColumns.add("_data108");
                        break;
                    }
                    case "_data109": {
                        filteredColumns.add("_data109");
                        break;
                    }
                    case "_data110": {
                        filteredColumns.add("_data110");
                        break;
                    }
                    case "_data111": {
                        filteredColumns.add("_data111");
                        break;
                    }
                    case "_data200": {
                        filteredColumns.add("_data200");
                        break;
                    }
                    case "_data201": {
                        filteredColumns.add("_data201");
                        break;
                    }
                    case "_data202": {
                        filteredColumns.add("_data202");
                        break;
                    }
                    case "_data203": {
                        filteredColumns.add("_data203");
                        break;
                    }
                }
            }
            // Can be an empty array when no name is known, which differs from the null returned
            // when no columns are given.
            return filteredColumns.toArray(new String[filteredColumns.size()]);
        } else {
            // Callers pass this null on as a request for all columns.
            return null;
        }
    }

    /**
     * Moves one value to another <code>ContentValues</code> instance.
     *
     * @param from The <code>ContentValues</code> instance that holds the parameter.
     * @param to   The <code>ContentValues</code> instance receiving the parameter.
     * @param name The name of the parameter.
     * @return <code>true</code> if the parameter with the given name was moved. Note that it
     * still returns <code>true</code> if the value was <code>null</code>. A parameter with an
     * unknown name is removed without being copied.<br/>
     * {@code false} is only returned if there was no parameter with said name.
     */
    public static boolean moveTypedValue(final ContentValues from, final ContentValues to, final String name) {
        // An absent key leaves both instances unchanged and returns false; a present key is
        // removed from from below whether or not it was copied.
        if (from.containsKey(name)) {
            final Object value;
            switch (name) {
                // Unknown names are not copied to to, but are still removed below and reported as
                // moved.
                default: {
                    value = null;
                    break;
                }
                case "_data201":
                case "_data106b": {
                    // The typed ContentValues getters convert the stored value; a value they
                    // cannot convert reads as null and is written as SQL NULL.
                    value = from.getAsLong(name);
                    if (value == null) {
                        to.putNull(name);
                    } else {
                        to.put(name, (Long) value);
                    }
                    break;
                }
                case "_data107":
                case "_data202":
                case "_data203": {
                    value = from.getAsString(name);
                    if (value == null) {
                        to.putNull(name);
                    } else {
                        to.put(name, (String) value);
                    }
                    break;
                }
                case "_data100":
                case "_data101":
                case "_data102":
                case "_data103":
                case "_data104":
                case "_data105":
                case "_data106":
                case "_data200":
                case "_data106a": {
                    // Example: the String "3" stored under _data100 is copied as the Integer 3.
                    value = from.getAsInteger(name);
                    if (value == null) {
                        to.putNull(name);
                    } else {
                        to.put(name, (Integer) value);
                    }
                    break;
                }
                case "_data108":
                case "_data109":
                case "_data110":
                case "_data111": {
                    // Stored as Double to match the REAL columns of poi_amenity.
                    value = from.getAsDouble(name);
                    if (value == null) {
                        to.putNull(name);
                    } else {
                        to.put(name, (Double) value);
                    }
                    break;
                }
            }
            // Removal after the copy is what keeps amenity columns out of the poi update in
            // updatePoi.
            from.remove(name);
            return true;
        }
        return false;
    }

}
