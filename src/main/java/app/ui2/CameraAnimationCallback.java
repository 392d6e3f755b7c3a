/*
 * Runs the second step of a chained camera animation. When the preceding animation finishes and
 * the activity's map exists, it rotates the map to the stored bearing and starts a 100 ms
 * animation whose callback is a CameraZoomCallback built from the same activity and target. A
 * cancelled animation ends the chain, since onCancel does nothing.
 */
package app.ui2;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;

public final class CameraAnimationCallback implements GoogleMap.CancelableCallback {
    public final MainActivity activity;
    public final float bearing;
    public final LatLng target;

    public CameraAnimationCallback(MainActivity activity, float bearing, LatLng target) {
        this.activity = activity;
        this.bearing = bearing;
        this.target = target;
    }

    @Override
    public final void onFinish() {
        MainActivity activity = this.activity;
        GoogleMap map = activity.googleMap;
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder(position).bearing(bearing).build());
            activity.googleMap.animateCamera(
                    update,
                    100,
                    new CameraZoomCallback(activity, target));
        }
    }

    @Override
    public final void onCancel() {

    }
}
