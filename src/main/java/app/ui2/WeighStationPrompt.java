/*
 * Shows a weigh-station open/closed prompt for a place after a delay on the activity handler.
 * schedule records the pending place and, when the survey preference allows, posts this runnable.
 * A change of place cancels the pending post and closes any open dialog. The first run shows a
 * dialog with open and closed buttons. A later run that finds that dialog still held dismisses it,
 * sends an OpenWeighStation survey report and forgets the place.
 */
package app.ui2;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import app.map.util.GpsUtils;

import java.util.concurrent.TimeUnit;

public final class WeighStationPrompt implements Runnable {
    public final MainActivity activity;
    /**
     * Twenty seconds, set in the constructor; schedule uses its own delay argument instead.
     */
    public final long delayMillis;
    public GeoPlace place;
    public AlertDialog dialog;

    public WeighStationPrompt(final MainActivity activity) {
        this.activity = activity;
        this.delayMillis = TimeUnit.SECONDS.toMillis(20);
    }

    public void schedule(final GeoPlace place, final long delayMillis) {
        final MainActivity activity = this.activity;
        if (GpsUtils.isActivityGone(activity))
            return;

        // An open dialog for another place is closed first so that two prompts never show together.
        if (dialog != null && (this.place == null || !this.place.equals(place))) {
            dialog.dismiss();
            dialog = null;
        }

        // Scheduling the same place again does nothing, so repeated calls do not restart the
        // timer.
        if (this.place == null || !this.place.equals(place)) {
            final Handler handler = activity.handler;
            if (handler != null) {
                // Any earlier pending run is removed before the new place is stored, so only the
                // latest place can be prompted.
                handler.removeCallbacks(this);
            }

            this.place = place;

            boolean participate = true;
            try {
                participate = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_WEIGHSTATION", true);
            } catch (final ClassCastException ignored) {
                // A stored value of another type counts as participating.
            }
            // A null place clears the state without posting, which cancels a pending prompt.
            if (participate && place != null) {
                if (handler != null) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        }
    }

    @Override
    public void run() {
        if (place == null)
            return;

        final MainActivity activity = this.activity;
        if (GpsUtils.isActivityGone(activity))
            return;

        // A run while the dialog is still held closes it and reports the place as "N/A|" plus its
        // name, for example "N/A|Station 12", then clears the place so later runs return early.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            ReportJobIntentService.enqueueSurveyReport(activity, place.location, "OpenWeighStation", "N/A|" + place.name, System.currentTimeMillis(), null);
            place = null;
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();
        // The throwaway LinearLayout only supplies layout params for inflation; with attachToRoot
        // false the view is not added to it.
        final View messageLayout = inflater.inflate(R.layout.prompt_weighstation, new LinearLayout(activity), false);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(messageLayout);
        dialog = builder.create();

        final View open = messageLayout.findViewById(R.id.weighstation_open);
        // Each button listener gets this prompt and a choice index: 0 for the open button and 1
        // for the closed button.
        open.setOnClickListener(new WeighStationClickListener(this, 0));

        final View closed = messageLayout.findViewById(R.id.weighstation_closed);
        closed.setOnClickListener(new WeighStationClickListener(this, 1));

        dialog.setOnShowListener(new DialogShowListener(this, 1));
        dialog.show();
    }
}
