/*
 * Stores the user's avoid circles and the truck restrictions fetched from the route server in two
 * SQLite tables, each read back by bounding box. Circle reads test overlap with each circle's
 * stored box, while restriction reads test a position inside the box. Both accept an extra caller
 * selection, bound after the four box values. fetchRestrictions is the only writer here: it posts
 * the vehicle and route options, then swaps the rows in the box for the answer within one
 * transaction.
 */
package app.route;

// Database helper of the avoid circles and truck restrictions (mapshapes.db).

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.albetia.route_lib.model.Vehicle;

import app.map.HttpFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens mapshapes.db: the avoid circles the user draws (mapshapescircles: centre _data1/_data2,
 * radius _data26, key _data19, time _data24, box north _data1b, east _data2b, south _data1c, west
 * _data2c) and the truck restrictions the route server reports (mapshapesrestrictions: position
 * _data1/_data2, the Restriction columns).
 */
public final class MapShapeDb extends SQLiteOpenHelper {

    /**
     * These seven restriction columns are TEXT and the next array's thirteen are INTEGER. Each
     * JSON key in the server answer is the column name without its leading underscore.
     */
    private static final String[] RESTRICTION_TEXT = {"_data5", "_data15", "_cdms39wt", "_cdms46wt", "_cdms75wt", "_cdms46l", "_cdms75l"};
    private static final String[] RESTRICTION_INT = {"_data20", "_cdms38", "_cdms39", "_cdms41", "_cdms42", "_cdms43", "_cdms44", "_cdms45",
            "_cdms46", "_cdms53", "_cdms75", "_cdms81", "_cdms82"};

    public MapShapeDb(Context context) {
        // The application context keeps the helper from holding an activity. Raising the version
        // from 1 makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context.getApplicationContext(), "mapshapes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `mapshapescircles` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data26` REAL NOT NULL, `_data19` TEXT UNIQUE, `_data24` INTEGER, `_data1b` REAL, `_data2b` REAL, `_data1c` REAL, `_data2c` REAL)");
        // The restrictions table is built from the two arrays, so a name added there becomes a
        // column, but only in newly created databases unless the version rises.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `mapshapesrestrictions` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL");
        for (String column : RESTRICTION_TEXT) {
            sql.append(", `").append(column).append("` TEXT");
        }
        for (String column : RESTRICTION_INT) {
            sql.append(", `").append(column).append("` INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading throws away the user's circles as well as the cached restrictions, then
        // recreates both tables empty.
        db.execSQL("DROP TABLE IF EXISTS `mapshapescircles`");
        db.execSQL("DROP TABLE IF EXISTS `mapshapesrestrictions`");
        onCreate(db);
    }

    public Cursor queryCircles(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return getReadableDatabase().query("mapshapescircles", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /** Selection of the rows inside the box, with the caller's selection ANDed after it. */
    private static String inBox(String box, String selection) {
        // Example: selection "_data24 > ?" gives "(box) AND (_data24 > ?)". The parentheses keep
        // an OR in the caller's selection from escaping the box test.
        return selection != null && !selection.isEmpty() ? "(" + box + ") AND (" + selection + ")" : box;
    }

    private static String[] withBox(String[] box, String selection, String[] selectionArgs) {
        // The box values fill the box placeholders first, so the caller's arguments follow them.
        // With no selection or no arguments, only the four box values are bound.
        if (selection == null || selection.isEmpty() || selectionArgs == null || selectionArgs.length == 0) {
            return box;
        }
        String[] args = new String[box.length + selectionArgs.length];
        System.arraycopy(box, 0, args, 0, box.length);
        System.arraycopy(selectionArgs, 0, args, box.length, selectionArgs.length);
        return args;
    }

    /** Circles whose box overlaps the given box. */
    public Cursor queryCirclesInBounds(String[] projection, double south, double west, double north, double east,
            String selection, String[] selectionArgs, String sortOrder, String limit) {
        // Values follow the placeholder order north, south, east, west. Example: a query from
        // south 10 to north 20 and a circle box from 18 to 25 match on latitude, since 18 <= 20
        // and 25 >= 10.
        String[] box = {Double.toString(north), Double.toString(south), Double.toString(east), Double.toString(west)};
        return getReadableDatabase().query("mapshapescircles", projection,
                inBox("_data1c <= ? AND _data1b >= ? AND _data2c <= ? AND _data2b >= ?", selection),
                withBox(box, selection, selectionArgs), null, null, sortOrder, limit);
    }

    /** Restrictions whose position is inside the given box. */
    public Cursor queryRestrictions(String[] projection, double south, double west, double north, double east,
            String selection, String[] selectionArgs, String sortOrder, String limit) {
        // Values follow the placeholder order south, north, west, east. The edges are inclusive,
        // so a restriction exactly on the border is returned.
        String[] box = {Double.toString(south), Double.toString(north), Double.toString(west), Double.toString(east)};
        return getReadableDatabase().query("mapshapesrestrictions", projection,
                inBox("_data1 >= ? AND _data1 <= ? AND _data2 >= ? AND _data2 <= ?", selection),
                withBox(box, selection, selectionArgs), null, null, sortOrder, limit);
    }

    /**
     * Asks the route server for the restrictions in the box that apply to the vehicle and route
     * options, stores them in place of those held for the box, and returns a one-row cursor with
     * their "count" (-1 when the server is not reached or the answer is unreadable).
     */
    public Cursor fetchRestrictions(int routeType, int avoidTolls, int avoidTunnels, int avoidWeighStations, int avoidBorderCrossings,
            Vehicle vehicle, double south, double west, double north, double east) {
        MatrixCursor result = new MatrixCursor(new String[]{"count"});
        int count = -1;
        HttpFetcher fetcher = new HttpFetcher();
        for (String host : RouteRepository.ROUTE_HOSTS) {
            fetcher.addUrl(host);
        }
        fetcher.post = true;
        fetcher.connectTimeout = 5000;
        fetcher.readTimeout = 30000;
        fetcher.doInput = true;
        fetcher.addParam("action", "restrictions");
        fetcher.addParam("serial", RouteRepository.getInstance2().getHashedSerial("ttt"));
        fetcher.addParam("routeType", Integer.toString(routeType));
        fetcher.addParam("avoidTolls", Integer.toString(avoidTolls));
        fetcher.addParam("avoidTunnels", Integer.toString(avoidTunnels));
        fetcher.addParam("avoidWeighStations", Integer.toString(avoidWeighStations));
        fetcher.addParam("avoidBorderCrossings", Integer.toString(avoidBorderCrossings));
        fetcher.addParam("south", Double.toString(south));
        fetcher.addParam("west", Double.toString(west));
        fetcher.addParam("north", Double.toString(north));
        fetcher.addParam("east", Double.toString(east));
        try {
            fetcher.addParam("vehicle", vehicle.toJson().toString());
            // When execute reports failure, nothing is written and the result stays -1.
            if (fetcher.execute()) {
                JSONArray restrictions = new JSONObject(fetcher.getResponse()).getJSONArray("restrictions");
                SQLiteDatabase db = getWritableDatabase();
                // The delete and the inserts share one transaction. If any restriction lacks lat
                // or lon or holds an unreadable value, the JSONException skips
                // setTransactionSuccessful, endTransaction rolls back, and the rows held for the
                // box survive while count becomes -1.
                db.beginTransaction();
                try {
                    db.delete("mapshapesrestrictions", "_data1 >= ? AND _data1 <= ? AND _data2 >= ? AND _data2 <= ?",
                            new String[]{Double.toString(south), Double.toString(north), Double.toString(west), Double.toString(east)});
                    // This is set only after the answer parsed and the delete ran, so an empty
                    // restrictions array reports 0, not -1.
                    count = 0;
                    for (int i = 0; i < restrictions.length(); i++) {
                        JSONObject restriction = restrictions.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        // With the server id as _id, CONFLICT_REPLACE below replaces an existing
                        // row with that id, even one outside the deleted box. Without an id,
                        // SQLite assigns a new one.
                        if (restriction.has("id")) {
                            values.put("_id", restriction.getLong("id"));
                        }
                        values.put("_data1", restriction.getDouble("lat"));
                        values.put("_data2", restriction.getDouble("lon"));
                        for (String column : RESTRICTION_TEXT) {
                            // substring(1) drops the underscore, so "_cdms38" is read from key
                            // "cdms38". An absent key or a JSON null leaves the column NULL.
                            String key = column.substring(1);
                            if (restriction.has(key) && !restriction.isNull(key)) {
                                values.put(column, restriction.getString(key));
                            }
                        }
                        for (String column : RESTRICTION_INT) {
                            String key = column.substring(1);
                            if (restriction.has(key) && !restriction.isNull(key)) {
                                values.put(column, restriction.getInt(key));
                            }
                        }
                        // A row that fails to insert returns -1 and is not counted, so count can
                        // be less than the array length.
                        if (db.insertWithOnConflict("mapshapesrestrictions", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (JSONException e) {
            count = -1;
        }
        result.addRow(new Object[]{count});
        return result;
    }
}
