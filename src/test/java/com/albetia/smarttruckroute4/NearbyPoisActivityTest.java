/*
 * Robolectric tests of the nearby-POI screen: before each test the category query job runs, then
 * the activity is built from an intent carrying a POI category, a chain id and a map centre. The
 * first test waits for the list to fill and runs the details query for the first row. It then
 * waits for that row's title, clicks the row and reads the chosen GeoPlace back from the result
 * intent. The second test drives the location button's dialogs with an address that finds nothing
 * and checks that the map centre is kept.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.NearbyPoisFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StartApp;

/** Truck stops near the map centre, nearest first; the chosen one goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class NearbyPoisActivityTest extends HostTest {
    /**
     * Prefix, ending in a dot, joined to every extra key and action name these tests build; the
     * activity and services read their extras under these full keys.
     */
    private static final String PKG = "com.albetia.smarttruckroute4.au.";

    @Before
    public void downloadPois() {
        // As at the map's start: the POI categories are brought up to date from the POI server.
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class)
                .setAction(PKG + "services.broadcast.pois_intent_service.action.query_categories"));
    }

    /** Truck stops around this map centre. */
    private static NearbyPoisActivity start() {
        // setup() takes the activity through create, start and resume, so listFragment and
        // locationButton exist when start() returns; the map centre given here is what the
        // location button shows in the second test.
        return Robolectric.buildActivity(NearbyPoisActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NearbyPoisActivity.class)
                        .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 9522)
                        .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", -1)
                        .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", new LatLng(40.2255, -77.1500))).setup().get();
    }

    @Test
    public void nearestTruckStopIsListedFirstAndReturned() {
        NearbyPoisActivity activity = start();
        RecyclerView list = activity.listFragment.list;
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() > 0));
        // RecyclerView creates its child views only during layout, so it must be measured and laid
        // out before getChildAt(0) can return the first row; 2000 pixels of height leave room for
        // it.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The downloaded list has no names yet: a bound row asks the POI server for its details (startQueryPoiOnServer).
        assertEquals("1001", NearbyPoisFragment.readGeoPlace(activity.listFragment, 0).poiId);
        // A job with this fixed id must be pending after the row is bound; the test does not run
        // that job but runs a details query for POI 1001 itself below, with param_silent false.
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(2147472647));
        Bundle details = new Bundle();
        details.putLong(PKG + "services.broadcast.pois_intent_service.extra.param_poiid", 1001L);
        details.putBoolean(PKG + "services.broadcast.pois_intent_service.extra.param_silent", false);
        Jobs.run(PoiJobIntentService.class, new Intent(activity, PoiJobIntentService.class)
                .setAction(PKG + "services.broadcast.pois_intent_service.action.query_poi_on_server")
                .putExtra(PKG + "services.broadcast.pois_intent_service.extra.bundle", details));
        // The list is measured and laid out again on every check, so a row rebound after the
        // details arrive is read with its new title.
        assertTrue(Jobs.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            TextView title = list.getChildAt(0).findViewById(R.id.nearby_poi_title);
            return "Cumberland Valley Travel Plaza".equals(title.getText().toString());
        }));
        // its phone number stays on its own line, under the amenities that the row also shows
        assertEquals("(717) 555-0142", ((TextView) list.getChildAt(0).findViewById(R.id.nearby_poi_phone_link)).getText().toString());

        list.getChildAt(0).findViewById(R.id.nearby_poi_click).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle result = shadow.getResultIntent().getBundleExtra(PKG + "SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
        // The bundle needs the GeoPlace class loader to unparcel the place, since the default
        // loader may not find the app's Parcelable class.
        result.setClassLoader(GeoPlace.class.getClassLoader());
        GeoPlace chosen = result.getParcelable(PKG + "SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT");
        assertEquals("1001", chosen.poiId);
        // the POI row's columns read as the place's address parts
        assertEquals("1245 Harrisburg Pike", chosen.street);
        assertEquals("Carlisle", chosen.city);
        assertEquals("17013", chosen.postalCode);
        // The row shows the phone as (717) 555-0142, while the returned place keeps it as
        // 717-555-0142.
        assertEquals("717-555-0142", chosen.phone);
    }

    @Test
    public void anAddressNotFoundLeavesTheLastPlaceOnTheLocationButton() {
        NearbyPoisActivity activity = start();
        activity.locationButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Nowhere At All 99999");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click; only then is the geocoder
        // intent taken from the recording scheduler and run.
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.run(GeocoderJobIntentService.class, StartApp.RecordingJobScheduler.take(PKG + "services.broadcast.geocoder_intent_service.action.get_from_location_name"));
        // the list stays around the map centre, and the button still names it
        assertEquals("Invalid location", ShadowToast.getTextOfLatestToast());
        // The button names the centre passed in start() with six decimals, so 40.2255 reads as
        // 40.225500.
        assertEquals("40.225500,-77.150000", activity.locationButton.getText().toString());
    }
}
