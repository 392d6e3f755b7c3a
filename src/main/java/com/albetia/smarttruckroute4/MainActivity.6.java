package com.albetia.smarttruckroute4;

import alert.AlertDialogBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;

import compat.AlertParams;
import compat.AppDialog;
import compat.DrawerToggleHelper;
import helpers.DistanceUtils;
import app.common.UiHelpers;
import j$.util.Objects;
import java.util.ArrayList;
import jobs.JobEnqueuer;
import mapcallbacks.OnMapReadyCallback2;
import app.map.BaseActivity;
import app.map.InfoDialog;
import mapui.MapHost;
import app.overlay.DistanceFormatter;
import app.overlay.GeoPlacesLayerFragment;
import app.overlay.LocationSink;
import overlay.MapLayersFragment;
import app.overlay.MapShapesLayerFragment;
import app.overlay.PoiLayerFragment;
import app.overlay.TrafficPointLayerFragment;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;
import app.ui2.DialogClickListener3;
import app.ui2.MainActivityTask;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.map.util.MapUtils;

/**
 * Main map screen. It hosts the map, the route polylines, the navigation panel and the drawer
 * menu, and keeps map-layer options in shared preferences.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public GoogleMap googleMap;
    public Polyline routePolyline;
    public boolean inNavigation;
    public int currentIndex;
    public boolean nightMode;
    public boolean satellite_enabled;
    public boolean is_terrain_enabled;
    public MapScaleView mapScaleView;
    public NavPanelFragment navPanelFragment;
    public Point screenSize;
    public boolean gpsEnabled;
    public int routeColor;
    public TextView infoText;
    public Toolbar toolbar;
    public boolean navIsBeginning;
    public DrawerLayout drawerLayout;
    public DrawerToggleHelper drawerToggle;
    public NavigationView navigationView;
    public View bottomPanelView;
    public ActivityResultLauncher routeDetailsLauncher;
    public ImageView iconView;
    public Handler handler;
    public ActivityResultLauncher viaLauncher;
    public ActivityResultLauncher itinerariesLauncher;
    public AppDialog dialog;
    public InfoDialog infoDialog;
    public ActivityResultLauncher alertLauncher;
    public ActivityResultLauncher activityLauncher;
    public View bannerView;
    public boolean cameraMoveStarted;
    public MapLayersFragment firstMessageHelper;
    /**
     * -1 marks a zoom level not yet applied.
     */
    public float lastZoom = -1.0F;
    public boolean needsRouteRefresh = false;
    /**
     * The default alert radius is 11265 m, about 7 miles.
     */
    public double alertRadiusMeters = 11265.0;
    public final ArrayList polylines = new ArrayList<>();
    public boolean first_zoom_adjusted = false;
    public boolean navigationIsRunning = false;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public boolean autoZoom = false;

    /**
     * Handles a drawer or toolbar menu selection. Most map toggles do nothing until googleMap is
     * set, and each toggle flips its stored preference and mirrors the result in the item's
     * checked state.
     */
    public final void handleMenuItem(MenuItem item) {
        SharedPreferences prefs = MapUtils.getAppPreferences(this);

        int id = item.getItemId();

        if (id == R.id.menu_shortcut1 ||
                id == R.id.menu_shortcut2 ||
                id == R.id.menu_shortcut3) {
            final int itemId = item.getItemId();
            int type;
            try {
                if (itemId == R.id.menu_shortcut1) {
                    // The default "0" means an unassigned shortcut does nothing.
                    String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else if (itemId == R.id.menu_shortcut2) {
                    String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else if (itemId == R.id.menu_shortcut3) {
                    String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else {
                    type = 0;
                }
            } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                type = 0;
            }

            // Shortcut type 3 is handled as no shortcut.
            if (type == 3) {
                type = 0;
            }

            // Types 0, 3 and any unknown value match no case and do nothing.
            switch (type) {
                case 1: {
                    Intent hazmat = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_hazmat");
                    startActivity(hazmat);
                    break;
                }
                case 2: {
                    Intent driving_assists_settings = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_driving_assists");
                    startActivity(driving_assists_settings);
                    break;
                }
                case 4: {
                    LatLng latlng = null;
                    Location location = Application.getLastLocation();
                    if (location != null) {
                        latlng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    // Falls back to the camera centre when there is no last known location. If
                    // neither is available, or the launcher is not registered, no search is
                    // started.
                    if (latlng == null && googleMap != null) {
                        latlng = googleMap.getCameraPosition().target;
                    }
                    if (latlng != null && alertLauncher != null) {
                        alertLauncher.launch(new Intent(this, SearchActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", 9522)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", latlng.latitude)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", latlng.longitude));
                    }
                    break;
                }
                case 5: {
                    Intent route = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_route");
                    startActivity(route);
                    break;
                }
                case 6: {
                    if (navPanelFragment != null) {
                        navPanelFragment.applyShortcut(this);
                        // The label is re-read after applyShortcut. An empty label hides the menu
                        // item; otherwise the item is shown with the new title.
                        String label = SettingsPrefs.getShortcutLabel(this, itemId);
                        if (TextUtils.isEmpty(label)) {
                            item.setVisible(false);
                        } else {
                            item.setTitle(label).setVisible(true);
                        }
                    }
                    break;
                }
            }
        }

        else if (id == R.id.menu_odometer_reports) {
            startActivity(new Intent(this, OdometerReportActivity.class));
        } else if (id == R.id.menu_eld) {
            startActivity(new Intent(this, EldActivity.class));
        } else if (id == R.id.menu_itineraries) {
            if (itinerariesLauncher != null) {
                itinerariesLauncher.launch(new Intent(this, ItinerariesActivity.class));
            }
        } else if (id == R.id.menu_route_details) {
            if (routeDetailsLauncher != null) {
                // tripInfo may be null when no trip is active; it is passed to the extra as it is.
                RouteLeg leg = navPanelFragment.tripInfo;
                routeDetailsLauncher.launch(new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", leg));
            }
        }

        else if (id == R.id.menu_navigation_arrival_time_toggle) {
            // Cycles 0 -> 1 -> 2 -> 0 (day, night, auto). Java's % keeps the sign of the left
            // operand, so a negative currentIndex gives a negative result and the check below
            // throws.
            currentIndex = (currentIndex + 1) % 3;
            if (currentIndex != 0 && currentIndex != 1 && currentIndex != 2) {
                throw new IllegalArgumentException("Invalid mode");
            }

            // Save night mode to preferences
            MapUtils.getAppPreferences(this).edit().putInt("DAY_NIGHT_MODE", currentIndex).apply();
            MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_DONT_USE_LAST_LOCATION", true).apply();

            // Apply night mode to the current activity
            applyNightMode(currentIndex);

            // Handle icon/text states
            switch (currentIndex) {
                case 0:
                    item.setTitle(R.string.menu_map_day);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_day);
                    break;
                case 1:
                    item.setTitle(R.string.menu_map_night);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_night);
                    break;
                case 2:
                    item.setTitle(R.string.menu_map_auto);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_auto);
                    break;
            }
            // The drawer stays open after switching the day/night mode.
            return;

        } else if (id == R.id.menu_traffic_layer) {

            if (googleMap != null) {

                // The new state is derived from the stored preference, not from the item's checked
                // state, so the preference is the single source of truth for this toggle.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                boolean visible = !old;

                boolean traffic_enabled = visible;
                googleMap.setTrafficEnabled(traffic_enabled);

                item.setChecked(traffic_enabled);
                // Reassigns the current item text colour so the navigation view re-applies it
                // after the checked state changes.
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", traffic_enabled).apply();

                // Entering: show help message.
                if (visible) {
                    firstMessageHelper.onTrafficEnabled();
                    MapUtils.showToast(this, R.string.dont_use_mobile_while_driving, Toast.LENGTH_LONG);
                } else { // exiting: redraw
                    MapShapesLayerFragment fragment = firstMessageHelper;
                    // Removing before posting collapses repeated toggles within 200 ms into a
                    // single refresh.
                    fragment.handler5.removeCallbacks(fragment.refreshTask4);
                    fragment.handler5.postDelayed(fragment.refreshTask4, 200);
                }

                RouteRepository repository = RouteRepository.getInstance2();
                if (repository.hasRoute()) {
                    RouteLeg leg = navPanelFragment.tripInfo;
                    if(leg!=null){
                        // When trip info exists, the polylines are rebuilt for the new traffic
                        // state. Otherwise the existing route polyline is restyled in place.
                        updateRoutePolylines(leg, true);
                    }else{
                        if (routePolyline != null) {
                            routePolyline.setWidth(getLineWidthForZoom(lastZoom));
                            routePolyline.setPattern(getDashPattern(lastZoom, false));
                            if (DistanceUtils.isStampStyleSupported(this)) {
                                if (visible) {
                                    // The decoded resource is copied as a mutable ARGB_8888 bitmap
                                    // so its pixels can be rewritten. The white pixels are then
                                    // recoloured to the route colour before the bitmap is used as
                                    // a stamp texture.
                                    Bitmap strokeBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.line_solid_dash_black).copy(Bitmap.Config.ARGB_8888, true);
                                    MapUtils.replacePixelColor(strokeBitMap, Color.WHITE, routeColor);
                                    BitmapDescriptor routePattern = BitmapDescriptorFactory.fromBitmap(strokeBitMap);
                                    TextureStyle blackAndWhiteStampedTextStyle = TextureStyle.newBuilder(routePattern).build();
                                    StrokeStyle stamp = StrokeStyle.colorBuilder(routeColor).stamp(blackAndWhiteStampedTextStyle).build();
                                    StyleSpan spanStamped = new StyleSpan(stamp);
                                    ArrayList<StyleSpan> styleSpanList = new ArrayList<>(1);
                                    styleSpanList.add(spanStamped);
                                    routePolyline.setSpans(styleSpanList);
                                } else {
                                    // An empty span list clears any stamped texture set while
                                    // traffic was on.
                                    ArrayList<StyleSpan> styleSpanList = new ArrayList<>(0);
                                    routePolyline.setSpans(styleSpanList);
                                }
                            }

                            ArrayList<LatLng> placeLatLons = MapUtils.toLatLngList(repository.loadRouteLatLons());
                            Integer idx = repository.findFlaggedRouteShapeId();
                            if (idx != null) {
                                // Both sublists include the point at idx, so the solid part and
                                // the dotted part meet at the stopline. For 10 points and idx 4,
                                // the solid line gets points 0..4 and the dotted line gets points
                                // 4..9. idx must be below the list size, otherwise subList throws.
                                routePolyline.setPoints(placeLatLons.subList(0, idx + 1)); // make solid up to the stopline
                                Polyline polyline = null;
                                for (Object pollyline1 : polylines) {
                                    if ("stopline".equals(((Polyline) pollyline1).getTag())) {
                                        polyline = (Polyline) pollyline1;
                                        break;
                                    }
                                }
                                if (polyline != null) {
                                    polyline.setWidth(getLineWidthForZoom(lastZoom));
                                    polyline.setPattern(getDashPattern(lastZoom, true));
                                    polyline.setPoints(placeLatLons.subList(idx, placeLatLons.size())); // make dotted from the stopline to the end
                                }
                            } else {
                                routePolyline.setPoints(placeLatLons);
                            }
                        }
                    }
                }
            }
        } else if (id == R.id.menu_three_d_buildings) {
            if (googleMap != null) {
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
                boolean visible = !old;
                boolean three_d_buildings_enabled = visible;
                googleMap.setBuildingsEnabled(three_d_buildings_enabled);

                item.setChecked(three_d_buildings_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_BUILDINGS", three_d_buildings_enabled).apply();
            }

        } else if (id == R.id.menu_radar_layer) {
            if (googleMap != null) {
                // Weather defaults to on, so the first toggle turns it off.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                boolean enabled = !old;
                boolean weather_enabled = enabled;
                item.setChecked(weather_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", weather_enabled).apply();

                if (enabled) {
                    //turn off snow fall if it is on.
                    boolean old_snow = prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                    if (old_snow == true) {
                        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_snowfall_layer);
                        // Recursing here toggles snowfall off through its own menu branch. This
                        // cannot loop, because the disabling path of the snowfall branch never
                        // calls back into the weather branch. The nested call also closes the
                        // drawer, which is harmless since this call closes it again.
                        this.handleMenuItem(menuItem);
                    }

                    this.firstMessageHelper.setWeatherLayerVisible(true);
                    CameraPosition posWeather = googleMap.getCameraPosition();
                    // Above zoom 11 the camera animates out to zoom 10, for example from 14 to 10.
                    // At zoom 11 or below it is left as it is.
                    if (posWeather.zoom > 11) {
                        CameraPosition posNew = new CameraPosition.Builder(posWeather).zoom(10).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(posNew));
                    }
                } else {
                    this.firstMessageHelper.setWeatherLayerVisible(false);
                }
            }

        } else if (id == R.id.menu_snowfall_layer) {
            if (googleMap != null) {
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                boolean enabled = !old;
                boolean snowfall_enabled = enabled;
                item.setChecked(snowfall_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", snowfall_enabled).apply();

                if (enabled) {
                    //turn off weather if on
                    boolean weatherOn = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                    if (weatherOn == true) {
                        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_radar_layer);
                        // Mirror of the weather branch: recursing toggles weather off, and the
                        // disabling path of the weather branch never recurses, so weather and
                        // snowfall are never both on after this call.
                        this.handleMenuItem(menuItem);
                    }

                    this.firstMessageHelper.setSnowfallLayerVisible(true);
                    CameraPosition posSnowFall = googleMap.getCameraPosition();
                    if (posSnowFall.zoom > 11) {
                        CameraPosition posNew = new CameraPosition.Builder(posSnowFall).zoom(10).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(posNew));
                    }
                } else {
                    this.firstMessageHelper.setSnowfallLayerVisible(false);
                }
            }

        } else if (id == R.id.menu_pois) {
            if (googleMap != null) {
                // POIs default to on, so the first toggle hides them.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
                boolean visible = !old;

                boolean pois_enabled = visible;
                item.setChecked(pois_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_POIS", pois_enabled).apply();

                GeoPlacesLayerFragment fragment;
                Handler handler;
                // Re-post the layer refreshes in 200 ms.
                fragment = firstMessageHelper;
                handler = fragment.handler2;
                handler.removeCallbacks(fragment.refreshTask);
                handler.postDelayed(fragment.refreshTask, 200);

                PoiLayerFragment fragment2 = firstMessageHelper;
                Handler handler2 = fragment2.handler3;
                handler2.removeCallbacks(fragment2.refreshTask2);
                handler2.postDelayed(fragment2.refreshTask2, 200);

                TrafficPointLayerFragment fragment3 = firstMessageHelper;
                Handler handler3 = fragment3.handler4;
                handler3.removeCallbacks(fragment3.refreshTask3);
                handler3.postDelayed(fragment3.refreshTask3, 200);

                int style_code = 0;
                // The style depends on both navigation with POIs visible and night mode, giving
                // four possible raw styles.
                if (inNavigation && visible) {
                    style_code = nightMode ? 2131951620 : 2131951619;
                } else {
                    style_code = nightMode ? 2131951621 : 2131951622;
                }
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, style_code));

                // Entering: show help message.
                if (visible) {
                    MapUtils.showToast(this, R.string.pois_on, Toast.LENGTH_LONG);
                } else {
                    // The "off" message uses a custom toast view, and it is suppressed entirely
                    // while toasts are muted.
                    if (Application.toastsMuted == false) {
                        Toast toastDisPlayPOIs = new Toast(this);
                        View view = getLayoutInflater().inflate(R.layout.toast_keyboard, new LinearLayout(this), false);
                        toastDisPlayPOIs.setView(view);
                        TextView txtvMessageBody = (TextView) view.findViewById(android.R.id.message);
                        txtvMessageBody.setText(R.string.pois_off);
                        toastDisPlayPOIs.setDuration(Toast.LENGTH_LONG);
                        toastDisPlayPOIs.show();
                    }

                }

                // Resetting lastZoom to its initial -1 makes the next route callback treat the
                // zoom as not yet applied. The route refresh is posted 500 ms later, and only when
                // a handler exists.
                if (this.needsRouteRefresh) {
                    lastZoom = -1F;
                    handler = this.handler;
                    if (handler != null) {
                        handler.postDelayed(this.routeCallback, 500L);
                    }
                }
            }

        } else if (id == R.id.menu_delete_restrictions) {
            Context ctx = getApplicationContext();
            Class<MapShapesJobIntentService> clazz = MapShapesJobIntentService.class;
            Intent intent = UiHelpers.createIntent(ctx, MapShapesJobIntentService.class,
                    "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_restrictions");
            // The same job id must be used every time this service class is enqueued.
            JobEnqueuer.enqueueWork(ctx, clazz, 2147473647, intent);

        } else if (id == R.id.menu_satellite_layer) {
            if (googleMap != null) {
                // Terrain and satellite are exclusive: switch terrain off first.
                is_terrain_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                if (is_terrain_enabled) {
                    is_terrain_enabled = false;
                    MenuItem terrain_menu_item = navigationView.getMenu().findItem(R.id.menu_terrain_layer);
                    terrain_menu_item.setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", is_terrain_enabled).apply();
                }

                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                boolean visible = !old;

                satellite_enabled = visible;

                // Hybrid shows satellite imagery with roads and labels; turning satellite off
                // returns the map to normal.
                googleMap.setMapType(satellite_enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

                item.setChecked(satellite_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satellite_enabled).apply();

                navPanelFragment.setSoundIcon(satellite_enabled);
                // The scale bar is drawn white over dark backgrounds (night or satellite) and
                // black otherwise.
                mapScaleView.setColor((nightMode || satellite_enabled) ? Color.WHITE : Color.BLACK);
                mapScaleView.invalidate();
                if (satellite_enabled) {
                    MapUtils.showToast(this, R.string.satellite_on, Toast.LENGTH_LONG);
                    iconView.setImageResource(2131820545);
                } else {
                    iconView.setImageResource(2131820546);
                }
            }

        } else if (id == R.id.menu_terrain_layer) {

            if (googleMap != null) {

                // Terrain and satellite are exclusive: switch satellite off first.
                satellite_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                if (satellite_enabled) {

                    satellite_enabled = false;
                    MenuItem satellite_menu_item = navigationView.getMenu().findItem(R.id.menu_satellite_layer);
                    satellite_menu_item.setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satellite_enabled).apply();
                    // The sound icon follows the satellite state, so it is reset when satellite is
                    // forced off.
                    navPanelFragment.setSoundIcon(satellite_enabled);
                }

                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                boolean visible = !old;

                is_terrain_enabled = visible;

                googleMap.setMapType(is_terrain_enabled ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(is_terrain_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", is_terrain_enabled).apply();
                // The scale bar turns white for terrain or night mode.
                mapScaleView.setColor((nightMode || is_terrain_enabled) ? Color.WHITE : Color.BLACK);
                mapScaleView.invalidate();

                boolean show3DBuidings = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);

                // The warning is only shown when terrain is being turned on while the buildings
                // preference is set.
                if (is_terrain_enabled && show3DBuidings) {
                    MapUtils.showToastMessage(MainActivity.this, Toast.LENGTH_LONG, "Buldings are not shown while in terrain mode.");
                }
                iconView.setImageResource(2131820546);
            }

        } else if (id == R.id.menu_via_points) {
            if (viaLauncher != null) {
                viaLauncher.launch(new Intent(this, ViaActivity.class));
            }
        } else if (id == R.id.menu_show_route) {
            Route route = RouteRepository.getInstance2().getRoute();
            if (route != null) {
                showPlaceInfo(route.destination);
                fitCameraToPlaces(RouteRepository.getInstance2().loadRouteLatLons());
            }
        } else if (id == R.id.menu_map_my_location) {
            if (googleMap != null) {
                // This flag is toggled in memory and drives the high-winds layer and its
                // preference. The layer is only refreshed when it is being turned on.
                gpsEnabled = !gpsEnabled;
                item.setChecked(gpsEnabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", gpsEnabled).apply();
                this.firstMessageHelper.setHighWindsLayerVisible(gpsEnabled);
                if(gpsEnabled) {
                    this.firstMessageHelper.refreshHighWinds(true);
                }
            }

        } else if (id == R.id.menu_help_tour) {
            closeInfocard();
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage(R.string.tour_message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener3(this, 3));
            AppDialog dialog = builder.create();
            MapUtils.showDialog(dialog);
        } else if (id == R.id.action_help) {
            toolbar.v();
        } else if (id == R.id.menu_exit) {
            closeInfocard();

            // If we have a route, show a confirmation dialog. Otherwise, close the activity without dialog.
            RouteRepository repository = RouteRepository.getInstance2();
            // A confirmation dialog is shown only when a route exists. It cannot be dismissed by
            // back or by touching outside it; without a route the activity finishes directly.
            if (repository.hasRoute()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setTitle(R.string.stop_navigation_title);
                builder.setMessage(R.string.stop_navigation_message);
                ((AlertParams) builder.params).cancelable = false;
                builder.setPositiveButton(R.string.finish, new DialogClickListener3(this, 4));
                builder.setNegativeButton(android.R.string.cancel, null);

                AppDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
            } else {
                finish();
            }
        }

        // Every branch except the day/night toggle ends by closing the drawer.
        drawerLayout.closeDrawers();
    }

    public final void showBannerIfHidden() {
        // Avoids touching views once the activity is finishing or destroyed.
        if (!MapUtils.isActivityGone(this)) {
            View bannerView = this.bannerView;
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

}
