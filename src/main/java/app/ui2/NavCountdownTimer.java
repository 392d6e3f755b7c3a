/*
 * Fills the navigation panel's progress bar over ten seconds. Every 500 ms, the elapsed share of
 * 10000 ms becomes a progress value from 0 to 100. On finish, progress is set to 100,
 * text-to-speech recording stops and, 250 ms later, progress is set to -1. Each callback does
 * nothing once the activity is gone or has no nav panel.
 */
package app.ui2;

import android.os.CountDownTimer;
import android.os.Handler;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class NavCountdownTimer extends CountDownTimer {

    public final AccountIntentReceiver owner;

    public NavCountdownTimer(AccountIntentReceiver owner) {
        super(10000L, 500L);
        this.owner = owner;
    }


    @Override
    public final void onTick(long millisUntilFinished) {

        final MainActivity mActivity = owner.activity;
        if (!GpsUtils.isActivityGone(mActivity)) {

            NavPanelFragment pf = mActivity.navPanelFragment;
            if (pf != null) {

                // For example, 7500 ms left gives 2500 / 10000 = 0.25, so progress is 25. onTick
                // is not called at 0 ms, so 100 is reached only in onFinish.
                double d = (double) (10000L - millisUntilFinished) / 10000L;
                int progress = Double.valueOf(d * 100).intValue();
                pf.setProgress(progress);
            }
        }
    }

    @Override
    public final void onFinish() {

        final MainActivity mActivity = owner.activity;
        if (!GpsUtils.isActivityGone(mActivity)) {

            NavPanelFragment pf = mActivity.navPanelFragment;
            if (pf != null) {

                pf.setProgress(100);

                TextToSpeechService.stopRecording(mActivity, false);

                Handler h = mActivity.handler;
                if (h != null) {
                    // The delay lets the full bar show briefly before the reset; nothing is reset
                    // when the activity has no handler.
                    h.postDelayed(() -> pf.setProgress(-1), 250L);
                }
            }
        }
    }
}
