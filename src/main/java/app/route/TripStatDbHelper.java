/*
 * Manages tripstat.db at schema version 12. onCreate builds five tables (tripstat_odo,
 * tripstat_cache, pending_reports, eld and telemetry), and queryOdo reads tripstat_odo rows that
 * match two string keys. onUpgrade first makes sure every current table exists, then applies
 * version-gated steps in ascending order, so a file several versions old passes through every step
 * it has not yet had. The steps that add columns swallow SQLiteException, so a column that already
 * exists does not abort the upgrade.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.map.util.GpsUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TripStatDbHelper
    extends SQLiteOpenHelper {

    /**
     * 15 minutes, which is 900,000 ms.
     */
    public static final long MAX_TRIP_GAP_MILLIS = TimeUnit.MINUTES.toMillis(15L);

    /**
     * 10 minutes, which is 600,000 ms.
     */
    public static final long REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10L);

    public TripStatDbHelper(Context context) {
        // Passes the application context, so the helper does not keep a reference to a
        // shorter-lived context.
        super(context.getApplicationContext(), "tripstat.db", null, 12);
    }

    /**
     * Returns _data7, _data10 and _data12 for rows whose _data10 equals the first argument and
     * whose _data12 equals the second. SQL equality is never true against NULL, so rows with a
     * NULL in either column never match.
     */
    public final Cursor queryOdo(String vehicleId, String driverId) {
        String[] args = new String[2];
        args[0] = vehicleId;
        args[1] = driverId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] columns = {"_data7", "_data10", "_data12"};
        String[] selectionArgs = args;
        return readableDatabase.query("tripstat_odo", columns, "`_data10` = ? AND `_data12` = ?", selectionArgs, null, null, null, null);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // onCreate and onUpgrade repeat the same CREATE TABLE text, so a schema change must be
        // made in both places or new and upgraded files will differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_odo` (`_id` INTEGER PRIMARY KEY, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data7` REAL NOT NULL, `_data6` REAL NOT NULL DEFAULT 0.0, `_data5` INTEGER NOT NULL, `_data25` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_cache` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` REAL DEFAULT NULL, `_data4` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_reports` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` REAL DEFAULT NULL, `_data4` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data9` TEXT DEFAULT NULL, `_data10` TEXT DEFAULT NULL, `_data11` INTEGER DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data13` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `eld` (`_id` INTEGER PRIMARY KEY, `_data1` REAL DEFAULT NULL, `_data2` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data8` INTEGER NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data23` INTEGER DEFAULT NULL, `_data24` INTEGER DEFAULT NULL, `_data7` REAL NOT NULL DEFAULT 0, `_data25` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry` (`_id` INTEGER PRIMARY KEY, `_data14` TEXT NOT NULL, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data4` REAL DEFAULT NULL, `_data3` REAL DEFAULT NULL, `_data15` REAL DEFAULT NULL, `_data16` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data17` BOOLEAN DEFAULT NULL, `_data18` INTEGER DEFAULT NULL, `_data19` TEXT DEFAULT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 file gets the two key columns added to the old tripstat table, and the
        // version-3 step below selects and groups by them.
        if (oldVersion == 1 && newVersion > oldVersion) {
            db.execSQL("ALTER TABLE `tripstat` ADD COLUMN `_data10` TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE `tripstat` ADD COLUMN `_data12` TEXT DEFAULT NULL");
        }
        // Telemetry is dropped for any file older than 12, so the CREATE below rebuilds it with
        // the current columns and its old rows are lost.
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS `telemetry`");
        }
        // Creating every current table before the gated steps ensures tripstat_odo exists for the
        // version-3 inserts and the version-4 column changes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_odo` (`_id` INTEGER PRIMARY KEY, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data7` REAL NOT NULL, `_data6` REAL NOT NULL DEFAULT 0.0, `_data5` INTEGER NOT NULL, `_data25` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tripstat_cache` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` REAL DEFAULT NULL, `_data4` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_reports` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` REAL DEFAULT NULL, `_data4` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data9` TEXT DEFAULT NULL, `_data10` TEXT DEFAULT NULL, `_data11` INTEGER DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data13` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `eld` (`_id` INTEGER PRIMARY KEY, `_data1` REAL DEFAULT NULL, `_data2` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data8` INTEGER NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL, `_data23` INTEGER DEFAULT NULL, `_data24` INTEGER DEFAULT NULL, `_data7` REAL NOT NULL DEFAULT 0, `_data25` INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry` (`_id` INTEGER PRIMARY KEY, `_data14` TEXT NOT NULL, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data4` REAL DEFAULT NULL, `_data3` REAL DEFAULT NULL, `_data15` REAL DEFAULT NULL, `_data16` REAL DEFAULT NULL, `_data5` INTEGER NOT NULL, `_data17` BOOLEAN DEFAULT NULL, `_data18` INTEGER DEFAULT NULL, `_data19` TEXT DEFAULT NULL)");
        if (newVersion > 2 && oldVersion < 3) {
            // Collect the overall trip total and the grouped totals of the old `tripstat` table into one cursor
            Cursor query = db.rawQuery("SELECT SUM(`_data6`) AS `_data7`, '_TRIP' AS `_data10`, '_TRIP' AS `_data12` FROM `tripstat`", null);
            // Two query results cannot be chained directly, so their rows are copied into a
            // MatrixCursor. The columns come from the first query, and the second query aliases
            // its sum to the same _data7 name so the positions line up.
            if (query.getCount() > 0 && GpsUtils.moveToFirstSafely(query)) {
                String[] columnNames = query.getColumnNames();
                MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
                MatrixCursor.RowBuilder build_tripstat_odo = matrixCursor.newRow();
                for (int i = 0; i < columnNames.length; i++) {
                    // getType codes follow the Cursor.FIELD_TYPE constants: 1 is integer, 2 float,
                    // 3 string and 4 blob. NULL, which is 0, falls to the default and is stored as
                    // null.
                    switch (query.getType(i)) {
                        case 1:
                            build_tripstat_odo.add(Integer.valueOf(query.getInt(i)));
                            break;
                        case 2:
                            build_tripstat_odo.add(Float.valueOf(query.getFloat(i)));
                            break;
                        case 3:
                            build_tripstat_odo.add(query.getString(i));
                            break;
                        case 4:
                            build_tripstat_odo.add(query.getBlob(i));
                            break;
                        default:
                            build_tripstat_odo.add(null);
                            break;
                    }
                }
                query.close();
                // Produces one row per distinct _data10, ordered by _data12 and then _data10. For
                // example, (_data10, _data12, _data6) rows (A,x,5), (A,x,3) and (B,y,2) give sums
                // of 8 for A and 2 for B, after a '_TRIP' row of 10.
                query = db.rawQuery("SELECT SUM(`_data6`) AS `_data7`, `_data10`, `_data12` FROM `tripstat` GROUP BY `_data10` ORDER BY `_data12`, `_data10`", null);
                if (query.getCount() > 0 && GpsUtils.moveToFirstSafely(query)) {
                    do {
                        MatrixCursor.RowBuilder build_tripstat_odo2 = matrixCursor.newRow();
                        for (int i2 = 0; i2 < columnNames.length; i2++) {
                            switch (query.getType(i2)) {
                                case 1:
                                    build_tripstat_odo2.add(Integer.valueOf(query.getInt(i2)));
                                    break;
                                case 2:
                                    build_tripstat_odo2.add(Float.valueOf(query.getFloat(i2)));
                                    break;
                                case 3:
                                    build_tripstat_odo2.add(query.getString(i2));
                                    break;
                                case 4:
                                    build_tripstat_odo2.add(query.getBlob(i2));
                                    break;
                                default:
                                    build_tripstat_odo2.add(null);
                                    break;
                            }
                        }
                    } while (query.moveToNext());
                }
                query.close();
                // From here, query refers to the merged cursor, so the insert loop reads it and
                // the finally block closes it.
                query = matrixCursor;
            }
            // If the first query gave no row, query still refers to that cursor, and the loop
            // below walks it instead.
            try {
                // All inserts run in one transaction, and an exception ends it unmarked, so none
                // of the rows are kept.
                db.beginTransaction();
                if (GpsUtils.moveToFirstSafely(query)) {
                    ContentValues values = new ContentValues(3);
                    do {
                        values.clear();
                        values.put("_data5", Long.valueOf(System.currentTimeMillis()));
                        values.put("_data7", Double.valueOf(query.getDouble(query.getColumnIndexOrThrow("_data7"))));
                        // A NULL key is left out of the values, so that column keeps its NULL
                        // default.
                        if (!query.isNull(query.getColumnIndexOrThrow("_data10"))) {
                            values.put("_data10", query.getString(query.getColumnIndexOrThrow("_data10")));
                        }
                        if (!query.isNull(query.getColumnIndexOrThrow("_data12"))) {
                            values.put("_data12", query.getString(query.getColumnIndexOrThrow("_data12")));
                        }
                        if (values.size() > 0) {
                            db.insert("tripstat_odo", null, values);
                        }
                    } while (query.moveToNext());
                }
                db.setTransactionSuccessful();
            } finally {
                query.close();
                db.endTransaction();
            }
        }
        // Version 4 completes tripstat_odo and retires the old tripstat table. Each ADD COLUMN
        // fails harmlessly when the column already exists, as it does when the table was just
        // created from the current schema above.
        if (newVersion > 3 && oldVersion < 4) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE `" + "tripstat_odo" + "` ADD COLUMN `" + "_data6" + "` REAL NOT NULL DEFAULT 0.0");
                } catch (SQLiteException ignored) {
                }
                try {
                    Locale locale = Locale.US;
                    long currentTimeMillis = System.currentTimeMillis();
                    // ALTER TABLE needs a default for a NOT NULL column, so existing rows take the
                    // upgrade moment as their _data5 value, concatenated into the SQL text.
                    db.execSQL("ALTER TABLE `" + "tripstat_odo" + "` ADD COLUMN `" + "_data5" + "` INTEGER NOT NULL DEFAULT " + currentTimeMillis);
                } catch (SQLiteException ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE `" + "tripstat_odo" + "` ADD COLUMN `" + "_data25" + "` INTEGER DEFAULT NULL");
                } catch (SQLiteException ignored) {
                }
                // Copies _data7 into _data6 for every row except the '_TRIP' total. A row
                // ('A','x',8.0) gets _data6 = 8.0, while ('_TRIP','_TRIP',10.0) keeps its 0.0
                // default. Rows with a NULL key are skipped too, because != against NULL is not
                // true.
                db.execSQL("UPDATE `" + "tripstat_odo" + "` SET `" + "_data6" + "` = `" + "_data7" + "` WHERE `" + "_data10" + "` != '" + "_TRIP" + "' AND `" + "_data12" + "` != '" + "_TRIP" + "'");
                // The old table is dropped in the same transaction as the copy above, so either
                // both take effect or neither does.
                db.execSQL("DROP TABLE IF EXISTS `" + "tripstat" + "`");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Version 8 adds four columns to pending_reports. If the table was just created from the
        // current schema, they already exist and the errors are ignored.
        if (newVersion > 7 && oldVersion < 8) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE `" + "pending_reports" + "` ADD COLUMN `" + "_data9" + "` TEXT DEFAULT NULL");
                } catch (SQLiteException ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE `" + "pending_reports" + "` ADD COLUMN `" + "_data10" + "` TEXT DEFAULT NULL");
                } catch (SQLiteException ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE `" + "pending_reports" + "` ADD COLUMN `" + "_data11" + "` INTEGER DEFAULT NULL");
                } catch (SQLiteException ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE `" + "pending_reports" + "` ADD COLUMN `" + "_data12" + "` TEXT DEFAULT NULL");
                } catch (SQLiteException ignored) {
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Files already at version 9 or newer, and upgrades whose target is below 9, skip the last
        // step.
        if (newVersion <= 8 || oldVersion >= 9) {
            return;
        }
        try {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE `" + "pending_reports" + "` ADD COLUMN `" + "_data13" + "` TEXT DEFAULT NULL");
            } catch (SQLiteException ignored) {
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
