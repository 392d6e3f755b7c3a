/*
 * Listens for GPS status events and, for event 4, counts satellites from the platform GpsStatus
 * and broadcasts the counts as event 21 to receivers in the app's own package. The service's
 * gpsStatus field keeps the last status object so that each query can refill it.
 */
package app.location.service;

import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class GpsStatusListener implements GpsStatus.Listener {
    public final LocationUpdateService service;

    public GpsStatusListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override // android.location.GpsStatus.Listener
    public final void onGpsStatusChanged(int i) {
        LocationUpdateService locationUpdateService = this.service;
        if (i == 4) {
            try {
                LocationManager locationManager = (LocationManager) locationUpdateService.getSystemService("location");
                if (locationManager != null) {
                    // Passing the previous status lets the manager fill that object; the returned
                    // one is stored back for the next call.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(locationUpdateService.gpsStatus);
                    locationUpdateService.gpsStatus = gpsStatus;
                    if (gpsStatus != null) {
                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        int usedInFix = 0;
                        int signal = 0;
                        if (satellites != null) {
                            // A satellite can count in both totals: once if it is used in the fix
                            // and once if its signal-to-noise ratio is positive.
                            for (GpsSatellite gpsSatellite : satellites) {
                                if (gpsSatellite.usedInFix()) {
                                    usedInFix++;
                                }
                                if (gpsSatellite.getSnr() > 0.0f) {
                                    signal++;
                                }
                            }
                        }
                        // Event 21 carries both counts; nothing is sent when the manager or the
                        // status is null.
                        LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(locationUpdateService.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 21).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", usedInFix).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", signal));
                    }
                }
            } catch (SecurityException ignored) {
            }
        }
    }
}
