// Test helper (a JUnit rule): the local server as every host, a device online with a serial of its own, a new route
// repository; the work the services' enqueue helpers hand the job scheduler, and the services' local broadcasts.
package com.albetia.smarttruckroute4.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.route.RouteRepository;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.host.StartApp;
import stubs.server.LocalServer;
import stubs.server.RouteHost;

public final class ServiceHost extends ExternalResource {
    public LocalServer server;

    /** Made before the test's receivers. */
    public ServiceHost() {
        newProcess();
    }

    /**
     * Each test runs as in a new app process. Process singletons outlive a test's application: the broadcast manager
     * (with the receivers of earlier tests), the job enqueuers (with the job scheduler of an earlier test's shadows),
     * the route repository (with an earlier test's database), the foreground and navigation flags (of an earlier test's screens) and the
     * cached Drive token (of an earlier test's sign-in). The app's process then starts as on a device (StartApp.startProcess).
     */
    public static void newProcess() {
        try {
            Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (RouteRepository.instance != null) {
            RouteRepository.instance.dbHelper.close();
        }
        RouteRepository.instance = null;
        com.albetia.smarttruckroute4.Application.inForeground = false;
        com.albetia.smarttruckroute4.Application.setNavigating(false);
        app.map.util.DriveAuth.accessToken = null;
        StartApp.startProcess(app());
    }

    /** The device is online (Robolectric's default network has no internet capability). */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Override
    protected void before() {
        // the server's accounts (registrations) outlive a test: each test is a device of its own
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
        online();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("app.hosts");
        System.clearProperty("robolectric.bindRealServices");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent an enqueue helper handed the job scheduler for the action (with @Config(shadows = RecordingJobScheduler)). */
    static Intent enqueued(String action) {
        return StartApp.RecordingJobScheduler.take(action);
    }

    /** Collects the local broadcasts of the action (delivered on the main looper). */
    static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** Runs the work on a worker thread, as the job framework does (several jobs refuse the main thread). */
    public static void onWorker(Runnable work) {
        onWorker(work, 60000);
    }

    /** The same, waiting at most the given time for the work. */
    public static void onWorker(Runnable work, long millis) {
        Throwable[] failure = {null};
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        // the main looper runs meanwhile, as on a device: work may wait on it
        long end = System.currentTimeMillis() + millis;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            try {
                thread.join(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GeoPlace place(double lat, double lon) {
        GeoPlace.Builder builder = new GeoPlace.Builder();
        builder.setLatLon(lat, lon);
        return builder.build();
    }

    /** Harrisburg to Carlisle by truck. */
    public static Route route() {
        Route.Builder builder = new Route.Builder();
        builder.startPosition = place(40.2732, -76.8867);
        builder.endPosition = place(40.2010, -77.1890);
        builder.type = Route.TYPE_TRUCK_QUICKEST;
        return builder.build();
    }

    static Vehicle truck() {
        return Vehicle.createDefault(Vehicle.DEFAULT_TRUCK_US);
    }

    /**
     * Stores the route as the app does with an accepted route answer (route file, tables); the result code. The route
     * host refuses every device (the licence gate), so the test writes the answer: a straight route through its points.
     */
    public static int storeRoute(Route route) {
        List<double[]> stops = new ArrayList<>();
        stops.add(new double[]{route.start.latLon.latitude, route.start.latLon.longitude});
        for (GeoPlace via : route.via) {
            stops.add(new double[]{via.latLon.latitude, via.latLon.longitude});
        }
        stops.add(new double[]{route.end.latLon.latitude, route.end.latLon.longitude});
        RouteRepository repository = RouteRepository.getInstance2();
        try {
            Files.write(new File(app().getFilesDir(), "route.kml").toPath(), RouteHost.kml(stops, route.showAlternate).getBytes(StandardCharsets.UTF_8));
            // what the repository keeps of an accepted request
            for (Object[] field : new Object[][]{{"pendingRoute", route}, {"pendingVehicle", truck()}}) {
                Field pending = RouteRepository.class.getDeclaredField((String) field[0]);
                pending.setAccessible(true);
                pending.set(repository, field[1]);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int code = repository.loadRouteFromFile();
        return code == 0 ? repository.rebuildRouteTables() : code;
    }
}
