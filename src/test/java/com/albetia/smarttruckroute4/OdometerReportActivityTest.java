/*
 * Feeds four GPS fixes taken one minute apart into the trip-stats service, then opens the odometer
 * report. It waits for two rows, expects the first to be labelled with the state and the second to
 * show the total distance in kilometres. All fixes share one latitude and move west, so the
 * expected total follows from their longitude spacing.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui2.TripStatsFragment;

import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The distance driven, by state, with the total, from the fixes the location service recorded. */
@RunWith(RobolectricTestRunner.class)
public class OdometerReportActivityTest extends HostTest {
    /**
     * Prefix of the trip-stats service's action and extra names.
     */
    private static final String TRIPSTATS = "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.";

    /**
     * Builds a gps Location with the given position and time and a speed of 25 m/s (90 km/h), and
     * passes one insert_tripstat intent for it to Jobs.run.
     */
    private static void fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(25f);
        location.setTime(time);
        Jobs.run(TripStatsJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), TripStatsJobIntentService.class)
                .setAction(TRIPSTATS + "action.insert_tripstat").putExtra(TRIPSTATS + "extra.param_location", location));
    }

    @Test
    public void distanceIsListedByStateWithTheTotal() {
        // The last fix is stamped with the current time, and the earlier ones 1, 2 and 3 minutes
        // before it.
        long now = System.currentTimeMillis();
        // West out of Harrisburg, one fix a minute about 1.9 km apart (some 110 km/h).
        fix(40.2732, -76.8867, now - 180000);
        fix(40.2732, -76.9087, now - 120000);
        fix(40.2732, -76.9307, now - 60000);
        fix(40.2732, -76.9527, now);

        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OdometerReportActivity.class)).setup().get();
        // The report's fragment sits in the container whose id is more_history_container.
        TripStatsFragment stats = (TripStatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.more_history_container);
        RecyclerView list = stats.recyclerView;
        // Two rows are expected: one for the state and one for the total.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The state label is read from row 0 and the distance from row 1.
        String state = ((TextView) list.getChildAt(0).findViewById(R.id.txt_label)).getText().toString();
        String total = ((TextView) list.getChildAt(1).findViewById(R.id.txt_distance)).getText().toString();
        assertEquals("PA", state);
        // Each step of 0.022 degrees of longitude at latitude 40.27 is about 0.022 × 111.32 ×
        // cos(40.27°) ≈ 1.87 km, so the three steps add up to about 5.6 km, which is why the total
        // must start with "5." and mention km.
        assertTrue(total, total.startsWith("5.") && total.contains("km"));
    }
}
