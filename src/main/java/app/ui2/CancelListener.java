/*
 * Reacts to a dialog being cancelled, with the work chosen by an integer mode fixed at
 * construction. Modes 0 to 3 all treat the owner as an AccountIntentReceiver. They call
 * RouteJobIntentService.setQueued(), drop the activity's progressDialog reference and release the
 * orientation lock. Any other mode treats the owner as a Context and stores the cancel time in the
 * app preferences.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public final class CancelListener
        implements DialogInterface.OnCancelListener {

    public final int mode;
    /**
     * Typed as Object because its class depends on mode. A mismatch throws ClassCastException only
     * when onCancel runs, not at construction.
     */
    public final Object owner;

    public CancelListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                AccountIntentReceiver conn0 = (AccountIntentReceiver) owner;
                RouteJobIntentService.setQueued();
                // Clearing the field lets later code see that no progress dialog is showing.
                // RouteStartRunnable creates one with mode 3.
                conn0.activity.progressDialog = null;
                GpsUtils.setOrientationLock(conn0.activity, false);
                break;
            case 1:
                AccountIntentReceiver conn1 = (AccountIntentReceiver) owner;
                RouteJobIntentService.setQueued();
                conn1.activity.progressDialog = null;
                GpsUtils.setOrientationLock(conn1.activity, false);
                break;
            case 2:
                AccountIntentReceiver conn2 = (AccountIntentReceiver) owner;
                RouteJobIntentService.setQueued();
                conn2.activity.progressDialog = null;
                GpsUtils.setOrientationLock(conn2.activity, false);
                break;
            case 3:
                AccountIntentReceiver conn3 = (AccountIntentReceiver) owner;
                RouteJobIntentService.setQueued();
                conn3.activity.progressDialog = null;
                GpsUtils.setOrientationLock(conn3.activity, false);
                break;
            default:
                SharedPreferences prefs = GpsUtils.getAppPreferences((Context) owner);
                SharedPreferences.Editor prefsEdit = prefs.edit();
                // elapsedRealtime counts milliseconds since boot, so the stored value only
                // compares with clock readings taken before the next reboot.
                long gpsWarningTime = SystemClock.elapsedRealtime();

                prefsEdit
                        .putLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", gpsWarningTime)
                        .apply();
                break;
        }
    }
}
