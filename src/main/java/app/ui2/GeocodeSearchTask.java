/*
 * Runs one search typed into SearchActivity, with three possible outcomes. A query matching
 * NEARBY_PATTERN is reduced to its first group and tried against a chain of category patterns.
 * When one matches and the POI fragment is present, it opens nearby POIs of that category, with an
 * optional chain id, and clears the input. A query matching LOCATION_PATTERN returns the last
 * known location as a place named by its coordinates. Anything else, including a nearby query with
 * no matching category, goes to GeocoderJobIntentService with a result count of 10, bounded by the
 * given area when bounds are set.
 */
package app.ui2;

import android.location.Location;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.SearchPoiFragment;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import app.map.util.GpsUtils;

import java.util.Objects;

import java.util.regex.Matcher;

public final class GeocodeSearchTask implements Runnable {
    public final SearchActivity activity;
    /**
     * Passed unchanged to the geocoder service along with the query.
     */
    public final long requestId;
    public final String query;
    public final LatLngBounds bounds;

    public GeocodeSearchTask(SearchActivity activity, long requestId, String query, LatLngBounds bounds) {
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        SearchActivity activity = this.activity;
        // Returns without searching once the activity is gone.
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        String query = this.query;

        Matcher matcher = SearchActivity.NEARBY_PATTERN.matcher(query);
        if (matcher.matches() && matcher.groupCount() > 0) {
            // Group 1 is trimmed and lowercased before the type patterns are tried; for example, a
            // captured " Rest Area " becomes "rest area".
            String type = Objects.requireNonNull(matcher.group(1)).trim().toLowerCase();
            // POI category to show, and an optional chain id within it
            Integer chainId = null;
            Integer cat = null;
            // Patterns are tried in order and the first match wins, so an earlier pattern shadows
            // any later one that would also match. The chain patterns further down keep a category
            // and add a chain id that narrows it.
            if (SearchActivity.TRUCK_STOP_PATTERN.matcher(type).matches()) cat = 9522;
            else if (SearchActivity.TRUCK_PARKING_PATTERN.matcher(type).matches()) cat = 9720;
            else if (SearchActivity.SAFE_HAVEN_PATTERN.matcher(type).matches()) cat = 10000026;
            else if (SearchActivity.REST_AREA_PATTERN.matcher(type).matches()) cat = 7897;

            else if (SearchActivity.GAS_STATION_PATTERN.matcher(type).matches()) cat = 5540;

            else if (SearchActivity.WEIGH_STATION_PATTERN.matcher(type).matches()) cat = 9710;
            else if (SearchActivity.BORDER_PATROL_PATTERN.matcher(type).matches()) cat = 10000025;
            else if (SearchActivity.BRAKE_STOP_PATTERN.matcher(type).matches()) cat = 10000028;
            else if (SearchActivity.INSPECTION_STOP_PATTERN.matcher(type).matches()) cat = 10000029;
            else if (SearchActivity.CAT_SCALE_PATTERN.matcher(type).matches()) cat = 10000002;
            else if (SearchActivity.AGRICULTURAL_PATTERN.matcher(type).matches()) cat = 10000017;
            else if (SearchActivity.TRUCK_SCALE_PATTERN.matcher(type).matches()) cat = 10000019;

            else if (SearchActivity.RETAIL_OUTLET_PATTERN.matcher(type).matches()) cat = 10000010;
            else if (SearchActivity.WALMART_PATTERN.matcher(type).matches()) { cat = 10000010; chainId = 2704; }
            else if (SearchActivity.PILOT_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 573; }
            else if (SearchActivity.FLYING_J_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 138; }
            else if (SearchActivity.LOVES_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 4798; }

            else if (SearchActivity.AMBEST_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 9900000; }

            else if (SearchActivity.TRAVEL_CENTER_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 5001; }
            else if (SearchActivity.PETROL_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 5002; }
            else if (SearchActivity.ROAD_RANGER_PATTERN.matcher(type).matches()) { cat = 9522; chainId = 21; }

            // If no pattern matched, or the POI fragment is not found, control leaves this branch
            // and reaches the plain geocode below with the full original query.
            if (cat != null) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.search_poi_view);
                if (fragment instanceof SearchPoiFragment) {
                    ((SearchPoiFragment) fragment).openNearbyPois(cat, chainId);
                    activity.searchInput.setText(null);
                    return;
                }
            }
        }
        else if (SearchActivity.LOCATION_PATTERN.matcher(query).matches()) {
            Location loc = Application.getLastLocation();
            // With no last known location the query is dropped: the task returns without geocoding
            // or finishing the activity.
            if (loc != null) {
                GeoPlace.Builder localPlace = new GeoPlace.Builder(loc);
                LatLon latLon = new LatLon(loc.getLatitude(), loc.getLongitude());
                localPlace.name = latLon.toString();
                activity.returnPlace(localPlace.build(), null);
                activity.finish();
                return;
            }
            return;
        }
        LatLngBounds bounds = this.bounds;
        // Without bounds the two boolean flags are passed as false; with bounds, the south-west
        // and north-east corners are passed as four separate coordinates.
        if (bounds == null) {
            GeocoderJobIntentService.startGeocode(activity, query, 10, requestId, false, false);
        } else {
            GeocoderJobIntentService.startGeocodeWithBounds(activity, query, 10, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, requestId);
        }
    }
}
