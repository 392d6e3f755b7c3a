/*
 * Launches StreetViewActivity with extras named under the SV prefix and inspects the panorama that
 * `StreetViewStandIn.last()` returns. The first test opens a maneuver's place with a given bearing
 * and checks position, camera and title. The second opens in pinpoint mode: it moves the panorama,
 * checks that the title follows the new position, and checks that leaving returns the panorama on
 * screen as the activity result.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.location.service.StreetViewInfo;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StreetViewStandIn;

/** The Street View of a turn opens at its place, looking the way the turn goes; moving it retitles the screen; a pinpointed panorama goes back. */
@RunWith(RobolectricTestRunner.class)
public class StreetViewActivityTest extends HostTest {
    /**
     * Extra keys are this prefix plus a suffix such as "geoPlace", "info", "pinpoint" or
     * "result.panoramainfo".
     */
    private static final String SV = "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.";

    @Test
    public void panoramaOpensAtThePlaceFacingTheTurn() {
        // As the route details open it for a maneuver (RouteDetailsFragment.openStreetView).
        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class)
                        .putExtra(SV + "geoPlace", Jobs.place("Market St", 40.2620, -76.8830))
                        .putExtra(SV + "info", new StreetViewInfo(null, null, 90f))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StreetViewStandIn.Panorama shown = StreetViewStandIn.last();
        LatLng at = shown.location().position;
        // A tolerance of 0.001 degrees allows for the position passing through the panorama's
        // location object.
        assertEquals(40.2620, at.latitude, 0.001);
        assertEquals(-76.8830, at.longitude, 0.001);
        assertEquals(90f, shown.camera().bearing, 0.1f);
        assertEquals("Market St", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void pinpointFollowsThePanoramaAndReturnsIt() {
        // As the info card opens it to pinpoint a place (StreetViewLinkSpan).
        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class)
                        .putExtra(SV + "geoPlace", Jobs.place(null, 40.2620, -76.8830))
                        .putExtra(SV + "pinpoint", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pinpoint mode tells the user by toast to set the report location.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set the report location"));
        String first = activity.getSupportActionBar().getTitle().toString();
        // Moving the panorama fires its change listener; the idle lets the title update run before
        // it is read.
        StreetViewStandIn.last().panorama().setPosition(new LatLng(40.2700, -76.8900));
        shadowOf(Looper.getMainLooper()).idle();
        String moved = activity.getSupportActionBar().getTitle().toString();
        // The new title must differ from the first and contain the latitude 40.27, so it is built
        // from the panorama's position.
        assertTrue(first + " -> " + moved, !moved.equals(first) && moved.contains("40.27"));

        // leaving it gives the panorama on screen back to the report form
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        StreetViewInfo chosen = shadowOf(activity).getResultIntent().getParcelableExtra(SV + "result.panoramainfo");
        assertEquals(40.2700, chosen.location.latitude, 0.001);
        // The result's text carries the pano id of the panorama last shown, and its location is
        // the moved position.
        assertEquals(StreetViewStandIn.last().location().panoId, chosen.text);
    }
}
