/*
 * Drives RouteJobIntentService with route requests and reads the events it broadcasts under B.
 * Each event is tagged by an integer kind in B + ".extra_event" and a result code in B +
 * ".extra_code". Kind 5 is the event a finished calculation sends, 8 follows a preview and 7
 * follows the alternate switch. The tests expect -3 where the route host refuses, -2 where the
 * server is stopped and the request goes unanswered, and 0 on success. Calculations started by
 * enqueueRoute or by the map screen are fetched with enqueued and handled directly.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.map.util.GpsUtils;
import app.route.RouteRepository;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import java.time.Duration;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.host.LocationStandIn;

import stubs.host.StartApp;

/** Route requests through the route service to the route host (which refuses: the licence gate), and the stored route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class RouteJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final List<Intent> events = listen(B);

    /**
     * Returns the first event of that kind in arrival order. The AssertionError names the missing
     * kind, rather than letting the test fail later on a null.
     */
    private Intent event(int kind) {
        for (Intent event : events) {
            if (event.getIntExtra(B + ".extra_event", 0) == kind) {
                return event;
            }
        }
        throw new AssertionError("no event " + kind);
    }

    private int finishedCode() {
        // The default 99 matches no expected code, so a finished event without a code fails the
        // assertion.
        return event(5).getIntExtra(B + ".extra_code", 99);
    }

    private void handle(Intent intent) {
        // A new service is created for each request, so no state from an earlier handle call is
        // kept in a service instance.
        RouteJobIntentService service = Robolectric.buildService(RouteJobIntentService.class).create().get();
        onWorker(() -> service.onHandleWork(intent));
    }

    private static Intent request(String action, Route route) {
        // Every request carries the route and the truck as vehicle, whether or not its action uses
        // them.
        return new Intent(app(), RouteJobIntentService.class).setAction(B + ".action." + action)
                .putExtra(B + ".extra.param_route", route).putExtra(B + ".extra.param_vehicle", truck());
    }

    private void calculate() {
        // The four null arguments are passed as they stand. The create_route intent this call
        // enqueues is then handled directly.
        RouteJobIntentService.enqueueRoute(app(), route(), truck(), null, null, null, null);
        handle(enqueued(B + ".action.create_route"));
    }

    @Test
    public void routeAndPreviewEndAtTheLicenceGate() {
        calculate();
        assertEquals(-3, finishedCode());
        // A refused calculation leaves no placemarks stored in the repository.
        assertTrue(RouteRepository.getInstance2().loadPlacemarks().isEmpty());
        handle(request("route_preview", route()));
        assertEquals(-3, event(8).getIntExtra(B + ".extra_code", 99));
    }

    @Test
    public void unansweredRequestIsAnnouncedForARetry() {
        // With the server stopped, the calculation finishes with -2 and returns the original route
        // under orig_route, which is what a retry needs.
        host.server.stop();
        calculate();
        assertEquals(-2, finishedCode());
        assertEquals(route(), event(5).getParcelableExtra(B + ".extra.orig_route"));
    }

    @Test
    public void mapScreenRetriesAnUnansweredRouteWithItsCount() {
        // Lets Robolectric bind the app's real services, which the map screen below starts.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Before the screen starts, it gets location permissions, a day/night mode preference of 1
        // and a current position.
        GpsUtils.getAppPreferences(app()).edit().putInt("DAY_NIGHT_MODE", 1).commit();
        LocationStandIn.feed(40.2732, -76.8867);
        // The screen opens from a VIEW link whose daddr names Carlisle at 40.2010, -77.1890.
        // Idling the main looper for two seconds gives it time to enqueue its create_route
        // request.
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://navlink.example/via/truck?daddr=Carlisle@40.2010,-77.1890"))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent work = enqueued(B + ".action.create_route");
        // The server is stopped after the screen's request is fetched but before it is handled, so
        // that request goes unanswered.
        host.server.stop();
        handle(work);
        assertEquals(-2, finishedCode());
        // The second idle lets the screen react to the -2 event. The create_route it enqueues
        // again must carry an exception count of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, enqueued(B + ".action.create_route").getIntExtra(B + ".extra.param_exception_count", 0));
        // The activity is taken down so that nothing it started outlives the test.
        map.pause().stop().destroy();
    }

    @Test
    public void switchMakesTheAlternateRouteTheMainOne() {
        Route.Builder builder = new Route.Builder(route());
        builder.showAlternate = true;
        // storeRoute returns 0 once the route and its alternate are stored.
        assertEquals(0, storeRoute(builder.build()));
        RouteRepository repository = RouteRepository.getInstance2();
        List<LatLon> alternate = repository.loadSecondRouteLatLons();
        // This guards against a trivial pass: if both lines were equal, the final assertion would
        // hold without any switch.
        assertNotEquals(alternate, repository.loadRouteLatLons());
        handle(new Intent(app(), RouteJobIntentService.class).setAction(B + ".action.switch_to_alt_route"));
        // The switch event must carry hint 8 and code 0, after which the main route equals the
        // former alternate.
        assertEquals(8, event(7).getIntExtra(B + ".extra_hint", 0));
        assertEquals(0, event(7).getIntExtra(B + ".extra_code", 99));
        assertEquals(alternate, repository.loadRouteLatLons());
    }
}
