/*
 * Sends stop lists to GeoPlacesJobIntentService's optimise action on ServiceHost's worker and
 * reads the answer broadcast. One test checks the optimised order with fixed ends; the other
 * checks that a single place is reported on the app's error broadcast instead.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Optimisation: the stop list through the geoplaces service to the optimiser. */
@RunWith(RobolectricTestRunner.class)
public class GeoPlacesJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();

    /** As the via screen's Optimize button sends the stops. */
    private void optimize(GeoPlace... stops) {
        // A fresh service is built for each call, so no state carries over between optimisations.
        GeoPlacesJobIntentService service = Robolectric.buildService(GeoPlacesJobIntentService.class).create().get();
        Intent intent = new Intent(app(), GeoPlacesJobIntentService.class).setAction(B + ".action.optimize_via")
                .putParcelableArrayListExtra(B + ".extra.param_geoplaces", new ArrayList<>(List.of(stops)));
        onWorker(() -> service.onHandleWork(intent));
    }

    @Test
    public void stopsComeBackInTheOptimisedOrder() {
        // The listener must be registered before `optimize`, or the answer broadcast would be
        // missed.
        List<Intent> results = listen(B);
        GeoPlace start = place(40.2732, -76.8867);
        GeoPlace far = place(40.4406, -79.9959);
        GeoPlace near = place(40.2010, -77.1890);
        GeoPlace end = place(39.9626, -76.7277);
        // Passed in the order start, far, near, end; only the middle two may be swapped by the
        // optimiser.
        optimize(start, far, near, end);
        // the start and the destination stay; only the stops between are put in order
        assertEquals(List.of(start, near, far, end), results.get(0).getParcelableArrayListExtra(B + ".extra.result_geoplaces"));
    }

    @Test
    public void refusedOptimisationIsReportedAsAnError() {
        // Failures go to a separate error broadcast carrying the exception as a serializable
        // extra, not to B.
        List<Intent> errors = listen("com.albetia.smarttruckroute4.au.broadcast.error");
        // One place is fewer than the two stops the optimiser requires.
        optimize(place(40.2732, -76.8867));
        Exception error = (Exception) errors.get(0).getSerializableExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception");
        assertEquals("At least two stops are needed", error.getMessage());
    }
}
