/*
 * Opens trafficpoint.db at schema version 1, creates a point table, a type table and a coordinate
 * index, and answers bounding-box queries on the point table. queryPoints fills a shared four-slot
 * argument array with the box edges and optionally appends a caller's where clause and its
 * arguments. It then queries the readable database. Any version change discards all stored rows
 * and rebuilds the schema.
 */
package app.route;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.UiHelpers;

public final class TrafficPointDbHelper
    extends SQLiteOpenHelper {

    /**
     * Every queryPoints call reuses this array for the four box bounds and overwrites it before
     * use.
     */
    public final String[] queryArgs = new String[4];

    public TrafficPointDbHelper(Context context) {
        super(context, "trafficpoint.db", null, 1);
    }

    public final Cursor queryPoints(String[] projection, double south, double west, double north, double east, String whereClause, String[] whereArgs, String sortOrder, String limit) {
        // Argument order must match the placeholders: west and east bound _data2, and north and
        // south bound _data1, with every comparison strict.
        String string = Double.toString(west);
        String[] selectionArgs = this.queryArgs;
        selectionArgs[0] = string;
        selectionArgs[1] = Double.toString(east);
        selectionArgs[2] = Double.toString(north);
        selectionArgs[3] = Double.toString(south);
        String selection;
        if (whereClause != null && !whereClause.isEmpty()) {
            selection = UiHelpers.concatThree("((_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)) AND (", whereClause, ")");
            // The caller's arguments go after the four bounds because their placeholders come
            // later in the combined clause. For example, 2 extra arguments give a 6-element array.
            if (whereArgs != null && whereArgs.length > 0) {
                int baseLen = selectionArgs.length;
                String[] mergedArgs = new String[baseLen + whereArgs.length];
                System.arraycopy(selectionArgs, 0, mergedArgs, 0, baseLen);
                System.arraycopy(whereArgs, 0, mergedArgs, baseLen, whereArgs.length);
                selectionArgs = mergedArgs;
            }
        } else {
            selection = "(_data2 > ? AND _data2 < ?) AND (_data1 < ? AND _data1 > ?)";
        }
        return this.getReadableDatabase().query("trafficpoint", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `trafficpoint_type` (`_id` INTEGER PRIMARY KEY, `_data23` INTEGER UNIQUE NOT NULL, `_data24` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `trafficpoint` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data3` TEXT DEFAULT NULL, `_data4` TEXT DEFAULT NULL, `_data15` INTEGER UNIQUE NOT NULL, `_data25` INTEGER DEFAULT NULL)");
        // The index leads with _data2 and then _data1, the same columns the range test filters on.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idxtrafficpoint_data2_data1` ON `trafficpoint` (`_data2` ASC, `_data1` DESC)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS `trafficpoint`");
        db.execSQL("DROP TABLE IF EXISTS `trafficpoint_type`");
        db.execSQL("DROP INDEX IF EXISTS `idxtrafficpoint_data2_data1`");
        this.onCreate(db);
    }
}
