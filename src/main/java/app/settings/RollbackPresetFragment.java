/*
 * Offers three rollback presets. A tap replaces the stored vehicle profile with the chosen one and
 * turns off metric units. Then, 300 ms later, ActionRunnable kind 1 pops two back-stack entries or
 * finishes the activity.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.preference.BasePreferenceFragment;
import app.map.util.GpsUtils;
import app.ui.ContextHolder;

import com.albetia.route_lib.model.SAEVehicle;

public class RollbackPresetFragment extends BasePreferenceFragment {
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.settings_preferred_preset_rollback_screen);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        // Cleared before the key is checked, so a tap on any preference, preset or not, drops the
        // stored vehicle id and label.
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);
        
        switch (key) {
            case "PREFS_PRECONFIG_ROLLBACK_SINGLE_DRIVE" -> {
                // The three presets step up together, for SINGLE_DRIVE, TANDEM_DRIVE and
                // TANDEM_TAG in turn: axleIndex 2, 3, 4; curbIndex1011 288, 312, 336; cargoWeight
                // 33000, 58000, 76000. units 162 and fifthWheel 102 are shared.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 288;
                builder.fifthWheel = 102;
                builder.cargoWeight = 33000;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_ROLLBACK_TANDEM_DRIVE" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 312;
                builder.fifthWheel = 102;
                builder.cargoWeight = 58000;
                builder.rateIndex = 0;
                builder.axleIndex = 3;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_ROLLBACK_TANDEM_TAG" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 336;
                builder.fifthWheel = 102;
                builder.cargoWeight = 76000;
                builder.rateIndex = 0;
                builder.axleIndex = 4;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
        }
        
        // Posted for every tap, and it keeps this fragment reachable until it runs. ActionRunnable
        // skips the navigation if the fragment is no longer added by then.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 1), 300L);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        
        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // Set only when GpsUtils.isActivityGone reports false.
            activity.setTitle(R.string.settings_preset_rollback_screen_title);
        }
    }
}
