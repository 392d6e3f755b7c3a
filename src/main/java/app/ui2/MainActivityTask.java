/*
 * A Runnable whose mode picks one of four jobs for a MainActivity: starting the text-to-speech
 * service, hiding the map toolbar, passing the map camera position to onCameraZoomChanged, or
 * resetting the weather overlay's wind markers. Modes 0 and 3 re-post this same task on the
 * activity's handler until their precondition holds. Mode 2 schedules the activity's refreshTask
 * instead of itself. Every branch that touches views first checks GpsUtils.isActivityGone.
 */
package app.ui2;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;

import app.overlay.WeatherOverlay;
import app.map.util.GpsUtils;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(final MainActivity pActivity, final int pMode) {
        activity = pActivity;
        mode = pMode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // When the activity is reported gone, the task neither starts the service nor
                // re-posts, which ends the retry loop.
                if (!GpsUtils.isActivityGone(activity)) {
                    // While the app is in the background, or when startService throws IllegalStateException, the
                    // start is retried every 500 ms. speechServicePending is cleared only after a
                    // successful start.
                    if (Application.isInForeground()) {
                        try {
                            // The intent passes the activity's messenger, the music audio stream
                            // and the useMaxVolume flag to the service as extras.
                            activity.startService(new Intent(activity.getApplicationContext(), TextToSpeechService.class).putExtra("EXTRA_MESSENGER_HANDLER", activity.messenger).putExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC).putExtra("EXTRA_SPEAK_MAX_VOL", activity.useMaxVolume));
                            activity.speechServicePending = false;
                            return;
                        } catch (final IllegalStateException ignored) {
                        }
                    }
                    final Handler h = activity.handler;
                    // With a null handler the retry is dropped, and speechServicePending stays
                    // set.
                    if (h != null)
                        h.postDelayed(this, 500);
                }
                break;
            case 1:
                // pendingRouteName is cleared even when the activity is gone; only the view change
                // is skipped.
                activity.pendingRouteName = null;
                if (!GpsUtils.isActivityGone(activity)) {
                    if (activity.mapToolbarView != null) activity.mapToolbarView.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (!GpsUtils.isActivityGone(activity)) {
                    final GoogleMap m = activity.googleMap;
                    // With no map yet, the activity's refreshTask, not this task, is posted to run
                    // after 5000 ms.
                    if (m == null) {
                        final Handler h = activity.handler;
                        if (h != null)
                            h.postDelayed(activity.refreshTask, 5000);
                    } else
                        activity.onCameraZoomChanged(m.getCameraPosition());
                }
                break;
            default:
                final WeatherOverlay overlay = activity.mapFragment;
                // Mode 3 and any mode other than 0, 1 or 2 land here; the task polls every 1000 ms
                // until mapFragment is set, then empties the wind markers and activates the
                // overlay.
                if (overlay == null) {
                    final Handler h = activity.handler;
                    if (h != null)
                        h.postDelayed(this, 1000);
                } else {
                    overlay.windMarkers.clear();
                    overlay.setActive(true);
                }
                break;
        }
    }
}
