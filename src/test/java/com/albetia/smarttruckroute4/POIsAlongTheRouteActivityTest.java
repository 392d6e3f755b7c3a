/*
 * Queries the POI categories, stores a Harrisburg to Carlisle route, runs the corridor update the
 * map screen would run, and sets a last known fix at the route's start. Only after that does it
 * open the screen. It waits for the list, checks that the first POI has id "1001", and taps that
 * row to check for RESULT_OK.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The truck stops in the corridor of the route; the chosen one goes back to the route details. */
@RunWith(RobolectricTestRunner.class)
public class POIsAlongTheRouteActivityTest extends HostTest {
    /**
     * Prefix of the POI service's action and extra names.
     */
    private static final String POIS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.";

    @Test
    public void truckStopOnTheRouteIsListedAndChosen() {
        // The category query runs before the route and the corridor are set up.
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class)
                .setAction(POIS + "action.query_categories"));
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Carlisle", 40.2015, -77.2003));
        // What the map screen enqueues when the route is finished (PoiJobIntentService.startUpdateCorridor).
        Bundle corridor = new Bundle();
        // The corridor bundle carries only the show flag, set to true.
        corridor.putBoolean(POIS + "extra.param_show", true);
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class)
                .setAction(POIS + "action.update_corridor").putExtra(POIS + "extra.bundle", corridor));
        // The fix uses the route origin's coordinates, so the last known location is at the start
        // of the route.
        Location fix = new Location("gps");
        fix.setLatitude(40.2732);
        fix.setLongitude(-76.8867);
        Application.setLastLocation(fix);

        POIsAlongTheRouteActivity activity = Robolectric.buildActivity(POIsAlongTheRouteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), POIsAlongTheRouteActivity.class)).setup().get();
        RecyclerView list = activity.poisFragment.list;
        // Polls until at least one POI is listed and asserts that the wait succeeded.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() > 0));
        assertEquals("1001", POIsAlongTheRouteFragment.getGeoPlace(activity.poisFragment, 0).poiId);

        list.measure(0, 0);
        // The tall 4000 pixel layout lets many rows bind, although only row 0 is clicked.
        list.layout(0, 0, 480, 4000);
        list.getChildAt(0).findViewById(R.id.poi_item_panel).performClick();
        // Tapping the row's panel must set RESULT_OK on the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
