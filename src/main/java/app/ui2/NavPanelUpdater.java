/*
 * A Runnable that waits for MainActivity's screenSize to be known, reposting itself through the
 * activity's handler with a growing delay until it is set. In mode 0 it then hides the action bar
 * and shows the navigation panel, if navigation is active. In the other mode it sets the map
 * padding while navigating, from the screen height and the nav panel fragment's button visibility
 * and stored values. Nothing runs once the activity is gone, and retries stop if the activity's
 * handler is null.
 */
package app.ui2;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.map.util.GpsUtils;
import app.route.RouteRepository;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelUpdater implements Runnable {

    /**
     * 0: shows the navigation panel once the screen size is known
     * other: updates the map padding once the screen size is known
     */
    public final int mode;

    public final MainActivity activity;
    /**
     * The same instance reposts itself, so the growth builds up across retries: 1500, 2250, 3375
     * ms and so on. The first run's timing is chosen by whoever first posts this runnable.
     */
    public long delayMillis;

    public NavPanelUpdater(MainActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
        this.delayMillis = 1000L;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                if (!GpsUtils.isActivityGone(activity)) {
                    if (activity.screenSize == null) {
                        // Math.round on a double returns a long, so the field stays a whole number
                        // of milliseconds.
                        delayMillis = Math.round(delayMillis * 1.5);
                        if (activity.handler != null) {
                            activity.handler.postDelayed(this, delayMillis);
                        }
                    } else if (Application.isNavigating()) {
                        ActionBar supportActionBar = activity.getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.hide();
                        }
                        // Mode 0 checks navigation only after the screen size is known, so it
                        // keeps retrying even while not navigating.
                        activity.showNavigationPanel();
                    }
                }
                break;
            }
            default: {
                MainActivity activity;
                // Unlike mode 0, this branch also stops retrying when not navigating.
                if (!GpsUtils.isActivityGone(activity = this.activity) && Application.isNavigating()) {
                    if (activity.screenSize == null) {
                        delayMillis = Math.round(delayMillis * 1.5);
                        if (activity.handler != null) {
                            activity.handler.postDelayed(this, delayMillis);
                        }
                    } else {
                        // Horizontal padding adds two parts. The first is fragment.lastZoomLevel,
                        // only if the route has via points and the voice button is visible. The
                        // second is fragment2.lastDirection, only if the traffic button is
                        // visible.
                        int leftPadding;
                        int rightPadding;
                        Route route = RouteRepository.getInstance2().getRoute();
                        if (route != null) {
                            if (route.hasVia()) {
                                NavPanelFragment fragment = activity.navPanelFragment;
                                View voiceButton = fragment.voiceButton;
                                int leftMargin;
                                if (voiceButton != null && voiceButton.getVisibility() == View.VISIBLE) {
                                    leftMargin = fragment.lastZoomLevel;
                                } else {
                                    leftMargin = 0;
                                }
                                leftPadding = leftMargin;
                            } else {
                                leftPadding = 0;
                            }
                            NavPanelFragment fragment2 = activity.navPanelFragment;
                            View trafficButton = fragment2.trafficButton;
                            int topPadding;
                            if (trafficButton != null && trafficButton.getVisibility() == View.VISIBLE) {
                                topPadding = fragment2.lastDirection;
                            } else {
                                topPadding = 0;
                            }
                            // The sum is used for both the first and third arguments of
                            // setMapPadding. With no route it is 0.
                            rightPadding = leftPadding + topPadding;
                        } else {
                            rightPadding = 0;
                        }
                        Point point = activity.screenSize;
                        // This equals the screen height plus a third of it, using integer
                        // division. For example, y = 900 gives 300 + 900 = 1200.
                        int topPadding = point.y / 3 + point.y;
                        NavPanelFragment fragment = activity.navPanelFragment;
                        // The last argument is the fragment's lastSpeedColor value only while the
                        // bottom panel is visible, and 0 otherwise.
                        activity.setMapPadding(rightPadding, topPadding, rightPadding,
                                fragment.bottomPanel.getVisibility() == View.VISIBLE ? fragment.lastSpeedColor : 0);
                    }
                }
                break;
            }
        }
    }
}
