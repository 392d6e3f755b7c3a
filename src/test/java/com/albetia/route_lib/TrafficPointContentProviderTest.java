/*
 * Checks that TrafficPointContentProvider drops its earlier points when a new feed is stored, and
 * that in_bounds queries leave out points lying on the box edge and honour PARAM_LIMIT. The test
 * seeds one point and deletes every row with the selection 1. It then bulk-inserts four values,
 * two of which share id 7, and counts what a fixed box returns through inBox.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.TrafficPointContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficPointContentProviderTest {

    private static ContentValues point(long id, double lat, double lng) {
        ContentValues values = new ContentValues(3);
        values.put("_data15", id);
        values.put("_data1", lat);
        values.put("_data2", lng);
        return values;
    }

    /**
     * Queries a fixed box from 40.0 to 40.5 latitude and -77.0 to -76.5 longitude; a null limit
     * leaves PARAM_LIMIT out of the URI entirely.
     */
    private static int inBox(ContentResolver resolver, String limit) {
        Uri.Builder uri = TrafficPointContract.CONTENT_URI.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", "40.0")
                .appendQueryParameter("PARAM_WEST", "-77.0").appendQueryParameter("PARAM_NORTH", "40.5").appendQueryParameter("PARAM_EAST", "-76.5");
        if (limit != null) {
            uri.appendQueryParameter("PARAM_LIMIT", limit);
        }
        try (Cursor c = resolver.query(uri.build(), new String[]{"_data1", "_data2", "_data15"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aNewFeedReplacesThePointsAndTheBoxLeavesOutItsEdges() {
        Robolectric.setupContentProvider(TrafficPointContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = TrafficPointContract.CONTENT_URI;
        resolver.bulkInsert(uri, new ContentValues[]{point(1, 40.2, -76.8)});
        // as TrafficPointJobIntentService.importPoiStream stores a downloaded feed
        resolver.delete(uri, "1", null);
        // bulkInsert counts all four values even though two share id 7; the count below shows that
        // only one row with id 7 is left in the box afterwards.
        assertEquals(4, resolver.bulkInsert(uri, new ContentValues[]{
                point(7, 40.27, -76.88), point(8, 40.30, -76.90), point(9, 40.5, -76.7), point(7, 40.28, -76.89)}));
        assertEquals(2, inBox(resolver, null));   // 9 is on the north edge, 7 was replaced, 1 is gone
        // With PARAM_LIMIT 1, the same box yields one of its two points.
        assertEquals(1, inBox(resolver, "1"));
    }
}
