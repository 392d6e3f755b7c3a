/*
 * Offers five rental-truck presets and, once one is tapped, stores its vehicle profile and leaves
 * the screen. The click handler writes the preset, then posts ActionRunnable kind 0. After 300 ms
 * that runnable pops this screen and the one below it, or finishes the activity if the back stack
 * runs out.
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

public class RentalTruckPresetFragment extends BasePreferenceFragment {
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.settings_preferred_preset_rental_truck_screen);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);
        
        // Key order in this switch does not matter. With arrow cases only the matching branch
        // runs, and an unmatched key still triggers the delayed navigation.
        switch (key) {
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_26" -> {
                // All five presets set rateIndex 0, axleIndex 2, no trailers and unmixed axle
                // weights. units and curbIndex1011 rise with the key's number: 103/239 for _10,
                // 119/270 for _15, 120/287 for _17, 121/319 for _20 and 138/409 for _26.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 138;
                builder.curbIndex1011 = 409;
                builder.fifthWheel = 92;
                builder.cargoWeight = 25500;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_20" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 121;
                builder.curbIndex1011 = 319;
                builder.fifthWheel = 92;
                // _20, _15 and _17 share cargoWeight 14500, against 25500 for _26 and 8600 for
                // _10.
                builder.cargoWeight = 14500;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_15" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 119;
                builder.curbIndex1011 = 270;
                builder.fifthWheel = 92;
                builder.cargoWeight = 14500;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_17" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 120;
                builder.curbIndex1011 = 287;
                builder.fifthWheel = 92;
                builder.cargoWeight = 14500;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_10" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 103;
                builder.curbIndex1011 = 239;
                // _10 is the only preset here with fifthWheel 76; the others use 92.
                builder.fifthWheel = 76;
                builder.cargoWeight = 8600;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
        }
        
        // Kind 0 makes ActionRunnable cast the target to RentalTruckPresetFragment. By the time it
        // runs the fragment may be detached, which ActionRunnable checks before touching the back
        // stack.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 0), 300L);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each created view has its own list, so the decoration is added once per view.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        
        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.settings_preset_rental_truck_screen_title);
        }
    }
}
