package com.albetia.smarttruckroute4;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;

import app.callback.OnMapReadyCallback2;
import app.compat.ColorResolver;
import app.icon.BitmapIconBuilder;
import app.map.BaseActivity;
import app.map.MapHost;
import app.map.TruckMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.route.RouteRepository;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.ui2.MainActivityTask;

import app.overlay.MarkerCacheHelper;
import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.preference.dialog.SingleViewDialogWrapper;
import app.map.util.MapItem;
import app.map.util.MapUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements
        OnMapReadyCallback2,
        MapHost,
        DistanceFormatter,
        LocationSink,
        NavPanelListener,
        Marker2 {
    public final SparseArray<Intent> pendingResults = new SparseArray<>();
    public ActivityResultLauncher<Intent> settingsLauncher;
    public boolean inNavigation;
    public boolean isBusy;
    public boolean audioEnabled;
    public boolean isInFollowMode = false, isUserLocated = false, isMapLoaded = false;
    public Point screenSize;
    public View mapOverlayView;
    public NavigationView navigationView;
    public View compassView, alertView;
    public Bundle itineraryBundle, viaBundle, activityResultBundle;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public LayerConstants firstMessageHelper;
    public boolean fullScreenMode, autoZoom;
    public Marker startMarker, destinationMarker;
    public GoogleMap googleMap;
    public MarkerCacheHelper markerManager;
    public boolean hasPendingReports = false;
    public View bottomSheetView;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public SingleViewDialogWrapper loadingDialog = null;
    public int mapPickingMode = 0;
    public GeoPlace mapPickedPlace;
    public TextView distanceValue;
    public ActivityResultLauncher<Intent> favoriteLauncher;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // When the activity is finishing or rotating, the distance text and its movement method
        // are cleared before state is saved, so that view holds no text or link handling across
        // the save.
        if (MapUtils.isActivityGone(this) || isChangingConfigurations()) {
            if (distanceValue != null) {
                distanceValue.setText(null);
                distanceValue.setMovementMethod(null);
            }
        }
        outState.putBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE", activityResultBundle);
        outState.putBoolean("SAVED_STATE_ISUSERLOCATED", isUserLocated);
        outState.putBoolean("SAVED_STATE_ISINFOLLOWMODE", isInFollowMode);
        // infocardFragment must be non-null here, because its visibility is read unconditionally.
        outState.putBoolean("SAVED_STATE_ISINFOCARDOPENED", infocardFragment.isVisible());
        // Pending reports are saved as set only when no loading dialog exists; if a dialog is
        // showing, false is stored.
        outState.putBoolean("SAVED_STATE_HASPENDINGREPORTS", (loadingDialog == null) && hasPendingReports);
        outState.putInt("SAVED_STATE_MAPPICKINGMODE", mapPickingMode);
        outState.putParcelable("SAVED_STATE_MAPPICKINGGEOPLACE", mapPickedPlace);
        if (viaBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", viaBundle);
        }
        if (itineraryBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", itineraryBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onUserLeaveHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Picture-in-picture is attempted only on API 26 and up, while the activity is alive
            // and location access is available.
            if (!MapUtils.isActivityGone(this) && Application.isLocationAccessible()) {
                //get user preference
                boolean usePictureInPicture = false;
                // A preference stored under this key with a non-boolean type raises
                // ClassCastException; it is treated as disabled.
                try {
                    usePictureInPicture = MapUtils.getPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
                } catch (ClassCastException ignored) {
                }
                // Picture-in-picture is entered only when auto-dim is not allowed.
                if (usePictureInPicture && (!isAutoDimAllowed())) {
                    try {
                        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On API 31 and up, the map fragment's visible bounds are passed as
                            // the source rect so the transition animates from the map. If the
                            // fragment or its view is absent, no hint is set.
                            Rect sourceRectHint = null;
                            final TruckMapFragment fragment = firstMessageHelper;
                            if (fragment != null) {
                                final View fragmentView = fragment.rootView;
                                if (fragmentView != null) {
                                    sourceRectHint = new Rect();
                                    fragmentView.getGlobalVisibleRect(sourceRectHint);
                                }
                            }
                            if (sourceRectHint != null) {
                                MapUtils.logDebug("rect:" + sourceRectHint);
                                builder.setSourceRectHint(sourceRectHint);
                            }
                            builder.setSeamlessResizeEnabled(true);
                        }
                        // Aspect ratio 10:16 gives a portrait window. The platform rejects ratios
                        // outside its allowed range with IllegalStateException, which is caught
                        // below.
                        Rational defaultRatio = new Rational(10, 16);
                        boolean enteredPictureInPictureMode = enterPictureInPictureMode(builder.setAspectRatio(defaultRatio).build());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The recorded PiP state is updated only on API 31 and up, so on older
                            // versions Application.pipActive keeps its previous value.
                            Application.pipActive = enteredPictureInPictureMode;
                        }
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied every time focus returns, because the system can clear
        // them when the window loses focus.
        if (hasFocus && Application.isLocationAccessible() && fullScreenMode) {
            // immersive full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void showPlaceMarkers(List<GeoPlace> geoPlaceList) {
        // Nothing is drawn without a map or with a null or empty list.
        if (googleMap != null && geoPlaceList != null && !geoPlaceList.isEmpty()) {
            int primaryColor = ColorResolver.getColor(this, R.color.primaryColor600);
            int secondaryColor = ColorResolver.getColor(this, R.color.secondaryColor600);
            Circle circle;
            for (GeoPlace geoPlace : geoPlaceList) {
                Marker placeMarker = googleMap.addMarker(new MarkerOptions()
                        .position(MapUtils.toLatLng(geoPlace.latLon))
                        .icon(MapUtils.getMarkerIcon(this, R.drawable.ic_maps_and_flags_124, 24, 24, null))
                        .anchor(0.5f, 0.5f)
                        .alpha(0.9f)
                        .flat(false)
                        .draggable(false)
                        .zIndex(22f)
                        .visible(true));
                if (placeMarker != null) {
                    // Each place gets a 70 m circle just below its marker (z 21.5 vs 22). It is
                    // registered with the marker in markerManager, keyed by marker id, so both can
                    // be managed together.
                    circle = googleMap.addCircle(new CircleOptions().center(placeMarker.getPosition())
                            .radius(70d)
                            .fillColor(primaryColor)
                            .strokeColor(secondaryColor)
                            .strokeWidth(getResources().getDisplayMetrics().density)
                            .zIndex(0.5f + 21f)
                            .visible(true));
                    // Markers that the map failed to create (null) are skipped and not registered.
                    markerManager.putMarker(placeMarker.getId(), new MapItem(placeMarker, R.drawable.ic_maps_and_flags_124, null, circle, geoPlace));
                }
            }
        }
    }

    public final void onMapPicked(LatLng latLng) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        if (googleMap != null) {
            // Both markers are moved to the picked point further down, so nothing is done unless
            // both exist.
            if ((destinationMarker == null) || (startMarker == null)) {
                return;
            }
            final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
            placeBuilder.setLatLon(latLng.latitude, latLng.longitude);
            // The picked place has no real name, so its coordinates as text are used as the name.
            placeBuilder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
            final GeoPlace picked = placeBuilder.build();
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, picked, null);
            infocardFragment.clearViews();
            if ((infocardFragment.showFavoritePlace(picked, null))) {
                destinationMarker.setVisible(false);
                startMarker.setVisible(true);
                startMarker.showInfoWindow();
            }
            setMapPanelHidden(false);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.g();
            }
            // In landscape the whole screen width is used as left padding and in portrait the
            // whole height as top padding, so the map's usable area shrinks while the infocard is
            // shown.
            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }
            MapUtils.fadeOut(mapOverlayView);
            startMarker.setPosition(latLng);
            destinationMarker.setPosition(latLng);
            MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0f, 0.0f, -2.0f, true, true);
            if (!infocardFragment.isVisible()) {
                try {
                    final androidx.fragment.app.a_2 btransaction = new androidx.fragment.app.a_2(getSupportFragmentManager());
                    btransaction.f(
                            android.R.anim.fade_in, // animation when enter
                            android.R.anim.fade_in, // animation when exit
                            0,
                            0);
                    // The infocard is only added when it is not already visible, so repeated picks
                    // reuse it.
                    btransaction.n(infocardFragment);
                    btransaction.h(false);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public final void showHourMarkers(List<LatLon> latLons) {
        if (googleMap != null && latLons != null && !latLons.isEmpty()) {
            int primaryColor = ColorResolver.getColor(this, R.color.primaryTrasparentColor600);
            int secondaryColor = ColorResolver.getColor(this, R.color.secondaryColor300);
            String key;
            final LayoutInflater layoutInflater = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
            // A single inflated view is reused for every hour icon; only its text changes before
            // each bitmap is rendered.
            if (layoutInflater != null) {
                final View frameView = layoutInflater.inflate(R.layout.marker_layout_hour, new FrameLayout(this), false);
                TextView hourTextView = frameView.findViewById(R.id.spanTextView);
                final BitmapIconBuilder builder = new BitmapIconBuilder(this);
                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                builder.setContentView(frameView);
                String hourTitle;
                Circle circle;
                BitmapDescriptor descriptor;
                // Zoom is read once, before the loop, so all markers added in one call share the
                // same label visibility.
                boolean showHourLabel = (googleMap.getCameraPosition().zoom >= 5.4f);
                int i = 0;
                for (LatLon latLon : latLons) {
                    // The counter is incremented before formatting, so hour labels run from 1 to n
                    // in list order.
                    hourTitle = getString(R.string.format_hour, String.format(Locale.getDefault(), "%d", ++i));
                    hourTextView.setText(hourTitle);
                    // Icons are cached per label text, so each hour number is rendered into a
                    // bitmap only once and reused on later calls.
                    key = hourTitle + "_hourmarker";
                    descriptor = markerIconCache.get(key);
                    if (descriptor == null) {
                        descriptor = BitmapDescriptorFactory.fromBitmap(builder.makeIcon());
                        markerIconCache.put(key, descriptor);
                    }
                    Marker hourMarker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(latLon))
                            .icon(descriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha((i % 2 == 0) ? 0.90f : 0.91f)
                            .flat(false)
                            .draggable(false)
                            .zIndex(24f)
                            .visible(audioEnabled && (showHourLabel || (i % 2 == 0))));
                    if (hourMarker != null) {
                        circle = googleMap.addCircle(new CircleOptions().center(hourMarker.getPosition())
                                .radius(0.0d)
                                .fillColor(primaryColor)
                                .strokeColor(secondaryColor)
                                .strokeWidth(getResources().getDisplayMetrics().density)
                                .zIndex(9.0f)
                                .visible(audioEnabled && showHourLabel));
                        markerManager.putMarker(hourMarker.getId(), new MapItem(hourMarker, circle, latLon));
                    }
                }
            }
        }
    }

    public final void showNavigationPanel() {
        if (isBusy) {
            setMapPadding(0, 0, 0, 0);
        } else {
            // The top padding is 4/3 of the screen height, for example 1600 + 533 = 2133 on a
            // 1600-pixel-tall screen, which pushes the map's focal area below the panel. Bottom
            // padding comes from lastSpeedColor only while the odometer panel is visible.
            setMapPadding(0, screenSize.y + (screenSize.y / 3), 0, (navPanelFragment.odometerPanel.getVisibility() == View.VISIBLE) ? navPanelFragment.lastSpeedColor : 0);
        }
        getWindow().setStatusBarColor(ColorResolver.getColor(this, R.color.primary500));
        navigationView.l.e.getChildAt(0).setBackgroundResource(R.drawable.rect_rounded_white_top);
        navPanelFragment.resetViews();
        // An analysis is queued only when a route exists and a last location is known; otherwise
        // the panel opens without one.
        if (RouteRepository.getInstance().hasRoute()) {
            final Location location = Application.getLastLocation();
            if (location != null) {
                AnalyzeJobIntentService.enqueueAnalyze(this, location);
            }
        }
        try {
            if (fullScreenMode) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            final androidx.fragment.app.a_2 btransaction = new androidx.fragment.app.a_2(getSupportFragmentManager());
            btransaction.f(
                    android.R.anim.fade_in, // animation when enter
                    android.R.anim.fade_in, // animation when exit
                    0,
                    0);
            btransaction.n(navPanelFragment);
            // Unlike onMapPicked, this commit passes true.
            btransaction.h(true);
        } catch (IllegalStateException ignored) {
        }
    }
}
