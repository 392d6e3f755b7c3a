/*
 * Writes one of three curtain-side truck presets when its entry on this preference screen is
 * tapped. Each tap clears the stored vehicle id and label and builds an SAEVehicle from fixed
 * values for the matched key. It writes that vehicle through VehiclePrefsFragment, disables metric
 * units, and posts a DelayedAction to the main looper 300 ms later.
 */
package app.settings;

import tasks.DelayedAction;
import app.preference.BasePreferenceFragment;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.map.util.GpsUtils;
import app.ui.ContextHolder;

import com.albetia.route_lib.model.SAEVehicle;

public class CurtainSideTruckPresetsFragment extends BasePreferenceFragment {

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // The key must not be null, because a String switch on null throws NullPointerException.
        String key = preference.getKey();
        Context context = preference.getContext();
        // Id and label are dropped before matching, so an unmatched key clears them without
        // writing any vehicle.
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);

        // Each case creates its own builder, so values never carry over between presets.
        SAEVehicle.Builder builder; // Declare once

        switch (key) {
            // All three presets use height 150 and width 101, with no trailer and no fifth wheel.
            // The width is one less than the 102 used on the other preset screens. This preset has
            // the fewest axles (2) and the lowest weight (26000).
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_18":
                builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 336;
                builder.width = 101;
                builder.grossWeight = 26000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 2;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            // This preset and the next both have 3 axles. They differ in length (420 vs 480) and
            // gross weight (54000 vs 66000).
            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_TAILGATE_25":
                builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 420;
                builder.width = 101;
                builder.grossWeight = 54000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 3;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS_MOFFETT_25":
                builder = new SAEVehicle.Builder();
                builder.height = 150;
                builder.length = 480;
                builder.width = 101;
                builder.grossWeight = 66000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 3;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            default:
                break;
        }

        // Run the follow-up action after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted after the writes above and for any key, including unmatched ones.
        handler.postDelayed(new DelayedAction(this, 27), 300L);

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(
            View view,
            Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(2132018490);
        }
    }

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(2132213774);
    }
}
