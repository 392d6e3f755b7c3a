/*
 * Shows the details of one route leg and offers route actions from the toolbar. onCreate reads the
 * RouteLeg from the launching intent and keeps it in navInfo. It then pushes the leg into the
 * details and summary fragments declared in the layout and refreshes them. The menu reuses navInfo
 * to open the points-of-interest and elevation screens through one result launcher. It passes
 * toggle and share on to the details fragment. It can also build a plain-text directions message
 * from the RouteRepository route and placemarks and offer it through the system share chooser.
 */
package com.albetia.smarttruckroute4;

import app.diskcache.MultiTaskHandler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;

import app.map.BaseActivity;
import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;
import app.ui2.Marker3;
import app.ui2.RouteDetailsScroller;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;

import layout.LayoutCallback;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Marker3 because RouteDetailsFragment.onAttach casts its host context to Marker3 and
 * throws a ClassCastException if the cast fails.
 */
public class RouteDetailsActivity extends BaseActivity implements Marker3 {

    /**
     * Equal to RESULT_CANCELED, so a caller sees an exit through the up arrow as a cancelled
     * result.
     */
    public static final int RESULT_NONE = RESULT_CANCELED;

    /**
     * Registered in a field initializer, so registration happens before the activity starts, which
     * the Activity Result API requires. The points-of-interest and elevation screens are both
     * launched through this one launcher.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new MultiTaskHandler(this, 13));

    /**
     * Leg read from the launching intent. It stays null when the extra is absent or can't be read
     * as a RouteLeg. In that case the sub-screens are launched without it and the shared text
     * shows "???" as the arrival time.
     */
    public RouteLeg navInfo;

    /**
     * Stays null when the view with id route_details_fragment is not a RouteDetailsFragment, so
     * code that reaches it must allow for that.
     */
    @Nullable
    public RouteDetailsFragment detailsFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_details_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FragmentManager manager = getSupportFragmentManager();
        // Layout-declared fragments are looked up by id only after setContentView has inflated the
        // layout; the instanceof check guards the cast.
        final Fragment detailsFragment = manager.findFragmentById(R.id.route_details_fragment);
        if (detailsFragment instanceof RouteDetailsFragment) {
            this.detailsFragment = (RouteDetailsFragment) detailsFragment;
        }
        final Fragment routeSummaryFragment = manager.findFragmentById(R.id.route_summary_fragment);

        final Intent intent = getIntent();
        // The menu handlers reuse this extra key to forward the leg, so the sub-screens receive it
        // under the same name.
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info")) {
            final RouteLeg navInfo = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info",
                    RouteLeg.class);
            this.navInfo = navInfo;
            if (navInfo != null) {
                // If the adapter for the fragment's current mode doesn't exist yet, the fragment
                // only receives navInfo and nothing is redrawn.
                if (this.detailsFragment != null) {
                    this.detailsFragment.navInfo = navInfo;
                    // In regular mode the list is refreshed. A RouteDetailsScroller is then posted
                    // 200 ms later on the main looper, so it runs after the refresh rather than in
                    // the same pass.
                    if (!this.detailsFragment.alternateMode && this.detailsFragment.routeAdapter != null) {
                        this.detailsFragment.routeAdapter.notifyDataSetChanged();
                        new Handler(Looper.getMainLooper()).postDelayed(new RouteDetailsScroller(this.detailsFragment, 0), 200L);
                    } else if (this.detailsFragment.alternateMode && this.detailsFragment.secondaryAdapter != null) {
                        // In alternate mode, alternateMode is cleared first because toggleAdapter
                        // flips it. Trace: true is set to false here, then toggleAdapter sees
                        // false, sets it back to true and rebuilds the alternate adapter from
                        // current settings. The fragment stays in alternate mode but gets a fresh
                        // adapter.
                        this.detailsFragment.alternateMode = false;
                        this.detailsFragment.toggleAdapter();
                    }
                }
                if (routeSummaryFragment instanceof RouteSummaryFragment) {
                    final RouteSummaryFragment routeSummaryFragment_ = (RouteSummaryFragment) routeSummaryFragment;
                    routeSummaryFragment_.trip = navInfo;
                    FragmentActivity activity = routeSummaryFragment_.getActivity();
                    // The summary is redrawn only while the fragment's activity is still alive;
                    // the trip is stored either way.
                    if (!GpsUtils.isActivityGone(activity)) {
                        routeSummaryFragment_.updateSummary(activity);
                    }
                }
            }
        }

        // Attaches the LayoutCallback to every global layout pass of the details panel; this is
        // skipped when the layout has no such view.
        final View view = findViewById(R.id.details_panel);
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(view, 5));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_details_toolbar, menu);
        // The share item is inflated with the menu but hidden straight away, so it doesn't show in
        // this toolbar.
        menu.findItem(R.id.action_share).setVisible(false);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Up arrow, enabled in onCreate through setDisplayHomeAsUpEnabled. It ends the screen with
        // RESULT_NONE.
        if (itemId == android.R.id.home) {
            setResult(RESULT_NONE);
            finish();
            return true;
        } else if (itemId == R.id.action_toggle_view) {
            this.detailsFragment.toggleAdapter();
            return true;
        } else if (itemId == R.id.action_share) {
            this.detailsFragment.showConfirmDialog();
            return true;
        } else if (itemId == R.id.action_show_poi_along_the_route) {
            final Intent intent = new Intent(this, POIsAlongTheRouteActivity.class);
            // Without a leg the intent carries no extra at all, rather than a null extra.
            if (this.navInfo != null) {
                intent.putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", this.navInfo);
            }
            this.activityLauncher.launch(intent);
            return true;
        } else if (itemId == R.id.action_elevation) {
            final Intent intent2 = new Intent(this, ElevationsActivity.class);
            if (this.navInfo != null) {
                intent2.putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", this.navInfo);
            }
            this.activityLauncher.launch(intent2);
            return true;
        } else if (itemId == R.id.action_send_directions_gmaps) {
            // Text is built only when the repository holds a route. Otherwise nothing happens and
            // the item is still reported as handled. Only ActivityNotFoundException is caught; it
            // can come from startActivity and shows a long toast.
            try {
                RouteRepository r = RouteRepository.getInstance();
                Route rt = r.getRoute();
                if (rt != null) {
                    final ArrayList<GeoPlace> Avoid = rt.avoid;
                    final boolean avoidBorders = rt.avoidBorderCrossings;
                    final boolean avoidWeigh = rt.avoidWeighStations;
                    final boolean avoidTunnels = rt.avoidTunnels;
                    final boolean avoidTolls = rt.avoidTolls;
                    final boolean minimizeTolls = rt.minimizeTolls;
                    final int vehicle = rt.type;
                    final GeoPlace dest = rt.end;
                    final boolean metric = SettingsPrefs.isUseMetric(this);
                    // Initial capacity is 128 * 1024 = 131072 chars, so a long list of turns
                    // seldom makes the builder grow.
                    final StringBuilder text = new StringBuilder(128 * 1024);
                    text.append(getString(R.string.label_directions)).append("\n");
                    text.append(getString(R.string.text_line_separator)).append("\n");
                    text.append("\n");
                    text.append("\n");
                    text.append(getString(R.string.text_route_to, dest.getName(true))).append("\n");
                    final List<Placemark> placemarks = r.loadPlacemarks();
                    // The first placemark carries the totals for the whole route, timeToDest and
                    // distToDest, which feed the stats line.
                    final Placemark firstCopy = placemarks.get(0);
                    Placemark lastNonNull = null;
                    if (firstCopy != null) {
                        String vehicleName = null;
                        // Maps Route.type to a localized vehicle name. Any code not listed leaves
                        // vehicleName null, and then the stats line is left out of the text
                        // entirely.
                        switch (vehicle) {
                            case 1:
                                vehicleName = getString(R.string.route_planner_car);
                                break;

                            case 2:
                                vehicleName = getString(R.string.route_planner_motorcycle);
                                break;

                            case 7:
                                vehicleName = getString(R.string.route_planner_truck);
                                break;

                            case 8:
                                vehicleName = getString(R.string.route_planner_truck_and_trailer);
                                break;

                            case 9:
                                vehicleName = getString(R.string.route_planner_big_rig);
                                break;

                            case 10:
                                vehicleName = getString(R.string.route_planner_hazmat);
                                break;

                            case 13:
                                vehicleName = getString(R.string.route_planner_rv);
                                break;

                            case 14:
                                vehicleName = getString(R.string.route_planner_rv_towing);
                                break;

                            case 16:
                                vehicleName = getString(R.string.route_planner_bus);
                                break;

                            case 17:
                                vehicleName = getString(R.string.route_planner_big_bus);
                                break;

                            case 18:
                                vehicleName = getString(R.string.route_planner_school_bus);
                                break;

                            case 21:
                                vehicleName = getString(R.string.route_planner_bicycle);
                                break;

                            case 22:
                                vehicleName = getString(R.string.route_planner_canvas);
                                break;

                            case 23:
                                vehicleName = getString(R.string.route_planner_taxi);
                                break;

                            case 24:
                                vehicleName = getString(R.string.route_planner_oversize_truck);
                                break;
                        }
                        if (vehicleName != null) {
                            final String time = GpsUtils.formatDurationMinutes(this, firstCopy.timeToDest, false).toString();
                            final String distance = GpsUtils.formatDistance(this, firstCopy.distToDest, metric, false, false).toString();
                            final String arriving;
                            if (this.navInfo != null) {
                                // Arrival time is formatted from the leg's midDistance and the
                                // repository's last placemark.
                                arriving = RouteSummaryFragment.formatArrivalTime(this,
                                        this.navInfo.midDistance, r.getLastPlacemark()).toString();
                            } else {
                                arriving = "???";
                            }
                            final ArrayList<String> strings = new ArrayList<>();
                            // Tolls are reported only when minimizeTolls is set; avoidTolls then
                            // picks the wording. Example: minimizeTolls true, avoidTolls false,
                            // avoidTunnels true gives "tolls minimized, tunnels avoided".
                            if (minimizeTolls) {
                                strings.add(avoidTolls ? "tolls avoided" : "tolls minimized");
                            }
                            if (avoidTunnels) {
                                strings.add("tunnels avoided");
                            }
                            if (avoidWeigh) {
                                strings.add("weigh stations avoided");
                            }
                            if (avoidBorders) {
                                strings.add("border crossings avoided");
                            }
                            // With no travel preferences, the shorter format with four arguments
                            // is used. Otherwise the joined preferences go in as the second
                            // argument, after the vehicle name.
                            if (strings.isEmpty()) {
                                text.append(getString(R.string.text_stats_minimal, vehicleName, time, distance, arriving));
                            } else {
                                final StringBuilder prefs = new StringBuilder();
                                for (final String s : strings) {
                                    // The separator is added only before the second and later
                                    // items, so there is no leading or trailing ", ".
                                    if (prefs.length() > 0) {
                                        prefs.append(", ");
                                    }
                                    prefs.append(s);
                                }
                                text.append(getString(R.string.text_stats_and_travel_prefs, vehicleName, prefs, time, distance, arriving));
                            }
                            text.append("\n");
                        }
                    }
                    text.append("\n");

                    final boolean altNames = SettingsPrefs.isAlternateRoadNames(this);
                    for (final Placemark pm : placemarks) {
                        // The leg stats come before each instruction except the first. They are
                        // taken from the previous placemark's distToNext and timeToNext.
                        if (lastNonNull != null) {
                            text.append(getString(R.string.format_start_stats,
                                    GpsUtils.formatDistance(this, lastNonNull.distToNext, metric, true, false).toString(),
                                    GpsUtils.formatDurationMinutes(this, lastNonNull.timeToNext, false).toString()));
                            text.append("\n");
                            text.append("\n");
                        }
                        // A positive laneInfoTotal means lane data is present. The range
                        // laneInfoStart..laneInfoEnd is inclusive and 1-based. Example with 4
                        // lanes: 1..2 gives "left", count 2; 3..4 gives "right", count 2; 2..3
                        // gives "middle", count 2. A range starting at 1 counts as left even if it
                        // reaches the last lane.
                        if (pm.laneInfoTotal > 0) {
                            final int laneStart = pm.laneInfoStart;
                            final int laneEnd = pm.laneInfoEnd;
                            final int laneCount = laneEnd - laneStart + 1;
                            final String laneInfo;
                            if (laneStart == 1) {
                                laneInfo = getResources().getQuantityString(R.plurals.text_use_left_lanes, laneCount, laneCount);
                            } else if (laneEnd == pm.laneInfoTotal) {
                                laneInfo = getResources().getQuantityString(R.plurals.text_use_right_lanes, laneCount, laneCount);
                            } else {
                                laneInfo = getResources().getQuantityString(R.plurals.text_use_middle_lanes, laneCount, laneCount);
                            }
                            text.append(laneInfo).append("\n");
                        }
                        // The big-highway-shields setting is read again on every placemark, while
                        // altNames is read once before the loop.
                        final CharSequence instruction = GpsUtils.buildInstructionText(this, pm, altNames, SettingsPrefs.isShowBigHighwayShields(this));
                        text.append(instruction.toString()).append("\n");
                        // Set only after the instruction is appended, so the next iteration prints
                        // this placemark's leg stats before its own instruction.
                        lastNonNull = pm;
                    }
                    text.append("\n");
                    text.append(getString(R.string.text_line_separator)).append("\n");
                    text.append("\n");
                    // Builds an https URI that carries the route: its last path segment names the
                    // vehicle class, and its query parameters carry the destination, preferences
                    // and places.
                    final Uri.Builder builder2 = new Uri.Builder();
                    builder2.scheme("https");
                    builder2.authority("navlink.example");
                    builder2.path("via");
                    // Truck, RV and bus codes are grouped. Every other code, including unlisted
                    // ones, falls to "car".
                    switch (vehicle) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 24:
                            builder2.appendPath("truck");
                            break;
                        case 13:
                        case 14:
                        case 22:
                            builder2.appendPath("rv");
                            break;
                        case 16:
                        case 17:
                        case 18:
                        case 23:
                            builder2.appendPath("bus");
                            break;
                        default:
                            builder2.appendPath("car");
                            break;
                    }
                    // Each place is written as name@latLng. appendQueryParameter percent-encodes
                    // the value, so the "@" and spaces in names survive in the URI.
                    builder2.appendQueryParameter("daddr", dest.getName(true) + "@" + dest.latLng);
                    // Each flag is added as "1" only when it is set; a missing parameter means
                    // false.
                    if (minimizeTolls) {
                        builder2.appendQueryParameter("minimizeTolls", "1");
                    }
                    if (avoidTolls) {
                        builder2.appendQueryParameter("avoidTolls", "1");
                    }
                    if (avoidTunnels) {
                        builder2.appendQueryParameter("avoidTunnels", "1");
                    }
                    if (avoidWeigh) {
                        builder2.appendQueryParameter("avoidWeighStations", "1");
                    }
                    if (avoidBorders) {
                        builder2.appendQueryParameter("avoidBorderCrossings", "1");
                    }
                    if (rt.hasVia()) {
                        // Repeated vaddr parameters keep the route's via order. Avoided places use
                        // the same pattern with xaddr.
                        for (final GeoPlace via : Collections.unmodifiableList(rt.via)) {
                            builder2.appendQueryParameter("vaddr", via.getName(true) + "@" + via.latLng);
                        }
                    }
                    if (!Avoid.isEmpty()) {
                        for (final GeoPlace avoid2 : Collections.unmodifiableList(Avoid)) {
                            builder2.appendQueryParameter("xaddr", avoid2.getName(true) + "@" + avoid2.latLng);
                        }
                    }
                    text.append("This is SmartTruckDispatch Format\n")
                            .append(builder2.build().toString()).append("\n").append("\n");
                    text.append(getString(R.string.text_line_separator)).append("\n").append("\n");
                    text.append(getString(R.string.text_generated_by)).append("\n");
                    text.append(getString(R.string.altmapp_url)).append("\n");

                    // ACTION_SEND with text/plain is wrapped in a chooser, so the user picks the
                    // target app each time.
                    final Intent intentShare = new Intent().setAction(Intent.ACTION_SEND);
                    intentShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_directions));
                    intentShare.putExtra(Intent.EXTRA_TEXT, text.toString());
                    intentShare.setType("text/plain");
                    final Intent intentChooser = Intent.createChooser(intentShare, getString(R.string.title_share_directions));
                    startActivity(intentChooser);
                }
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(this, R.string.error_google_maps_not_found, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Menu ids not handled above go to BaseActivity.
        return super.onOptionsItemSelected(item);
    }
}
