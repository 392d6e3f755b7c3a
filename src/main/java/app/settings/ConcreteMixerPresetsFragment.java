/*
 * Writes one of four concrete-mixer vehicle presets when its entry on this preference screen is
 * tapped. A tap clears the stored vehicle id and label, fills a fresh SAEVehicle.Builder for the
 * matched key, and writes the built vehicle through VehiclePrefsFragment. It then switches off
 * metric units and posts a DelayedAction to the main looper after 300 ms.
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

public class ConcreteMixerPresetsFragment extends BasePreferenceFragment {

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // A null key would make the switch throw NullPointerException, so every preference here
        // needs a key.
        String key = preference.getKey();
        Context context = preference.getContext();
        // These are cleared before matching, so even an unmatched key drops them without writing a
        // vehicle.
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);

        // Each case assigns a new builder, so no field set by one preset can leak into another.
        SAEVehicle.Builder builder; // Declare once

        switch (key) {
            // All four presets share height 162, width 102, no trailer and no fifth wheel. This
            // base preset has 3 axles and a gross weight of 66000.
            case "PREFS_PRECONFIG_CONCRETE_MIXER":
                builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 420;
                builder.width = 102;
                builder.grossWeight = 66000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 3;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            // Same length as the base preset, with one more axle (4) and gross weight raised to
            // 69800.
            case "PREFS_PRECONFIG_CONCRETE_MIXER_WITH_PUSH_AXLE":
                builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 420;
                builder.width = 102;
                builder.grossWeight = 69800;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 4;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            // The longest and heaviest preset here: length 576, 5 axles and a gross weight of
            // 76000.
            case "PREFS_PRECONFIG_CONCRETE_MIXER_WITH_PUSH_TAG_AXLE":
                builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 576;
                builder.width = 102;
                builder.grossWeight = 76000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 5;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            // Shares the previous preset's length of 576, but has the push-axle preset's 4 axles
            // and 69800 weight.
            case "PREFS_PRECONFIG_CONCRETE_MIXER_WITH_TAG_AXLE":
                builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 576;
                builder.width = 102;
                builder.grossWeight = 69800;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 4;
                builder.trailerCount = 0;
                builder.have5thWheel = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            default:
                break;
        }

        // Run the follow-up action after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The action is posted whichever key matched, and only after the preferences above are
        // written.
        handler.postDelayed(new DelayedAction(this, 26), 300L);

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(
            View view,
            Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        // The title is set only when isActivityGone reports false for the current activity.
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(2132018485);
        }
    }

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(2132213773);
    }
}
