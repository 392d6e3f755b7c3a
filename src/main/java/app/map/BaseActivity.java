/*
 * Applies a font-scale override from settings to every subclass activity and gives each one a
 * handler on the main looper. onCreate reads the three font-scale settings, applies the scale if
 * the override is on, and caches the values in the public fields. onResume reads them again and
 * compares them with that cache to decide whether to post a delayed action, then updates the
 * cache. onDestroy clears every pending handler task.
 */
package app.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import app.settings.SettingsFragment;
import tasks.DelayedAction;
import app.map.util.GpsUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Copies of the settings as of the last onCreate or onResume; onResume compares fresh values
     * against them to spot a change.
     */
    public boolean textScaleEnabled, wideLayout;
    public float textScale;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread built the
     * activity.
     */
    public final Handler mainHandler;

    public BaseActivity() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public final boolean isFinishedOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        textScaleEnabled = SettingsFragment.isFontScaleOverridden(this);
        textScale = SettingsFragment.getFontScale(this);
        wideLayout = SettingsFragment.isFontScaleStayRelative(this);
        if (textScaleEnabled) {
            // The scale is applied before super.onCreate, so it is already set when the base class
            // creation runs.
            GpsUtils.applyFontScale(this, textScale, wideLayout);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, so delayed tasks cannot run
        // after the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        final boolean scaleEnabled = SettingsFragment.isFontScaleOverridden(this);
        final float scale = SettingsFragment.getFontScale(this);
        final boolean wideScale = SettingsFragment.isFontScaleStayRelative(this);
        if (scaleEnabled) {
            // Font scale settings changed while the activity was away: handle it after a short delay
            if (!GpsUtils.applyFontScale(this, scale, wideScale)
                    && (!textScaleEnabled || scale != textScale || wideScale != wideLayout)
                    && !isFinishedOrDestroyed()) {
                // Posted only if applying the scale returned false, a setting differs from the
                // cache or scaling was off before, and the activity is still alive. For example, a
                // cached scale of 1.0 and a new scale of 1.2 qualifies.
                mainHandler.postDelayed(new DelayedAction(this, 8), 50);
            }
        }
        // The cache is refreshed even when scaling is off. Turning it on again with the same scale
        // therefore still counts as a change.
        textScaleEnabled = scaleEnabled;
        textScale = scale;
        wideLayout = wideScale;
        super.onResume();
    }
}
