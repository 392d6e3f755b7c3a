/*
 * SQLite helper whose schema depends on the variant given to its constructor. Variant 0 creates a
 * single messaging table, and any other value creates the vehicle and vehicle_preload tables. The
 * caller chooses the file name, factory and version. The two update methods remove _id and _vdata2
 * from the values and stamp _data24 with the current time.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class VehicleDbHelper extends SQLiteOpenHelper {
    // 0 selects the messaging schema, any other value the vehicle schema
    public final int dbVariant;

    /**
     * The variant is stored here, before any use of the database; SQLiteOpenHelper opens lazily,
     * so onCreate and onUpgrade read it later.
     */
    public VehicleDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int variant) {
        super(context, name, factory, version);
        this.dbVariant = variant;
    }

    private final void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Chooses the tables from dbVariant. The vehicle variant makes two tables that have the same
     * columns, except that vehicle_preload adds the required _vdata3.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        switch (this.dbVariant) {
            case 0:
                db.execSQL("CREATE TABLE IF NOT EXISTS `firebasemessaging` (`_id` INTEGER PRIMARY KEY, `_data90` TEXT DEFAULT NULL, `_data91` TEXT DEFAULT NULL, `_data92` TEXT DEFAULT NULL, `_data93` INTEGER DEFAULT NULL, `_data94` INTEGER DEFAULT NULL, `_data95` TEXT DEFAULT NULL, `_data96` INTEGER DEFAULT NULL)");
                return;
            default:
                db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT NOT NULL UNIQUE, `_vdata1` TEXT NOT NULL, `_vdata2` INTEGER NOT NULL, `_data24` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_preload` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT NOT NULL UNIQUE, `_vdata1` TEXT NOT NULL, `_vdata3` TEXT NOT NULL, `_vdata2` INTEGER NOT NULL, `_data24` INTEGER NOT NULL)");
                return;
        }
    }

    /**
     * Returns the number of rows changed, 0 or 1. Removing _vdata2 keeps its stored value, and
     * removing _id keeps the key. The caller's contentValues is changed in place.
     */
    public int updatePreload(long id, ContentValues contentValues) {
        contentValues.remove("_id");
        contentValues.remove("_vdata2");
        contentValues.put("_data24", Long.valueOf(System.currentTimeMillis()));
        return getWritableDatabase().update("vehicle_preload", contentValues, "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Same rules as updatePreload, applied to the vehicle table.
     */
    public int updateVehicle(long id, ContentValues contentValues) {
        contentValues.remove("_id");
        contentValues.remove("_vdata2");
        contentValues.put("_data24", Long.valueOf(System.currentTimeMillis()));
        return getWritableDatabase().update("vehicle", contentValues, "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Variant 0 never changes its schema on upgrade. Other variants create the two vehicle tables
     * only when upgrading from version 1, and any other old version is left as it is.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (this.dbVariant) {
            case 0:
                return;
            default:
                if (oldVersion == 1) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT NOT NULL UNIQUE, `_vdata1` TEXT NOT NULL, `_vdata2` INTEGER NOT NULL, `_data24` INTEGER NOT NULL)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_preload` (`_id` INTEGER PRIMARY KEY, `_data3` TEXT NOT NULL UNIQUE, `_vdata1` TEXT NOT NULL, `_vdata3` TEXT NOT NULL, `_vdata2` INTEGER NOT NULL, `_data24` INTEGER NOT NULL)");
                    return;
                }
                return;
        }
    }
}
