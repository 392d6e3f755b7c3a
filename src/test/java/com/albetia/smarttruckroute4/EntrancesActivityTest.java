/*
 * Checks the entrance choice for a destination with two stored entrances. A listener collects
 * every route broadcast, and stage 2 of route creation runs with a truck route to that
 * destination. The entrances bundle from the resulting event opens the entrances screen. The test
 * picks the last visible choice and reads the returned route, whose end must carry an entrance
 * position.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.route.RouteRepository;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A destination with several entrances; the chosen one is handed back with the route to calculate again. */
@RunWith(RobolectricTestRunner.class)
public class EntrancesActivityTest extends HostTest {
    /**
     * No trailing dot: the action and extra keys below append ".action." or ".extra" themselves,
     * and the bare string is the broadcast action filtered on.
     */
    private static final String ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service";
    /**
     * Filled by the receiver registered before each test and read by event(); it keeps every
     * matching broadcast in arrival order.
     */
    private final List<Intent> events = new ArrayList<>();

    /**
     * Registered before the test body runs, so broadcasts sent while the job runs are caught
     * rather than lost.
     */
    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(ROUTE));
    }

    /**
     * Returns the first collected broadcast whose event extra equals kind; a broadcast without
     * that extra reads as -1, so it matches only a request for -1.
     */
    private Intent event(int kind) {
        for (Intent intent : events) {
            if (intent.getIntExtra(ROUTE + ".extra_event", -1) == kind) {
                return intent;
            }
        }
        // Failing here, rather than returning null, names the missing event kind in the test
        // report.
        throw new AssertionError("no route event " + kind);
    }

    @Test
    public void chosenEntranceGoesBackWithTheRoute() {
        // The entrances of the destination as the route engine's -8 answer stores them (the engine refuses this device,
        // the licence gate, so the test stores them); the map screen's answer to -8 (AccountIntentReceiver) is the
        // second stage with the route and vehicle sent back.
        RouteRepository.getInstance2().dbHelper.insertRouteEntrance(39.9856, -83.1365, "entrance", 39.9880, -83.1362);
        // Both entrances are keyed by the destination's coordinates, the same 39.9856, -83.1365
        // given as the route's end below.
        RouteRepository.getInstance2().dbHelper.insertRouteEntrance(39.9856, -83.1365, "10000014", 39.9851, -83.1330);
        Route.Builder route = new Route.Builder();
        route.startPosition = Jobs.place("Columbus", 39.9612, -82.9988);
        route.endPosition = Jobs.place("Westbelt distribution center", 39.9856, -83.1365);
        route.type = Route.TYPE_TRUCK_QUICKEST;
        Jobs.run(RouteJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), RouteJobIntentService.class)
                .setAction(ROUTE + ".action.create_route_stage_2")
                .putExtra(ROUTE + ".extra.param_route", route.build())
                .putExtra(ROUTE + ".extra.param_vehicle", Vehicle.createDefault(Vehicle.DEFAULT_TRUCK_US)));
        // The entrances bundle is taken from the first collected broadcast whose event extra is 9.
        Bundle entrances = event(9).getBundleExtra(ROUTE + ".extra.route_entrances_bundle");

        EntrancesActivity activity = Robolectric.buildActivity(EntrancesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EntrancesActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle", entrances)).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        RecyclerView list = activity.findViewById(R.id.entrances_list);
        // Without a measure and layout pass the list creates no child views, so getChildAt(0)
        // would be null; 480 by 1600 is enough height for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.getChildAt(0);
        RadioButton[] choices = {row.findViewById(R.id.rb_entrance), row.findViewById(R.id.rb_road),
                row.findViewById(R.id.rb_weigh), row.findViewById(R.id.rb_yard)};
        // Counts the visible choices among the four in the row and keeps the last visible one, in
        // the order entrance, road, weigh, yard.
        RadioButton last = null;
        int shown = 0;
        for (RadioButton choice : choices) {
            if (choice.getVisibility() == View.VISIBLE) {
                shown++;
                last = choice;
            }
        }
        // Exactly two of the four choices must be shown for this destination before one is picked.
        assertEquals(2, shown);
        last.setChecked(true);

        activity.findViewById(R.id.route_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle back = shadowOf(activity).getResultIntent().getBundleExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle");
        // Without the class loader, reading the Route parcelable out of the returned bundle cannot
        // find its class.
        back.setClassLoader(Route.class.getClassLoader());
        LatLon chosen = ((Route) back.getParcelable(ROUTE + ".extra.orig_route")).end.entranceLocation;
        assertNotNull(chosen);
        // Both stored entrances lie at latitude 39.9880 or 39.9851, so a value other than the
        // destination's 39.9856 shows an entrance position was set.
        assertTrue(chosen.latitude != 39.9856);
    }
}
