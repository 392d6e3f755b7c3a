/*
 * Checks that a layout, a view and a string resolve by raw integer ids. Then it starts each screen
 * with the extras its callers pass, and asserts that the screen reaches RESUMED and shows its key
 * view or the expected fragment. Finally it opens every settings header and checks that the right
 * preference fragment and some of its keys are present. The helpers start, shown and fragment
 * carry the shared assertions, and each failure message names the activity class.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceFragmentCompat;

import app.settings.HazmatPrefsFragment;
import app.settings.NavigationPreferencesFragment;
import app.settings.PoiFilterPreferencesFragment;
import app.settings.RoutePreferencesFragment;
import app.settings.TruckStopsPrefsFragment;
import app.settings.VehiclePrefsFragment;
import app.ui2.MoreHistoryFragment;
import app.ui2.NearbyPoisFragment;
import app.ui2.PlacePhotoFragment;
import app.ui2.RecentPlacesFragment;
import app.ui2.ReviewsFragment;
import app.ui2.TripStatsFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: resources by the literal ids the code uses, and every screen's layout as its callers open it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends HostTest {
    /**
     * Package prefix that the extra keys of the screens are built on.
     */
    private static final String PKG = "com.albetia.smarttruckroute4.au.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through setup and idles the main looper so posted work runs, then
     * asserts RESUMED with the class name as the failure message.
     */
    private static <A extends AppCompatActivity> A start(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type.getSimpleName(), Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        return activity;
    }

    /**
     * Fails if the view is missing, or if it or any of its ancestors is not visible.
     */
    private static void shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getClass().getSimpleName(), view);
        assertTrue(activity.getClass().getSimpleName(), view.isShown());
    }

    /**
     * Finds the fragment in the container and checks its type; if there is none, isInstance is
     * false and the message reads "shows null". It then checks that the fragment's view is shown
     * and returns the fragment cast to its type.
     */
    private static <F extends Fragment> F fragment(AppCompatActivity activity, int container, Class<F> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        assertTrue(activity.getClass().getSimpleName() + " shows " + fragment, type.isInstance(fragment));
        assertTrue(fragment.getView().isShown());
        return type.cast(fragment);
    }

    /**
     * Every place built here has the same coordinates, and the label and POI id may be null.
     */
    private static GeoPlace place(String label, String poiId) {
        GeoPlace.Builder b = new GeoPlace.Builder();
        b.label = label;
        b.poiId = poiId;
        b.latLon = new LatLon(40.2732, -76.8867);
        return b.build();
    }

    @Test
    public void layoutAndStringByLiteralId() {
        // The test fails if any of these raw ids no longer names a layout, a view inside that
        // layout, or a non-empty string.
        View account = LayoutInflater.from(context).inflate(2131624056, null, false);
        assertNotNull(account.findViewById(2131427389));
        assertTrue(context.getString(2132018216).length() > 0);
    }

    @Test
    public void everyScreenOpensAsItsCallersOpenIt() {
        // The search screen gets a latitude and longitude.
        shown(start(SearchActivity.class, new Intent(context, SearchActivity.class)
                .putExtra(PKG + "SearchActivity.EXTRA_SEARCH_LAT", 40.27).putExtra(PKG + "SearchActivity.EXTRA_SEARCH_LON", -76.88)),
                R.id.toolbar_search_input);
        // The nearby screen gets a category, a chain id of -1 and a map center as a LatLng.
        fragment(start(NearbyPoisActivity.class, new Intent(context, NearbyPoisActivity.class)
                .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 9522)
                .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", -1)
                .putExtra(PKG + "NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", new LatLng(40.27, -76.88))),
                R.id.fragment, NearbyPoisFragment.class);
        shown(start(FavoritesActivity.class, new Intent(context, FavoritesActivity.class)), R.id.list);
        fragment(start(MoreHistoryActivity.class, new Intent(context, MoreHistoryActivity.class)),
                R.id.more_history_container, MoreHistoryFragment.class);
        shown(start(ViaActivity.class, new Intent(context, ViaActivity.class)), R.id.doneButton);
        fragment(start(ItinerariesActivity.class, new Intent(context, ItinerariesActivity.class)),
                R.id.results_container, RecentPlacesFragment.class);
        // Route details is started with no route extras at all.
        shown(start(RouteDetailsActivity.class, new Intent(context, RouteDetailsActivity.class)), R.id.details_panel);
        shown(start(POIsAlongTheRouteActivity.class, new Intent(context, POIsAlongTheRouteActivity.class)), R.id.select_category);
        shown(start(ElevationsActivity.class, new Intent(context, ElevationsActivity.class)), R.id.elevation_webview);
        // Street view gets a place with a null label and POI id, plus the pinpoint flag.
        shown(start(StreetViewActivity.class, new Intent(context, StreetViewActivity.class)
                .putExtra(PKG + "StreetViewActivity.extra.geoPlace", place(null, null))
                .putExtra(PKG + "StreetViewActivity.extra.pinpoint", true)), R.id.map);
        // The photo list as the place fetch of the info card hands it on.
        Places.initializeWithNewPlacesApiEnabled(context, context.getString(R.string.mapUtilApiKey));
        // The main looper is idled before getResult, because a Task that has not completed throws
        // IllegalStateException there.
        Task<FetchPlaceResponse> fetch = Places.createClient(context).fetchPlace(
                FetchPlaceRequest.newInstance("ChIJstandin-harrisburg", Arrays.asList(Place.Field.PHOTO_METADATAS)));
        shadowOf(Looper.getMainLooper()).idle();
        // The photo list is copied into an ArrayList because putParcelableArrayListExtra requires
        // one.
        ArrayList<PhotoMetadata> photos = new ArrayList<>(fetch.getResult().getPlace().getPhotoMetadatas());
        fragment(start(PlacesPhotoActivity.class, new Intent(context, PlacesPhotoActivity.class)
                .putExtra(PKG + "PlacesPhotoActivity.extra.geoPlace", place("Depot", null))
                .putParcelableArrayListExtra(PKG + "PlacesPhotoActivity.extra.photoMetadatas", photos)),
                R.id.fragment_container, PlacePhotoFragment.class);
        fragment(start(ReviewsActivity.class, new Intent(context, ReviewsActivity.class)
                .putExtra(PKG + "ReviewsActivity.extra.geoplace", place("Truck Stop", "1001"))),
                R.id.fragment_container, ReviewsFragment.class);
        shown(start(EldActivity.class, new Intent(context, EldActivity.class)), R.id.eld_web_view);
        fragment(start(OdometerReportActivity.class, new Intent(context, OdometerReportActivity.class)),
                R.id.more_history_container, TripStatsFragment.class);
        // With no header extra, settings shows the header list, and the vehicle header must be
        // among its entries.
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) start(SettingsActivity.class, new Intent(context, SettingsActivity.class))
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(headers.findPreference("pref_header_vehicle"));
    }

    /**
     * Starts settings with the header name under the package name plus ".prefs", asserts the
     * fragment type, then checks each key is found; with no keys only the type is checked.
     */
    private PreferenceFragmentCompat settings(String header, Class<? extends PreferenceFragmentCompat> type, String... keys) {
        SettingsActivity activity = start(SettingsActivity.class,
                new Intent(context, SettingsActivity.class).putExtra(context.getPackageName() + ".prefs", header));
        PreferenceFragmentCompat screen = fragment(activity, R.id.fragment_container, type);
        for (String key : keys) {
            assertNotNull(header + " has " + key, screen.findPreference(key));
        }
        return screen;
    }

    @Test
    public void everySettingsHeaderOpensItsScreen() {
        // Each header is paired with its fragment class and a few keys that its screen must hold.
        settings("pref_header_vehicle", VehiclePrefsFragment.class, "PREFS_HEIGHT_METRIC", "PREFS_LENGTH_METRIC", "PREFS_AXLES_METRIC", "PREFS_TRAILERS_METRIC");
        settings("pref_header_hazmat", HazmatPrefsFragment.class, "PREFS_HAZMAT_FLAG_1_METRIC", "PREFS_HAZMAT_FLAG_5_METRIC");
        settings("pref_header_route", RoutePreferencesFragment.class, "PREFS_AVOID_TOLLS", "PREFS_EXTRA_INSTRUCTIONS");
        settings("pref_header_pois", PoiFilterPreferencesFragment.class, "PREFS_SHOW_FAVORITES", "PREFS_SHOW_WALMART_PARKING");
        settings("pref_header_truck_stops", TruckStopsPrefsFragment.class, "PREFS_TRUCK_STOPS_SHOW_PILOT", "PREFS_TRUCK_STOPS_SHOW_LOVES");
        settings("pref_header_driving_assists", NavigationPreferencesFragment.class, "PREFS_TOUCH_MAP_TO_EXIT_NAV", "PREFS_MAX_SPEED_LIMIT_METRIC");
    }
}
