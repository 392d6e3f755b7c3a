/*
 * Starts a route request. It shows a progress dialog, hides and resets the info card, and only
 * then hands the route, vehicle and load values to RouteJobIntentService with the given job id.
 * Cancelling the dialog runs CancelListener mode 3, which clears progressDialog again. Because it
 * changes views, it must run on the main thread.
 */
package app.ui2;

import android.view.View;

import app.map.InfoDialog;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public final class RouteStartRunnable implements Runnable {

    public final AccountIntentReceiver owner;
    public final Route route;
    public final Vehicle vehicle;
    public final Float hazmatLoad;
    public final Float alcoholVolume;
    public final Integer vehicleLabel;
    public final int jobId;

    public RouteStartRunnable(AccountIntentReceiver owner, Route route, Vehicle vehicle, Float hazmatLoad, Float alcoholVolume, Integer vehicleLabel, int jobId) {
        this.owner = owner;
        this.route = route;
        this.vehicle = vehicle;
        this.hazmatLoad = hazmatLoad;
        this.alcoholVolume = alcoholVolume;
        this.vehicleLabel = vehicleLabel;
        this.jobId =jobId;
    }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        activity.progressDialog = InfoDialog.showInfoDialog(
                activity,
                activity.getString(R.string.aux_routeservice_progress_msg),
                new CancelListener(owner, 3)
        );
        // Guarded because the returned dialog can be null. When it exists, outside touches cannot
        // close it.
        if (activity.progressDialog != null) {
            activity.progressDialog.setCanceledOnTouchOutside(false);
        }

        activity.clearInfoCard();

        activity.infoCardView.setVisibility(View.GONE);
        activity.scheduleEntranceSurvey(null);
        // Enqueued last, after the screen already shows progress and the info card is hidden.
        RouteJobIntentService.enqueueRoute(owner.activity, route, vehicle, hazmatLoad, alcoholVolume, vehicleLabel, jobId);
    }
}
