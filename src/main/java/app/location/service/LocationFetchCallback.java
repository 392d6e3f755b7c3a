/*
 * Listener for a one-time location task: a successful result goes to the service's location
 * handling, and a failure is reported to local receivers.
 */
package app.location.service;

import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class LocationFetchCallback implements OnFailureListener, OnSuccessListener {
    public final LocationUpdateService service;

    public LocationFetchCallback(LocationUpdateService service) {
        this.service = service;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception e) {
        boolean z = LocationUpdateService.isRunning;
        LocationUpdateService locationUpdateService = this.service;
        // Event 17 with stats code -1 and the exception's message, which may be null, is sent only
        // within the app's package.
        LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(locationUpdateService.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 17).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", -1).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", e.getMessage()));
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // The task result is cast to Location; a null result means no location was returned, and
        // it is ignored.
        Location location = (Location) obj;
        boolean z = LocationUpdateService.isRunning;
        LocationUpdateService locationUpdateService = this.service;
        if (location != null) {
            locationUpdateService.onLocationChanged(location);
        }
    }
}
