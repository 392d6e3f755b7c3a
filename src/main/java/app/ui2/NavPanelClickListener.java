/*
 * Click handler for the navigation panel, with type choosing the control. Type 0 slides the expand
 * panel out of view, and type 1 shows the grade warning for the stored grade segment. Any other
 * type toggles the nearby step list. The toggle shares the fragment's handler and hideListTask:
 * every toggle click first removes a pending hide, and opening the list schedules that task again
 * 30 seconds later.
 */
package app.ui2;

import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelClickListener implements View.OnClickListener {

    public final int type;
    @NonNull public final NavPanelFragment panel;

    public NavPanelClickListener(@NonNull NavPanelFragment panelFragment, int type) {
        this.type = type;
        this.panel = panelFragment;
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: {
                // Hide the lane assistance panel.
                NavPanelFragment fragment = this.panel;
                // Slides over 500 ms and leaves the view GONE.
                NavPanelFragment.hideWithSlide(fragment.expandPanel, null,
                    fragment.expandPanel,
                    View.GONE, 500L);
                break;
            }
            case 1: {
                // Show the grade warning, if we have the grade data.
                NavPanelFragment fragment = this.panel;
                // No grade segment means nothing to show, so the click is ignored.
                if (fragment.gradeSegment != null) {
                    FragmentActivity activity = fragment.getActivity();
                    // Activity must not be gone.
                    if (!GpsUtils.isActivityGone(activity)) {
                        fragment.showGradeWarning(activity,
                            fragment.gradeSegment,
                            true);
                    }
                }
                break;
            }
            default: {
                // Cancel the pending task.
                NavPanelFragment fragment = this.panel;
                Handler handler = fragment.handler;
                NavPanelRefreshTask hideListTask = fragment.hideListTask;
                // Removing first stops an earlier scheduled hide from firing after this click
                // changes the list.
                handler.removeCallbacks(hideListTask);

                // Visible list: slide it to INVISIBLE over 500 ms, then run the ripple only if the
                // adapter still has items.
                if (fragment.nearbyRecycler.getVisibility() == View.VISIBLE) {
                    // Hide the step list.
                    NavPanelFragment.hideWithSlide(fragment.nearbyRecycler, fragment.listToggleIcon, fragment.listPanel,
                        View.INVISIBLE,
                        500L);

                    if (fragment.nearbyAdapter.getItemCount() > 0) {
                        fragment.listRipple.startRippleAnimation();
                    } else {
                        fragment.listRipple.stopRippleAnimation();
                    }
                } else if (fragment.nearbyAdapter.getItemCount() > 0) {
                    // Stop the ripple then show the list of steps.
                    fragment.listRipple.stopRippleAnimation();

                    // A hidden list opens only when it has items; with zero items the click does
                    // nothing more after removing the pending task.
                    NavPanelFragment.showWithSlide(fragment.nearbyRecycler, fragment.listPanel);

                    // Run the task again after 30 seconds.
                    handler.postDelayed(hideListTask, 30000L);
                }
            }
        }
    }
}
