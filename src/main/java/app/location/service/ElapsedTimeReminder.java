/*
 * Driving-time reminder that runs on the service's handler and reposts the service's
 * tripStatsRunnable, which is the reminder OverlayBinder starts, so it keeps running about once an
 * hour. OverlayBinder sets lastSpokenAt to the ELD start time before posting it.
 */
package app.location.service;

import android.widget.Toast;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.settings.SettingsPrefs;

import java.util.concurrent.TimeUnit;

public final class ElapsedTimeReminder implements Runnable {
    public final long intervalMillis;
    public long lastSpokenAt;
    public final LocationUpdateService service;

    public ElapsedTimeReminder(LocationUpdateService locationUpdateService) {
        TimeUnit timeUnit = TimeUnit.MINUTES;
        this.service = locationUpdateService;
        // Fixed at 60 minutes; it is also the delay used after a due run.
        this.intervalMillis = timeUnit.toMillis(60L);
        this.lastSpokenAt = 0L;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String quantityString;
        // Measured from lastSpokenAt, which this method never changes, so the count keeps growing
        // from the start time.
        long elapsedMillis = System.currentTimeMillis() - this.lastSpokenAt;
        long millis = this.intervalMillis;
        LocationUpdateService locationUpdateService = this.service;
        if (elapsedMillis < millis) {
            // Not yet due: wait only for the rest, e.g. 20 minutes elapsed gives a 40-minute
            // delay.
            millis -= elapsedMillis;
        } else {
            // Spoken only for ELD status 2; at 125 minutes elapsed, hours is 2 and the next run
            // comes 60 minutes later.
            if (SettingsPrefs.getEldStatus(locationUpdateService) != 2) {
                quantityString = null;
            } else {
                int hours = Long.valueOf(TimeUnit.MILLISECONDS.toHours(elapsedMillis)).intValue();
                quantityString = locationUpdateService.getResources().getQuantityString(R.plurals.time_behind_wheel_announcement, hours, Integer.valueOf(hours));
            }
            if (quantityString != null) {
                TextToSpeechService.speakText(locationUpdateService, 1, quantityString);
                Toast.makeText(locationUpdateService, quantityString, 1).show();
            }
        }
        locationUpdateService.handler.postDelayed(locationUpdateService.tripStatsRunnable, millis);
    }
}
