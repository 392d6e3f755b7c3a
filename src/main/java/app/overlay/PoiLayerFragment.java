/*
 * Adds a layer on top of GeoPlacesLayerFragment that sends the visible bounds and the current zoom
 * to PoiJobIntentService; a tap on a marker held in poiCache asks the same service about that
 * item's id. onMapReady reads poisEnabled, registers poiReceiver and, after 2.5 s, posts a type 0
 * PoiRefreshTask that sets poiReady; camera changes post poiRefreshTask after 200 ms. Unlike the
 * other layers, onResume queries at once instead of posting the task. During navigation,
 * onMapSettled can schedule a refresh, at most once per 10 s, rather than only cancelling one.
 */
package app.overlay;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.broadcast.ServiceResultReceiver;
import app.map.MapPoint;
import app.map.util.MapItem;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PoiLayerFragment extends GeoPlacesLayerFragment {
    public GoogleMap poiMap;
    public final Handler poiHandler = new Handler(Looper.getMainLooper());
    public final ServiceResultReceiver poiReceiver = new ServiceResultReceiver(this, 18);
    /**
     * Type 1 only calls queryPois; the ready flag is set by the separate type 0 task posted in
     * onMapReady.
     */
    public final PoiRefreshTask poiRefreshTask = new PoiRefreshTask(this, 1);
    public boolean poiReady = false;
    public Float poiZoom;
    public final MarkerCacheHelper poiCache = new MarkerCacheHelper();

    /**
     * elapsedRealtime of the last refresh that onMapSettled scheduled; it starts at 0.
     */
    public long lastRefreshTime;
    /**
     * Refreshed from SettingsPrefs.isSmoothMap in onMapReady and onResume; here it only affects
     * onMapSettled, not queryPois.
     */
    public boolean poisEnabled;

    @CallSuper
    @Override
    public void onDestroyView() {
        // poiReady goes false and poiMap becomes null, so queryPois and onResume return early from
        // now on.
        poiReady = false;
        poiHandler.removeCallbacks(poiRefreshTask);
        poiCache.clear();

        if (poiMap != null) {
            poiMap = null;
        }

        final Context c = getContext();
        if (c != null) {
            LocalBroadcastManager.getInstance(c)
                    .unregisterReceiver(poiReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        poiMap = googleMap;
        // requireContext throws IllegalStateException when the fragment is detached, whereas the
        // other layers skip registration when there is no context.
        final Context c = requireContext();
        this.poisEnabled = SettingsPrefs.isSmoothMap(c);
        final IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
        LocalBroadcastManager.getInstance(c).registerReceiver(poiReceiver, filter);
        // The delayed type 0 task sets poiReady and runs the first query after 2.5 s.
        new Handler(Looper.getMainLooper()).postDelayed(new PoiRefreshTask(this, 0), 2500);
        // Passing the map to GeoPlacesLayerFragment lets it store the map and register its own
        // receiver.
        super.onMapReady(poiMap);
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        poiHandler.removeCallbacks(poiRefreshTask);
    }

    @CallSuper
    @Override
    public void onResume() {
        // Queries right away, with the last argument true, instead of using the debounced
        // poiRefreshTask. It is skipped until the map, the camera position and the ready flag all
        // exist.
        super.onResume();
        final Context c = requireContext();
        this.poisEnabled = SettingsPrefs.isSmoothMap(c);
        // requireActivity throws when the fragment is detached, so the isActivityGone check here
        // only handles an activity that is finishing or destroyed.
        final FragmentActivity a = requireActivity();
        if (GpsUtils.isActivityGone(a))
            return;
        if (poiMap == null)
            return;
        if (lastCameraPosition == null)
            return;
        if (!poiReady)
            return;
        final LatLngBounds bounds = getVisibleBounds();
        if (bounds == null)
            return;
        final LatLonBounds b2 = GpsUtils.toLatLonBounds(bounds);
        PoiJobIntentService.startQueryInBounds(
                a,
                b2,
                lastCameraPosition.zoom,
                true);
    }

    @Override
    public void notifyCameraChanged() {
        poiHandler.removeCallbacks(poiRefreshTask);
        // Restarts this layer's 200 ms wait; super then lets GeoPlacesLayerFragment restart its
        // own.
        poiHandler.postDelayed(poiRefreshTask, 200);
        super.notifyCameraChanged();
    }

    @Override
    public void onMapSettled() {
        // Needs both the setting and navigation. Measured from a refresh at time T, a settle at
        // T+4 s schedules nothing, while one at T+12 s posts a refresh and moves lastRefreshTime.
        // In every other case the waiting refresh is cancelled.
        if (poisEnabled && Application.isNavigating()) {
            final long ts = SystemClock.elapsedRealtime();
            if (ts - lastRefreshTime > 10_000) {
                lastRefreshTime = SystemClock.elapsedRealtime();
                poiHandler.postDelayed(poiRefreshTask, 200);
            }
        } else {
            poiHandler.removeCallbacks(poiRefreshTask);
        }
        super.onMapSettled();
    }

    @Override
    public boolean onMarkerTapped(Marker marker) {
        // A marker found in poiCache consumes the tap by returning true, even when no context or
        // id lets a query go out; other markers are passed to super.
        final String markerId = marker.getId();
        final MapItem mapItem = poiCache.getMarker(markerId);
        if (mapItem != null) {
            final Context c = getContext();
            if (c != null) {
                final MapPoint point = mapItem.asPlace();
                if (point != null) {
                    Long poiId = point.id;
                    if (poiId != null) {
                        PoiJobIntentService.startQueryPoi(
                                c, poiId, false);
                    }
                }
            }
            return true;
        }
        return super.onMarkerTapped(marker);
    }

    @Override
    public void onIconSizeChanged() {
        // super empties the places cache first, then this layer's cache is emptied.
        super.onIconSizeChanged();
        poiCache.clear();
    }

    /**
     * Unlike onResume, this is the path the debounced and ready tasks take, and it passes false as
     * the last argument. It does not check poisEnabled.
     */
    public final void queryPois() {
        FragmentActivity a = getActivity();
        if (GpsUtils.isActivityGone(a))
            return;
        if (poiMap == null)
            return;
        if (lastCameraPosition == null)
            return;
        if (!poiReady)
            return;

        final LatLngBounds bounds = getVisibleBounds();
        if (bounds == null)
            return;
        final LatLonBounds b2 = GpsUtils.toLatLonBounds(bounds);
        PoiJobIntentService.startQueryInBounds(
                a,
                b2,
                lastCameraPosition.zoom,
                false);
    }
}
