/*
 * Drives PoiContentProvider through a ContentResolver under Robolectric, with a LocalServer whose
 * base URL is published as the app.hosts system property for each test. The single test reads the
 * categories URI with a serial and writes back the _data24 value it found for category 9522. It
 * then makes that type visible and searches a bounding box around a given position, checking both
 * the order and the content of the rows. It ends by flagging the POIs of a smaller box and
 * confirming, through flagged(), that a corridor update clears every flag.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.PoiContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PoiContentProviderTest {
    private LocalServer server;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        // Set before the provider is registered on the next line, so any read of app.hosts during
        // its setup already finds the local server; tearDown clears it so no other test inherits
        // the address.
        System.setProperty("app.hosts", server.baseUrl());
        Robolectric.setupContentProvider(PoiContentProvider.class, "com.albetia.smarttruckroute4.au.route_lib.provider.pois");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("app.hosts");
    }

    /**
     * Builds the in_bounds URI for a box given as south, west, north and east edges, each passed
     * as a decimal string query parameter; callers append further parameters through buildUpon.
     */
    private static Uri box(double south, double west, double north, double east) {
        return PoiContract.CONTENT_URI.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", Double.toString(south))
                .appendQueryParameter("PARAM_WEST", Double.toString(west)).appendQueryParameter("PARAM_NORTH", Double.toString(north))
                .appendQueryParameter("PARAM_EAST", Double.toString(east)).build();
    }

    /**
     * Counts rows across the whole CONTENT_URI table whose _data28 is set; the test uses this
     * count as the number of marked POIs.
     */
    private int flagged() {
        try (Cursor c = resolver.query(PoiContract.CONTENT_URI, new String[]{"_id"}, "_data28 IS NOT NULL", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void downloadedCategoryIsSearchedInBoundsNearestFirst() {
        // as PoiJobIntentService.queryCategories refreshes the stale categories
        Uri categories = PoiContract.CATEGORIES_URI.buildUpon().appendQueryParameter("PARAM_SERIAL", "test-active-serial").build();
        // Stays -1 if no row carries category 9522, and in that case the insert below writes -1 as
        // the _data24 value.
        long modified = -1;
        try (Cursor c = resolver.query(categories, null, null, null, null)) {
            assertEquals(4, c.getCount());
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("_data23")) == 9522) {
                    modified = c.getLong(c.getColumnIndexOrThrow("_data24"));
                }
            }
        }
        ContentValues category = new ContentValues(2);
        category.put("_data23", 9522);
        category.put("_data24", modified);
        // Inserting the category with its current _data24 value shrinks the next query's result
        // from four rows to three, as asserted below.
        assertNotNull(resolver.insert(categories, category));
        try (Cursor c = resolver.query(categories, null, null, null, null)) {
            assertEquals(3, c.getCount());
        }
        Uri visible = PoiContract.CONTENT_URI.buildUpon().appendPath("type").appendPath("9522").appendQueryParameter("PARAM_VISIBILITY", "1").build();
        assertTrue(resolver.update(visible, null, null, null) > 0);

        // Harrisburg area, searched from Grantville
        Uri near = box(40.0, -77.3, 40.5, -76.5).buildUpon().appendQueryParameter("PARAM_LAT", "40.37").appendQueryParameter("PARAM_LON", "-76.67").build();
        try (Cursor c = resolver.query(near, new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22", "_data32", "_data37"},
                "(_data23 = ?) AND (_data27 != ?)", new String[]{"9522", Double.toString(100.0)}, null)) {
            // Two rows of category 9522 match once any whose _data27 equals 100.0 are excluded;
            // 1003 comes before 1001 because the rows are ordered nearest first from PARAM_LAT and
            // PARAM_LON.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1003, c.getLong(c.getColumnIndexOrThrow("_data15")));
            assertEquals("I-81", c.getString(c.getColumnIndexOrThrow("_data37")));
            c.moveToNext();
            assertEquals(1001, c.getLong(c.getColumnIndexOrThrow("_data15")));
        }

        // the map marks the POIs of the shown box; a corridor refresh without a route clears every mark
        assertEquals(1, resolver.update(box(40.0, -77.3, 40.3, -77.0), null, null, null));
        // The box update flagged exactly one POI, so the corridor update that reports 0 rows still
        // has to reset that flag for the count to fall to 0.
        assertEquals(1, flagged());
        assertEquals(0, resolver.update(PoiContract.CONTENT_URI.buildUpon().appendPath("corridor").build(), null, null, null));
        assertEquals(0, flagged());
    }
}
