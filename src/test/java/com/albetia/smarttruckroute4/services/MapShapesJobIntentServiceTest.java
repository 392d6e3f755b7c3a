/*
 * Runs MapShapesJobIntentService actions on ServiceHost's worker and reads their broadcasts under
 * B. It covers storing an avoid circle, whose result count, bounds and static cache are checked.
 * It also covers the restrictions query, whose enqueue helper refuses a second request while one
 * is pending and accepts again once it has been handled.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;

import app.common.UiHelpers;
import app.map.MapPoint;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.LatLon;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** The driver's avoid circles and the truck restrictions around a point. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class MapShapesJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Registered at field initialisation, before the service exists, so the first result is at
     * index 0.
     */
    private final List<Intent> results = listen(B);
    private final MapShapesJobIntentService service = Robolectric.buildService(MapShapesJobIntentService.class).create().get();

    @Test
    public void avoidCircleIsStoredAndShown() {
        // `createBundleFromPairs` pairs the keys with the values in order: the centre LatLon, then
        // the 500.0 radius.
        Intent intent = UiHelpers.createIntent(app(), MapShapesJobIntentService.class, B + ".action.insert_circle")
                .putExtra(B + ".extra.bundle", GpsUtils.createBundleFromPairs(new String[]{
                        B + ".extra.param_latlon", B + ".extra.param_radius"}, new LatLon(40.2010, -77.1890), 500.0));
        onWorker(() -> service.onHandleWork(intent));
        // One circle gives a count of 1, and bounds are sent for the map to frame it.
        assertEquals(1, results.get(0).getIntExtra(B + ".extra.result_count", 0));
        assertNotNull(results.get(0).getParcelableExtra(B + ".extra.result_bounds"));
        // The static cache keeps the circle as a MapPoint at the given centre.
        assertEquals(40.2010, ((MapPoint) MapShapesJobIntentService.cachedResults.get(0)).position.latitude, 1e-6);
    }

    @Test
    public void restrictionsAroundAPointAreFetchedForTheVehicle() {
        assertTrue(MapShapesJobIntentService.enqueueRestrictionsQuery(app(), new LatLon(40.2050, -77.1950)));
        // A second identical request is refused while the first is still pending.
        assertFalse(MapShapesJobIntentService.enqueueRestrictionsQuery(app(), new LatLon(40.2050, -77.1950)));
        Intent intent = enqueued(B + ".action.query_restrictions");
        onWorker(() -> service.onHandleWork(intent));
        assertEquals(1, results.get(0).getIntExtra(B + ".extra.result_restrictions_count", -1));
        // Once the query has been handled, a new request is accepted again.
        assertTrue(MapShapesJobIntentService.enqueueRestrictionsQuery(app(), new LatLon(40.2050, -77.1950)));
        // Accepting the last request set the static in-progress flag again, so it is cleared here
        // to keep it from leaking into later tests.
        MapShapesJobIntentService.queryInProgress = false;
    }
}
