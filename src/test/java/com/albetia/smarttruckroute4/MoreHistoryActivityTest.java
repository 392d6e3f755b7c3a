/*
 * Records two visits in the search history through the geoplaces service, then opens the history
 * screen and checks that the later visit is the first row. It then long-presses that row, confirms
 * the dialog and runs the delete job for the row id at position 0, so one record should remain.
 * Finally it taps the remaining row and checks that the activity returns RESULT_OK with that place
 * in the search result bundle. Before each row access the list is measured and laid out by hand so
 * the rows exist as child views.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.MoreHistoryFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The search history, newest first; a record is removed and a picked one goes back to the search. */
@RunWith(RobolectricTestRunner.class)
public class MoreHistoryActivityTest extends HostTest {
    /**
     * Prefix of the geoplaces service's action and extra names; the update and delete intents
     * below both build their names from it.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.";
    /**
     * Prefix of the extras in the result intent that goes back to the search screen.
     */
    private static final String SEARCH = "com.albetia.smarttruckroute4.au.SearchActivity.";

    /**
     * Builds a place from the label and coordinates and hands an update_history intent carrying it
     * to Jobs.run, so each call adds one history entry.
     */
    private static void visit(String label, double lat, double lon) {
        GeoPlace.Builder place = new GeoPlace.Builder();
        place.label = label;
        place.latLon = new LatLon(lat, lon);
        Jobs.run(GeoPlacesJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), GeoPlacesJobIntentService.class)
                .setAction(GEOPLACES + "action.update_history").putExtra(GEOPLACES + "extra.param_geoplace", place.build()));
    }

    @Test
    public void historyIsListedRemovedAndPicked() throws Exception {
        visit("Carlisle", 40.2015, -77.2003);
        // The 5 ms pause puts the two visits at different moments; the newest-first check below
        // expects Harrisburg, the second visit, on top.
        Thread.sleep(5);
        visit("Harrisburg", 40.2732, -76.8867);
        ActivityController<MoreHistoryActivity> controller = Robolectric.buildActivity(MoreHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreHistoryActivity.class)).setup();
        MoreHistoryActivity activity = controller.get();
        MoreHistoryFragment history = (MoreHistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.more_history_container);
        RecyclerView list = history.recyclerView;
        // The count is polled through Jobs.waitFor until both records are listed, and the result
        // of that wait is asserted.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // A measure and a 480 by 800 pixel layout bind the adapter's rows to child views before
        // getChildAt reads them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString().startsWith("Harrisburg"));

        // The long press brings up an AlertDialog, and clicking its positive button is the user's
        // confirmation of the deletion.
        list.getChildAt(0).findViewById(R.id.container).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete job takes the row id of the place at position 0, which is the Harrisburg
        // entry shown first.
        Jobs.run(GeoPlacesJobIntentService.class, new Intent(activity, GeoPlacesJobIntentService.class)
                .setAction(GEOPLACES + "action.delete_history_item")
                .putExtra(GEOPLACES + "extra.param_geoplace_id", MoreHistoryFragment.placeAt(history, 0).getRowId()));
        // After the deletion only the Carlisle record should remain.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 1));

        // The adapter changed, so the list is laid out again before its single row is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra(SEARCH + "EXTRA_SEARCH_BUNDLE_RESULT");
        // The bundle is given GeoPlace's class loader before getParcelable so it can unparcel that
        // custom type.
        result.setClassLoader(GeoPlace.class.getClassLoader());
        assertEquals("Carlisle", ((GeoPlace) result.getParcelable(SEARCH + "EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT")).label);
    }
}
