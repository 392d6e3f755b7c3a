// Satellite status callback of the location service (API 24+): broadcasts satellite counts as event 21.
package app.location.service;

import android.content.Intent;
import android.location.GnssStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

/**
 * Each callback recounts from the status snapshot, so every broadcast carries full totals rather
 * than changes since the last one.
 */
public final class GnssStatusCallback extends GnssStatus.Callback {
    public final LocationUpdateService service;

    public GnssStatusCallback(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        LocationUpdateService locationUpdateService = this.service;
        int usedInFix = 0;
        int signal = 0;
        // Example: 9 satellites listed, 5 of them with a nonzero C/N0 and 3 of those used in the
        // fix, gives 3 for has_fix and 5 for has_signal.
        for (int i = 0, count = status.getSatelliteCount(); i < count; i++) {
            if (status.usedInFix(i)) {
                usedInFix++;
            }
            // Counted as in GpsStatusListener: any satellite heard above zero.
            if (status.getCn0DbHz(i) > 0.0f) {
                signal++;
            }
        }
        // LocalBroadcastManager delivers only inside this app's process. Receivers tell this
        // message apart by event extra 21 and read both counts as ints. An empty satellite list
        // still broadcasts, with both counts 0.
        LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(locationUpdateService.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 21).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", usedInFix).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", signal));
    }
}
