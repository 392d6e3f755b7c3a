// Takes the last known location that the main screen asks for on resume: it becomes the app's last location and moves the location marker.
package ui;

import android.location.Location;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;

public final class LastLocationListener implements OnSuccessListener<Location> {
    public final int kind;
    public final MainActivity activity;

    public LastLocationListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Location location) {
        // The platform may have no location yet.
        if (location != null) {
            // The fix becomes the app-wide last location before the marker moves to it.
            Application.setLastLocation(location);
            MainActivity.updateLocationMarker(activity, location);
        }
    }
}
