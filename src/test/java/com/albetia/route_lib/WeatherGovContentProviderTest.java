/*
 * Tests the query_weather_from_server path of WeatherGovContentProvider against a LocalServer
 * whose base URL is set as app.hosts around each test. observation builds the URI from PARAM_LAT
 * and PARAM_LON and returns the resolver's cursor. The test reads that cursor for one inland
 * position and expects null for a point in the open ocean.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.route.WeatherGovContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherGovContentProviderTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        // Set in setUp, before the test body registers the provider, and cleared in tearDown after
        // the server stops.
        System.setProperty("app.hosts", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("app.hosts");
    }

    // as WeatherGovJobIntentService asks for the current observation
    private static Cursor observation(ContentResolver resolver, double lat, double lon) {
        Uri uri = WeatherGovContract.CONTENT_URI.buildUpon().appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(lat)).appendQueryParameter("PARAM_LON", Double.toString(lon)).build();
        return resolver.query(uri, null, null, null, null);
    }

    @Test
    public void currentObservationOfTheNearestStation() {
        Robolectric.setupContentProvider(WeatherGovContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.weathergov");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // At least one row is expected; the columns are looked up by name because the query passes
        // a null projection.
        try (Cursor c = observation(resolver, 40.2, -76.77)) {
            assertTrue(c.moveToFirst());
            assertEquals(48.0, c.getDouble(c.getColumnIndexOrThrow("_data204")), 0.0);
            assertEquals(270.0, c.getDouble(c.getColumnIndexOrThrow("_data212")), 0.0);
            assertEquals("Partly Cloudy", c.getString(c.getColumnIndexOrThrow("_data201")));
            assertEquals("44", c.getString(c.getColumnIndexOrThrow("_data220")));
            // Only the sign of _data24 is checked, since the test fixes no exact value for it.
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_data24")) > 0);
        }
        // no station near the middle of the ocean
        assertNull(observation(resolver, 0.0, -30.0));
    }
}
