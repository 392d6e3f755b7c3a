package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteRepository;

import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import java.time.Duration;

import java.util.ArrayList;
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

/** J2 / issue 6: route requests through the route service to the route host, stored and announced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class RouteJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final List<Intent> events = listen(B);

    private Intent event(int kind) {
        for (Intent event : events) {
            if (event.getIntExtra(B + ".extra_event", 0) == kind) {
                return event;
            }
        }
        throw new AssertionError("no event " + kind);
    }

    private int finishedCode() {
        return event(5).getIntExtra(B + ".extra_code", 99);
    }

    private void handle(Intent intent) {
        RouteJobIntentService service = Robolectric.buildService(RouteJobIntentService.class).create().get();
        onWorker(() -> service.onHandleWork(intent));
    }

    private static Intent request(String action, Route route) {
        return new Intent(app(), RouteJobIntentService.class).setAction(B + ".action." + action)
                .putExtra(B + ".extra.param_route", route).putExtra(B + ".extra.param_vehicle", truck());
    }

    private void calculate() {
        RouteJobIntentService.enqueueRoute(app(), route(), truck(), null, null, null, null);
        handle(enqueued(B + ".action.create_route"));
    }

    @Test
    public void routeOfAnActiveAccountIsStoredAndAnnounced() {
        activeAccount();
        calculate();
        assertEquals(0, finishedCode());
        List<Placemark> placemarks = RouteRepository.getInstance2().loadPlacemarks();
        Placemark last = placemarks.get(placemarks.size() - 1);
        assertEquals(12, last.type);
        assertEquals(40.2010, last.position.latitude, 1e-4);
    }

    @Test
    public void unknownSerialIsRefusedARoute() {
        calculate();
        assertEquals(-3, finishedCode());
        assertTrue(RouteRepository.getInstance2().loadPlacemarks().isEmpty());
    }

    @Test
    public void unansweredRequestIsAnnouncedForARetry() {
        host.server.stop();
        calculate();
        assertEquals(-2, finishedCode());
        assertEquals(route(), event(5).getParcelableExtra(B + ".extra.orig_route"));
    }

    @Test
    public void mapScreenRetriesAnUnansweredRouteWithItsCount() {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsUtils.getAppPreferences(app()).edit().putInt("DAY_NIGHT_MODE", 1).commit();
        LocationStandIn.feed(40.2732, -76.8867);
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://navlink.example/via/truck?daddr=Carlisle@40.2010,-77.1890"))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent work = enqueued(B + ".action.create_route");
        host.server.stop();
        handle(work);
        assertEquals(-2, finishedCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, enqueued(B + ".action.create_route").getIntExtra(B + ".extra.param_exception_count", 0));
        map.pause().stop().destroy();
    }

    @Test
    public void previewGivesDistanceAndTimeWithoutStoringARoute() {
        activeAccount();
        handle(request("route_preview", route()));
        Intent preview = event(8);
        assertEquals(0, preview.getIntExtra(B + ".extra_code", 99));
        double metres = preview.getDoubleExtra(B + ".extra_results_distance", -1);
        assertTrue(metres > 25000 && metres < 40000);
        assertTrue(preview.getDoubleExtra(B + ".extra_results_time", -1) > 0);
        assertTrue(RouteRepository.getInstance2().loadPlacemarks().isEmpty());
    }

    @Test
    public void switchMakesTheAlternateRouteTheMainOne() {
        activeAccount();
        Route.Builder builder = new Route.Builder(route());
        builder.showAlternate = true;
        handle(request("create_route", builder.build()));
        assertEquals(0, finishedCode());
        RouteRepository repository = RouteRepository.getInstance2();
        List<LatLon> alternate = repository.loadSecondRouteLatLons();
        assertNotEquals(alternate, repository.loadRouteLatLons());
        handle(new Intent(app(), RouteJobIntentService.class).setAction(B + ".action.switch_to_alt_route"));
        assertEquals(8, event(7).getIntExtra(B + ".extra_hint", 0));
        assertEquals(0, event(7).getIntExtra(B + ".extra_code", 99));
        assertEquals(alternate, repository.loadRouteLatLons());
    }

    @Test
    public void destinationWithSeveralEntrancesAsksTheDriverToChoose() {
        activeAccount();
        Route.Builder builder = new Route.Builder(route());
        builder.startPosition = place(39.9612, -82.9988);
        builder.endPosition = place(39.9856, -83.1365);
        handle(request("create_route", builder.build()));
        assertEquals(-8, finishedCode());
        handle(request("create_route_stage_2", builder.build()));
        Bundle pending = event(9).getBundleExtra(B + ".extra.route_entrances_bundle");
        ArrayList<GeoPlaceEntrances> entrances = pending.getParcelableArrayList(B + ".extra.route_entrances");
        assertEquals(2, entrances.get(entrances.size() - 1).entrances.size());
    }
}
