package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;

import app.common.UiHelpers;
import app.map.MapPoint;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** Road-closure points downloaded from the traffic feed, shown in view and named on a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class TrafficPointJobIntentServiceTest {
    static final String B = TrafficPointJobIntentService.INTENT_BROADCAST;

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void closuresAreDownloadedShownAndNamed() {
        List<Intent> results = listen(B);
        TrafficPointJobIntentService service = Robolectric.buildService(TrafficPointJobIntentService.class).create().get();
        Intent sync = UiHelpers.createIntent(app(), TrafficPointJobIntentService.class, B + ".action.query_new_trafficpoints_on_server");
        onWorker(() -> service.onHandleWork(sync));

        TrafficPointJobIntentService.startQueryInBounds(app(), new LatLonBounds(new LatLon(40.0, -77.5), new LatLon(40.5, -76.5)));
        Intent inView = enqueued(B + ".action.query_in_bounds");
        onWorker(() -> service.onHandleWork(inView));
        assertTrue(results.get(results.size() - 1).getIntExtra(B + ".extra.result_count", 0) > 0);
        boolean found = false;
        for (Object point : TrafficPointJobIntentService.cachedPoints) {
            found |= ((MapPoint) point).id == 501L;
        }
        assertTrue(found);

        Intent tap = UiHelpers.createIntent(app(), TrafficPointJobIntentService.class, B + ".action.query_trafficpoint")
                .putExtra(B + ".extra.bundle", GpsUtils.createBundle(501L, B + ".extra.param_poiid"));
        onWorker(() -> service.onHandleWork(tap));
        Intent named = results.get(results.size() - 1);
        assertTrue(named.getBooleanExtra(B + ".extra.result_from_server", false));
        assertEquals("Lane closure: I-81 bridge work near exit 65", ((GeoPlace) named.getParcelableExtra(B + ".extra.result_geoplace")).address);
    }
}
