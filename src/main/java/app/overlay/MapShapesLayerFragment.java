/*
 * Manages shapes on the map for the visible area. refreshShapes sends the view's bounds to
 * MapShapesJobIntentService, and cached markers and polylines are held in shapeCache,
 * restrictionCache and shapesById. It sits above TrafficPointLayerFragment and uses the same
 * scheme as the layers below: onMapReady registers shapeReceiver and, after 2.5 s, runs a type 1
 * MapShapesRefreshTask that sets shapesReady. Camera changes and onResume post shapeRefreshTask
 * after 200 ms, and onPause, onMapSettled and onDestroyView cancel it. selectShape and
 * deselectShape restyle one polyline at a time, and the selected polyline's points are carried
 * through the saved-instance bundle.
 */
package app.overlay;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.broadcast.ServiceResultReceiver;
import app.map.MapPoint;
import app.map.util.MapItem;
import app.map.util.GpsUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;

import androidx.core.content.ContextCompat;

import app.common.UiHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MapShapesLayerFragment extends TrafficPointLayerFragment {
    public GoogleMap shapeMap;
    public final Handler shapeHandler = new Handler(Looper.getMainLooper());
    /**
     * The debounced refresh; type 0 only calls refreshShapes.
     */
    public final MapShapesRefreshTask shapeRefreshTask = new MapShapesRefreshTask(this, 0);
    public final ServiceResultReceiver shapeReceiver = new ServiceResultReceiver(this, 17);

    /**
     * Marker id of the highlighted shape, or null. At most one shape is highlighted, because
     * selectShape deselects the previous one first.
     */
    public String selectedId = null;
    /**
     * While true, the next refresh sends a delete_circles request instead of a bounds query, then
     * clears the flag.
     */
    public boolean showShapes = Application.claimFirstRun();
    public boolean shapesReady = false;

    public final MarkerCacheHelper shapeCache = new MarkerCacheHelper();
    public final MarkerCacheHelper restrictionCache = new MarkerCacheHelper();
    public final HashMap shapesById = new HashMap();
    private static final String KEY_POLYLINE_POINTS = "com.albetia.smarttruckroute4.au.map_layers.mapshapeslayermapfragment.key_polyline_points";
    /**
     * Points restored in onViewCreated; null when none were saved or none could be parsed.
     */
    public ArrayList<LatLng> polylinePoints;

    /**
     * Sends a delete_circle request with the shape's place id. Whenever the marker was cached, it
     * is then dropped from shapeCache, even if there was no place or no id to send.
     */
    public final void deleteShape(final Context context, final String markerId) {
        final Long id;
        final MapItem mapItem = shapeCache.getMarker(markerId);
        if (mapItem != null) {
            MapPoint m = mapItem.asPlace();
            if (m != null) {
                id = m.id;
                if (id != null) {
                    final Context applicationContext = context.getApplicationContext();
                    final Intent intent = UiHelpers.createIntent(applicationContext, MapShapesJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_circle");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.bundle",
                            GpsUtils.createBundle(id,
                            "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_id"));
                    JobIntentService.enqueueWork(applicationContext, MapShapesJobIntentService.class, 2147473647, intent);
                }
            }
            shapeCache.removeMarker(mapItem);
        }
    }

    /**
     * Looks in shapeCache first and falls back to restrictionCache only when the id is absent
     * there. An item found in shapeCache that is not of kind 20000002 gives null without trying
     * the other cache.
     */
    public final Restriction getRestriction(final String markerId) {
        MapItem item = shapeCache.getMarker(markerId);
        MapPoint m;
        if (item != null) {
            m = item.asPlace();
            if (m != null && m.kind == 20000002) {
                return m.restriction;
            }
        } else {
            item = restrictionCache.getMarker(markerId);
            if (item != null) {
                m = item.asPlace();
                if (m != null && m.kind == 20000002) {
                    return m.restriction;
                }
            }
        }
        return null;
    }

    public final void selectShape(final String markerId) {
        if (selectedId != null) {
            deselectShape();
        }

        final MapItem item = shapeCache.getMarker(markerId);
        if (item != null) {
            final MapPoint m = item.asPlace();
            if (m != null && m.kind == 20000002) {
                final FragmentActivity c = getActivity();
                if (!GpsUtils.isActivityGone(c)) {
                    final Polyline line = item.polyline;
                    // Widths are scaled by density: at a density of 2.0 the selected line is 20 px
                    // wide, against 6 px after deselectShape. Z-index 10 lifts it above lines
                    // restyled by deselectShape, which get 6.
                    line.setWidth(GpsUtils.getDensity(c) * 10.0F);
                    line.setColor(ContextCompat.getColor(c, R.color.polyline_selected));
                    line.setZIndex(10.0F);
                }
            }
        }

        // Recorded even when the marker is not cached or is not a shape, so a later deselectShape
        // still clears it.
        selectedId = markerId;
    }

    public final void deselectShape() {
        if (selectedId == null)
            return;

        // If the marker has left the cache, only selectedId is cleared.
        final MapItem item = shapeCache.getMarker(selectedId);
        if (item != null) {
            final MapPoint m = item.asPlace();
            if (m != null && m.kind == 20000002) {
                final FragmentActivity c = getActivity();
                if (!GpsUtils.isActivityGone(c)) {
                    final Polyline line = item.polyline;
                    line.setWidth(GpsUtils.getDensity(c) * 3.0F);
                    line.setColor(ContextCompat.getColor(c, R.color.polyline_selected_alt));
                    line.setZIndex(6.0F);
                }
            }
        }

        selectedId = null;
    }

    /** Turning the traffic layer on clears the shapes (clearAll); turning it off redraws them. */
    public final void onTrafficEnabled() {
        clearAll();
    }

    public final void clearAll() {
        // shapeCache is pruned by removeByType for kind 20000002 rather than cleared, while
        // restrictionCache and shapesById are emptied fully.
        shapeCache.removeByType(20000002, -1);
        restrictionCache.clear();
        shapesById.clear();
    }

    /**
     * Same guards as the other layers, so calls made before the delayed ready task runs, or after
     * teardown, do nothing.
     */
    public final void refreshShapes() {
        final FragmentActivity c = getActivity();
        if (GpsUtils.isActivityGone(c))
            return;
        if (shapeMap == null)
            return;
        if (!shapesReady)
            return;

        // Sends delete_circles under the same job id as delete_circle, then returns without a
        // query. Clearing the flag makes the next refresh, such as the next camera change, query
        // the bounds.
        if (showShapes) {
            final Context applicationContext = c.getApplicationContext();
            JobIntentService.enqueueWork(applicationContext, MapShapesJobIntentService.class, 2147473647,
                    UiHelpers.createIntent(applicationContext, MapShapesJobIntentService.class,
                    "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_circles"));
            showShapes = false;
            return;
        }

        // A null bounds value or a RuntimeRemoteException from the map skips this refresh.
        try {
            final LatLngBounds bounds = getVisibleBounds();
            if (bounds == null)
                return;
            final LatLonBounds br = GpsUtils.toLatLonBounds(bounds);
            MapShapesJobIntentService.enqueueQueryInBounds(c, br);
        } catch (RuntimeRemoteException ignored) {
        }
    }

    /** New restrictions arrived: the shapes in view are queried again (refreshShapes). */
    public final void update() {
        refreshShapes();
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        // shapesReady goes false here and shapeMap becomes null below; either one alone makes
        // refreshShapes return at once.
        shapesReady = false;

        shapeHandler.removeCallbacks(shapeRefreshTask);
        shapeCache.clear();
        restrictionCache.clear();
        shapesById.clear();

        if (shapeMap != null) {
            shapeMap = null;
        }

        // Unregistered only with a context, as onMapReady registers only with one.
        final Context c = getContext();
        if (c != null) {
            LocalBroadcastManager.getInstance(c)
                    .unregisterReceiver(shapeReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        shapeMap = googleMap;
        final Context c = getContext();
        if (c != null) {
            final IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service");
            // Registered before the delayed ready task, so replies to the first query find the
            // receiver.
            LocalBroadcastManager.getInstance(c).registerReceiver(shapeReceiver, filter);

            // Type 1 sets shapesReady before the first refresh, while shapeRefreshTask (type 0) only
            // refreshes.
            new Handler(Looper.getMainLooper()).postDelayed(new MapShapesRefreshTask(this, 1), 2500);
        }
        // Passing the map to TrafficPointLayerFragment.onMapReady lets each lower layer store it
        // and register its own receiver.
        super.onMapReady(shapeMap);
    }

    @CallSuper
    @Override
    public final void onPause() {
        super.onPause();
        shapeHandler.removeCallbacks(shapeRefreshTask);
    }

    @CallSuper
    @Override
    public final void onResume() {
        super.onResume();
        shapeHandler.removeCallbacks(shapeRefreshTask);
        // Restarts the 200 ms debounce, so returning to the screen refreshes the shapes in view.
        shapeHandler.postDelayed(shapeRefreshTask, 200);
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the highlighted shape's polyline, as the GpsUtils.toLatLon forms of its
        // points joined with '|'. Nothing is written when no shape is selected, its marker is no
        // longer cached, or it has no points.
        final String markerId = selectedId;
        if (markerId != null) {
            final MapItem mapItem = shapeCache.getMarker(markerId);
            if (mapItem != null) {
                final MapPoint m = mapItem.asPlace();
                if (m != null && m.kind == 20000002) {
                    final List<LatLng> points = mapItem.polyline.getPoints();

                    final StringBuilder b = new StringBuilder();
                    for (final LatLng p : points) {
                        if (b.length() > 0) {
                            b.append("|");
                        }
                        b.append("");
                        b.append(GpsUtils.toLatLon(p));
                    }

                    if (b.length() > 0) {
                        outState.putString(KEY_POLYLINE_POINTS, b.toString());
                    }
                }
            }
        }
    }

    @CallSuper
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            final String polylinePointsObj = savedInstanceState.getString(KEY_POLYLINE_POINTS);
            if (polylinePointsObj != null) {
                final String[] parts = polylinePointsObj.split("\\|");
                // A saved string with a single point gives one part and is not restored; only two
                // or more parts are parsed.
                if (parts.length > 1) {
                    polylinePoints = new ArrayList<>(parts.length);
                    for (final String s : parts) {
                        // Each part must split into exactly two numbers on ','. A part with a bad
                        // latitude or longitude is skipped, so '1.5,2.5|x,4.0' keeps only (1.5,
                        // 2.5).
                        final String[] latLon = s.split(",");
                        if (latLon.length == 2) {
                            double latitude = 0, longitude = 0;
                            boolean success = false;
                            try {
                                latitude = Double.parseDouble(latLon[0]);
                                success = true;
                            } catch (NumberFormatException ignored) {
                            }
                            if (success) {
                                try {
                                    longitude = Double.parseDouble(latLon[1]);
                                } catch (NumberFormatException ignored) {
                                    success = false;
                                }
                                if (success) {
                                    polylinePoints.add(new LatLng(latitude, longitude));
                                }
                            }
                        }
                    }
                    // Null rather than an empty list when every part failed.
                    if (polylinePoints.isEmpty()) {
                        polylinePoints = null;
                    }
                }
            }
        }
    }

    @Override
    public void notifyCameraChanged() {
        // Restarts this layer's 200 ms wait; super then lets each lower layer restart its own.
        shapeHandler.removeCallbacks(shapeRefreshTask);
        shapeHandler.postDelayed(shapeRefreshTask, 200);
        super.notifyCameraChanged();
    }

    @Override
    public final void onMapSettled() {
        // Cancels the waiting shape refresh, then lets the lower layers handle the settle.
        shapeHandler.removeCallbacks(shapeRefreshTask);
        super.onMapSettled();
    }
}
