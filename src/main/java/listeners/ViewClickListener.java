// Click handler of the main screen's circle label: its button deletes the circle the label describes and closes the label.
package listeners;

import android.view.View;

import com.albetia.smarttruckroute4.MainActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ViewClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        // pendingRouteName holds the id of the tapped circle while its label is shown.
        String circleId = activity.pendingRouteName;
        // Without a circle id or a map nothing is deleted, but the label still closes below.
        if (circleId != null && activity.mapFragment != null) {
            activity.mapFragment.deleteShape(activity, circleId);
        }
        // The queued run of routeTask is dropped and the task runs at once, so the label closes
        // now and not a second time later.
        if (activity.handler != null) {
            activity.handler.removeCallbacks(activity.routeTask);
        }
        activity.routeTask.run();
    }
}
