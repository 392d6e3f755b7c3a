/*
 * Launches ViaActivity with a bundle of start, intermediate stops and destination, then checks
 * that the adapter list holds them in order. One test drags a row, runs the optimisation job the
 * Optimize button records and checks both the reordered list and the result intent. The other
 * checks the dialog for too few stops, and that a search answer sends the current stops back in
 * the result. The job scheduler is shadowed so that enqueued work is recorded, not run, until the
 * test hands it to the service.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.ViaTouchCallback;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.StartApp;

/** The stops of a trip are put in the order the optimiser answers and handed back for routing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class ViaActivityTest extends HostTest {
    /**
     * Prefix of the via activity's bundle and extra keys.
     */
    private static final String VIA = "com.albetia.smarttruckroute4.au.viaactivity.";
    /**
     * Prefix of the geoplaces service's actions; the optimise action is recorded under it.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.";

    /**
     * Joins the labels with single spaces and trims the trailing one. An empty list gives "".
     */
    static String labels(List<GeoPlace> places) {
        StringBuilder s = new StringBuilder();
        for (GeoPlace p : places) {
            s.append(p.label).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void optimisedOrderIsShownAndReturned() {
        // The via bundle as the info card builds it for a route Harrisburg -> York.
        Bundle via = new Bundle();
        // The adapter list includes the start and destination around the stops, so the stops sit
        // at positions 1 and 2.
        via.putParcelable(VIA + "extra_via_start", Jobs.place("Harrisburg", 40.2732, -76.8867));
        via.putParcelable(VIA + "extra_via_destination", Jobs.place("York", 39.9626, -76.7277));
        ArrayList<GeoPlace> stops = new ArrayList<>();
        stops.add(Jobs.place("Carlisle", 40.2015, -77.2003));
        stops.add(Jobs.place("Pittsburgh", 40.4406, -79.9959));
        via.putParcelableArrayList(VIA + "extra_via_list", stops);
        ViaActivity activity = Robolectric.buildActivity(ViaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViaActivity.class).putExtra(VIA + "extra_via_bundle", via)).setup().get();
        // the user drags Pittsburgh above Carlisle
        RecyclerView list = activity.findViewById(R.id.viaList);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // `findViewHolderForAdapterPosition` would return null. `measure(0, 0)` passes unspecified
        // size specs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // each row shows its stop's name
        TextView name = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_title);
        assertEquals("Carlisle", name.getText().toString());
        // A positive width shows the row was laid out, not just bound.
        assertTrue(name.getWidth() > 0);
        // The move from adapter position 2 (Pittsburgh) to position 1 puts Pittsburgh above
        // Carlisle.
        new ViaTouchCallback(activity.viaFragment, activity.viaFragment.viaAdapter).onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        assertEquals("Harrisburg Pittsburgh Carlisle York", labels(activity.viaFragment.viaAdapter.items));

        activity.optimizeButton.performClick();
        // The click only records a job. `take` pulls the recorded optimise intent and the service
        // is run on it, so the answer reaches the screen.
        Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.optimize_via"));
        // the start and the destination stay (York is nearer to Carlisle than Pittsburgh is)
        assertEquals("Harrisburg Carlisle Pittsburgh York", labels(activity.viaFragment.viaAdapter.items));
        // The button is enabled again once the answer has arrived.
        assertTrue(activity.optimizeButton.isEnabled());

        activity.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The returned list holds only the intermediate stops; the start is left out and the
        // destination travels in its own extra.
        ArrayList<GeoPlace> returned = result.getParcelableArrayListExtra(VIA + "extra_via_list");
        assertEquals("Carlisle Pittsburgh", labels(returned));
        assertEquals("York", ((GeoPlace) result.getParcelableExtra(VIA + "extra_via_destination")).label);
    }

    @Test
    public void searchedStopGoesBackWithTheStops() {
        Bundle via = new Bundle();
        via.putParcelable(VIA + "extra_via_start", Jobs.place("Harrisburg", 40.2732, -76.8867));
        via.putParcelable(VIA + "extra_via_destination", Jobs.place("Erie", 42.1292, -80.0851));
        via.putParcelableArrayList(VIA + "extra_via_list", new ArrayList<>(List.of(Jobs.place("Carlisle", 40.2015, -77.2003))));
        ViaActivity activity = Robolectric.buildActivity(ViaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViaActivity.class).putExtra(VIA + "extra_via_bundle", via)).setup().get();
        // one stop is too few to optimise
        activity.optimizeButton.performClick();
        // With one stop the click shows this message and enqueues nothing.
        assertEquals("Optimizing needs at least two stops between the start and the destination.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Search's answer goes to the map screen's place card (which adds the place) with the stops as they stand
        activity.findViewById(R.id.searchOption).performClick();
        // The search answer does not add the stop here. It finishes with the stops as they stand,
        // in a bundle under the same key the activity was opened with.
        Jobs.answerSearch(activity, Jobs.place("Pittsburgh", 40.4406, -79.9959));
        Bundle stops = shadowOf(activity).getResultIntent().getBundleExtra(VIA + "extra_via_bundle");
        assertEquals("Harrisburg", ((GeoPlace) stops.getParcelable(VIA + "extra_via_start")).label);
        assertEquals("Carlisle", labels(stops.getParcelableArrayList(VIA + "extra_via_list")));
        assertEquals("Erie", ((GeoPlace) stops.getParcelable(VIA + "extra_via_destination")).label);
    }
}
