/*
 * Adds a layer between PoiLayerFragment and MapShapesLayerFragment. queryRoadClosures sends the
 * visible bounds to TrafficPointJobIntentService, and a tap on a marker held in closureCache asks
 * that service about that item's id. It uses the same readiness and debounce scheme as the other
 * layers: onMapReady registers closureReceiver and, after 2.5 s, posts a type 0
 * TrafficPointRefreshTask that sets closuresReady. Camera changes and onResume post
 * closureRefreshTask after 200 ms, and onPause, onMapSettled and onDestroyView cancel it.
 * closuresEnabled follows a preference read on every resume.
 */
package app.overlay;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import app.broadcast.ServiceResultReceiver;
import app.map.MapPoint;
import app.map.util.MapItem;
import app.map.util.GpsUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;

import app.common.UiHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TrafficPointLayerFragment extends PoiLayerFragment {
    public GoogleMap closureMap;
    public final Handler closureHandler = new Handler(Looper.getMainLooper());
    public final ServiceResultReceiver closureReceiver = new ServiceResultReceiver(this, 19);
    /**
     * Type 1 only calls queryRoadClosures, without touching closuresReady.
     */
    public final TrafficPointRefreshTask closureRefreshTask = new TrafficPointRefreshTask(this, 1);
    /**
     * Set by the delayed type 0 task and reset in onDestroyView; queryRoadClosures returns early
     * while it is false.
     */
    public boolean closuresReady = false;
    /**
     * Stays false until the first onResume reads the preference.
     */
    public boolean closuresEnabled = false;
    public final MarkerCacheHelper closureCache = new MarkerCacheHelper();

    /**
     * Every guard returns silently, so early calls and calls after teardown are no-ops.
     */
    public final void queryRoadClosures() {
        if (GpsUtils.isActivityGone(getActivity()))
            return;
        if (closureMap == null)
            return;
        if (!closuresReady)
            return;
        if (!closuresEnabled)
            return;

        // A null bounds value or a RuntimeRemoteException from the map skips this refresh.
        try {
            final LatLngBounds bounds = getVisibleBounds();
            if (bounds == null)
                return;
            final LatLonBounds br = GpsUtils.toLatLonBounds(bounds);
            final Context c = getContext();
            if (c != null) {
                TrafficPointJobIntentService.startQueryInBounds(
                        c, br);
            }
        } catch (RuntimeRemoteException ignored) {
        }
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        // closuresReady goes false and closureMap becomes null, so queryRoadClosures returns early
        // from now on.
        closuresReady = false;
        closureHandler.removeCallbacks(closureRefreshTask);
        closureCache.clear();

        if (closureMap != null) {
            closureMap = null;
        }

        // Unregistered only with a context, matching onMapReady.
        final Context c = getContext();
        if (c != null) {
            LocalBroadcastManager.getInstance(c)
                    .unregisterReceiver(closureReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        closureMap = googleMap;
        final Context c = getContext();
        if (c != null) {
            final IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service");
            LocalBroadcastManager.getInstance(c).registerReceiver(closureReceiver, filter);

            // This ready task is posted on its own new Handler, not on closureHandler.
            new Handler(Looper.getMainLooper()).postDelayed(new TrafficPointRefreshTask(this, 0), 2500);
        }
        // Passing the map on lets PoiLayerFragment and GeoPlacesLayerFragment store it and
        // register their receivers.
        super.onMapReady(closureMap);
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        closureHandler.removeCallbacks(closureRefreshTask);
    }

    @CallSuper
    @Override
    public void onResume() {
        // super.onResume runs the POI and places resume steps first. An early return in
        // PoiLayerFragment ends only its own body, so the code below still runs.
        super.onResume();
        Context c = getContext();
        if (c != null) {
            boolean prefsShowRoadClosures = true;
            try {
                // Defaults to true, and stays true when the stored value is not a boolean and
                // getBoolean throws ClassCastException.
                prefsShowRoadClosures = GpsUtils.getAppPreferences(c).getBoolean("PREFS_SHOW_ROAD_CLOSURES", true);
            } catch (ClassCastException ignored) {
            }
            this.closuresEnabled = prefsShowRoadClosures;

            // Turning the preference off empties the cached closure markers at once; queries stop
            // through the guard in queryRoadClosures.
            if (!this.closuresEnabled)
                closureCache.clear();

            // Drops any waiting refresh and schedules a new one 200 ms out.
            closureHandler.removeCallbacks(closureRefreshTask);
            closureHandler.postDelayed(closureRefreshTask, 200);
        }
    }

    @Override
    public void notifyCameraChanged() {
        // Restarts this layer's 200 ms wait; super then restarts the POI and places timers.
        closureHandler.removeCallbacks(closureRefreshTask);
        closureHandler.postDelayed(closureRefreshTask, 200);
        super.notifyCameraChanged();
    }

    @Override
    public void onMapSettled() {
        // Cancels the waiting closure refresh, then passes the settle on to PoiLayerFragment.
        closureHandler.removeCallbacks(closureRefreshTask);
        super.onMapSettled();
    }

    @Override
    public final boolean onMarkerTapped(Marker marker) {
        final String markerId = marker.getId();
        MapItem mapItem = closureCache.getMarker(markerId);
        if (mapItem != null) {
            final Context c = getContext();
            if (c != null) {
                final MapPoint point = mapItem.asPlace();
                if (point != null) {
                    Long poiId = point.id;
                    if (poiId != null) {
                        final Context applicationContext = c.getApplicationContext();
                        final Intent intent = UiHelpers.createIntent(applicationContext, TrafficPointJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.bundle",
                                GpsUtils.createBundle(poiId,
                                "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_poiid"));
                        // A fixed job id, so all traffic-point work shares one JobIntentService
                        // job and runs in order.
                        JobIntentService.enqueueWork(applicationContext, TrafficPointJobIntentService.class, 2147480647, intent);
                    }
                }
            }
            return true;
        }
        return super.onMarkerTapped(marker);
    }

    @Override
    public void onIconSizeChanged() {
        // super empties the POI and places caches before this layer's own cache is emptied.
        super.onIconSizeChanged();
        closureCache.clear();
    }
}
