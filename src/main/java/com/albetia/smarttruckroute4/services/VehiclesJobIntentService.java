/*
 * Carries out vehicle jobs chosen by the intent's action string. These jobs are querying all
 * stored vehicles or one of them, inserting, updating and deleting, and reloading a preloaded
 * vehicle list from a JSON file. Stored rows hold the label in "_data3" and the Vehicle as JSON
 * text in "_vdata1". The ContentResolver is the only route to the data. Query, insert and update
 * report back by a local broadcast on one shared result action, and a full database is reported on
 * a separate error action. The delete and load actions send no broadcast. Loading compares the
 * file's modification time with a stored preference, so the preload rows are rebuilt only when the
 * file is newer, and are cleared when the file is absent.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.albetia.route_lib.model.Vehicle;

import app.route.VehicleContract;

import parser.VehicleJsonReader;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.map.util.GpsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VehiclesJobIntentService extends JobIntentService {

    /**
     * Count written into the query_vehicles result before querying, so a null cursor still yields
     * a broadcast whose count is 0.
     */
    public static final int NO_RESULT = 0;

    @Override
    public final void onHandleWork(final Intent intent) {
        // The action is compared as the argument of equals on literals, so a null or unknown
        // action matches no branch and the method does nothing.
        final String action = intent.getAction();
        if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.query_vehicles".equals(action)) {
            final Intent _result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service");
            _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_count", NO_RESULT);

            final ContentResolver _cr = getContentResolver();
            // Sorting by "_data3", the label column, makes the broadcast list come out in label
            // order.
            final Cursor _c = _cr.query(VehicleContract.VEHICLE_URI, new String[]{
                    "_id",
                    "_data3",
                    "_vdata1",
            }, null, null, "_data3");
            if (_c != null) {
                final ArrayList<Bundle> _vehicles = new ArrayList<>(_c.getCount());
                try {
                    if (GpsUtils.moveToFirstSafely(_c)) {
                        do {
                            try {
                                // Indexes are looked up on every row; getColumnIndexOrThrow throws
                                // IllegalArgumentException for a missing column, which is not
                                // caught here.
                                final int _cIdxId = _c.getColumnIndexOrThrow("_id");
                                final int _cIdxLabel = _c.getColumnIndexOrThrow("_data3");
                                final int _cIdxVehicle = _c.getColumnIndexOrThrow("_vdata1");

                                final Bundle _vBundle = new Bundle();
                                _vBundle.putLong("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_id", _c.getLong(_cIdxId));
                                _vBundle.putString("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_label", _c.getString(_cIdxLabel));
                                // A row whose "_vdata1" text is not valid JSON throws
                                // JSONException and is skipped, so the list can be shorter than
                                // the cursor: 5 rows with one malformed give a count of 4.
                                _vBundle.putParcelable("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_vehicle", Vehicle.fromJson(new JSONObject(_c.getString(_cIdxVehicle))).build());
                                _vehicles.add(_vBundle);
                            } catch (final JSONException e) {
                                // no op
                            }
                        } while (_c.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even when a row throws an uncaught
                    // exception.
                    _c.close();
                }

                // Replaces the NO_RESULT default with the number of rows that parsed.
                _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_count", _vehicles.size());
                _result.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_vehicles", _vehicles);
            }

            // Sent whether or not the cursor was null, so receivers always get a reply to
            // query_vehicles.
            LocalBroadcastManager.getInstance(this).sendBroadcast(_result);
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.query_vehicle".equals(action)) {
            // A missing id defaults to 0, and zero or negative ids skip the query and send no
            // broadcast at all.
            final long _id = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_id", 0L);
            if (_id > 0L) {
                final Intent _result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service");
                _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_orig_id", _id);

                final ContentResolver _cr = getContentResolver();
                // The id is appended as a path segment, so id 42 addresses VEHICLE_URI followed by
                // "/42".
                final Cursor _c = _cr.query(Uri.withAppendedPath(VehicleContract.VEHICLE_URI, Long.toString(_id)), new String[]{
                        "_data3",
                        "_vdata1",
                }, null, null, null);
                if (_c != null) {
                    try {
                        // When no row matches, the result carries only the original id, so
                        // receivers must treat an absent label and vehicle as not found.
                        if (GpsUtils.moveToFirstSafely(_c)) {
                            final int _cIdxLabel = _c.getColumnIndexOrThrow("_data3");
                            final int _cIdxVehicle = _c.getColumnIndexOrThrow("_vdata1");

                            _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_label", _c.getString(_cIdxLabel));
                            // If the JSON fails to parse, the label has already been added, so the
                            // broadcast goes out with a label but no vehicle.
                            _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_vehicle", Vehicle.fromJson(new JSONObject(_c.getString(_cIdxVehicle))).build());
                        }
                    } catch (final JSONException e) {
                        // no op
                    } finally {
                        _c.close();
                    }
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(_result);
            }
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.insert_vehicle".equals(action)) {
            // Both a vehicle and a non-empty label are required; without either, nothing is
            // inserted and nothing is broadcast.
            final Vehicle _vehicle = (Vehicle) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_vehicle", Vehicle.class);
            final String _label = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_label");
            if (!TextUtils.isEmpty(_label) && (_vehicle != null)) {
                try {
                    final ContentResolver _cr = getContentResolver();
                    final ContentValues _cv = new ContentValues();
                    _cv.put("_data3", _label);
                    // A JSONException from toJson aborts the insert silently, with no result
                    // broadcast.
                    _cv.put("_vdata1", _vehicle.toJson().toString());
                    final Uri _inserted = _cr.insert(VehicleContract.VEHICLE_URI, _cv);
                    // The id stays -1 when insert returns null or when the returned URI does not
                    // end in a number; a URI ending in "/17" gives 17.
                    long _id = -1L;
                    if (_inserted != null) {
                        try {
                            // requireNonNull turns a missing last segment into a
                            // NullPointerException, which is caught together with the parse
                            // failure.
                            _id = Long.parseLong(Objects.requireNonNull(_inserted.getLastPathSegment()));
                        } catch (final NumberFormatException | NullPointerException e) {
                            // no op
                        }
                    }
                    final Intent _result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service");
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_id", _id);
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_orig_label", _label);
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_orig_vehicle", _vehicle);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(_result);
                } catch (final JSONException e) {
                    // no op
                } catch (final SQLiteFullException e) {
                    // A full database is reported on the shared error action with the exception
                    // itself as the extra, instead of a result broadcast.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.broadcast.error")
                            .putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
                }
            }
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.update_vehicle".equals(action)) {
            final Vehicle _vehicle = (Vehicle) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_vehicle", Vehicle.class);
            final long _id = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_id", 0L);
            // Both a positive id and a vehicle are required; otherwise no update is made and no
            // broadcast is sent.
            if ((_id > 0L) && (_vehicle != null)) {
                try {
                    final ContentResolver _cr = getContentResolver();
                    final Uri _vehicleUri = VehicleContract.VEHICLE_URI.buildUpon().appendPath(Long.toString(_id)).build();
                    final ContentValues _cv = new ContentValues();
                    // Only the vehicle JSON is written; the row's label is left as it was.
                    _cv.put("_vdata1", _vehicle.toJson().toString());
                    final int _updated = _cr.update(_vehicleUri, _cv, null, null);
                    final Intent _result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service");
                    // Success means at least one row changed, so an id with no row reports false.
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_success", _updated > 0);
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_orig_id", _id);
                    _result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_orig_vehicle", _vehicle);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(_result);
                } catch (final JSONException e) {
                    // no op
                } catch (final SQLiteFullException e) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.broadcast.error")
                            .putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
                }
            }
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.delete_vehicles".equals(action)) {
            // With no selection, every row at VEHICLE_URI is deleted; no result is broadcast.
            getContentResolver().delete(VehicleContract.VEHICLE_URI, null, null);
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.delete_vehicle".equals(action)) {
            // A missing id defaults to -1 and is appended as-is; no result is broadcast.
            final long _id = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_id", -1L);
            getContentResolver().delete(Uri.withAppendedPath(VehicleContract.VEHICLE_URI, Long.toString(_id)), null, null);
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.load_vehicles".equals(action)) {
            final File _extDir = getExternalFilesDir(null);
            File _f = new File(_extDir, "vehicles.json");
            // Only an existing vehicles.json in the app's external files directory is used;
            // otherwise the file is treated as absent.
            if (!_f.exists()) {
                _f = null;
            }
            if (_f == null) {
                // Removing the stored timestamp makes it default to 0 again, so a file that
                // appears later is always imported.
                GpsUtils.getAppPreferences(this).edit()
                        .remove("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE")
                        .remove("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED")
                        .apply();
                getContentResolver().delete(VehicleContract.VEHICLE_PRELOAD_URI, null, null);
            } else {
                final Uri _vehicleUri = VehicleContract.VEHICLE_PRELOAD_URI;
                final SharedPreferences _prefs = GpsUtils.getAppPreferences(this);
                final ContentResolver _cr = getContentResolver();
                final long _last = _f.lastModified();
                // The file is re-imported only when it is newer than the stored timestamp: stored
                // 1000 and file 2000 reload, while equal times skip the import.
                if (_prefs.getLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", 0L) < _last) {
                    // Preload rows are deleted before parsing, so a parse failure leaves the table
                    // empty, and because the timestamp is not saved the next load retries.
                    _cr.delete(_vehicleUri, null, null);
                    try {
                        final JsonReader _r = new JsonReader(new InputStreamReader(GpsUtils.openInputStream(_f)));
                        try {
                            ArrayList<Bundle> _vehicles = null;
                            // A top-level value that is not an object ends the job early; the
                            // finally block still closes the reader and the timestamp is left
                            // unsaved.
                            if (_r.peek() != JsonToken.BEGIN_OBJECT) {
                                return;
                            }
                            _r.beginObject();
                            while (_r.hasNext()) {
                                final String _name = _r.nextName();
                                // Keys other than "vehicles" are skipped with their whole values.
                                if (!"vehicles".equals(_name)) {
                                    _r.skipValue();
                                    continue;
                                }
                                // A "vehicles" value that is not an object is skipped, and the
                                // loop keeps looking for another "vehicles" key.
                                if (_r.peek() != JsonToken.BEGIN_OBJECT) {
                                    _r.skipValue();
                                    continue;
                                }
                                // The reader must be inside the vehicles object before
                                // readVehicles is called, and endObject afterwards expects that
                                // object to be finished.
                                _r.beginObject();
                                _vehicles = VehicleJsonReader.readVehicles(_r);
                                _r.endObject();
                                // stop reading once the vehicles object has been consumed
                                break;
                            }
                            // This is only reached after the "vehicles" key or the end of the
                            // object. The break leaves any later keys unread, so they are skipped
                            // here before endObject.
                            while (_r.hasNext()) {
                                _r.nextName();
                                _r.skipValue();
                            }
                            // Malformed JSON anywhere up to here throws an IOException that the
                            // outer catch swallows, so no rows are inserted and the timestamp is
                            // not stored.
                            _r.endObject();

                            final SharedPreferences.Editor _p = _prefs.edit();
                            if ((_vehicles != null) && !_vehicles.isEmpty()) {
                                // The always-ask flag is taken from the first vehicle bundle only,
                                // defaulting to false.
                                _p.putBoolean("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE", _vehicles.get(0).getBoolean("alwaysAskBeforeRoute", false));
                                final ContentValues _cv = new ContentValues();
                                // One ContentValues is reused for all rows and cleared after each
                                // insert, so no column carries over into the next row.
                                for (final Bundle _vehicle : _vehicles) {
                                    _cv.put("_vdata3", _vehicle.getString("category_label"));
                                    _cv.put("_data3", _vehicle.getString("label"));
                                    _cv.put("_vdata1", _vehicle.getString("vehicle"));
                                    _cr.insert(_vehicleUri, _cv);
                                    _cv.clear();
                                }
                            }
                            // The timestamp is stored even when no vehicles were found, so an
                            // unchanged file is not parsed again.
                            _p.putLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", _last)
                                    .apply();
                        } finally {
                            try {
                                // A failure while closing the reader is ignored, so it cannot undo
                                // a load that already completed.
                                _r.close();
                            } catch (final IOException e) {
                                // no op
                            }
                        }
                    } catch (final IOException e) {
                        // no op
                    }
                }
            }
        }
    }
}
