/*
 * Checks the geo border provider. A position query built from a latitude and longitude returns the
 * state and country whose border holds the point. A zip code query is answered through the local
 * server once app.hosts points at it.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.route.GeoBorderColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class GeoBorderContentProviderTest {

    // as TripStatsJobIntentService looks up the region of a fix
    private static String region(ContentResolver resolver, double lat, double lon) {
        // Builds the query_position_in_bounds path with both coordinates as query parameters
        // written by Double.toString.
        Uri uri = GeoBorderColumns.geoBorderUri.buildUpon().appendPath("query_position_in_bounds")
                .appendQueryParameter("PARAM_LATITUDE", Double.toString(lat)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon)).build();
        try (Cursor c = resolver.query(uri, new String[]{"_data10", "_data12"}, null, null, null)) {
            // Joins _data10 and _data12 as state,country, or gives null when no row matches.
            return c.moveToFirst() ? c.getString(0) + "," + c.getString(1) : null;
        }
    }

    @Test
    public void aPointGetsTheStateWhoseBorderHoldsIt() {
        Robolectric.setupContentProvider(GeoBorderContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.geoborders");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // one box only
        assertEquals("TX,US", region(resolver, 32.78, -96.80));
        // inside both the OK and TX boxes: the border polygons decide
        assertEquals("OK,US", region(resolver, 35.47, -97.52));
        // The same box overlap, resolved by the polygons the other way.
        assertEquals("TX,US", region(resolver, 35.22, -101.83));
        // no state of the table
        assertEquals(null, region(resolver, 47.6, -122.3));
    }

    @Test
    public void zipCodeOfAPointComesFromTheServer() throws Exception {
        // Port 0 lets the server take a free port; its base URL then reaches the app through
        // app.hosts.
        LocalServer server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
        try {
            Robolectric.setupContentProvider(GeoBorderContentProvider.class,
                    "com.albetia.smarttruckroute4.au.route_lib.provider.geoborders");
            // as GeocoderJobIntentService asks for it
            Uri uri = GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server").appendQueryParameter("PARAM_SERIAL", "test-active-serial")
                    .appendQueryParameter("PARAM_LATITUDE", "40.27").appendQueryParameter("PARAM_LONGITUDE", "-76.88").build();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The answer row holds the zip code in _data11, the city in _data9 and the time
                // zone in _data400.
                assertEquals("17101", c.getString(c.getColumnIndexOrThrow("_data11")));
                assertEquals("Harrisburg", c.getString(c.getColumnIndexOrThrow("_data9")));
                assertEquals("America/New_York", c.getString(c.getColumnIndexOrThrow("_data400")));
            }
        } finally {
            // Runs even when an assertion fails, so neither the server nor the redirect outlives
            // this test.
            server.stop();
            System.clearProperty("app.hosts");
        }
    }
}
