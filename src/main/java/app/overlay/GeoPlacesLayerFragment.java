/*
 * Requests places for the visible map area by sending its bounds to GeoPlacesJobIntentService, and
 * is the lowest of a chain of map-layer fragments that each override the same lifecycle and camera
 * callbacks and then call super. onMapReady stores the map, registers the receiver for the
 * service's local broadcasts and, 2.5 s later, runs a type 0 DelayedAction that marks the layer
 * ready. Camera changes and onResume post refreshTask after 200 ms, and onPause, onMapSettled and
 * onDestroyView cancel it. A query goes out only while the activity is alive, the map is set,
 * ready is true and favoritesEnabled is true.
 */
package app.overlay;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;

import app.broadcast.ServiceResultReceiver;
import tasks.DelayedAction;
import app.map.TruckMapFragment;
import app.map.util.GpsUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GeoPlacesLayerFragment extends TruckMapFragment {
    public GoogleMap placesMap;
    public final Handler placesHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on placesHandler only after the same instance is removed, so at most one refresh
     * waits at a time.
     */
    public final DelayedAction refreshTask = new DelayedAction(this, 1);
    public final ServiceResultReceiver receiver = new ServiceResultReceiver(this, 16);
    /**
     * Reset to false in onDestroyView; queryPlacesInBounds returns early while it is false.
     */
    public boolean ready = false;

    public int normalColor;
    public int selectedColor;
    public Float cachedZoom;
    /**
     * Recomputed on each onResume from two preferences; while false, queries are skipped and the
     * marker cache is emptied.
     */
    public boolean favoritesEnabled = false;
    public final float searchRadius; // meters
    public final MarkerCacheHelper cache = new MarkerCacheHelper();

    public GeoPlacesLayerFragment() {
        final float[] distance = new float[1];
        // The distance from (0, 0) to a point 0.0075° north and east is about 835 m on each axis,
        // so roughly 1,180 m along the diagonal; at the equator a degree of longitude has its full
        // length.
        Location.distanceBetween(0, 0, .0075, .0075, distance);
        searchRadius = distance[0];
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        normalColor = ContextCompat.getColor(context, R.color.dark_goldenrod_alpha);
        selectedColor = ContextCompat.getColor(context, R.color.dark_orange_alpha);
        super.onAttach(context);
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        // Closes the guards of queryPlacesInBounds: ready goes false and placesMap becomes null,
        // so a later call returns at once; the waiting refresh is also cancelled.
        LoaderManager.getInstance(this).destroyLoader(5);
        ready = false;
        placesHandler.removeCallbacks(refreshTask);
        cache.clear();

        if (placesMap != null) {
            placesMap = null;
        }

        // Unregistered only when there is a context, matching onMapReady, which registers only in
        // that case.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(receiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        placesMap = googleMap;
        final Context c = getContext();
        if (c != null) {
            // Registered before the delayed ready action posts, so the receiver is in place before
            // the first query can reply.
            final IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(c).registerReceiver(receiver, filter);

            // type 0 marks the layer as ready before the first query
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 0), 2500);
        }
        // The same map is handed on to TruckMapFragment.
        super.onMapReady(placesMap);
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        placesHandler.removeCallbacks(refreshTask);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            boolean prefsShowFavorites = true;
            try {
                // Defaults to true, and stays true when the stored value is not a boolean and
                // getBoolean throws ClassCastException.
                prefsShowFavorites = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_FAVORITES", true);
            } catch (ClassCastException ignored) {
            }

            // Both preferences must be on. For example, PREFS_SHOW_FAVORITES true with
            // PREFS_MAP_OPTIONS_POIS false leaves favoritesEnabled false, and the cache is cleared
            // below.
            this.favoritesEnabled = prefsShowFavorites && GpsUtils.getAppPreferences(context).getBoolean("PREFS_MAP_OPTIONS_POIS", true);

            if (!this.favoritesEnabled)
                cache.clear();

            placesHandler.removeCallbacks(refreshTask);
            placesHandler.postDelayed(refreshTask, 200);
        }
    }

    @Override
    public void notifyCameraChanged() {
        // Each camera change restarts the 200 ms wait, so changes arriving closer together than
        // that give one refresh, 200 ms after the last one.
        placesHandler.removeCallbacks(refreshTask);
        placesHandler.postDelayed(refreshTask, 200);
        super.notifyCameraChanged();
    }

    @Override
    public void onMapSettled() {
        // Cancels the refresh still waiting from the last camera change; this override does not
        // call super.
        placesHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onIconSizeChanged() {
        this.cache.clear();
    }

    /**
     * Each guard returns silently, so a call made too early or after teardown is a no-op.
     */
    public final void queryPlacesInBounds() {
        if (GpsUtils.isActivityGone(getActivity()))
            return;
        if (placesMap == null)
            return;
        if (!ready)
            return;
        if (!favoritesEnabled)
            return;
        try {
            // getVisibleBounds may give null, and map calls may throw RuntimeRemoteException;
            // either case just skips this refresh.
            final LatLngBounds bounds = getVisibleBounds();
            if (bounds == null)
                return;
            final LatLonBounds br = GpsUtils.toLatLonBounds(bounds);
            final Context c = getContext();
            if (c != null) {
                // The intent and the enqueued work use the application context, so neither refers
                // to the fragment's activity.
                final Context applicationContext = c.getApplicationContext();
                final Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_in_bounds");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds",
                        br);
                // A fixed job id: JobIntentService runs all work queued under one id in the same
                // job, one item at a time.
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
            }
        } catch (RuntimeRemoteException ignored) { }
    }
}
