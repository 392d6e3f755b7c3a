/*
 * Shows or hides the activity's weather overlay. If the overlay does not exist yet, it retries
 * every second through the activity's handler.
 */
package app.ui2;

import android.os.Handler;

import com.albetia.smarttruckroute4.MainActivity;
import app.overlay.WeatherOverlay;

public final class DelayedMapAction implements Runnable {

	public final MainActivity activity;
	public final boolean enabled;

	public DelayedMapAction(MainActivity owner, boolean enabled) {
		activity = owner;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		WeatherOverlay overlay = activity.mapFragment;
		if (overlay == null) {
			// retry once the overlay is available
			Handler mHandler = activity.handler;
			if (mHandler != null) {
				// Reposts itself; when the handler is null no retry is scheduled and the action is
				// dropped.
				mHandler.postDelayed(this, 1000L);
			}
		} else {
			overlay.setVisible(enabled);
			// Showing the overlay also collapses it to its non-expanded state.
			if (enabled) {
				activity.mapFragment.setExpanded(false);
			}
		}
	}
}
