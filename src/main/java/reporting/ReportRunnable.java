// Delayed report of the ELD duty status picked on the location service's overlay.
package reporting;

import android.location.Location;

import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;

public final class ReportRunnable implements Runnable {
    public final LocationUpdateService service;
    /**
     * Set before the runnable is posted and read only at run time, so a later click before then
     * changes what is reported.
     */
    public int pendingStatus;

    public ReportRunnable(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        LocationUpdateService service = this.service;
        // The status time was stored by the click that queued this report.
        SettingsPrefs.setEldStatus(service, pendingStatus);
        // The current time is only a fallback for a missing stored time.
        long time = GpsUtils.getAppPreferences(service).getLong("ELD_STATUS_TIME", System.currentTimeMillis());
        Location location = service.lastLocation;
        // Without a location fix the record is still inserted, without coordinates.
        if (location != null) {
            TripStatsJobIntentService.enqueueInsertEld(service, location.getLatitude(), location.getLongitude(), time, pendingStatus);
        } else {
            TripStatsJobIntentService.enqueueInsertEld(service, null, null, time, pendingStatus);
        }
        // The panel folds back to the chosen status, as after a tap on the current one.
        service.handler.post(service.retryRunnable);
    }
}
