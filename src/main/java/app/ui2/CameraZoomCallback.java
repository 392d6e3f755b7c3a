/*
 * Zooms the map out one step at a time after a camera animation finishes. It stops once a target
 * coordinate is no longer above the top edge of the screen or the map is at its minimum zoom. Each
 * step passes this same object as its callback, so the end of one zoom-out triggers the next
 * check.
 */
package app.ui2;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;

public final class CameraZoomCallback implements GoogleMap.CancelableCallback {

	public final MainActivity activity;
    public final LatLng target;

	public CameraZoomCallback(MainActivity activity, LatLng target) {
		this.activity = activity;
	    this.target = target;
	}

	/**
	 * Cancelling the animation ends the chain, because no further step is scheduled.
	 */
	@Override
	public final void onCancel() {
	}

	@Override
	public final void onFinish() {
		MainActivity mainActivity = this.activity;
		// An IllegalStateException thrown by the map calls is swallowed, which quietly ends the
		// chain.
		try {
			// keep zooming out until the target is no longer above the screen
			GoogleMap googleMap = mainActivity.googleMap;
			if (googleMap != null && googleMap.getCameraPosition().zoom >
			    activity.googleMap.getMinZoomLevel()) {
				Projection projection = activity.googleMap.getProjection();
				Point point = projection.toScreenLocation(target);
				// Screen y below zero means the target projects above the visible area.
				if (point.y < 0) {
					// The 100 ms step passes this as the callback, so onFinish runs again and
					// repeats the check.
					activity.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
				}
			}
		} catch (IllegalStateException isex) {
		}
	}

}
