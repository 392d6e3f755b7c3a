/*
 * Keeps two SQLite files behind one helper: kind 1 opens route.db at version 28 and any other kind
 * opens geoborder.db at version 3. For route data, callers fill the _temp tables through the
 * insert methods, then resetTables swaps those rows into the live set 0 tables or set 1 (_1)
 * tables inside one transaction, emptying the _temp tables for the next fill. For borders,
 * onCreate loads bounding boxes from a JSON asset into geoborder, and queryGeoBorders first
 * filters boxes that contain a point and then, for several candidates, runs isPointInBorder on
 * each region's polygon, which builds that region's vertex table from an asset the first time it
 * is missing. The constructor stores kind-specific objects in scratch, holder and args, and the
 * methods cast or index them, so each method works only on a helper of the matching kind. Those
 * objects are reused across calls, so each call overwrites what the previous one stored in them.
 */
package app.route;

import app.common.UiHelpers;
import app.map.util.GpsUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

/** SQLiteOpenHelper for "route.db" and "geoborder.db". */
public final class RouteGeoDatabase extends SQLiteOpenHelper {

  /**
   * Creates three copies (live, _1 and _temp) of the routeshapes, placemarks, routeshapecorridor
   * and milemarkercorridor tables, plus route, route_temp and route_entrances. Every statement
   * uses IF NOT EXISTS, so calling it on a populated database leaves existing tables and rows
   * untouched. Each _temp table must keep exactly the columns of its live twins, because
   * resetTables renames it into a live name instead of copying rows.
   */
  public static void createRouteTables(SQLiteDatabase db) {
    // Create route_entrances table
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `route_entrances` (`_id` INTEGER PRIMARY KEY, `_rdata2` REAL, `_rdata3` REAL, `_rdata18` TEXT DEFAULT NULL, `_rdata19` REAL, `_rdata20` REAL)");
    // Create route and route_temp tables
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `route` (`_id` INTEGER PRIMARY KEY, `json_route` TEXT, `json_vehicle` TEXT)");
    // Holds the single row written by insertRoute until resetTables(0) swaps it in as route.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `route_temp` (`_id` INTEGER PRIMARY KEY, `json_route` TEXT, `json_vehicle` TEXT)");
    // Create placemark tables
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `placemarks` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");
    // Second live placemark set, read through viewplacemarks_1 and refilled by resetTables(1).
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `placemarks_1` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");
    // Target of insertPlacemark; it becomes placemarks or placemarks_1 when resetTables renames
    // it.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `placemarks_temp` (`_id` INTEGER PRIMARY KEY, `_pdata1` INTEGER, `_pdata2` TEXT, `_pdata3` TEXT, `_pdata4` TEXT DEFAULT NULL, `_pdata5` INTEGER DEFAULT NULL, `_pdata6` TEXT DEFAULT NULL, `_pdata7` TEXT DEFAULT NULL, `_pdata8` REAL DEFAULT NULL, `_pdata9` REAL DEFAULT NULL, `_pdata10` INTEGER, `_pdata11` TEXT, `_pdata12` REAL, `_pdata13` REAL, `_pdata14` INTEGER, `_pdata15` REAL, `_pdata16` REAL, `_pdata17` INTEGER, `_pdata18` REAL, `_pdata19` REAL, `_pdata20` INTEGER, `_pdata21` REAL, `_pdata22` REAL, `_pdata23` INTEGER, `_pdata24` TEXT, `_pdata25` INTEGER, `_pdata26` TEXT, `_pdata27` TEXT, `_pdata28` TEXT, `_pdata29` INTEGER, `_pdata30` TEXT, `_pdata31` TEXT, `_pdata32` TEXT, `_pdata33` INTEGER, `_pdata34` TEXT, `_pdata35` TEXT, `_pdata36` TEXT)");
    // create routeshape tables
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapes` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");
    // Second live shape set, joined by viewplacemarks_1 and indexed by resetTables(1).
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapes_1` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");
    // Target of insertRouteShape. None of the shape tables has an _rdata17 column.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapes_temp` (`_id` INTEGER PRIMARY KEY, `_rdata1` INTEGER, `_rdata2` REAL, `_rdata3` REAL, `_rdata4` REAL, `_rdata21` REAL, `_rdata5` REAL, `_rdata6` REAL DEFAULT NULL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, `_rdata15` INTEGER)");
    // create routeshapecorridor tables
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapecorridor` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
    // Second live corridor set, refilled by resetTables(1).
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapecorridor_1` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
    // Target of insertRouteShapeCorridor until resetTables renames it into a live name.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `routeshapecorridor_temp` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
    // create milemarkercorridor tables
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `milemarkercorridor` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
    // Second live mile-marker corridor set, refilled by resetTables(1).
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `milemarkercorridor_1` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
    // Target of insertMileMarkerCorridor until resetTables renames it into a live name.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `milemarkercorridor_temp` (`_id` INTEGER PRIMARY KEY, `_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)");
  }

  /**
   * Builds the index name from the same three parts that createRouteShapeIndex uses, so this drops
   * exactly the index that method made on that table. IF EXISTS makes it a no-op on a table that
   * was never indexed, as in a fresh onUpgrade.
   */
  public static void dropRouteShapeIndex(final SQLiteDatabase db, final String table) {
    final StringBuilder sb = new StringBuilder();
    sb.append("DROP INDEX IF EXISTS `")
        .append(UiHelpers.concatThreeStrings("idx", table, "_rdata3_rdata2"))
        .append('`');
    db.execSQL(sb.toString());
  }

  /**
   * Composite index on _rdata3 ascending, then _rdata2 descending. IF NOT EXISTS skips creation
   * when any index with that name already exists anywhere in the schema, which is why resetTables
   * drops the old one first.
   */
  public static void createRouteShapeIndex(final SQLiteDatabase db, final String table) {
    final StringBuilder sb = new StringBuilder();
    sb.append("CREATE INDEX IF NOT EXISTS `")
        .append(UiHelpers.concatThreeStrings("idx", table, "_rdata3_rdata2"))
        .append("` ON `")
        .append(table)
        .append("` (`_rdata3` ASC, `_rdata2` DESC)");
    db.execSQL(sb.toString());
  }

  /**
   * Both names are appended without quoting, so they must be plain identifiers. SQLite rejects a
   * rename onto a name that is already used by a table or index, and execSQL then throws
   * SQLiteException.
   */
  public static void renameTable(final SQLiteDatabase db, final String from, final String to) {
    final StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ")
        .append(from)
        .append(" RENAME TO ")
        .append(to);
    db.execSQL(sb.toString());
  }

  /**
   * The constructor treats 1 as route.db and every other value as geoborder.db, while onCreate and
   * onUpgrade build the geoborder schema only when it is 0 and the route schema otherwise.
   */
  public final int kind;

  /**
   * A ContentValues for the route kind, cleared and refilled by every insert method, or a compiled
   * delimiter Pattern for the geoborder kind, used by isPointInBorder's Scanner.
   */
  public final Object scratch;

  /**
   * A four-slot String array for the route kind, or the application Context for the geoborder
   * kind, used by onCreate and isPointInBorder to open assets.
   */
  public final Object holder;

  /**
   * Reused selection arguments: one slot for the route kind (queryRouteShapeById) and four for the
   * geoborder kind (queryGeoBorders, which writes indexes 0 to 3).
   */
  public final String[] args;

  /**
   * Get a new {@link RouteGeoDatabase} instance.
   *
   * @param context the <code>Context</code>
   * @param kind 1 for route.db, any other value for geoborder.db
   */
  public RouteGeoDatabase(final Context context, final int kind) {
    // Passing the application context keeps the helper from holding a shorter-lived Context. The
    // null factory gives default cursors. Opening a file whose stored version is lower than 28 or
    // 3 runs onUpgrade, and opening one with no version runs onCreate.
    super(
        context.getApplicationContext(),
        kind == 1 ? "route.db" : "geoborder.db",
        null,
        kind == 1 ? 28 : 3);
    this.kind = kind;
    // The type of each object chosen here decides which methods may run: the casts and array
    // writes elsewhere fail with ClassCastException or ArrayIndexOutOfBoundsException on a helper
    // of the other kind.
    if (kind == 1) {
      args = new String[1];
      holder = new String[4];
      scratch = new ContentValues();
    } else {
      // Splits border assets on a single comma or on a run of whitespace, so the text "1.5,2.5
      // 3.0,4.0" yields four tokens that isPointInBorder reads as two vertices.
      scratch = Pattern.compile("(,)|(\\p{javaWhitespace}+)");
      holder = context.getApplicationContext();
      args = new String[4];
    }
  }

  /**
   * Reads a top-level JSON array of objects and inserts one geoborder row per object that has all
   * six keys s, w, n, e (numbers) and r, c (strings). Objects with any key missing or null are
   * skipped, and unknown keys are ignored. All inserts share one transaction, so an IOException
   * from the reader, including malformed JSON, rolls back every row read so far. Other exceptions
   * propagate after the finally block ends the transaction.
   */
  public static void importGeoBorderJson(final SQLiteDatabase db, InputStream is) {
    // each object holds a bounding box (s, w, n, e) plus the keys r and c of its border table
    try {
      // One transaction for the whole array, so the rows commit together in a single step.
      db.beginTransaction();
      final JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      reader.beginArray();
      while (reader.hasNext()) {
        reader.beginObject();
        Double s = null;
        Double w = null;
        Double n = null;
        Double e = null;
        String r = null;
        String c = null;
        while (reader.hasNext()) {
          try {
            // Value types are checked per key. A non-numeric string under a number key makes
            // nextDouble throw NumberFormatException, and an object or array throws
            // IllegalStateException. The catch skips that value, so reading moves on to the next
            // name and the key stays unset.
            switch (reader.nextName()) {
              case "s":
                // An explicit JSON null is consumed but leaves the variable null, which later
                // drops the whole object.
                if (reader.peek() != JsonToken.NULL) {
                  s = reader.nextDouble();
                } else {
                  reader.skipValue();
                }
                break;
              case "w":
                if (reader.peek() != JsonToken.NULL) {
                  w = reader.nextDouble();
                } else {
                  reader.skipValue();
                }
                break;
              case "n":
                if (reader.peek() != JsonToken.NULL) {
                  n = reader.nextDouble();
                } else {
                  reader.skipValue();
                }
                break;
              case "e":
                if (reader.peek() != JsonToken.NULL) {
                  e = reader.nextDouble();
                } else {
                  reader.skipValue();
                }
                break;
              case "r":
                if (reader.peek() != JsonToken.NULL) {
                  r = reader.nextString();
                } else {
                  reader.skipValue();
                }
                break;
              case "c":
                if (reader.peek() != JsonToken.NULL) {
                  c = reader.nextString();
                } else {
                  reader.skipValue();
                }
                break;
              // Unknown keys are consumed whole, including nested objects or arrays, so the reader
              // stays aligned on the next name.
              default:
                reader.skipValue();
                break;
            }
          } catch (final IllegalStateException | NumberFormatException ignore) {
            reader.skipValue();
          }
        }
        // Only complete objects are stored: {"s":1,"w":2,"n":3,"e":4,"r":"x"} has no c and inserts
        // nothing. The mapping is s to _data1, w to _data2, n to _data1b, e to _data2b, r to
        // _data10 and c to _data12, and queryGeoBorders relies on it.
        if (s != null && w != null && n != null && e != null && r != null && c != null) {
          final ContentValues values = new ContentValues(6);
          values.put("_data1", s);
          values.put("_data2", w);
          values.put("_data1b", n);
          values.put("_data2b", e);
          values.put("_data10", r);
          values.put("_data12", c);
          // insert returns -1 instead of throwing on a constraint failure, so a bad row is logged
          // and the import goes on with the next object.
          final long result = db.insert("geoborder", null, values);
          if (result == -1) {
            Log.e("RouteLib_ERROR", "error inserting: " + values);
          }
        }
        reader.endObject();
      }
      reader.endArray();
      reader.close();
      // Reached only after the whole array was read, so a partly read stream is never committed.
      db.setTransactionSuccessful();
    } catch (final IOException ignore) {
    } finally {
      // Commits if setTransactionSuccessful was reached and rolls back otherwise.
      db.endTransaction();
    }
  }

  /**
   * Keeps only the five corridor column names, in the caller's order and with duplicates kept, and
   * silently drops the rest. An empty input gives null, which SQLiteDatabase.query reads as all
   * columns. A null input throws NullPointerException on cols.length, and input with no known
   * names gives an empty array.
   */
  public static String[] filterCorridorColumns(final String[] cols) {
    if (cols.length == 0) {
      return null;
    }
    final List<String> list = new ArrayList<>(cols.length);
    for (final String col : cols) {
      switch (col) {
        case "_rdata10":
        case "_rdata11":
        case "_id":
        case "_rdata8":
        case "_rdata9":
          list.add(col);
          break;
        default:
          break;
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Accepts every placemark column plus _rdata2, _rdata3, _rdata12 and _rdata13, which exist only
   * in the viewplacemarks views through their join with the shape table. The column set therefore
   * fits those views rather than the bare placemark tables. Empty input gives null, and a null
   * input throws NullPointerException.
   */
  public static String[] filterPlacemarkColumns(final String[] cols) {
    if (cols.length == 0) {
      return null;
    }
    final List<String> list = new ArrayList<>(cols.length);
    for (final String col : cols) {
      switch (col) {
        case "_rdata12":
        case "_rdata13":
        case "_id":
        case "_pdata10":
        case "_pdata11":
        case "_pdata12":
        case "_pdata13":
        case "_pdata14":
        case "_pdata15":
        case "_pdata16":
        case "_pdata17":
        case "_pdata18":
        case "_pdata19":
        case "_pdata20":
        case "_pdata21":
        case "_pdata22":
        case "_pdata23":
        case "_pdata24":
        case "_pdata25":
        case "_pdata26":
        case "_pdata27":
        case "_pdata28":
        case "_pdata29":
        case "_pdata30":
        case "_pdata31":
        case "_pdata32":
        case "_pdata33":
        case "_pdata34":
        case "_pdata35":
        case "_pdata36":
        case "_pdata1":
        case "_pdata2":
        case "_pdata3":
        case "_pdata4":
        case "_pdata5":
        case "_pdata6":
        case "_pdata7":
        case "_pdata8":
        case "_pdata9":
        case "_rdata2":
        case "_rdata3":
          list.add(col);
          break;
        default:
          break;
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Keeps known shape columns in the caller's order. _rdata17 is kept only when withRdata17 is
   * true; both callers here pass false. Empty input returns null (all columns), and a null input
   * throws NullPointerException.
   */
  public static String[] filterRouteShapeColumns(final String[] cols, final boolean withRdata17) {
    if (cols.length == 0) {
      return null;
    }
    final List<String> list = new ArrayList<>(cols.length);
    for (final String col : cols) {
      switch (col) {
        case "_rdata12":
          list.add("_rdata12");
          break;
        case "_rdata13":
          list.add("_rdata13");
          break;
        case "_rdata14":
          list.add("_rdata14");
          break;
        case "_rdata15":
          list.add("_rdata15");
          break;
        case "_rdata17":
          if (withRdata17) {
            list.add("_rdata17");
          }
          break;
        case "_rdata21":
          list.add("_rdata21");
          break;
        case "_id":
          list.add("_id");
          break;
        case "_rdata1":
          list.add("_rdata1");
          break;
        case "_rdata2":
          list.add("_rdata2");
          break;
        case "_rdata3":
          list.add("_rdata3");
          break;
        case "_rdata4":
          list.add("_rdata4");
          break;
        case "_rdata5":
          list.add("_rdata5");
          break;
        case "_rdata6":
          list.add("_rdata6");
          break;
        case "_rdata7":
          list.add("_rdata7");
          break;
        default:
          break;
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Ends a transaction that a caller began on getWritableDatabase(). SQLiteDatabase throws
   * IllegalStateException when no transaction is open. Without setTransactionSuccessful the work
   * is rolled back.
   */
  public void endWriteTransaction() {
    getWritableDatabase().endTransaction();
  }

  /**
   * Publishes the _temp tables as live set 0 (table == 0) or set 1 (table == 1); any other value
   * commits an empty transaction. For each family, live rows are deleted, the live table is parked
   * under a placeholder name, the _temp table takes the live name, and the parked empty table
   * becomes the new _temp. This leaves the new data live and the _temp tables empty for the next
   * fill. Only set 0 also swaps route with route_temp. Any failed statement throws, and the
   * finally block rolls back every rename.
   */
  public void resetTables(final int table) {
    final SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();
      // swap the live tables with the freshly filled _temp tables
      if (table == 0) {
        // An index keeps its name when its table is renamed. Without this drop, the old index
        // would follow the table into _temp, and the later createRouteShapeIndex would find the
        // name taken and skip the new live table.
        dropRouteShapeIndex(db, "routeshapes");
        // Deleting before the rename means the table that becomes routeshapes_temp starts out
        // empty.
        db.delete("routeshapes", null, null);
        db.delete("placemarks", null, null);
        db.delete("routeshapecorridor", null, null);
        db.delete("milemarkercorridor", null, null);
        // Placeholder names are needed because routeshapes_temp cannot take the name routeshapes
        // while that name is still in use. The placeholders foo, bar, baz, qux and corge must not
        // exist in the database, or the rename throws.
        renameTable(db, "routeshapes", "foo");
        renameTable(db, "placemarks", "bar");
        renameTable(db, "routeshapecorridor", "baz");
        renameTable(db, "milemarkercorridor", "qux");
        renameTable(db, "routeshapes_temp", "routeshapes");
        renameTable(db, "placemarks_temp", "placemarks");
        renameTable(db, "routeshapecorridor_temp", "routeshapecorridor");
        renameTable(db, "milemarkercorridor_temp", "milemarkercorridor");
        // Indexes the table only after it holds the live name, so the index name matches what
        // dropRouteShapeIndex builds for routeshapes.
        createRouteShapeIndex(db, "routeshapes");
        renameTable(db, "foo", "routeshapes_temp");
        renameTable(db, "bar", "placemarks_temp");
        renameTable(db, "baz", "routeshapecorridor_temp");
        renameTable(db, "qux", "milemarkercorridor_temp");
        // The route table follows the same delete, park, rename and restore order, so route_temp
        // ends empty and route holds the last insertRoute row.
        db.delete("route", null, null);
        renameTable(db, "route", "corge");
        renameTable(db, "route_temp", "route");
        renameTable(db, "corge", "route_temp");
      } else if (table == 1) {
        // Same swap as set 0 but into the _1 names; it shares the same _temp tables, so a fill is
        // published to only one set.
        dropRouteShapeIndex(db, "routeshapes_1");
        db.delete("routeshapes_1", null, null);
        db.delete("placemarks_1", null, null);
        db.delete("routeshapecorridor_1", null, null);
        db.delete("milemarkercorridor_1", null, null);
        renameTable(db, "routeshapes_1", "foo");
        renameTable(db, "placemarks_1", "bar");
        renameTable(db, "routeshapecorridor_1", "baz");
        renameTable(db, "milemarkercorridor_1", "qux");
        renameTable(db, "routeshapes_temp", "routeshapes_1");
        renameTable(db, "placemarks_temp", "placemarks_1");
        renameTable(db, "routeshapecorridor_temp", "routeshapecorridor_1");
        renameTable(db, "milemarkercorridor_temp", "milemarkercorridor_1");
        createRouteShapeIndex(db, "routeshapes_1");
        renameTable(db, "foo", "routeshapes_temp");
        renameTable(db, "bar", "placemarks_temp");
        renameTable(db, "baz", "routeshapecorridor_temp");
        renameTable(db, "qux", "milemarkercorridor_temp");
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Writes straight into route_entrances, which has no _temp copy, so the row is visible at once
   * and resetTables never clears it. Returns the new row id, or -1 when the insert fails.
   */
  public long insertRouteEntrance(
      final double lat,
      final double lng,
      final String address2,
      final double latEntrance,
      final double lngEntrance) {
    final SQLiteDatabase db = getWritableDatabase();
    // The shared ContentValues is cleared first so keys left by an earlier insert, such as
    // _pdata24 from a placemark, cannot leak into this row.
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    values.put("_rdata2", Double.valueOf(lat));
    values.put("_rdata3", Double.valueOf(lng));
    values.put("_rdata18", address2);
    values.put("_rdata19", Double.valueOf(latEntrance));
    values.put("_rdata20", Double.valueOf(lngEntrance));
    return db.insert("route_entrances", null, values);
  }

  /**
   * Stores one rectangle by its bottom-left and top-right corners in milemarkercorridor_temp. The
   * rows become readable only after resetTables, and the insert result is discarded.
   */
  public void insertMileMarkerCorridor(
      final double latBottomLeft,
      final double lngBottomLeft,
      final double latTopRight,
      final double lngTopRight) {
    final SQLiteDatabase db = getWritableDatabase();
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    values.put("_rdata8", Double.valueOf(latBottomLeft));
    values.put("_rdata9", Double.valueOf(lngBottomLeft));
    values.put("_rdata10", Double.valueOf(latTopRight));
    values.put("_rdata11", Double.valueOf(lngTopRight));
    db.insert("milemarkercorridor_temp", null, values);
  }

  /**
   * Builds one row for placemarks_temp with an explicit _id. Null boxed numbers and null or empty
   * strings are left out, so those columns keep NULL. No parameter feeds _pdata3, so that column
   * is always NULL in rows written here. The row is seen through the views only after resetTables
   * moves it into a live set.
   */
  public void insertPlacemark(
      final long id,
      final Long pdata1,
      final String pdata2,
      final String pdata4,
      final Integer pdata5,
      final String pdata6,
      final String pdata7,
      final Double pdata8,
      final Double pdata9,
      final int pdata10,
      final String pdata11,
      final double pdata12,
      final double pdata13,
      final int pdata14,
      final float pdata15,
      final float pdata16,
      final int pdata17,
      final double pdata18,
      final double pdata19,
      final int pdata20,
      final double pdata21,
      final double pdata22,
      final int pdata23,
      final String pdata24,
      final Integer pdata25,
      final String pdata26,
      final String pdata27,
      final String pdata28,
      final Integer pdata29,
      final String pdata30,
      final String pdata31,
      final String pdata32,
      final Integer pdata33,
      final String pdata34,
      final String pdata35,
      final String pdata36) {
    final SQLiteDatabase db = getWritableDatabase();
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    // With an explicit _id, a repeated id in placemarks_temp makes insert fail and return -1,
    // which is ignored here, so the second row is lost.
    values.put("_id", Long.valueOf(id));
    // Stored even when null. It is the key the views join to the shape table's _id, so a null or
    // unmatched value keeps the placemark out of the INNER JOIN.
    values.put("_pdata1", pdata1);
    if (!TextUtils.isEmpty(pdata2)) {
      values.put("_pdata2", pdata2);
    }
    if (!TextUtils.isEmpty(pdata4)) {
      values.put("_pdata4", pdata4);
    }
    if (pdata5 != null) {
      values.put("_pdata5", pdata5);
    }
    if (!TextUtils.isEmpty(pdata6)) {
      values.put("_pdata6", pdata6);
    }
    if (!TextUtils.isEmpty(pdata7)) {
      values.put("_pdata7", pdata7);
    }
    if (pdata8 != null) {
      values.put("_pdata8", pdata8);
    }
    if (pdata9 != null) {
      values.put("_pdata9", pdata9);
    }
    values.put("_pdata10", Integer.valueOf(pdata10));
    if (!TextUtils.isEmpty(pdata11)) {
      values.put("_pdata11", pdata11);
    }
    values.put("_pdata12", Double.valueOf(pdata12));
    values.put("_pdata13", Double.valueOf(pdata13));
    values.put("_pdata14", Integer.valueOf(pdata14));
    values.put("_pdata15", Float.valueOf(pdata15));
    values.put("_pdata16", Float.valueOf(pdata16));
    values.put("_pdata17", Integer.valueOf(pdata17));
    values.put("_pdata18", Double.valueOf(pdata18));
    values.put("_pdata19", Double.valueOf(pdata19));
    values.put("_pdata20", Integer.valueOf(pdata20));
    values.put("_pdata21", Double.valueOf(pdata21));
    values.put("_pdata22", Double.valueOf(pdata22));
    values.put("_pdata23", Integer.valueOf(pdata23));
    if (!TextUtils.isEmpty(pdata24)) {
      values.put("_pdata24", pdata24);
    }
    // The 25 to 28 group is written only when _pdata25 is non-null and _pdata26 non-empty; then 27
    // and 28 are each optional. With pdata25 = 3 and pdata26 = "", all four stay NULL even if
    // pdata27 is given.
    if (pdata25 != null && !TextUtils.isEmpty(pdata26)) {
      values.put("_pdata25", pdata25);
      values.put("_pdata26", pdata26);
      if (!TextUtils.isEmpty(pdata27)) {
        values.put("_pdata27", pdata27);
      }
      if (!TextUtils.isEmpty(pdata28)) {
        values.put("_pdata28", pdata28);
      }
    }
    // Same all-or-nothing rule for the 29 to 32 group, keyed on pdata29 and pdata30.
    if (pdata29 != null && !TextUtils.isEmpty(pdata30)) {
      values.put("_pdata29", pdata29);
      values.put("_pdata30", pdata30);
      if (!TextUtils.isEmpty(pdata31)) {
        values.put("_pdata31", pdata31);
      }
      if (!TextUtils.isEmpty(pdata32)) {
        values.put("_pdata32", pdata32);
      }
    }
    // Same all-or-nothing rule for the 33 to 36 group, keyed on pdata33 and pdata34.
    if (pdata33 != null && !TextUtils.isEmpty(pdata34)) {
      values.put("_pdata33", pdata33);
      values.put("_pdata34", pdata34);
      if (!TextUtils.isEmpty(pdata35)) {
        values.put("_pdata35", pdata35);
      }
      if (!TextUtils.isEmpty(pdata36)) {
        values.put("_pdata36", pdata36);
      }
    }
    db.insert("placemarks_temp", null, values);
  }

  /**
   * Deletes route_temp before inserting, so it holds at most one row, the latest call's. That row
   * reaches route only through resetTables(0).
   */
  public void insertRoute(final String json_route, final String json_vehicle) {
    final SQLiteDatabase db = getWritableDatabase();
    db.delete("route_temp", null, null);
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    values.put("json_route", json_route);
    values.put("json_vehicle", json_vehicle);
    db.insert("route_temp", null, values);
  }

  /**
   * Inserts one row into routeshapes_temp and derives _rdata5 as rdata4 divided by a distance per
   * hour, times 60. The sign of rdata7 picks the unit: positive means miles, negative means
   * kilometres by absolute value, and zero stores 0. The sign of averageSpeedLimit likewise marks
   * miles when positive and kilometres when negative. Whichever of the two limits is lower after
   * conversion is used. Example: rdata7 = 65, averageSpeedLimit = 55, rdata4 = 1000 gives 55 *
   * 1609.34 = 88513.7 and _rdata5 of about 0.6779.
   */
  public void insertRouteShape(
      final long id,
      final Long rdata1,
      final double rdata2,
      final double rdata3,
      final double rdata4,
      final double rdata21,
      final double rdata6,
      final int rdata7,
      final String rdata12,
      final String rdata13,
      final Integer rdata14,
      final boolean rdata15,
      final int averageSpeedLimit) {
    final SQLiteDatabase db = getWritableDatabase();
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    values.put("_id", Long.valueOf(id));
    if (rdata1 != null) {
      values.put("_rdata1", rdata1);
    }
    // Kilometre value of a negative averageSpeedLimit, e.g. -100 gives 100.
    final int r = Math.abs(averageSpeedLimit);
    final double rdata5;
    // A zero rdata7 stores 0 directly, which also keeps every divisor below non-zero.
    if (rdata7 == 0) {
      rdata5 = 0;
    } else if (rdata7 > 0) { // US units miles
      final double meters;
      if (averageSpeedLimit > 0) {
        if (averageSpeedLimit < rdata7) {
          meters = (averageSpeedLimit * 1609.34);
        } else {
          meters = (rdata7 * 1609.34);
        }
      } else if (averageSpeedLimit < 0) {
        // Converts r kilometres to miles for the comparison. With r = 100 and rdata7 = 65, 62.14 <
        // 65, so 100000 metres per hour are used.
        if (0.621371 * Double.valueOf(r) < rdata7) {
          meters = (r * 1000.0);
        } else {
          meters = (rdata7 * 1609.34);
        }
      } else {
        meters = (rdata7 * 1609.34);
      }
      rdata5 = rdata4 / meters * 60.0;
    } else { // metric units, kilometres
      final int kph = Math.abs(rdata7);
      final double meters;
      // Example: rdata7 = -90 gives kph 90. averageSpeedLimit = -80 gives 80 < 90, so 80000 is
      // used. averageSpeedLimit = 50 gives 80.47 < 90, so 50 * 1609.34 is used. Otherwise 90000 is
      // used.
      if (averageSpeedLimit < 0 && r < kph) {
        meters = r * 1000.0;
      } else if (averageSpeedLimit > 0 && 1.60934 * Double.valueOf(r) < kph) {
        meters = (averageSpeedLimit * 1609.34);
      } else {
        meters = (kph * 1000.0);
      }
      rdata5 = rdata4 / meters * 60.0;
    }
    values.put("_rdata2", Double.valueOf(rdata2));
    values.put("_rdata3", Double.valueOf(rdata3));
    values.put("_rdata4", Double.valueOf(rdata4));
    values.put("_rdata21", Double.valueOf(rdata21));
    // Building the BigDecimal from Double.toString rounds the printed decimal value, half up, to
    // six places. A NaN or infinite rdata5 would make the constructor throw NumberFormatException.
    final BigDecimal newDt = new BigDecimal(Double.toString(rdata5));
    values.put(
        "_rdata5",
        Double.valueOf(newDt.setScale(Math.max(6, 0), RoundingMode.HALF_UP).doubleValue()));
    values.put("_rdata6", Double.valueOf(rdata6));
    values.put("_rdata7", Integer.valueOf(rdata7));
    // putNull stores an explicit NULL for this column when the argument is null.
    if (rdata12 != null) {
      values.put("_rdata12", rdata12);
    } else {
      values.putNull("_rdata12");
    }
    if (rdata13 != null) {
      values.put("_rdata13", rdata13);
    } else {
      values.putNull("_rdata13");
    }
    if (rdata14 != null) {
      values.put("_rdata14", rdata14);
    } else {
      values.putNull("_rdata14");
    }
    // The boolean is stored as INTEGER 1 or 0.
    values.put("_rdata15", Integer.valueOf(rdata15 ? 1 : 0));
    db.insert("routeshapes_temp", null, values);
  }

  /**
   * Same layout as insertMileMarkerCorridor but written to routeshapecorridor_temp, so the rows
   * become readable only after resetTables.
   */
  public void insertRouteShapeCorridor(
      final double latBottomLeft,
      final double lngBottomLeft,
      final double latTopRight,
      final double lngTopRight) {
    final SQLiteDatabase db = getWritableDatabase();
    final ContentValues values = (ContentValues) scratch;
    values.clear();
    values.put("_rdata8", Double.valueOf(latBottomLeft));
    values.put("_rdata9", Double.valueOf(lngBottomLeft));
    values.put("_rdata10", Double.valueOf(latTopRight));
    values.put("_rdata11", Double.valueOf(lngTopRight));
    db.insert("routeshapecorridor_temp", null, values);
  }

  /**
   * SQLiteOpenHelper calls this when the file has no schema version, and onUpgrade calls it again
   * for kind 0. The geoborder branch drops its indexes and table first, so re-running it rebuilds
   * them from the asset. It creates the indexes only after the import, so rows are not indexed one
   * by one during the load.
   */
  @Override
  public final void onCreate(final SQLiteDatabase db) {
    switch (kind) {
      case 0:
        db.execSQL("DROP INDEX IF EXISTS `idxgeoborder_data2_data1`");
        db.execSQL("DROP INDEX IF EXISTS `idxgeoborder_data2b_data1b`");
        db.execSQL("DROP TABLE IF EXISTS `geoborder`");
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `geoborder` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL, `_data1b` REAL NOT NULL, `_data2b` REAL NOT NULL, `_data10` TEXT DEFAULT NULL, `_data12` TEXT DEFAULT NULL)");
        try {
          // A missing or unreadable asset throws IOException, which is swallowed, leaving
          // geoborder empty so queryGeoBorders finds no boxes.
          importGeoBorderJson(db, ((Context) holder).getAssets().open("geo_borders/1.json"));
        } catch (final IOException ignore) {
        }
        // These two indexes lead with _data2 and _data2b, the longitude bounds that
        // queryGeoBorders compares first in its WHERE clause.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `idxgeoborder_data2_data1` ON `geoborder` (`_data2` ASC, `_data1` DESC)");
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `idxgeoborder_data2b_data1b` ON `geoborder` (`_data2b` ASC, `_data1b` DESC)");
        break;
      // Route kind: both views join each placemark's _pdata1 to the shape row's _id in the same
      // set and add that shape's _rdata2, _rdata3, _rdata12 and _rdata13, ordered by placemark
      // _id.
      case 1:
      default:
        // Create normal tables
        createRouteTables(db);
        // Create views
        db.execSQL(
            "CREATE VIEW IF NOT EXISTS `viewplacemarks` AS SELECT placemarks._id, placemarks._pdata1, routeshapes._rdata2, routeshapes._rdata3, placemarks._pdata2, placemarks._pdata3, placemarks._pdata4, placemarks._pdata5, placemarks._pdata6, placemarks._pdata7, placemarks._pdata8, placemarks._pdata9,placemarks._pdata10, placemarks._pdata11, placemarks._pdata12, placemarks._pdata13, placemarks._pdata14,  placemarks._pdata15, placemarks._pdata16, placemarks._pdata17, placemarks._pdata18, placemarks._pdata19, placemarks._pdata20, placemarks._pdata21, placemarks._pdata22, placemarks._pdata23, placemarks._pdata24, placemarks._pdata25, placemarks._pdata26, placemarks._pdata27, placemarks._pdata28, placemarks._pdata29, placemarks._pdata30, placemarks._pdata31, placemarks._pdata32, placemarks._pdata33, placemarks._pdata34, placemarks._pdata35, placemarks._pdata36, routeshapes._rdata12, routeshapes._rdata13 From placemarks INNER JOIN routeshapes ON placemarks._pdata1=routeshapes._id ORDER BY placemarks._id ASC");
        db.execSQL(
            "CREATE VIEW IF NOT EXISTS `viewplacemarks_1` AS SELECT placemarks_1._id, placemarks_1._pdata1, routeshapes_1._rdata2, routeshapes_1._rdata3, placemarks_1._pdata2, placemarks_1._pdata3, placemarks_1._pdata4, placemarks_1._pdata5, placemarks_1._pdata6, placemarks_1._pdata7, placemarks_1._pdata8, placemarks_1._pdata9, placemarks_1._pdata10, placemarks_1._pdata11, placemarks_1._pdata12, placemarks_1._pdata13, placemarks_1._pdata14, placemarks_1._pdata15, placemarks_1._pdata16, placemarks_1._pdata17, placemarks_1._pdata18, placemarks_1._pdata19, placemarks_1._pdata20, placemarks_1._pdata21, placemarks_1._pdata22, placemarks_1._pdata23, placemarks_1._pdata24, placemarks_1._pdata25, placemarks_1._pdata26, placemarks_1._pdata27, placemarks_1._pdata28, placemarks_1._pdata29, placemarks_1._pdata30, placemarks_1._pdata31, placemarks_1._pdata32, placemarks_1._pdata33, placemarks_1._pdata34, placemarks_1._pdata35, placemarks_1._pdata36, routeshapes_1._rdata12, routeshapes_1._rdata13 From placemarks_1 INNER JOIN routeshapes_1 ON placemarks_1._pdata1=routeshapes_1._id ORDER BY placemarks_1._id ASC");
        break;
    }
  }

  /**
   * Kind 0 simply reruns onCreate, which drops and reloads geoborder from the asset; region tables
   * built by isPointInBorder are not dropped. The route branch drops every set-based table and
   * both views, so all routes, shapes, placemarks and corridors are lost, then rebuilds the same
   * schema. route_entrances is not dropped and keeps its rows.
   */
  @Override
  public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    switch (kind) {
      case 0:
        onCreate(db);
        break;
      case 1:
      default:
        dropRouteShapeIndex(db, "routeshapes");
        dropRouteShapeIndex(db, "routeshapes_1");
        // Views are dropped before their base tables and recreated after createRouteTables, since
        // they name tables that the drops remove.
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapes`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapes_1`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapes_temp`");
        db.execSQL("DROP TABLE IF EXISTS `placemarks`");
        db.execSQL("DROP TABLE IF EXISTS `placemarks_1`");
        db.execSQL("DROP TABLE IF EXISTS `placemarks_temp`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapecorridor`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapecorridor_1`");
        db.execSQL("DROP TABLE IF EXISTS `routeshapecorridor_temp`");
        db.execSQL("DROP TABLE IF EXISTS `milemarkercorridor`");
        db.execSQL("DROP TABLE IF EXISTS `milemarkercorridor_1`");
        db.execSQL("DROP TABLE IF EXISTS `milemarkercorridor_temp`");
        db.execSQL("DROP TABLE IF EXISTS `route`");
        db.execSQL("DROP TABLE IF EXISTS `route_temp`");
        // create tables
        createRouteTables(db);
        // create views
        db.execSQL(
            "CREATE VIEW IF NOT EXISTS `viewplacemarks` AS SELECT placemarks._id, placemarks._pdata1, routeshapes._rdata2, routeshapes._rdata3, placemarks._pdata2, placemarks._pdata3, placemarks._pdata4, placemarks._pdata5, placemarks._pdata6, placemarks._pdata7, placemarks._pdata8, placemarks._pdata9,placemarks._pdata10, placemarks._pdata11, placemarks._pdata12, placemarks._pdata13, placemarks._pdata14,  placemarks._pdata15, placemarks._pdata16, placemarks._pdata17, placemarks._pdata18, placemarks._pdata19, placemarks._pdata20, placemarks._pdata21, placemarks._pdata22, placemarks._pdata23, placemarks._pdata24, placemarks._pdata25, placemarks._pdata26, placemarks._pdata27, placemarks._pdata28, placemarks._pdata29, placemarks._pdata30, placemarks._pdata31, placemarks._pdata32, placemarks._pdata33, placemarks._pdata34, placemarks._pdata35, placemarks._pdata36, routeshapes._rdata12, routeshapes._rdata13 From placemarks INNER JOIN routeshapes ON placemarks._pdata1=routeshapes._id ORDER BY placemarks._id ASC");
        db.execSQL(
            "CREATE VIEW IF NOT EXISTS `viewplacemarks_1` AS SELECT placemarks_1._id, placemarks_1._pdata1, routeshapes_1._rdata2, routeshapes_1._rdata3, placemarks_1._pdata2, placemarks_1._pdata3, placemarks_1._pdata4, placemarks_1._pdata5, placemarks_1._pdata6, placemarks_1._pdata7, placemarks_1._pdata8, placemarks_1._pdata9, placemarks_1._pdata10, placemarks_1._pdata11, placemarks_1._pdata12, placemarks_1._pdata13, placemarks_1._pdata14, placemarks_1._pdata15, placemarks_1._pdata16, placemarks_1._pdata17, placemarks_1._pdata18, placemarks_1._pdata19, placemarks_1._pdata20, placemarks_1._pdata21, placemarks_1._pdata22, placemarks_1._pdata23, placemarks_1._pdata24, placemarks_1._pdata25, placemarks_1._pdata26, placemarks_1._pdata27, placemarks_1._pdata28, placemarks_1._pdata29, placemarks_1._pdata30, placemarks_1._pdata31, placemarks_1._pdata32, placemarks_1._pdata33, placemarks_1._pdata34, placemarks_1._pdata35, placemarks_1._pdata36, routeshapes_1._rdata12, routeshapes_1._rdata13 From placemarks_1 INNER JOIN routeshapes_1 ON placemarks_1._pdata1=routeshapes_1._id ORDER BY placemarks_1._id ASC");
        break;
    }
  }

  /**
   * Even-odd test of the point against the border polygon stored in the table
   * <code>country_state</code>. Builds that table from the assets and returns null when it is
   * missing.
   */
  public Boolean isPointInBorder(
      final double lat, final double lng, final String state, final String country) {
    // Reads the region's vertices in _id order, with _data1 compared against lat and _data2
    // against lng. A missing table throws SQLiteException, which is handled in the catch below.
    try {
      final Cursor cursor =
          getReadableDatabase()
              .query(
                  UiHelpers.concatThree(country, "_", state),
                  new String[] {"_data1", "_data2"},
                  null,
                  null,
                  null,
                  null,
                  "_id");
      try {
        // When moveToFirstSafely reports no first row, the result is null, the same as an unknown
        // region.
        if (!GpsUtils.moveToFirstSafely(cursor)) {
          return null;
        }
        // The first vertex is kept to close the ring after the loop.
        final double firstX = cursor.getDouble(0);
        final double firstY = cursor.getDouble(1);
        double oldX = firstX;
        double oldY = firstY;
        boolean inside = false;
        while (cursor.moveToNext()) {
          final double newX = cursor.getDouble(0);
          final double newY = cursor.getDouble(1);

          // An edge counts only when exactly one endpoint lies past lat, which also guarantees
          // oldX != newX in the division. The edge's height at lat is found by linear
          // interpolation, and the flag flips when lng is below it. Square
          // (0,0),(0,10),(10,10),(10,0) with point (5,5): the top edge gives height 10 and 5 < 10
          // flips to true, and the closing edge gives 0 and does not flip, so the result is true.
          final boolean left = newX > lat;
          final boolean right = oldX > lat;
          if (left != right
              && lng < (lat - newX) * (oldY - newY) / (oldX - newX) + newY) {
            inside = !inside;
          }
          oldX = newX;
          oldY = newY;
        }

        // closing edge from the last point back to the first one
        boolean xInterceptCheck = (firstX > lat) != (oldX > lat);
        // With a single vertex the closing edge joins that vertex to itself and never crosses, so
        // the result is false.
        if (xInterceptCheck
            && lng < (lat - firstX) * (oldY - firstY) / (oldX - firstX) + firstY) {
          inside = !inside;
        }
        return Boolean.valueOf(inside);
      } finally {
        // The cursor is closed on every path, including the early null return.
        cursor.close();
      }
    } catch (final SQLiteException e) {
      final String msg = e.getMessage();
      // Only a missing table triggers a build; every other SQLiteException just returns null.
      if (msg != null && msg.startsWith("no such table:")) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
          final long time = SystemClock.elapsedRealtime();
          // The CREATE TABLE and all inserts share one transaction. A parse failure rolls back the
          // table itself too, so the next call tries the build again.
          db.beginTransaction();
          final String sqlTable = country + "_" + state;
          final ContentValues values = new ContentValues(2);
          final StringBuilder sb = new StringBuilder();
          sb.append("CREATE TABLE IF NOT EXISTS `")
              .append(sqlTable)
              .append(
                  "` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, `_data2` REAL NOT NULL)");
          db.execSQL(sb.toString());
          final Scanner sc;
          final AssetManager asman = ((Context) holder).getAssets();
          // Both branches open the same asset through a 64 KiB buffer and decode it as ISO-8859-1.
          if (Build.VERSION.SDK_INT >= 34) {
            sc =
                new Scanner(
                    new BufferedInputStream(asman.open("geo_borders/" + sqlTable), 65536), StandardCharsets.ISO_8859_1);
          } else {
            sc =
                new Scanner(
                    new BufferedInputStream(asman.open("geo_borders/" + sqlTable), 65536),
                    "ISO-8859-1");
          }
          try {
            sc.useDelimiter((Pattern) scratch);
            while (sc.hasNext()) {
              // Reads two tokens per vertex. An odd token count throws NoSuchElementException, and
              // a non-numeric token throws NumberFormatException; both are caught, and the build
              // rolls back.
              values.put("_data1", Double.valueOf(Double.parseDouble(sc.next())));
              values.put("_data2", Double.valueOf(Double.parseDouble(sc.next())));
              // The same two keys are overwritten on each pass, so each row has one vertex.
              db.insert(sqlTable, null, values);
            }
          } finally {
            sc.close();
          }
          db.setTransactionSuccessful();
          Log.i(
              "RouteLib",
              String.format(
                  Locale.US,
                  "%s created in %.1f seconds",
                  sqlTable,
                  (SystemClock.elapsedRealtime() - time) / 1000.0));
        } catch (final IOException | NoSuchElementException | NumberFormatException e2) {
        } finally {
          db.endTransaction();
        }
      }
      // Returns null even after a successful build, so callers must query again to get the answer.
      return null;
    }
  }

  /**
   * Selects geoborder boxes that contain the point: _data1 <= lat <= _data1b and _data2 <= lng <=
   * _data2b. Zero or one match returns the raw cursor, which the caller must close. With several
   * matches, each candidate region gets the polygon test, and the first containing row is returned
   * as a one-row MatrixCursor copy. An empty MatrixCursor with the same columns is returned when
   * none match.
   */
  public Cursor queryGeoBorders(
      final String[] projection,
      final double lat,
      final double lng,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    final String[] newArgs;
    // Writes into the shared four-slot args, so this needs the geoborder kind.
    final String[] wheres = args;
    wheres[0] = Double.toString(lng);
    wheres[1] = Double.toString(lng);
    wheres[2] = Double.toString(lat);
    wheres[3] = Double.toString(lat);
    final String s2;
    // A caller selection is ANDed after the box test, so its ? placeholders bind after the four
    // box values, in the order of the merged array.
    if (selection != null && !selection.isEmpty()) {
      // append selection
      s2 = UiHelpers.concatThreeStrings(
          "((_data2b >= ? AND _data2 <= ?) AND (_data1 <= ? AND _data1b >= ?)) AND (",
              selection,
              ")");
      if (selectionArgs != null && selectionArgs.length > 0) {
        // merge selection and wheres
        newArgs = new String[wheres.length + selectionArgs.length];
        System.arraycopy(wheres, 0, newArgs, 0, wheres.length);
        System.arraycopy(selectionArgs, 0, newArgs, wheres.length, selectionArgs.length);
      } else {
        newArgs = wheres;
      }
    } else {
      s2 = "(_data2b >= ? AND _data2 <= ?) AND (_data1 <= ? AND _data1b >= ?)";
      newArgs = wheres;
    }
    final SQLiteDatabase db = getReadableDatabase();
    final String[] columns;
    // Unknown projection names are dropped. A null or empty projection returns all columns. If the
    // projection leaves out _data10 or _data12 and several boxes match, getColumnIndexOrThrow
    // throws IllegalArgumentException.
    if (projection != null && projection.length != 0) {
      final List<String> list = new ArrayList<>(projection.length);
      for (final String col : projection) {
        switch (col) {
          case "_data1":
            list.add("_data1");
            break;
          case "_data2":
            list.add("_data2");
            break;
          case "_id":
            list.add("_id");
            break;
          case "_data10":
            list.add("_data10");
            break;
          case "_data12":
            list.add("_data12");
            break;
          case "_data1b":
            list.add("_data1b");
            break;
          case "_data2b":
            list.add("_data2b");
            break;
          default:
            break;
        }
      }
      columns = list.toArray(new String[list.size()]);
    } else {
      columns = null;
    }
    final Cursor c =
        db.query(
            "geoborder",
            columns,
            s2,
            newArgs,
            null,
            null,
            sortOrder,
            null);
    // With at most one candidate the polygon test is skipped, so a single box is accepted without
    // checking its border.
    if (c.getCount() <= 1) {
      return c;
    }
    if (!GpsUtils.moveToFirstSafely(c)) {
      return c;
    }
    try {
      // _data12 holds the JSON key c and _data10 holds r; they are passed as country and state,
      // giving table name c_r.
      final int column1 = c.getColumnIndexOrThrow("_data12");
      final int column2 = c.getColumnIndexOrThrow("_data10");
      do {
        final String country = c.getString(column1);
        final String state = c.getString(column2);

        // The first call can return null only because it just built the region table, so the
        // second call reads the new data. A region that still yields null is treated as not
        // containing the point.
        Boolean result = isPointInBorder(lat, lng, state, country);
        if (result == null) {
          result = isPointInBorder(lat, lng, state, country);
        }
        if (Boolean.TRUE.equals(result)) {
          // return only the row whose border contains the point
          final String[] columnNames = c.getColumnNames();
          final MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
          final MatrixCursor.RowBuilder builder = matrixCursor.newRow();
          for (int i = 0; i < columnNames.length; ++i) {
            // Copies the current row column by column by its storage type, and a NULL becomes
            // null, so the copy still works after c is closed.
            switch (c.getType(i)) {
              case Cursor.FIELD_TYPE_STRING:
                builder.add(c.getString(i));
                break;
              case Cursor.FIELD_TYPE_INTEGER:
                builder.add(Integer.valueOf(c.getInt(i)));
                break;
              case Cursor.FIELD_TYPE_FLOAT:
                builder.add(Float.valueOf(c.getFloat(i)));
                break;
              case Cursor.FIELD_TYPE_BLOB:
                builder.add(c.getBlob(i));
                break;
              default:
                builder.add(null);
                break;
            }
          }
          return matrixCursor;
        }
      } while (c.moveToNext());
      // No candidate border contains the point, so an empty cursor with the same columns is
      // returned.
      return new MatrixCursor(c.getColumnNames(), 0);
    } finally {
      // The original cursor is closed here; the returned MatrixCursor holds its own copies.
      c.close();
    }
  }

  /**
   * Looks up one row in the live set 0 shape table only, using the route kind's one-slot args. An
   * unknown id gives an empty cursor, and the caller owns and must close it.
   */
  public Cursor queryRouteShapeById(final long id, final String[] cols) {
    final String id_s = Long.toString(id);
    args[0] = id_s;
    return getReadableDatabase()
        .query("routeshapes", filterRouteShapeColumns(cols, false), "_id=?", args, null, null, null);
  }

  /**
   * Returns every live set 0 shape row in _id order. An empty projection becomes null (all
   * columns), and a null projection throws NullPointerException inside filterRouteShapeColumns.
   */
  public Cursor queryAllRouteShapes(final String[] projection) {
    final SQLiteDatabase readableDatabase = getReadableDatabase();
    return readableDatabase.query("routeshapes", filterRouteShapeColumns(projection, false), null, null, null, null,
        "_id ASC");
  }

}
