/*
 * Checks the map shapes provider for two kinds of shape. Circles are stored by centre and radius;
 * restrictions are fetched from the server for a vehicle and a box. Both are then read back
 * through in_bounds queries. setUp registers the provider, starts a local server on a free port
 * and points app.hosts at it. tearDown stops the server and clears the property, so each test has
 * its own server.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.MapShapesContract;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Vehicle;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MapShapesContentProviderTest {
    private ContentResolver resolver;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MapShapesContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing app.hosts keeps the redirect away from later tests.
        System.clearProperty("app.hosts");
    }

    private static Uri inBounds(Uri base, double south, double west, double north, double east) {
        // Bounds go in as south, west, north and east query parameters written by Double.toString.
        return base.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", Double.toString(south))
                .appendQueryParameter("PARAM_WEST", Double.toString(west)).appendQueryParameter("PARAM_NORTH", Double.toString(north))
                .appendQueryParameter("PARAM_EAST", Double.toString(east)).build();
    }

    @Test
    public void avoidCircleIsFoundByEveryBoxItOverlaps() {
        // as MapShapesJobIntentService.insertCircle stores it: centre and radius (m)
        ContentValues values = new ContentValues();
        values.put("_data1", 40.0);
        values.put("_data2", -80.0);
        values.put("_data26", 1000.0);
        assertNotNull(resolver.insert(MapShapesContract.CIRCLES_URI, values));
        values.remove("_data26");
        // Without a radius the insert returns null.
        assertNull(resolver.insert(MapShapesContract.CIRCLES_URI, values));

        String[] projection = {"_id", "_data19", "_data1", "_data2", "_data26"};
        // a box that only touches the circle's eastern edge (about 0.0117 degrees east of the centre)
        try (Cursor c = resolver.query(inBounds(MapShapesContract.CIRCLES_URI, 39.9, -79.99, 40.1, -79.9), projection, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // With the west edge at -79.98 the whole box lies east of -79.9883, so nothing overlaps.
        try (Cursor c = resolver.query(inBounds(MapShapesContract.CIRCLES_URI, 39.9, -79.98, 40.1, -79.9), projection, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void restrictionsFetchedForTheVehicleAreFoundInBounds() throws Exception {
        Vehicle truck = Vehicle.createDefault(Vehicle.DEFAULT_TRUCK_US);
        // The vehicle travels as JSON in PARAM_VEHICLE, along with route type, avoid flags and the
        // box.
        Uri fromServer = MapShapesContract.RESTRICTIONS_URI.buildUpon().appendPath("from_server")
                .appendQueryParameter("PARAM_ROUTE_TYPE", "8").appendQueryParameter("PARAM_AVOID_TOLLS", "0")
                .appendQueryParameter("PARAM_AVOID_TUNNELS", "0").appendQueryParameter("PARAM_AVOID_WEIGH_STATIONS", "0")
                .appendQueryParameter("PARAM_AVOID_BORDER_CROSSINGS", "0").appendQueryParameter("PARAM_VEHICLE", truck.toJson().toString())
                .appendQueryParameter("PARAM_SOUTH", "40.0").appendQueryParameter("PARAM_WEST", "-77.5")
                .appendQueryParameter("PARAM_NORTH", "40.5").appendQueryParameter("PARAM_EAST", "-76.5").build();
        try (Cursor c = resolver.query(fromServer, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // the 80,000 lb truck is over the 40,000 lb bridge limit; the 162 in clearance is not below it
            assertEquals(1, c.getInt(0));
        }
        // The rows stored by the server query are now found locally in the same box.
        try (Cursor c = resolver.query(inBounds(MapShapesContract.RESTRICTIONS_URI, 40.0, -77.5, 40.5, -76.5),
                new String[]{"_id", "_data15", "_data5", "_cdms42", "_data1", "_data2"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // read as MapShapesJobIntentService reads it
            Restriction restriction = new Restriction.Builder(c).build();
            assertEquals("Weight-limited bridge on Conodoguinet Creek", restriction.title);
            assertEquals(Integer.valueOf(40000), restriction.widthLimit);
            // The first point group holds the restriction's two shape points as
            // latitude,longitude.
            assertEquals(Arrays.asList(new LatLon(40.2045, -77.1955), new LatLon(40.2055, -77.1945)), restriction.getPointGroups().get(0));
        }
        try (Cursor c = resolver.query(inBounds(MapShapesContract.RESTRICTIONS_URI, 41.0, -77.5, 41.5, -76.5), null, null, null, null)) {
            // A box a degree further north finds nothing.
            assertEquals(0, c.getCount());
        }
    }
}
