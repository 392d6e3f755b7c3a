package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.common.UiHelpers;
import app.route.Placemark;
import app.route.RouteRepository;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** Weather: observations, weather along the route and the radar/snowfall overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class WeatherGovJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final List<Intent> results = listen(B);
    private final WeatherGovJobIntentService service = Robolectric.buildService(WeatherGovJobIntentService.class).create().get();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();

    private Intent handle(Intent intent) {
        onWorker(() -> service.onHandleWork(intent));
        return results.get(results.size() - 1);
    }

    @Test
    public void currentObservationOfTheNearestStationIsBroadcast() {
        WeatherGovJobIntentService.enqueueWeatherQuery(activity, 40.2732, -76.8867);
        Bundle observation = handle(enqueued(B + ".action.query_weather")).getBundleExtra(B + ".extra.result_current_observation");
        assertNotNull(observation.getString(B + ".extra.result_weather_icon"));
        assertTrue(observation.containsKey(B + ".extra.result_temp"));
    }

    @Test
    public void weatherAlongTheRouteAndAtItsStepsIsBroadcast() {
        assertEquals(0, storeRoute(route()));
        WeatherGovJobIntentService.enqueueRouteWeatherQuery(activity, 40.2732, -76.8867, true);
        assertTrue(handle(enqueued(B + ".action.query_weather_along_the_route")).getBooleanExtra(B + ".extra.result_end_weather_along_route", false));
        assertTrue(results.get(0).getBooleanExtra(B + ".extra.result_start_weather_along_route", false));
        assertTrue(results.get(1).getBundleExtra(B + ".extra.result_weather_along_route").containsKey(B + ".extra.result_wind_spd"));

        Placemark step = RouteRepository.getInstance2().loadPlacemarks().get(0);
        WeatherGovJobIntentService.enqueuePlacemarkQuery(activity, step);
        Intent result = handle(enqueued(B + ".action.query_weather_for_route"));
        assertEquals(step, result.getParcelableExtra(B + ".extra.result_orig_placemark"));
        assertNotNull(result.getBundleExtra(B + ".extra.result_weather_for_placemark").getString(B + ".extra.result_weather_icon"));
    }

    @Test
    public void radarAndSnowfallOverlaysArePlacedByTheirWorldFiles() {
        for (String kind : new String[]{"radar", "snowfall"}) {
            Intent intent = UiHelpers.createIntent(app(), WeatherGovJobIntentService.class, B + ".action.query_" + kind);
            Bundle image = handle(intent).getBundleExtra(B + ".extra.result_" + kind);
            assertEquals(51.0, image.getDouble(B + ".extra.result_north"), 1e-6);
            assertEquals(-125.0, image.getDouble(B + ".extra.result_west"), 1e-6);
            assertTrue(new File(image.getString(B + ".extra.result_bitmap")).isFile());
        }
    }
}
