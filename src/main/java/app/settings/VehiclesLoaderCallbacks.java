/*
 * Loads the saved vehicles for VehiclePrefsFragment from VehicleContract.VEHICLE_URI and turns
 * each row into a Bundle holding its ID, label and parsed Vehicle. saveMode is false while a load
 * runs or after a reset, and becomes true once results arrive. savedVehicles holds the bundles, or
 * null when the cursor is null or empty.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.route_lib.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.route.VehicleContract;

import app.map.util.GpsUtils;

public final class VehiclesLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    public final VehiclePrefsFragment fragment;
    public final Context context;

    public VehiclesLoaderCallbacks(VehiclePrefsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        fragment.saveMode = false;
        // Only the ID, label and vehicle JSON columns are fetched, sorted by label without regard
        // to case.
        return new CursorLoader(context, VehicleContract.VEHICLE_URI, new String[]{
                "_id",
                "_data3",
                "_vdata1"
        }, null, null, "_data3 COLLATE NOCASE ASC");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        VehiclePrefsFragment fragment = this.fragment;
        // The old list is dropped first, so a null or empty cursor leaves savedVehicles null while
        // saveMode still becomes true.
        fragment.savedVehicles = null;
        fragment.saveMode = true;
        // The do-while reads a row before it advances, so the cursor must first be placed on a
        // row, which moveToFirstSafely checks.
        if (cursor != null && GpsUtils.moveToFirstSafely(cursor)) {
            fragment.savedVehicles = new ArrayList<>(cursor.getCount());
            do {
                try {
                    // Column indexes are looked up again on every row.
                    int idColumn = cursor.getColumnIndexOrThrow("_id");
                    int labelColumn = cursor.getColumnIndexOrThrow("_data3");
                    int vehicleColumn = cursor.
                            getColumnIndexOrThrow("_vdata1");
                    Bundle bundle = new Bundle();
                    bundle.putLong(
                            "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_id",
                            cursor.getLong(idColumn));
                    bundle.putString(
                            "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_label",
                            cursor.getString(labelColumn));
                    // The vehicle column holds JSON for Vehicle.fromJson. A row whose JSON fails
                    // to parse is skipped and reading goes on, so the list can hold fewer entries
                    // than the cursor count.
                    bundle.putParcelable(
                            "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_vehicle",
                            Vehicle.fromJson(new JSONObject(cursor.getString(vehicleColumn))).build());
                    fragment.savedVehicles.add(bundle);
                }
                catch (JSONException e) {
                }
            }
            while (cursor.moveToNext());
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        VehiclePrefsFragment fragment = this.fragment;
        // After a reset the fragment has no list and is out of save mode, as when a load starts.
        fragment.savedVehicles = null;
        fragment.saveMode = false;
    }

}
