/*
 * Tests the itineraries screen against itineraries stored through the geoplaces job service. One
 * test saves a four-stop itinerary, lists it, and opens it in the editor. It then optimizes the
 * order, removes a stop, saves, and routes the result. Other tests cover the sync prompt and a
 * searched place returned with the stops. A last test checks that a stop given as coordinates gets
 * a looked-up address. Work the screens enqueue is captured by the recording job-scheduler shadow
 * and run through Jobs.run, and waitFor lets the loaders finish.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.SettingsPrefs;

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

/** A saved itinerary is listed, opens in the editor with its stops and is handed back for routing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class ItinerariesActivityTest extends HostTest {
    /**
     * Ends with a dot: action keys append "action." and extra keys append "extra." to it.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.";
    /**
     * Prefix of the result extras the itinerary screens hand back.
     */
    private static final String ITINERARY = "com.albetia.smarttruckroute4.au.itineraryfragment.";

    @Test
    public void savedItineraryOpensAndIsRouted() {
        // Stops are in the order start, Pittsburgh, Carlisle, destination, so the optimize step
        // below has a middle pair to reorder.
        ArrayList<GeoPlace> stops = new ArrayList<>();
        stops.add(Jobs.place("Harrisburg", 40.2732, -76.8867));
        stops.add(Jobs.place("Pittsburgh", 40.4406, -79.9959));
        stops.add(Jobs.place("Carlisle", 40.2015, -77.2003));
        stops.add(Jobs.place("York", 39.9626, -76.7277));
        // As the editor's save enqueues it.
        Jobs.run(GeoPlacesJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), GeoPlacesJobIntentService.class)
                .setAction(GEOPLACES + "action.insert_itinerary").putExtra(GEOPLACES + "extra.param_favorite", "Weekly run")
                .putParcelableArrayListExtra(GEOPLACES + "extra.param_geoplace", stops).putExtra(GEOPLACES + "extra.param_overwrite", false));

        // Opening the screen loads the stored itineraries, so exactly one row is expected.
        ItinerariesActivity activity = Robolectric.buildActivity(ItinerariesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItinerariesActivity.class)).setup().get();
        RecyclerView list = activity.itinerariesFragment.recyclerView;
        // The adapter may not be set while loading, so the null check comes first; the 10-second
        // limit fails the test rather than hanging.
        assertTrue(Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        // Measure and layout create the row views that getChildAt(0) returns.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Weekly run", ((TextView) list.getChildAt(0).findViewById(R.id.route_text)).getText().toString());

        // The editor fragment appears asynchronously; the next wait polls until it is resumed.
        list.getChildAt(0).findViewById(R.id.route_button_panel).performClick();
        Jobs.waitFor(() -> activity.itineraryEditFragment != null && activity.itineraryEditFragment.isResumed());
        // Optimize keeps the start and the destination and puts the stops between in order
        activity.findViewById(R.id.itinerary_button_optimize).performClick();
        // Runs the optimize_via work the button enqueued, as captured by the recording scheduler
        // shadow.
        Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.optimize_via"));
        // The two middle stops swap, while Harrisburg stays first and York stays last.
        assertEquals("Harrisburg Carlisle Pittsburgh York", ViaActivityTest.labels(activity.itineraryEditFragment.itineraryAdapter.items));

        // a stop taken out (as its row's remove dialog does), and the change saved under the same name
        activity.itineraryEditFragment.itineraryAdapter.removeItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_save_customized_itinerary);
        // Idling lets the save dialog appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the update_itinerary work the confirmed save enqueued, as captured by the recording
        // scheduler shadow.
        Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.update_itinerary"));

        // routing it now asks nothing more: the saved stops are the itinerary
        activity.findViewById(R.id.itinerary_button_save).performClick();
        // Routing returns at once with RESULT_OK; start and destination are the first and last
        // saved stops, Harrisburg and York.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Harrisburg", ((GeoPlace) result.getParcelableExtra(ITINERARY + "extra_itinerary_start")).label);
        assertEquals("York", ((GeoPlace) result.getParcelableExtra(ITINERARY + "extra_itinerary_destination")).label);
    }

    @Test
    public void itinerarySyncTheUserAgreedToStaysOn() {
        // A fresh screen with no stored itinerary is enough, since this test only uses the sync
        // menu.
        ItinerariesActivity activity = Robolectric.buildActivity(ItinerariesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItinerariesActivity.class)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_itinerary_sync);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the sync work itself is run.
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.sync_itineraries"));
        assertTrue(SettingsPrefs.isUseSyncItineraries(activity));

        // the sync button now offers to turn it off instead of asking again
        shadowOf(activity).clickMenuItem(R.id.action_itinerary_sync);
        // The second click's dialog shows the turn-off message rather than the first prompt.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.msg_sync_itineraries_disabled), message.getText().toString());
    }

    /** The itineraries screen with the editor open on the named itinerary and its stops. */
    private static ItinerariesActivity editing(String label, GeoPlace... stops) {
        ItinerariesActivity activity = Robolectric.buildActivity(ItinerariesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItinerariesActivity.class)).setup().get();
        // List.of returns an unmodifiable list; copying it into an ArrayList hands the editor a
        // list it can change.
        activity.showItineraryEditor(label, new ArrayList<>(List.of(stops)));
        // The editor fragment is shown asynchronously, so the helper polls until it is resumed
        // before returning.
        assertTrue(Jobs.waitFor(() -> activity.itineraryEditFragment != null && activity.itineraryEditFragment.isResumed()));
        return activity;
    }

    @Test
    public void searchedPlaceGoesBackWithTheStops() {
        ItinerariesActivity activity = editing("Weekly run", Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Carlisle", 40.2015, -77.2003));

        // Search's answer goes to the map screen's place card (which adds the place) with the stops as they stand
        activity.findViewById(R.id.itinerary_button_add).performClick();
        // Answers the search the add button started, as the search screen would, with Pittsburgh.
        Jobs.answerSearch(activity, Jobs.place("Pittsburgh", 40.4406, -79.9959));
        Bundle itinerary = shadowOf(activity).getResultIntent().getBundleExtra(ITINERARY + "extra_itinerary_bundle");
        // The returned list holds only the two stops that stood before the search, not Pittsburgh.
        assertEquals(2, itinerary.getParcelableArrayList(ITINERARY + "extra_itinerary_list").size());
    }

    @Test
    public void stopGivenAsCoordinatesIsLookedUpToItsRoad() {
        // The second stop is named only by its coordinates and has no address.
        ItinerariesActivity activity = editing("Denver run", Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("39.78, -104.99", 39.78, -104.99));
        RecyclerView list = activity.findViewById(R.id.itinerary_recycler);
        // Measure and layout create the row views so the second row's name view can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Clicking the name of the coordinate stop starts the address lookup for it.
        list.getChildAt(1).findViewById(R.id.pli_nameView).performClick();
        // The adapter's own list is held, so the wait below sees the address once the lookup fills
        // it in.
        List<GeoPlace> stops = activity.itineraryEditFragment.itineraryAdapter.items;
        // The lookup finishes after the click returns, so the test polls until the address is set.
        assertTrue(Jobs.waitFor(() -> stops.get(1).address != null));
        assertEquals("I-70, Denver, CO 80216", stops.get(1).address);
    }
}
