/*
 * Runs one UI step on MainActivity, picked by the action code given at construction. Action 0
 * opens SearchActivity through the favorite launcher, centred on the map camera. Action 1 shows
 * the unlicensed-version item dialog, and 2 opens the how-to URL for a misconfigured API key.
 * Action 3 warns about the route type and the governor speed, 4 shows the action bar and clears
 * the map padding, and 5 shows the route's end and fits the camera to the route. Any other code
 * turns on navigation mode.
 */
package app.ui2;

import ui.MainDialogClickListener;
import android.content.Intent;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;

import app.map.util.GpsUtils;
import app.route.RouteRepository;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;

public final class MainActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    /**
     * i selects the branch in run(); every code above 5, and any negative code, goes to the
     * default branch.
     */
    public MainActionRunnable(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Every branch first checks GpsUtils.isActivityGone, so a runnable posted late does
        // nothing once the activity is finishing or destroyed.
        switch (this.action) {
            case 0:
                boolean z = MainActivity.sFirstRun;
                mainActivity.getClass();
                // Besides the lifecycle check, this branch needs favoriteLauncher to be
                // registered; if it is null, the search is skipped without notice.
                if (GpsUtils.isActivityGone(mainActivity) || mainActivity.favoriteLauncher == null) {
                    return;
                }
                Intent intent = new Intent(mainActivity, SearchActivity.class);
                GoogleMap googleMap = mainActivity.googleMap;
                // Without a map the search starts with no latitude or longitude extras.
                if (googleMap != null) {
                    // The camera target is the centre of the visible map, not the device's
                    // location.
                    LatLng latLng = googleMap.getCameraPosition().target;
                    intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", latLng.latitude);
                    intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", latLng.longitude);
                }
                mainActivity.favoriteLauncher.launch(intent);
                return;
            case 1:
                boolean z2 = MainActivity.sFirstRun;
                mainActivity.getClass();
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                alertDialogBuilder.setTitle(R.string.unlicensed_version_dialog_title);
                alertDialogBuilder.setItems(2130903062, new MainDialogClickListener(mainActivity, 0));
                alertDialogBuilder.show();
                return;
            case 2:
                boolean z3 = MainActivity.sFirstRun;
                mainActivity.getClass();
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                GpsUtils.openUrl(mainActivity, mainActivity.getString(R.string.misconfigured_api_key_url_howto));
                return;
            case 3:
                boolean z4 = MainActivity.sFirstRun;
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                // Two separate warnings can appear here, each silenced by its own do-not-remind
                // preference, so both dialogs may show one after the other.
                if (!GpsUtils.getAppPreferences(mainActivity).getBoolean("PREFS_DO_NOT_REMIND_QUICKEST", false)) {
                    RelativeSizeSpan relativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                    // 8 is the Truck Quickest route type
                    String string2 = RoutePreferencesFragment.getRouteType(mainActivity) != 8
                            ? "Route settings are not on Truck Quickest which might impede your ability to have the best route."
                            : null;
                    if (string2 != null) {
                        MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(mainActivity);
                        alertDialogBuilder2.setMessage(string2);
                        // Ignore only closes the dialog; the other two buttons go to
                        // MainDialogClickListener codes 3 and 4.
                        alertDialogBuilder2.setPositiveButton("Ignore", null);
                        alertDialogBuilder2.setNegativeButton("Change Settings", new MainDialogClickListener(mainActivity, 3));
                        alertDialogBuilder2.setNeutralButton("Do not remind", new MainDialogClickListener(mainActivity, 4));
                        GpsUtils.showDialog(alertDialogBuilder2.create());
                    }
                }
                // Returning here skips only the speed check; the route-type dialog above may
                // already be showing.
                if (GpsUtils.getAppPreferences(mainActivity).getBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", false)) {
                    return;
                }
                int maxSpeedLimit = SettingsPrefs.getMaxSpeedLimit(mainActivity);
                // A limit of 0 skips the speed check entirely.
                if (maxSpeedLimit != 0) {
                    String string3 = null;
                    // The threshold depends on the unit setting: metric warns below 60 and
                    // imperial below 40, so a limit of 50 warns in km/h but not in mph, and 60
                    // km/h does not warn.
                    if (SettingsPrefs.isUseMetric(mainActivity)) {
                        if (maxSpeedLimit < 60) {
                            string3 = "Max Speed Limit (Governor Speed) is set at less than 60 km/h. This will impact the route time estimate.";
                        }
                    } else if (maxSpeedLimit < 40) {
                        string3 = "Max Speed Limit (Governor Speed) is set at less than 40 mph. This will impact the route time estimate.";
                    }
                    if (string3 != null) {
                        MaterialAlertDialogBuilder alertDialogBuilder3 = new MaterialAlertDialogBuilder(mainActivity);
                        alertDialogBuilder3.setMessage(string3);
                        alertDialogBuilder3.setPositiveButton("Ignore", null);
                        // These buttons go to DialogClickListener3 codes 28 and 29 rather than
                        // MainDialogClickListener.
                        alertDialogBuilder3.setNegativeButton("Change Settings", new DialogClickListener3(mainActivity, 28));
                        alertDialogBuilder3.setNeutralButton("Do not remind", new DialogClickListener3(mainActivity, 29));
                        GpsUtils.showDialog(alertDialogBuilder3.create());
                    }
                }
                return;
            case 4:
                boolean z5 = MainActivity.sFirstRun;
                mainActivity.getClass();
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                ActionBar supportActionBar = mainActivity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                // Showing the bar also resets the map padding to zero on all four sides.
                mainActivity.setMapPadding(0, 0, 0, 0);
                return;
            case 5:
                boolean z6 = MainActivity.sFirstRun;
                mainActivity.getClass();
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                RouteRepository routeRepository = RouteRepository.getInstance2();
                Route route = routeRepository.getRoute();
                // With no stored route there is nothing to show, and the camera stays where it is.
                if (route != null) {
                    mainActivity.showPlaceInfo(route.end);
                    // The camera is fitted to every point from loadRouteLatLons after the end
                    // place has been shown.
                    mainActivity.fitCameraToPlaces(routeRepository.loadRouteLatLons());
                    return;
                }
                return;
            default:
                boolean z7 = MainActivity.sFirstRun;
                mainActivity.getClass();
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                }
                mainActivity.applyNavigationMode(true, false);
                return;
        }
    }
}
