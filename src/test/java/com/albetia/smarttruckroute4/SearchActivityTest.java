/*
 * Types queries into the search screen and runs the geocoding job that the search would enqueue,
 * then checks the visible result rows. A long press on a route pair result writes the pair back
 * into the input. Typed commands start the nearby screen with a category and chain, clear the
 * input, or return the current fix. The POI tiles are checked against the category names. Each
 * text change is followed by advancing the main looper one second so delayed work runs before the
 * assertions.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A typed search goes to the geocoder service and its results are listed. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends HostTest {
    /**
     * Prefix of the geocoder service's action and extra names.
     */
    private static final String GEOCODER = "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.";

    /** Types the query into a new search screen and runs the geocoding job it enqueues. */
    private static SearchActivity searchFor(String query) {
        // The device's geocoder finds it (the web geocoder is off, as by default).
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        activity.searchInput.setText(query);
        // Advancing the looper clock by a second lets delayed work run; the geocoding intent then
        // reads activity.pendingRequestId, so its results go to this search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // What GeocodeSearchTask enqueued (GeocoderJobIntentService.startGeocode), as the scheduler runs it.
        Jobs.run(GeocoderJobIntentService.class, new Intent(activity, GeocoderJobIntentService.class)
                .setAction(GEOCODER + "action.get_from_location_name")
                .putExtra(GEOCODER + "extra.param_name", query)
                .putExtra(GEOCODER + "extra.param_max_results", 10)
                .putExtra(GEOCODER + "extra.param_request_code", activity.pendingRequestId)
                .putExtra(GEOCODER + "extra.param_hack", false)
                .putExtra(GEOCODER + "extra.param_use_http_only", false));
        // Returns once the geocoding job has been run, so callers can inspect the results
        // directly.
        return activity;
    }

    @Test
    public void typedQueryIsGeocodedAndListed() {
        SearchActivity activity = searchFor("Carlisle");
        // The result list must be visible after the geocoding job.
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        // the results cover the history and the tiles that they replace
        assertTrue(activity.resultsContainer.isShown());
        // An opaque background means the results fully hide what lies beneath them.
        assertEquals(PixelFormat.OPAQUE, activity.resultsContainer.getBackground().getOpacity());
        assertTrue(activity.suggestionAdapter.getItemCount() > 0);
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 480, 800);
        StringBuilder shown = new StringBuilder();
        // The text of each laid-out row is gathered, and the query's place name must appear in one
        // of them.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            collect(activity.recyclerView.getChildAt(i), shown);
        }
        assertTrue(shown.toString(), shown.toString().contains("Carlisle"));
    }

    @Test
    public void longPressOnARoutePairWritesItFromTheOriginToTheDestination() {
        // A query naming an origin and a destination gives a route pair as the first row.
        SearchActivity activity = searchFor("from carlisle to harrisburg");
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 480, 800);
        activity.recyclerView.getChildAt(0).findViewById(R.id.container).performLongClick();
        // The long press writes the pair back with the place names capitalized as the results give
        // them.
        assertEquals("from Carlisle to Harrisburg", activity.searchInput.getText().toString());
    }

    @Test
    public void commandsOpenAPoiCategoryOrReturnTheCurrentFix() {
        // The coordinates give the nearby search a center.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", 40.27)
                        .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", -76.88)).setup().get();
        activity.searchInput.setText("nearby Pilot truck stops");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Each command starts the nearby screen for a result, and the category and chain extras it
        // carries are checked.
        Intent nearby = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NearbyPoisActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals(9522, nearby.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 0));
        assertEquals(573, nearby.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", 0));
        // A recognized command clears the input.
        assertEquals("", activity.searchInput.getText().toString());
        activity.searchInput.setText("Nearby safe haven parking");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", activity.searchInput.getText().toString());
        nearby = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This command sets only the category; its chain extra is not checked.
        assertEquals(10000026, nearby.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 0));
        activity.searchInput.setText("Nearby travel center");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", activity.searchInput.getText().toString());
        nearby = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(9522, nearby.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 0));
        assertEquals(5001, nearby.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", 0));

        // A last known fix is set before "Where am I" so the command has a location to return.
        Location fix = new Location("gps");
        fix.setLatitude(40.2732);
        fix.setLongitude(-76.8867);
        Application.setLastLocation(fix);
        activity.searchInput.setText("Where am I");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The command finishes the activity with RESULT_OK instead of starting another screen.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Native graphics and a fixed 411 by 891 dp xhdpi screen make the layout measure real widths
     * for the tile row check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void eachPoiTileOpensTheCategoryItNames() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        // Each tile must start the nearby screen with a category whose name matches the tile's
        // text.
        for (int id : new int[] {R.id.poi_fuel, R.id.poi_dining, R.id.poi_lodging, R.id.poi_parking, R.id.poi_restrooms}) {
            TextView tile = activity.findViewById(id);
            tile.performClick();
            int category = shadowOf(activity).getNextStartedActivityForResult().intent
                    .getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 0);
            // the category's name as the app's own lists show it
            int name = activity.getResources().getIdentifier("category_" + category, "string", activity.getPackageName());
            // The string resource is named "category_" followed by the category, for example
            // "category_9522"; if no such string exists, getIdentifier returns 0 and getString
            // then throws.
            assertEquals(activity.getString(name), tile.getText().toString());
        }
        // the last tile too lies within the row on the screen
        View all = activity.findViewById(R.id.poi_all);
        // The last tile must have a width and must end within its parent, so it is not pushed off
        // the row.
        assertTrue(all.getWidth() > 0 && all.getRight() <= ((View) all.getParent()).getWidth());
    }

    /**
     * Appends the text of every TextView in the tree to out, each followed by '|', depth first;
     * other leaf views add nothing.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
