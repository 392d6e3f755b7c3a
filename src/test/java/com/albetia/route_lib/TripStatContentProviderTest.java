/*
 * Exercises TripStatContentProvider for two kinds of rows: trip fixes stored through TRIPSTAT_URI
 * and duty status positions stored through ELD_URI. The first test inserts four fixes with
 * PARAM_DISABLE_DELTA set, reads the per-region, total and trip distances, and then resets the
 * trip. The second inserts ELD positions at T0 plus an offset and checks which inserts extend an
 * existing row, which start a new one, and which are rejected.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.TripStatContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripStatContentProviderTest {
    /**
     * Fixed base time in milliseconds; fix and eld add their second offsets times 1000, so an
     * offset of 10 seconds stores T0 + 10000.
     */
    private static final long T0 = 1_700_000_000_000L;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TripStatContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.tripstats");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    // a fix as TripStatsJobIntentService insert_tripstat stores it
    private void fix(double lat, double lon, long seconds, String region) {
        // Every fix carries 25.0 in _data4 and country US; only position, time and region vary
        // between calls.
        ContentValues values = new ContentValues();
        values.put("_data1", lat);
        values.put("_data2", lon);
        values.put("_data4", 25.0);
        values.put("_data5", T0 + seconds * 1000);
        values.put("_data10", region);
        values.put("_data12", "US");
        resolver.insert(TripStatContract.TRIPSTAT_URI.buildUpon().appendQueryParameter("PARAM_DISABLE_DELTA", "1").build(), values);
    }

    private double tripDistance() {
        // Reads _data7 from the first row of PATH_QUERY_DISTANCE; moveToFirst must succeed, so a
        // row is expected even after a reset.
        try (Cursor c = resolver.query(Uri.withAppendedPath(TripStatContract.TRIPSTAT_URI, "PATH_QUERY_DISTANCE"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getDouble(c.getColumnIndexOrThrow("_data7"));
        }
    }

    @Test
    public void distanceIsBookedToTheRegionWhereEachSegmentStartsAndTheTripResets() {
        fix(40.000, -80.600, 0, "PA");
        fix(40.003, -80.600, 10, "PA");   // ~333 m
        fix(40.006, -80.600, 20, "OH");   // ~333 m, started in PA
        fix(40.100, -80.600, 30, "OH");   // 10 km in 10 s: not counted

        try (Cursor c = resolver.query(Uri.withAppendedPath(TripStatContract.TRIPSTAT_URI, "PATH_QUERY_ALL_REGION_DISTANCES"), null, null, null, null)) {
            // There are two rows: PA, which holds both short segments because each is booked to
            // the region of its starting fix, and _REGION_TOTAL. OH gets nothing because its only
            // segment, 0.094 degrees of latitude or about 10.4 km in 10 s, is not counted.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("PA", c.getString(1));
            assertEquals(666.0, c.getDouble(0), 5.0);
            c.moveToNext();
            assertEquals("_REGION_TOTAL", c.getString(1));
            assertEquals(666.0, c.getDouble(0), 5.0);
        }
        assertEquals(666.0, tripDistance(), 5.0);

        // RESET reports one affected row, and the trip distance then reads exactly 0.0.
        assertEquals(1, resolver.update(Uri.withAppendedPath(TripStatContract.TRIPSTAT_URI, "RESET"), new ContentValues(), null, null));
        assertEquals(0.0, tripDistance(), 0.0);
    }

    /**
     * Inserts an ELD position at T0 plus seconds and returns the id parsed from the last path
     * segment of the returned URI, which is -1 for the rejected insert below. A null status leaves
     * _data23 out of the values.
     */
    private long eld(long seconds, Integer status, double lat) {
        ContentValues values = new ContentValues();
        values.put("_data5", T0 + seconds * 1000);
        if (status != null) {
            values.put("_data23", status);
        }
        values.put("_data1", lat);
        values.put("_data2", -76.88);
        values.put("_data10", "PA");
        values.put("_data12", "US");
        return Long.parseLong(resolver.insert(TripStatContract.ELD_URI, values).getLastPathSegment());
    }

    @Test
    public void eldPositionsExtendTheDutyStatusLineUntilItChanges() {
        long offDuty = eld(0, 0, 40.27);
        // The same status 0 one minute later returns the same id, so the existing line is extended
        // instead of a new row being added.
        assertEquals(offDuty, eld(60, 0, 40.28));
        long driving = eld(120, 2, 40.29);
        assertTrue(driving != offDuty);
        // A position at 90 s is older than the 120 s row already stored, and this insert yields id
        // -1.
        assertEquals(-1, eld(90, 2, 40.30));

        try (Cursor c = resolver.query(TripStatContract.ELD_URI, null, null, null, "_data5 ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The off-duty row ends at 120 s, when the status changed. Its _data7 of about 2224 m
            // matches the 0.02 degrees of latitude from 40.27 to 40.29, the start of the driving
            // row.
            assertEquals(T0 + 120_000, c.getLong(c.getColumnIndexOrThrow("_data8")));
            assertEquals(2224.0, c.getDouble(c.getColumnIndexOrThrow("_data7")), 20.0);
            c.moveToNext();
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("_data23")));
        }
        // Deleting with no selection removes both stored rows.
        assertEquals(2, resolver.delete(TripStatContract.ELD_URI, null, null));
    }
}
