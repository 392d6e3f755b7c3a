/*
 * Answers the three buttons of the entrance survey dialog built by EntranceSurveyTask. Mode 0
 * (Yes) and any mode above 1 (Ignore) each queue a "CorrectEntrance" survey report. That report
 * carries the place's location, an answer prefix joined to the place label with "|", and the
 * current time. Mode 1 (No) sends no report. Instead it calls showRouteStatus for the place and
 * moves the map camera to the last known location, passing null coordinates when none is known.
 */
package app.ui2;

import android.content.DialogInterface;
import android.location.Location;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import app.map.util.GpsUtils;

public final class EntranceSurveyClickListener implements DialogInterface.OnClickListener {
    public final EntranceSurveyTask task;
    public final GeoPlace place;
    public final int mode;

    public EntranceSurveyClickListener(EntranceSurveyTask task, GeoPlace place, int mode) {
        this.mode = mode;
        this.task = task;
        this.place = place;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                EntranceSurveyTask task2 = this.task;
                // Reports are queued only while the activity is not gone, since the service is
                // started with that activity.
                if (!GpsUtils.isActivityGone(task2.activity)) {
                    GeoPlace place = this.place;
                    ReportJobIntentService.enqueueSurveyReport(task2.activity, place.latLon, "CorrectEntrance", "Yes|" + place.getLabel(true), System.currentTimeMillis(), null);
                }
                return;
            }
            case 1: {
                MainActivity activity2 = this.task.activity;
                // The camera move needs the map, so mode 1 does nothing while googleMap is null.
                if (!GpsUtils.isActivityGone(activity2) && activity2.googleMap != null) {
                    activity2.showRouteStatus(this.place, 1);
                    Location loc = Application.getLastLocation();
                    if (loc != null) {
                        GpsUtils.moveCamera(activity2.googleMap, loc.getLatitude(), loc.getLongitude(), 0.0f, 0.0f, -2.0f, true, true);
                    } else {
                        GpsUtils.moveCamera(activity2.googleMap, null, null, 0.0f, 0.0f, -2.0f, true, true);
                    }
                }
                return;
            }
            default: {
                EntranceSurveyTask task3 = this.task;
                if (!GpsUtils.isActivityGone(task3.activity)) {
                    GeoPlace place2 = this.place;
                    ReportJobIntentService.enqueueSurveyReport(task3.activity, place2.latLon, "CorrectEntrance", "NotApplicable|" + place2.getLabel(true), System.currentTimeMillis(), null);
                }
            }
        }
    }
}
