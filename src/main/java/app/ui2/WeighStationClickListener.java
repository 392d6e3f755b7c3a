/*
 * Handles the two answer buttons of a weigh station prompt owned by WeighStationPrompt. Mode 0
 * sends "Yes" and any other mode sends "No" as an "OpenWeighStation" survey report for the
 * prompt's place, keyed by its poiId. The place is then cleared. Both branches dismiss and forget
 * the prompt's dialog and remove the prompt from the activity handler's pending callbacks. Nothing
 * happens once the activity is gone.
 */
package app.ui2;

import android.os.Handler;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;

public final class WeighStationClickListener implements View.OnClickListener {
    public final WeighStationPrompt owner;
    public final int mode;

    public WeighStationClickListener(WeighStationPrompt owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                WeighStationPrompt prompt = this.owner;
                MainActivity activity = prompt.activity;
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                GeoPlace place = prompt.place;
                if (place != null) {
                    ReportJobIntentService.enqueueSurveyReport(prompt.activity, place.latLon, "OpenWeighStation", "Yes|" + prompt.place.poiId, System.currentTimeMillis(), prompt.place.poiId);
                    // Clearing the place keeps a second tap from sending another report for the
                    // same station.
                    prompt.place = null;
                }
                AlertDialog dialog = prompt.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    prompt.dialog = null;
                }
                Handler handler = activity.handler;
                if (handler != null) {
                    // The prompt is itself the Runnable posted on the handler, so removing it
                    // cancels any pending run of it.
                    handler.removeCallbacks(prompt);
                }
                return;
            }
            default: {
                WeighStationPrompt prompt2 = this.owner;
                MainActivity activity2 = prompt2.activity;
                if (GpsUtils.isActivityGone(activity2)) {
                    return;
                }
                GeoPlace place2 = prompt2.place;
                if (place2 != null) {
                    ReportJobIntentService.enqueueSurveyReport(prompt2.activity, place2.latLon, "OpenWeighStation", "No|" + prompt2.place.poiId, System.currentTimeMillis(), prompt2.place.poiId);
                    prompt2.place = null;
                }
                AlertDialog dialog2 = prompt2.dialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                    prompt2.dialog = null;
                }
                Handler handler2 = activity2.handler;
                if (handler2 != null) {
                    handler2.removeCallbacks(prompt2);
                }
            }
        }
    }
}
