/*
 * Checks VehicleContentProvider round trips. A row inserted through VEHICLE_URI is read back
 * through the URI that the insert returned, and the preload URI then lists nothing. A path the
 * provider does not match throws IllegalArgumentException. Each test registers the provider itself
 * under the vehicles authority.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.VehicleContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleContentProviderTest {

    @Test
    public void insertedVehicleIsReadBackByItsOwnUri() {
        Robolectric.setupContentProvider(VehicleContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.vehicles");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_data3", "Flatbed");
        values.put("_vdata1", "{\"length\":53}");
        values.put("_vdata2", 1);
        values.put("_data24", 0);
        // The returned URI addresses the single new row, and the query below uses it directly
        // instead of a selection.
        Uri row = resolver.insert(VehicleContract.VEHICLE_URI, values);

        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Flatbed", c.getString(c.getColumnIndexOrThrow("_data3")));
        }
        // The inserted row has _vdata2 set to 1 and _data24 set to 0, yet the preload query
        // returns no rows.
        try (Cursor c = resolver.query(VehicleContract.VEHICLE_PRELOAD_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPathIsRefused() {
        Robolectric.setupContentProvider(VehicleContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.vehicles");
        // The authority is the same as the registered provider's; only the path other differs from
        // the paths the provider accepts.
        RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.vehicles/other"),
                null, null, null, null);
    }
}
