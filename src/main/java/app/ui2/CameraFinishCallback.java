/*
 * When a map camera animation finishes, this turns the camera so its bearing points from the route
 * leg's end point toward the leg's tail placemark. The new bearing is animated over 100 ms, and
 * CameraZoomCallback takes over with the tail placemark's position once that animation ends.
 * Nothing happens if the map, the end point or the tail placemark is null, and onCancel does
 * nothing.
 */
package app.ui2;

import android.location.Location;

import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteLeg;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;

public final class CameraFinishCallback implements GoogleMap.CancelableCallback {

    public final MainActivity activity;
    public final RouteLeg routeState;

    public CameraFinishCallback(MainActivity activity, RouteLeg routeState) {
        this.activity = activity;
        this.routeState = routeState;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
        MainActivity activity;
        GoogleMap googleMap = (activity = this.activity).googleMap;
        if (googleMap != null) {
            RouteLeg routeState = this.routeState;
            LatLon endPoint = routeState.endPoint;
            if (endPoint != null) {
                Placemark tail = routeState.tailPlacemark;
                if (tail != null) {
                    // Location.distanceBetween fills index 0 with the distance in metres and index
                    // 1 with the initial bearing in degrees. A two-element array is enough because
                    // only the bearing is used.
                    float[] results = new float[2];
                    Location.distanceBetween(endPoint.latitude, endPoint.longitude,
                            tail.position.latitude, tail.position.longitude, results);
                    // Builds the new position from the current camera, so target, zoom and tilt
                    // stay as they are and only the bearing changes.
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder(
                                    activity.googleMap.getCameraPosition()).
                                    bearing(results[1]).
                                    build());
                    // The 100 ms bearing animation chains into CameraZoomCallback, which gets the
                    // tail placemark position converted to a LatLng.
                    activity.googleMap.animateCamera(update, 100, new CameraZoomCallback(activity,
                            GpsUtils.toLatLng(routeState.tailPlacemark.position)));
                }
            }
        }
    }
}
