/*
 * Shows one row of the nearby-places list and, on a tap, frames the map around the trip's end
 * point and the tapped place. The click gets the row's Bundle from the panel's nearby adapter and
 * takes a GeoPlace from it. It fits both points into the map with 48 dp of padding and animates
 * for 100 ms. A CameraAnimationCallback then turns the map to the bearing from the end point to
 * the place. If the panel, bundle, place, point, trip, end point or map is missing, the click
 * returns with no effect.
 */
package app.ui2;

import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;
import app.route.RouteLeg;

public final class GeoPlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final NavPanelFragment panel;
    public final View rowView;
    public final TextView nameText;
    public final TextView addressText;
    public final ImageView iconView;
    public final TextView distanceText;

    /**
     * The click listener is set on the R.id.item_pois child, not on itemView itself.
     */
    public GeoPlaceViewHolder(View itemView, NavPanelFragment panel) {
        super(itemView);
        this.panel = panel;
        rowView = itemView.findViewById(R.id.item_pois);
        rowView.setOnClickListener(this);
        nameText = itemView.findViewById(R.id.poi_name);
        addressText = itemView.findViewById(R.id.poi_value);
        iconView = itemView.findViewById(R.id.poi_icon);
        distanceText = itemView.findViewById(R.id.poi_distance);
    }

    @Override
    public final void onClick(View view) {
        NavPanelFragment panel = this.panel;
        if (panel != null) {
            // getAdapterPosition returns -1 (NO_POSITION) while a layout is pending; the range
            // check below turns that into a null bundle.
            int index = getAdapterPosition();
            NavPlaceAdapter adapter = panel.nearbyAdapter;
            Bundle bundle = adapter.places != null && index >= 0 && index < adapter.places.size() ?
                    (Bundle) adapter.places.get(index) : null;
            if (bundle == null) {
                return;
            }
            GeoPlace place = (GeoPlace) GpsUtils.getParcelableFromBundle(
                    bundle,
                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                    GeoPlace.class);
            if (place == null || place.point == null) {
                return;
            }
            RouteLeg tripInfo = panel.tripInfo;
            if (tripInfo != null) {
                // The panel's listener is cast to MainActivity, so any other listener type throws
                // ClassCastException here.
                MainActivity activity = (MainActivity) panel.listener;
                activity.getClass();
                LatLon end = tripInfo.endPoint;
                if (end != null && activity.googleMap != null) {
                    activity.setMapPanelHidden(false);
                    activity.lastZoom = -1.0F;
                    LatLng endLatLng = GpsUtils.toLatLng(end);
                    LatLon placeCoord = place.latLon;
                    LatLng placeLatLng = GpsUtils.toLatLng(placeCoord);
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(endLatLng)
                            .include(placeLatLng)
                            .build();
                    // distanceBetween puts the distance in metres in results[0] and the initial
                    // bearing from the end point toward the place in results[1]; only the bearing
                    // is used.
                    float[] results = new float[2];
                    Location.distanceBetween(
                            end.latitude,
                            end.longitude,
                            placeCoord.latitude,
                            placeCoord.longitude,
                            results);
                    // Converts 48 dp to pixels, for example round(2.0 × 48) = 96 px on a screen
                    // with a density of 2.0.
                    int padding = Math.round(activity.getResources().getDisplayMetrics().density * 48.0F);
                    CameraUpdate cameraUpdate;
                    try {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    } catch (IllegalStateException e) {
                        // map layout not measured yet, fall back to the display size
                        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                        // The full display width and height are used in place of the map's
                        // measured size, which the two-argument overload needed but did not have.
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                                bounds,
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels,
                                padding);
                    }
                    try {
                        // If animateCamera throws IllegalStateException, it is ignored and the tap
                        // has no visible effect.
                        activity.googleMap.animateCamera(
                                cameraUpdate,
                                100,
                                new CameraAnimationCallback(activity, results[1], placeLatLng));
                    } catch (IllegalStateException ignored) {}
                }
            }
        }
    }
}
