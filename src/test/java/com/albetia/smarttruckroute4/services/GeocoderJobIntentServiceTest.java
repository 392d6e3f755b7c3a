/*
 * Robolectric tests of the geocoder job service: each test starts a request through one of the
 * service's static start methods. handle() then takes the intent enqueued for the expected action,
 * runs it through onHandleWork on a worker and returns the last broadcast seen under the B prefix.
 * The tests cover a name lookup, a reverse lookup of a position, and a route link turned into a
 * Route.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** Names, positions and route links through the geocoder service to the geocoding host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class GeocoderJobIntentServiceTest {
    /**
     * Prefix of the service's actions and extras; handle() appends ".action." and an action name
     * to it.
     */
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Broadcasts under B gathered by listen; handle() returns the newest one.
     */
    private final List<Intent> results = listen(B);

    /**
     * A fresh service is created on each call, and enqueued() looks up the intent for the given
     * action, so a start method must run first.
     */
    private Intent handle(String action) {
        GeocoderJobIntentService service = Robolectric.buildService(GeocoderJobIntentService.class).create().get();
        Intent intent = enqueued(B + ".action." + action);
        onWorker(() -> service.onHandleWork(intent));
        return results.get(results.size() - 1);
    }

    @Test
    public void placeNameIsGeocodedOverHttp() {
        GeocoderJobIntentService.startGeocode(app(), "Harrisburg", 10, 7L, false, true);
        Intent result = handle("get_from_location_name");
        // The request code 7 passed to startGeocode comes back unchanged in the result.
        assertEquals(7L, result.getLongExtra(B + ".extra_request_code", 0));
        GeoPlace first = (GeoPlace) result.getParcelableArrayExtra(B + ".extra_results")[0];
        assertEquals(40.2732, first.latLon.latitude, 1e-3);
    }

    @Test
    public void positionIsNamedByThePlatformGeocoder() {
        GeocoderJobIntentService.startReverseGeocode(app(), 40.2735, -76.8870, 4L);
        Intent result = handle("get_from_location");
        // Exactly one place is expected for this position, and its formatted address must contain
        // Harrisburg.
        assertEquals(1, result.getIntExtra(B + ".extra_results_count", 0));
        assertTrue(((GeoPlace) result.getParcelableArrayExtra(B + ".extra_results")[0]).formatAddress(false).contains("Harrisburg"));
    }

    @Test
    public void routeLinkBecomesARouteRequest() {
        Location fix = new Location("gps");
        fix.setLatitude(40.2732);
        fix.setLongitude(-76.8867);
        GeocoderJobIntentService.startRouteForUri(Robolectric.buildActivity(MainActivity.class).get(),
                Uri.parse("https://navlink.example/via/truck?daddr=Carlisle&vaddr=Home@40.25,-77.0&routeType=24&avoidTunnels=1"), fix);
        Intent result = handle("get_from_locations_for_uri");
        assertEquals(252L, result.getLongExtra(B + ".extra_request_code", 0));
        Route route = result.getParcelableExtra(B + ".extra_result_route");
        // The link's routeType=24 is expected to select TYPE_TRUCK_AVOID_FREEWAY, and
        // avoidTunnels=1 is expected to set avoidTunnels.
        assertEquals(Route.TYPE_TRUCK_AVOID_FREEWAY, route.type);
        assertTrue(route.avoidTunnels);
        // vaddr, given as a name with a position, yields that position (40.25) as the first via
        // point. daddr, given only as a name, is geocoded to about 40.2010. With no saddr, the
        // start is the GPS fix at 40.2732.
        assertEquals(40.25, route.via.get(0).latLon.latitude, 1e-6);
        assertEquals(40.2010, route.end.latLon.latitude, 1e-3);
        assertEquals(40.2732, route.start.latLon.latitude, 1e-6);

        // a start given as a position is the origin instead of the fix
        GeocoderJobIntentService.startRouteForUri(Robolectric.buildActivity(MainActivity.class).get(),
                Uri.parse("https://navlink.example/via/truck?saddr=Depot@40.30,-76.90&daddr=Carlisle"), fix);
        Route fromDepot = handle("get_from_locations_for_uri").getParcelableExtra(B + ".extra_result_route");
        assertEquals(40.30, fromDepot.start.latLon.latitude, 1e-6);
    }
}
