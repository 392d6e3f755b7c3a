/*
 * Fused location callback that forwards only the newest fix of each result to the service; a
 * result with no location is skipped.
 */
package app.location.service;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class LocationUpdateCallback extends LocationCallback {
    public final LocationUpdateService service;

    public LocationUpdateCallback(LocationUpdateService service) {
        this.service = service;
    }

    @Override // com.google.android.gms.location.LocationCallback
    public final void onLocationResult(LocationResult locationResult) {
        // Earlier fixes in a batched result are not forwarded.
        Location lastLocation = locationResult.getLastLocation();
        if (lastLocation != null) {
            this.service.onLocationChanged(lastLocation);
        }
    }
}
