/*
 * Asks the driver, once stopped, whether the entrance of pendingPlace was correct. The task is a
 * Runnable that re-posts itself on the activity's handler every minute until the last fix is
 * recent and the speed is low enough. It then shows a Yes/No/Ignore dialog wired to
 * EntranceSurveyClickListener, stores the time under PREFS_LAST_ENTRANCE_SURVEY and clears
 * pendingPlace. While pendingPlace is null, run returns at once.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.text.style.StyleSpan;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import app.map.util.GpsUtils;
import app.route.RouteRepository;

import java.util.concurrent.TimeUnit;

public final class EntranceSurveyTask implements Runnable {
    public final MainActivity activity;
    public final long delayMillis;
    /**
     * The place to ask about; setting it to null stops the re-posting, which happens once the
     * question is shown or when the route ends elsewhere.
     */
    public GeoPlace pendingPlace;

    public EntranceSurveyTask(MainActivity activity) {
        this.activity = activity;
        this.delayMillis = TimeUnit.MINUTES.toMillis(1L);
    }

    @Override
    public void run() {
        GeoPlace place = this.pendingPlace;
        if (place == null) {
            return;
        }
        MainActivity activity = this.activity;
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        Location loc;
        Route route = RouteRepository.getInstance2().getRoute();
        // With no current route the survey still goes ahead; only a route that ends at a different
        // place drops the pending place.
        if (route != null && !route.end.equals(place)) {
            this.pendingPlace = null;
            return;
        }
        // ask only once stopped: speed in mph (m/s * 2.23694) at most 3
        if ((loc = Application.getLastLocation()) != null && LocationUpdateService.isRecentFix(loc) && loc.getSpeed() * 2.23694 <= 3.0) {
            String placeDescription1 = place.getName();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(2132018934);

            CharSequence message = UiHelpers.concatThree("Was the entrance to ", placeDescription1, " correct?");
            // StyleSpan(1) is Typeface.BOLD, so the place name inside the question is shown in
            // bold.
            message = GpsUtils.highlightText(message, placeDescription1, new StyleSpan(1));
            builder.setMessage(message);

            builder.setPositiveButton("Yes", new EntranceSurveyClickListener(this, place, 0));
            builder.setNegativeButton("No", new EntranceSurveyClickListener(this, place, 1));
            builder.setNeutralButton("Ignore", new EntranceSurveyClickListener(this, place, 2));
            GpsUtils.showDialog(builder.create());
            SharedPreferences appPrefs = GpsUtils.getAppPreferences(activity);
            appPrefs.edit().putLong("PREFS_LAST_ENTRANCE_SURVEY", System.currentTimeMillis()).apply();
            this.pendingPlace = null;
        } else {
            Handler handler = activity.handler;
            // Without a handler the task is not re-posted and pendingPlace stays set.
            if (handler != null) {
                handler.postDelayed(this, delayMillis);
            }
        }
    }
}
