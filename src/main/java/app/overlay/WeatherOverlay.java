/*
 * Runs the weather layers of a map fragment: radar and snowfall ground overlays with their
 * legends, plus a set of wind markers. Enabling one overlay shows its legend, turns the other
 * overlay off, and then either enqueues a query job to WeatherGovJobIntentService or re-evaluates
 * the overlays. resultReceiver listens for the service's broadcast between onMapReady and
 * onDestroyView. Every camera change runs updateOverlays, which re-queries stale data, shows or
 * hides the overlays by zoom and navigation state, and resizes wind markers when the zoom crosses
 * a bucket. Wind updates go through refreshAction, which is posted on a main-thread handler.
 */
package app.overlay;

import tasks.DelayedAction;
import androidx.core.app.JobIntentService;

import app.common.UiHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import app.broadcast.ServiceResultReceiver;
import app.map.util.MapItem;
import app.map.util.GpsUtils;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

public class WeatherOverlay extends MapShapesLayerFragment {

    /**
     * 15 minutes, 900,000 ms.
     */
    public static final long QUERY_INTERVAL = TimeUnit.MINUTES.toMillis(15L);

    /**
     * Twice the query interval: 30 minutes, 1,800,000 ms.
     */
    public static final long EXPIRY_INTERVAL = QUERY_INTERVAL * 2L;

    public GoogleMap googleMap;

    /**
     * elapsedRealtime of the last radar enqueue; updateOverlays throttles re-queries against it.
     * It starts at 0, so the first check compares against device uptime.
     */
    public long lastRadarQueryTime;

    /**
     * Chooses the staleness limit in updateOverlays: radarTtl when loaded, two minutes when not.
     * It is reset when the view is destroyed.
     */
    public boolean radarLoaded;

    public GroundOverlay radarOverlay;

    public View radarLegend;

    /**
     * Snowfall counterpart of lastRadarQueryTime, stamped the same way.
     */
    public long lastSnowfallQueryTime;

    public boolean snowfallLoaded;

    public GroundOverlay snowfallOverlay;

    public View snowfallLegend;

    public LocationSink listener;

    /**
     * Zoom seen by the previous updateOverlays run. While it is null the enable methods skip their
     * direct query, and the wind icon resize is skipped.
     */
    public Float lastZoom;

    public boolean radarEnabled = false;

    public boolean snowfallEnabled = false;

    /**
     * A non-forced wind request is dropped while this or queryRunning is set.
     */
    public boolean queryPending = false;

    public boolean queryRunning = false;

    public boolean forceRefresh = false;

    /**
     * Main-looper handler, so refreshAction always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final DelayedAction refreshAction = new DelayedAction(this, 23);

    public final ServiceResultReceiver resultReceiver = new ServiceResultReceiver(this, 20);

    /**
     * Wind markers keyed in markers; a MapItem's marker can be null, and every loop here skips
     * those.
     */
    public final MarkerCacheHelper windMarkers = new MarkerCacheHelper();

    public final void requestWindUpdate(boolean force) {
        // Stored before the early return, so it is updated even when the request is dropped.
        this.forceRefresh = force;
        if (!force && (this.queryPending || this.queryRunning)) {
            return;
        }
        // A forced request cancels any queued run, clears both flags and posts refreshAction
        // afresh, so at most one run stays queued.
        this.handler.removeCallbacks(this.refreshAction);
        this.queryPending = false;
        this.queryRunning = false;
        this.handler.post(this.refreshAction);
    }

    public final void setWindMarkersVisible(boolean visible) {
        for (MapItem mapItem : this.windMarkers.markers.values()) {
            Marker marker = mapItem.marker;
            if (marker != null) {
                marker.setVisible(visible);
            }
        }
    }

    public final void setSnowfallEnabled(boolean enabled) {
        // Set before turning radar off so that setRadarEnabled(false) sees snowfall enabled and
        // leaves the zoom controls alone. The false branch never calls back here, so the two
        // methods cannot recurse endlessly.
        this.snowfallEnabled = enabled;
        if (enabled) {
            View view = this.snowfallLegend;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            setRadarEnabled(false);
            // With no overlay yet and a known zoom of 11 or less, a query is enqueued and
            // updateOverlays is skipped. An unknown zoom, a zoom above 11 or an existing overlay
            // falls through to updateOverlays instead.
            if (this.snowfallOverlay == null) {
                Float zoom = this.lastZoom;
                if (zoom != null && zoom <= 11.0f) {
                    Context context = getContext();
                    if (context != null) {
                        // Stamping the time first stops updateOverlays from re-sending the same
                        // query within the next two minutes.
                        this.lastSnowfallQueryTime = SystemClock.elapsedRealtime();
                        SparseArray jobRequests = WeatherGovJobIntentService.placemarkWeatherCache;
                        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
                        Context applicationContext = context.getApplicationContext();
                        // Each enqueue in this class uses the same job id; the action string alone
                        // selects radar or snowfall.
                        JobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                                UiHelpers.createIntent(applicationContext, WeatherGovJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_snowfall"));
                        return;
                    }
                    return;
                }
            }
            updateOverlays();
            return;
        }
        // Disabling only hides the overlay and keeps it, so re-enabling can show it again without
        // a new query.
        GroundOverlay groundOverlay = this.snowfallOverlay;
        if (groundOverlay != null && groundOverlay.isVisible()) {
            this.snowfallOverlay.setVisible(false);
        }
        View view2 = this.snowfallLegend;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
        // Zoom controls are hidden only when radar is off too.
        if (!this.radarEnabled) {
            ((MainActivity) this.listener).hideZoomControls();
        }
    }

    public final void setRadarEnabled(boolean enabled) {
        this.radarEnabled = enabled;
        if (enabled) {
            View view = this.radarLegend;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            // Mirror of setSnowfallEnabled: the flag is set first, so turning snowfall off here
            // keeps the zoom controls.
            setSnowfallEnabled(false);
            // Same rule as for snowfall: with no overlay and a zoom of 11 or less, a radar query
            // is enqueued and updateOverlays is skipped.
            if (this.radarOverlay == null) {
                Float zoom = this.lastZoom;
                if (zoom != null && zoom <= 11.0f) {
                    Context context = getContext();
                    if (context != null) {
                        this.lastRadarQueryTime = SystemClock.elapsedRealtime();
                        SparseArray jobRequests = WeatherGovJobIntentService.placemarkWeatherCache;
                        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                                UiHelpers.createIntent(applicationContext, WeatherGovJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_radar"));
                        return;
                    }
                    return;
                }
            }
            updateOverlays();
            return;
        }
        // The overlay is hidden, not removed.
        GroundOverlay groundOverlay = this.radarOverlay;
        if (groundOverlay != null && groundOverlay.isVisible()) {
            this.radarOverlay.setVisible(false);
        }
        View view2 = this.radarLegend;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
        if (!this.snowfallEnabled) {
            ((MainActivity) this.listener).hideZoomControls();
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Activity activity = getActivity();
        // The legends stay null if the activity is gone, and every use checks for null.
        if (!GpsUtils.isActivityGone(activity)) {
            this.radarLegend = activity.findViewById(R.id.weather_legend_radar);
            this.snowfallLegend = activity.findViewById(R.id.weather_legend_snowfall);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LocationSink. listener is later also cast to MainActivity for
        // the zoom controls and banner.
        try {
            this.listener = (LocationSink) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement WeatherLayerMapFragment.WeatherLayerMapFragmentListener");
        }
    }

    @Override
    public final void onDestroyView() {
        GroundOverlay groundOverlay = this.radarOverlay;
        if (groundOverlay != null) {
            groundOverlay.remove();
            // Overlays are removed and the loaded flags reset, so a new view starts from a fresh
            // query with the two-minute limit.
            this.radarOverlay = null;
            this.radarLoaded = false;
        }
        GroundOverlay groundOverlay2 = this.snowfallOverlay;
        if (groundOverlay2 != null) {
            groundOverlay2.remove();
            this.snowfallOverlay = null;
            this.snowfallLoaded = false;
        }
        if (this.googleMap != null) {
            this.googleMap = null;
        }
        Context context = getContext();
        if (context != null) {
            // Undoes the registration made in onMapReady.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.resultReceiver);
        }
        // Cancels any queued wind run and clears all query flags so nothing runs against the
        // destroyed view.
        this.handler.removeCallbacks(this.refreshAction);
        this.queryRunning = false;
        this.queryPending = false;
        this.forceRefresh = false;
        this.windMarkers.clear();
        this.radarLegend = null;
        this.snowfallLegend = null;
        super.onDestroyView();
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Context context = getContext();
        if (context != null) {
            // Registered before super.onMapReady so the receiver is in place before the parent
            // does its map setup.
            IntentFilter intentFilter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.resultReceiver, intentFilter);
        }
        super.onMapReady(googleMap);
        // Wind markers are shown and refreshed only when a route exists and the
        // high-winds-along-route setting is on. That refresh is forced, so it overrides any
        // pending run.
        if (context != null && RouteRepository.getInstance().hasRoute() && SettingsPrefs.isHighWindsAlongRoute(context)) {
            setWindMarkersVisible(true);
            requestWindUpdate(true);
        }
    }

    @Override
    public final void notifyCameraChanged() {
        super.notifyCameraChanged();
        // Every camera move re-runs the overlay checks below.
        updateOverlays();
    }

    public final void updateOverlays() {
        Context context = getContext();
        if (context != null) {
            // lastCameraPosition comes from the parent; nothing happens until the first camera
            // position is known.
            CameraPosition cameraPosition = this.lastCameraPosition;
            if (cameraPosition != null) {
                float zoom = cameraPosition.zoom;
                // Queries are only sent at zoom 11 or less, and radar wins: when a radar query is
                // due, snowfall is not checked on the same call.
                if (zoom <= 11.0f) {
                    // Example: radar not loaded and last queried 90 s ago, so 90,000 ≤ 120,000 and
                    // no query is sent; at 150 s one is. Once loaded, radarTtl is the limit, and
                    // the snowfall check uses radarTtl as well.
                    if (this.radarEnabled && (this.radarLoaded && SystemClock.elapsedRealtime() - this.lastRadarQueryTime > WeatherGovJobIntentService.radarTtl || !this.radarLoaded && SystemClock.elapsedRealtime() - this.lastRadarQueryTime > TimeUnit.MINUTES.toMillis(2L))) {
                        // Restamped before enqueueing so later camera moves inside the window do
                        // not repeat the query.
                        this.lastRadarQueryTime = SystemClock.elapsedRealtime();
                        SparseArray jobRequests = WeatherGovJobIntentService.placemarkWeatherCache;
                        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                                UiHelpers.createIntent(applicationContext, WeatherGovJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_radar"));
                    } else if (this.snowfallEnabled && (this.snowfallLoaded && SystemClock.elapsedRealtime() - this.lastSnowfallQueryTime > WeatherGovJobIntentService.radarTtl || !this.snowfallLoaded && SystemClock.elapsedRealtime() - this.lastSnowfallQueryTime > TimeUnit.MINUTES.toMillis(2L))) {
                        this.lastSnowfallQueryTime = SystemClock.elapsedRealtime();
                        SparseArray jobRequests = WeatherGovJobIntentService.placemarkWeatherCache;
                        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
                        Context applicationContext = context.getApplicationContext();
                        JobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                                UiHelpers.createIntent(applicationContext, WeatherGovJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_snowfall"));
                    }
                }
                GroundOverlay groundOverlay = this.radarOverlay;
                if (groundOverlay != null) {
                    // An overlay is shown only at zoom 11 or less while
                    // Application.isNavigating() returns false. Otherwise it is hidden
                    // along with the zoom controls.
                    if (!(zoom > 11.0f) && !Application.isNavigating()) {
                        // When radar is disabled nothing changes here; setRadarEnabled(false) has
                        // already hidden it.
                        if (this.radarEnabled) {
                            // The radar gets more opaque the further the map is zoomed out
                            float transparency = Math.max(0.0f, Math.min(1.0f - (11.0f - zoom) / 5.0f, 0.9f));
                            // Set only on change, to avoid redundant updates on every camera move.
                            if (groundOverlay.getTransparency() != transparency) {
                                groundOverlay.setTransparency(transparency);
                            }
                            if (!groundOverlay.isVisible()) {
                                groundOverlay.setVisible(true);
                                ((MainActivity) this.listener).showBannerIfHidden();
                            }
                        }
                    } else if (groundOverlay.isVisible()) {
                        groundOverlay.setVisible(false);
                        ((MainActivity) this.listener).hideZoomControls();
                    }
                }
                GroundOverlay groundOverlay2 = this.snowfallOverlay;
                if (groundOverlay2 != null) {
                    // Same zoom and navigation rule as radar, but without any transparency change.
                    if (!(zoom > 11.0f) && !Application.isNavigating()) {
                        if (!groundOverlay2.isVisible() && this.snowfallEnabled) {
                            groundOverlay2.setVisible(true);
                            ((MainActivity) this.listener).showBannerIfHidden();
                        }
                    } else if (groundOverlay2.isVisible()) {
                        groundOverlay2.setVisible(false);
                        ((MainActivity) this.listener).hideZoomControls();
                    }
                }
                MarkerCacheHelper markerCollection = this.windMarkers;
                if (!markerCollection.markers.isEmpty()) {
                    Float previousZoom = this.lastZoom;
                    // Skipped when there is no previous zoom or when both the old and new zoom are
                    // below 6.7. For example, 5.0 to 6.0 skips the check, while 6.0 to 7.0 runs
                    // it.
                    if (previousZoom != null && (!(previousZoom < 6.7f) || !(zoom < 6.7f))) {
                        boolean shouldUpdateIcons = isZoomBucketChanged(this.lastZoom, zoom);
                        if (shouldUpdateIcons) {
                            // Every marker gets the same square size, the base size for the zoom
                            // plus 16. A null icon leaves the marker unchanged.
                            int iconSizeForZoom = getIconSizeForZoom(zoom) + 16;
                            for (MapItem mapItem : markerCollection.markers.values()) {
                                Marker marker = mapItem.marker;
                                if (marker != null) {
                                    BitmapDescriptor markerIcon = GpsUtils.getMarkerIcon(context, R.drawable.positionmarker_blue, iconSizeForZoom, iconSizeForZoom, null);
                                    if (markerIcon != null) {
                                        marker.setIcon(markerIcon);
                                    }
                                }
                            }
                        }
                    }
                }
                // Saved last so the check above compares with the previous zoom. It is only
                // updated when a context and camera position exist.
                this.lastZoom = Float.valueOf(zoom);
            }
        }
    }

    /**
     * Unlike updateOverlays, this resizes every wind marker to the current zoom without the bucket
     * check, using the activity as context.
     */
    @Override
    public final void onIconSizeChanged() {
        super.onIconSizeChanged();
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            CameraPosition cameraPosition = this.lastCameraPosition;
            if (cameraPosition != null) {
                int iconSizeForZoom = getIconSizeForZoom(cameraPosition.zoom) + 16;
                for (MapItem mapItem : this.windMarkers.markers.values()) {
                    Marker marker = mapItem.marker;
                    if (marker != null) {
                        BitmapDescriptor markerIcon = GpsUtils.getMarkerIcon(activity, R.drawable.positionmarker_blue, iconSizeForZoom, iconSizeForZoom, null);
                        if (markerIcon != null) {
                            marker.setIcon(markerIcon);
                        }
                    }
                }
            }
        }
    }

    // Other names the callers use for the layer switches above.

    public final void setWeatherLayerVisible(boolean enabled) {
        // Both weather-layer names switch the radar overlay only.
        setRadarEnabled(enabled);
    }

    public final void setWeatherOverlayEnabled(boolean enabled) {
        setRadarEnabled(enabled);
    }

    /**
     * Both snowfall names switch the snowfall overlay only.
     */
    public final void setSnowfallLayerVisible(boolean enabled) {
        setSnowfallEnabled(enabled);
    }

    public final void setSnowfallOverlayEnabled(boolean enabled) {
        setSnowfallEnabled(enabled);
    }

    /**
     * These only show or hide existing wind markers; no query is made.
     */
    public final void setHighWindsLayerVisible(boolean visible) {
        setWindMarkersVisible(visible);
    }

    public final void setHighWindsAlongRoute(boolean visible) {
        setWindMarkersVisible(visible);
    }

    /**
     * The flag is passed on as force, so false still asks for a non-forced wind update.
     */
    public final void refreshHighWinds(boolean force) {
        requestWindUpdate(force);
    }

    public final void refresh(boolean force) {
        requestWindUpdate(force);
    }

    /**
     * setActive(false) deactivates nothing; it asks for a wind update that is dropped while a
     * query is pending or running.
     */
    public final void setActive(boolean force) {
        requestWindUpdate(force);
    }

    /**
     * Toggles only the wind markers, not the radar or snowfall overlays.
     */
    public final void setVisible(boolean visible) {
        setWindMarkersVisible(visible);
    }

    /** The same as refresh: DelayedMapAction's delayed form of turning the along-route winds on. */
    public final void setExpanded(boolean force) {
        // The flag is passed on as force to requestWindUpdate.
        requestWindUpdate(force);
    }
}
