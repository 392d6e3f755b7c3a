package com.albetia.smarttruckroute4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import app.settings.RoutePreferencesFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.ServiceHost;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: runs a job service's work as the job scheduler would (off the main thread), and waits for the screens. */
final class Jobs {
    private Jobs() {
    }

    /** Runs one piece of work, given as the intent the app's enqueue helper builds, then delivers what it broadcast. */
    static void run(Class<? extends JobIntentService> service, Intent work) {
        // The service is created first, so its onCreate runs before the work.
        JobIntentService instance = Robolectric.buildService(service).create().get();
        ServiceHost.onWorker(() -> {
            try {
                // getMethod finds only public methods. onHandleWork is protected in
                // JobIntentService, so each service run here must declare it public.
                service.getMethod("onHandleWork", Intent.class).invoke(instance, work);
            } catch (ReflectiveOperationException e) {
                // Rethrows the service's own exception as the cause, so the test shows it and not
                // the reflection wrapper.
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        }, 30000);
    }

    /**
     * Stores a route as the map screen's request would (the route settings) once the route engine accepted it; the
     * engine refuses this device (the licence gate), so the route file is the test's own (ServiceHost.storeRoute).
     */
    static void route(GeoPlace start, GeoPlace end, GeoPlace... via) {
        Route.Builder route = new Route.Builder();
        route.startPosition = start;
        route.endPosition = end;
        // The route type comes from the current route settings, as the map screen's request uses
        // it.
        route.type = RoutePreferencesFragment.getRouteType(RuntimeEnvironment.getApplication());
        for (GeoPlace stop : via) {
            route.addVia(stop);
        }
        // storeRoute answers 0 when the route is stored. Any other value fails the test here.
        if (ServiceHost.storeRoute(route.build()) != 0) {
            throw new AssertionError("route not stored");
        }
    }

    /** A place with a name and a position. */
    static GeoPlace place(String label, double lat, double lon) {
        GeoPlace.Builder b = new GeoPlace.Builder();
        b.label = label;
        b.latLon = new LatLon(lat, lon);
        return b.build();
    }

    /** Answers the screen's open search request with this place, as the search screen does. */
    static void answerSearch(Activity activity, GeoPlace place) {
        Bundle found = new Bundle();
        found.putParcelable("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", place);
        // Answers the next pending started-for-result intent, so the screen's search request must
        // be the one waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", found));
    }

    /** Lets the main looper and the loaders' background threads run until the condition holds (at most 10 s). */
    static boolean waitFor(BooleanSupplier condition) {
        // Deadline 10 s from now. The condition is still checked once after each idle, even on the
        // last pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted main-thread work first, so the loaders' results reach the views before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A short pause lets the background loader threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout.
                return false;
            }
        }
    }
}
