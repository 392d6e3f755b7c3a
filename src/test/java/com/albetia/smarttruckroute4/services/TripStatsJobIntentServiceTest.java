package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import app.map.util.GpsUtils;
import app.route.TripStatContract;
import app.route.TripStatDbHelper;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;
import org.robolectric.shadows.ShadowSystemClock;

/** Trip distance per state from the fixes, and the telemetry upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class TripStatsJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final TripStatsJobIntentService service = Robolectric.buildService(TripStatsJobIntentService.class).create().get();

    static Location fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setSpeed(25f);
        location.setBearing(270f);
        location.setAltitude(120.0);
        location.setAccuracy(5f);
        return location;
    }

    @Test
    public void distanceIsCountedPerState() {
        List<Intent> results = listen(B);
        long now = System.currentTimeMillis();
        for (Location location : new Location[]{fix(40.2732, -76.8867, now - 60000), fix(40.2732, -76.9000, now)}) {
            Intent intent = new Intent(app(), TripStatsJobIntentService.class).setAction(B + ".action.insert_tripstat")
                    .putExtra(B + ".extra.param_location", location);
            onWorker(() -> service.onHandleWork(intent));
        }
        Intent state = results.get(results.size() - 1);
        assertEquals("PA", state.getStringExtra(B + ".extra_result_region"));
        assertTrue(state.getDoubleExtra(B + ".extra_result_dist_sum", 0) > 1000);
    }

    @Test
    public void telemetryIsUploadedAndMarkedSent() {
        long now = System.currentTimeMillis();
        for (Location location : new Location[]{fix(40.2732, -76.8867, now - 120000), fix(40.2732, -76.9087, now - 60000), fix(40.2732, -76.9307, now)}) {
            if (location.getTime() == now) {
                // by the last fix the device has been up for more than the upload interval; Robolectric's clock starts at 0
                ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            }
            TripStatsJobIntentService.enqueueInsertTelemetry(app(), location, route(), truck());
            Intent intent = enqueued(B + ".action.insert_telemetry");
            onWorker(() -> service.onHandleWork(intent));
        }
        try (Cursor c = app().getContentResolver().query(TripStatContract.TELEMETRY_URI, new String[]{"_id"}, "_data18 IS NOT NULL", null, null)) {
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void fuelTaxDistancesAreUploadedWithTheReportOn() {
        GpsUtils.getAppPreferences(app()).edit().putBoolean("PREFS_ENABLE_IFTA", true).commit();
        long now = System.currentTimeMillis();
        for (Location location : new Location[]{fix(40.2732, -76.8867, now - 60000), fix(40.2732, -76.9000, now)}) {
            Intent intent = new Intent(app(), TripStatsJobIntentService.class).setAction(B + ".action.insert_tripstat")
                    .putExtra(B + ".extra.param_location", location);
            onWorker(() -> service.onHandleWork(intent));
        }
        Intent sync = enqueued(B + ".action.update_sync_tripstats");
        onWorker(() -> service.onHandleWork(sync));
        // the server took Pennsylvania's distance: nothing is left unsent
        try (Cursor c = new TripStatDbHelper(app()).getReadableDatabase().rawQuery("SELECT _data6, _data25 FROM tripstat_odo WHERE _data10 = ?",
                new String[]{"PA"})) {
            assertTrue(c.moveToFirst());
            assertEquals(0.0, c.getDouble(0), 0.0);
            assertFalse(c.isNull(1));
        }
    }
}
