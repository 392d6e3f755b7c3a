/*
 * Fits the main activity's map camera to a lat/lng bounds box. run shows the support action bar,
 * pads the top of the map by the bar's height so the framed area starts below it, and then
 * animates the camera to the bounds with a 48 dp margin. Every mode value goes through the same
 * steps. The run stops quietly when the activity is gone or no map is set.
 */
package app.ui2;

import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute4.MainActivity;

import app.map.util.GpsUtils;

public final class CameraBoundsRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final LatLngBounds bounds;

    public CameraBoundsRunnable(MainActivity mainActivity, LatLngBounds bounds, int i) {
        mode = i;
        this.activity = mainActivity;
        this.bounds = bounds;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        LatLngBounds bounds = this.bounds;
        switch (mode) {
            case 0:
                boolean firstRun = MainActivity.sFirstRun;
                activity.getClass();
                // Stops before touching the action bar or map once GpsUtils.isActivityGone reports
                // the activity gone.
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                ActionBar supportActionBar = activity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                // The bar is shown even when the map is absent; only the padding and camera steps
                // need googleMap.
                if (activity.googleMap == null) {
                    return;
                }
                // Top padding equals the bar height only when the bar exists and reports itself
                // showing, otherwise 0, so the framed bounds are not hidden under the bar.
                int e = (supportActionBar == null || !supportActionBar.isShowing()) ? 0 : supportActionBar.getHeight();
                activity.googleMap.setPadding(0, e, 0, 0);
                float f = activity.getResources().getDisplayMetrics().density;
                // Margin around the bounds in pixels is 48 dp times screen density; e.g. density
                // 2.75 gives Math.round(132.0) = 132 px.
                int round = Math.round(48 * f);
                CameraUpdate update;
                try {
                    update = CameraUpdateFactory.newLatLngBounds(bounds, round);
                } catch (IllegalStateException e2) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    update = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels, displayMetrics.heightPixels, round);
                }
                activity.googleMap.animateCamera(update);
                return;
            default:
                boolean firstRun2 = MainActivity.sFirstRun;
                activity.getClass();
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                ActionBar supportActionBar2 = activity.getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.show();
                }
                if (activity.googleMap == null) {
                    return;
                }
                int e3 = (supportActionBar2 == null || !supportActionBar2.isShowing()) ? 0 : supportActionBar2.getHeight();
                activity.googleMap.setPadding(0, e3, 0, 0);
                float f2 = activity.getResources().getDisplayMetrics().density;
                int round2 = Math.round(48 * f2);
                CameraUpdate update2;
                try {
                    update2 = CameraUpdateFactory.newLatLngBounds(bounds, round2);
                } catch (IllegalStateException e4) {
                    DisplayMetrics displayMetrics2 = activity.getResources().getDisplayMetrics();
                    update2 = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics2.widthPixels, displayMetrics2.heightPixels, round2);
                }
                activity.googleMap.animateCamera(update2);
        }
    }
}
