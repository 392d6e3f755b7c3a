/*
 * Deferred task for the main map screen. Mode 0 stops any running camera animation on the Google
 * map, and other modes reapply navigation mode on the activity. Both branches read the activity
 * from the holder when they run and stop early if the activity is gone.
 */
package app.ui2;

import app.map.util.GpsUtils;
import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;

public final class MainMapRunnable implements Runnable
{
    public final int mode;
    public final AccountIntentReceiver holder;
    
    public MainMapRunnable(AccountIntentReceiver holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final MainActivity activity = this.holder.activity;
                // Checked when the task runs rather than when it is built, because the task may
                // run well after it was posted.
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }

                final GoogleMap googleMap = activity.googleMap;
                // The map field is nullable; with no map there is no animation to stop.
                if (googleMap == null) {
                    return;
                }

                googleMap.stopAnimation();
                return;
            }
            default: {
                final MainActivity activity = this.holder.activity;
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }

                final boolean firstRun = MainActivity.sFirstRun;

                activity.applyNavigationMode(true, false);
                return;
            }
        }
    }
}
