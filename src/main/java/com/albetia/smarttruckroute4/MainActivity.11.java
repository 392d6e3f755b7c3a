package com.albetia.smarttruckroute4;

import callbacks.MapReadyListener;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.drawerlayout.widget.DrawerLayout;

import app.map.BaseActivity;
import map.MapHost;
import app.map.util.MapItem;
import app.map.util.MapUtils;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import app.overlay.MarkerCacheHelper;
import app.route.Placemark;
import app.route.RouteRepository;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsPrefs;
import app.location.service.OverlayBinder;
import app.ui2.DialogClickListener3;
import ui.InfoCardHost;
import app.ui2.MainActionRunnable;
import app.ui2.MainActivityTask;
import app.ui2.NavPanelListener;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity implements MapReadyListener, MapHost, DistanceFormatter, LocationSink, NavPanelListener, InfoCardHost {

    public GoogleMap googleMap;
    public boolean autoZoom;
    public boolean inNavigation;
    public MarkerCacheHelper markerManager;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public GeoPlace mapPickedPlace;
    public TextView destinationView;
    public TextView destinationView2;
    public boolean compassEnabled;
    public View mapOverlayView;
    public View bottomBarView;
    public EditText searchField;
    public boolean searchMode;
    public DrawerLayout drawerLayout;
    public g.b_2 drawerToggle;
    public NavigationView navigationView;
    public TextView distanceView;
    public OverlayBinder navigationCallback;
    public ActivityResultLauncher favoriteLauncher;
    public View bottomSheetView;
    public ImageView iconView;
    public Handler handler;
    public ActivityResultLauncher itineraryLauncher;
    public View bottomPanelView;
    public ActivityResultLauncher activityLauncher;
    public g.i_2 dialog;
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher settingsLauncher2;
    public ActivityResultLauncher settingsLauncher3;
    public boolean nightMode;
    public final SparseArray pendingResults = new SparseArray<>();
    public float lastZoom = -1.0F;
    public boolean mapLoaded = false;
    public boolean routeShown = false;
    public boolean trafficShown = false;
    public boolean permissionRequested = false;
    public boolean restoringState = false;
    public boolean paused = false;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public boolean cameraMoving = false;
    public int mapPickingMode = 0;

    /**
     * Fits the camera to the route places plus every waypoint marker in the cache, and hides or
     * shows each waypoint's marker on the way. It does nothing unless there are at least two
     * places and the map exists, so a single point never produces a zero-size bounds.
     */
    public final void fitCameraToPlaces(List places) {
        if (places != null && places.size() > 1 && this.googleMap != null) {
            setMapPanelHidden(false);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            ArrayList latLngs = MapUtils.toLatLngList(places);
            for (Object latLng : latLngs)
                boundsBuilder.include((LatLng) latLng);

            // Waypoint markers and their linked places are added to the bounds even when their
            // marker ends up hidden, so the framed area always covers them.
            for (MapItem mapItem : (Collection<MapItem>) ((HashMap) this.markerManager.store).values()) {
                Placemark placemark = mapItem.asWaypoint();
                if (placemark != null) {
                    boundsBuilder.include(MapUtils.toLatLng(placemark.position));
                    GeoPlace geoPlace = placemark.geoPlace;
                    if (geoPlace != null)
                        boundsBuilder.include(MapUtils.toLatLng(geoPlace.position));

                    Marker marker = mapItem.marker;
                    boolean mayShow;

                    // The switch only decides mayShow. A "continue" leaves the marker's visibility
                    // untouched, while a break reaches the show or hide step below.
                    switch (placemark.type) {
                        // left as they are
                        case 9:
                        case 12:
                        case 90000:
                        case 90001:
                            continue;
                        // a non-flat marker is left as it is, a flat one is handled like 500/501
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010:
                            // Only a null or non-flat marker skips to the next item here. A flat
                            // marker falls into the 500/501 branch and may end up hidden.
                            if (marker != null && !marker.isFlat())
                                continue;
                            // fall through
                        case 500:
                        case 501:
                            // Items with this icon are left as they are. Any other icon in this
                            // group is hidden.
                            if (mapItem.iconRes == 2131230912)
                                continue;
                            mayShow = false;
                            break;
                        // shown only with compassEnabled and icon 2131230912, else hidden
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 36:
                        case 37:
                        case 100:
                        case 101:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 120:
                        case 121:
                        case 1000:
                        case 1003:
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1007:
                        case 1008:
                        case 10000:
                        case 30000:
                        case 240000:
                        case 260000:
                        case 280000:
                        case 300000:
                            mayShow = true;
                            break;
                        // hidden
                        default:
                            mayShow = false;
                    }

                    // A marker is shown only if its type allows it, the compass is enabled, and it
                    // carries this specific icon. Every other item that gets here is hidden.
                    if (mayShow && this.compassEnabled && mapItem.iconRes == 2131230912 && marker != null) {
                        marker.setVisible(true);
                    } else if (marker != null) {
                        marker.setVisible(false);
                    }
                }
            }

            CameraUpdate cameraUpdate;
            // Resetting lastZoom to -1 marks the zoom as unknown before the camera jumps to the
            // new bounds.
            this.lastZoom = -1.0f;
            LatLngBounds build = boundsBuilder.build();
            // The padding is 48 dp turned into pixels, so it looks the same on every screen. For
            // example, a density of 2.75 gives round(132.0) = 132 px.
            int padding = Math.round(getResources().getDisplayMetrics().density * 48.0f);

            // The bounds update without a size throws IllegalStateException when the map has no
            // layout size yet. The fallback passes the display's full width and height instead.
            try {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(build, padding);
            } catch (IllegalStateException unused) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(build, displayMetrics.widthPixels, displayMetrics.heightPixels, padding);
            }
            // If animateCamera fails with IllegalStateException, a follow-up action is posted for
            // one second later. Nothing happens when there is no handler.
            try {
                this.googleMap.animateCamera(cameraUpdate);
            } catch (IllegalStateException unused2) {
                Handler handler = this.handler;
                if (handler != null) {
                    handler.postDelayed(new MainActionRunnable(this, 5), 1000L);
                }
            }
        }
    }

    /**
     * Adds a non-draggable point marker for the given placemark and stores it in the marker cache
     * under the marker's id. It uses googleMap without a null check, so it must only run once the
     * map exists. The marker starts visible only when the street-view destination setting is on.
     */
    public final void addPlaceMarker(Placemark placemark) {
        Marker pointMarker = this.googleMap.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(placemark.position))
                .draggable(false)
                .alpha(0.9f)
                .visible(SettingsPrefs.isStreetViewDestinationEnabled(this))
                .icon(MapUtils.getMarkerIcon(this, 2131231224, 32, 32, null))
                .anchor(0.5f, -0.1f)
                .zIndex(100.0f)
                .flat(false));
        if (pointMarker != null) {
            MarkerCacheHelper markerCacheHelper = this.markerManager;
            String id = pointMarker.getId();
            // The cache keeps its own Placemark built from the source's fields, with distToDest
            // passed twice and true as the last argument. Changing the source placemark later does
            // not change this item's fields.
            MapItem mapItem = new MapItem(pointMarker, 2131231224,
                        new Placemark(placemark.targetName, placemark.exitName, placemark.exitOrdinal,
                        placemark.dayMask, placemark.monthMask, placemark.slope, placemark.elevation,
                        placemark.type, placemark.laneInfo, placemark.distToDest, placemark.distToDest,
                        placemark.position, placemark.routeShapeId, placemark.initialHeading, placemark.finalHeading,
                        placemark.geoPlace, placemark.index, placemark.distToNext, placemark.timeToNext,
                        placemark.nextVia, placemark.distToNextVia, placemark.timeToNextVia, placemark.prevVia,
                        placemark.timeZoneId, new Integer[]{placemark.hwyShieldType1, placemark.hwyShieldType2, placemark.hwyShieldType3},
                        new String[]{placemark.hwyShieldRtNum1, placemark.hwyShieldRtNum2, placemark.hwyShieldRtNum3},
                        new String[]{placemark.hwyShieldHeading1, placemark.hwyShieldHeading2, placemark.hwyShieldHeading3},
                        new String[]{placemark.hwyShieldAux1, placemark.hwyShieldAux2, placemark.hwyShieldAux3},
                        placemark.country, placemark.roadName, placemark.layoverTime, placemark.nodeId, true));
            markerCacheHelper.putMarker(id, mapItem);
        }
    }

    /**
     * Sets the side menu items for the current mode. It returns early when the activity is gone.
     * Map-picking mode hides the shortcuts, the fixed items and the route group. Otherwise the
     * visibility follows the shortcut labels, the settings and whether a route exists.
     */
    public final void updateMenuVisibility2() {
        if (!MapUtils.isActivityGone(this)) {
            Menu menu = this.navigationView.getMenu();
            int[] menuIds2 = {2131427449, 2131427450, 2131427451};
            if (this.mapPickingMode != 0) {
                // In map-picking mode all three shortcut slots are hidden, whatever their labels
                // say.
                for (int i = 0; i < 3; i++) {
                    menu.findItem(menuIds2[i]).setVisible(false);
                }
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427434,
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427454,
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427453,
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427448,
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427444,
                com.google.android.gms.internal.auth_api.a_2.i(this, 2131427435,
                        menu.findItem(2131427435),
                        menu, 2131427444), menu, 2131427448), menu, 2131427453), menu, 2131427454), menu, 2131427434),
                        menu, 2131427442).setVisible(false);
                menu.findItem(2131427437).setVisible(false);
                menu.findItem(2131427441).setVisible(false);
                menu.findItem(2131427443).setVisible(false);
                menu.findItem(2131427438).setVisible(false);
                menu.setGroupVisible(2131427439, false);
                return;
            }
            // A shortcut slot is shown only when it has a saved label, and that label becomes its
            // title. An empty or null label hides the slot.
            for (int i = 0; i < 3; i++) {
                int itemId = menuIds2[i];
                String shortcutLabel = SettingsPrefs.getShortcutLabel(this, itemId);
                if (TextUtils.isEmpty(shortcutLabel)) {
                    menu.findItem(itemId).setVisible(false);
                } else {
                    menu.findItem(itemId).setTitle(shortcutLabel).setVisible(true);
                }
            }

            MenuItem findItem = com.google.android.gms.internal.auth_api.a_2.i(this, 2131427442,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427434,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427454,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427453,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427448,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427444,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427435,
                            menu.findItem(2131427435),
                    menu, 2131427444), menu, 2131427448), menu, 2131427453), menu, 2131427454), menu, 2131427434), menu,
                    2131427442), menu, 2131427437);
            String prefKey = NavigationPreferencesFragment.PREF_KEY;
            findItem.setVisible(false);
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427443,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427441,
                            menu.findItem(2131427441),
                    menu, 2131427443), menu, 2131427438).setVisible(SettingsPrefs.isSideMenuItemVisible(this, 2131427438));
            // The route group is shown only while the repository holds a route, and the route-only
            // items are handled only in that case.
            if (!RouteRepository.getInstance2().hasRoute()) {
                menu.setGroupVisible(2131427439, false);
                return;
            }
            menu.setGroupVisible(2131427439, true);
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427440,
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427456,
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427447,
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427446,
                    menu.findItem(2131427446),
            menu, 2131427447), menu, 2131427456), menu, 2131427440), menu, 2131427436).setVisible(
                    SettingsPrefs.isSideMenuItemVisible(this, 2131427436));
            // When auto-dim is not allowed and either destination line is empty, the info card is
            // filled from the route's last placemark. Nothing happens if that placemark or its
            // place is null.
            if (!isAutoDimAllowed()) {
                if (!TextUtils.isEmpty(this.destinationView.getText())) {
                    if (!TextUtils.isEmpty(this.destinationView2.getText())) {
                        return;
                    }
                }
                Placemark lastPlacemark = RouteRepository.getInstance2().getLastPlacemark();
                if (lastPlacemark == null || lastPlacemark.geoPlace == null) {
                    return;
                }
                showPlaceInfo(lastPlacemark.geoPlace);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 264 is passed on here. Other results are left to the superclass.
        if (requestCode == 264) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is handled in priority order, and each step consumes the press: an open start-side
     * drawer is closed first, then map picking is left, then the navigation panel, compose mode or
     * info card gets it. Only after that does it finally exit, confirming first when a route is
     * loaded.
     */
    @Override
    public final void onBackPressed() {
        // 8388611 is Gravity.START, so this finds the drawer on the start side.
        View drawer = this.drawerLayout.f(8388611);
        if (drawer != null && DrawerLayout.o(drawer)) {
            this.drawerLayout.d();
            return;
        }
        // Leaving map-picking mode clears the picked place and the search text, hides the bottom
        // bar, and restores the menu and map panel. The mode is reset before the menu refresh so
        // that updateMenuVisibility2 shows the normal items.
        if (this.mapPickingMode != 0) {
            this.mapPickedPlace = null;
            this.mapPickingMode = 0;
            this.bottomBarView.setVisibility(8);
            this.searchField.setText((CharSequence) null);
            updateMenuVisibility2();
            setMapPanelHidden(false);
            applyNavigationMode(false, true);
            return;
        }
        if (Application.isLocationAccessible()) {
            // The navigation panel gets the first chance to use the press. Only if it declines
            // does the activity leave navigation mode.
            if (!this.navPanelFragment.consumeBackPress()) {
                applyNavigationMode(false, false);
            }
        } else if (this.infocardFragment.inComposeMode) {
            this.infocardFragment.confirmDiscardCompose(true);
        } else if (!closeInfocard()) {
            final RelativeSizeSpan largeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            String prefKey = NavigationPreferencesFragment.PREF_KEY;

            // With no route loaded, back exits normally. With a route, a confirmation dialog is
            // shown that can't be dismissed by touching outside it.
            if (!RouteRepository.getInstance2().hasRoute()) {
                super.onBackPressed();
            } else {
                final J1.e meerkatteBuilder = new J1.e(this);
                meerkatteBuilder.o(2132018968);
                meerkatteBuilder.g(2132018967);
                ((g.f_2) meerkatteBuilder.e).m = false;
                meerkatteBuilder.m(2132017321, new DialogClickListener3(this, 12));
                meerkatteBuilder.h(android.R.string.cancel, null);

                g.i_2 create = meerkatteBuilder.c();
                create.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(create);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle is synced again after a configuration change so its state matches the
        // new layout.
        g.b_2 toggle = this.drawerToggle;
        toggle.a.f();
        toggle.e();
    }
}
