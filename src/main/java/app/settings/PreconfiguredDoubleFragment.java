/*
 * Offers six preconfigured multi-trailer presets. A tap clears the stored vehicle id and label,
 * writes a fixed SAEVehicle chosen by the tapped key and turns off metric units. Then, 300 ms
 * later on the main thread, it runs DelayedAction with code 28 for this fragment. onViewCreated
 * decorates the list and sets the activity title.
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

import tasks.DelayedAction;
import app.preference.BasePreferenceFragment;
import app.map.util.GpsUtils;
import app.ui.ContextHolder;

import com.albetia.route_lib.model.SAEVehicle;

public class PreconfiguredDoubleFragment extends BasePreferenceFragment {
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.settings_preferred_preset_preconfigured_double_screen);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = preference.getContext();
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);
        
        // Arrow cases do not fall through, so at most one preset is written. An unmatched key
        // writes nothing but still clears the id and label above and still posts the delayed
        // action.
        switch (key) {
            case "PREFS_PRECONFIGURED_STAA_DOUBLE" -> {
                // Every preset here shares units 162, fifthWheel 102, cargoWeight 80000, rateIndex
                // 0 and mixedAxleWeights TRUE. They are told apart by curbIndex1011,
                // fuelTanksWeight, axleIndex and trailerCount.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 672;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 26500;
                builder.rateIndex = 0;
                builder.axleIndex = 7;
                builder.trailerCount = 2;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIGURED_TURNPIKE_DOUBLE_53" -> {
                // The two TURNPIKE presets use fuelTanksWeight 68000 and axleIndex 9, against
                // 26500 and 7 for the STAA and ROCKY_MT ones. The 53 and 48 variants differ only
                // in curbIndex1011 (1272 against 1152).
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 1272;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 68000;
                builder.rateIndex = 0;
                builder.axleIndex = 9;
                builder.trailerCount = 2;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIGURED_TURNPIKE_DOUBLE_48" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 1152;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 68000;
                builder.rateIndex = 0;
                builder.axleIndex = 9;
                builder.trailerCount = 2;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIGURED_ROCKY_MT_DOUBLE_53" -> {
                // Same values as the STAA preset except curbIndex1011, which is 972 here and 912
                // for the 48 variant below.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 972;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 26500;
                builder.rateIndex = 0;
                builder.axleIndex = 7;
                builder.trailerCount = 2;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIGURED_ROCKY_MT_DOUBLE_48" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 912;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 26500;
                builder.rateIndex = 0;
                builder.axleIndex = 7;
                builder.trailerCount = 2;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIGURED_TRIPLE_28" -> {
                // The only preset in this set with three trailers and the only one to set
                // minimumAxleWeight, here equal to its fuelTanksWeight of 26500. The other presets
                // leave minimumAxleWeight unset.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 1008;
                builder.fifthWheel = 102;
                builder.cargoWeight = 80000;
                builder.fuelTanksWeight = 26500;
                builder.minimumAxleWeight = 26500;
                builder.rateIndex = 0;
                builder.axleIndex = 7;
                builder.trailerCount = 3;
                builder.mixedAxleWeights = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
        }
        
        // Unlike the rental and rollback screens, which post ActionRunnable, this screen posts
        // DelayedAction with code 28. Posting defers it until after the super call below has
        // handled the tap.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 28), 300L);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        
        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // Set only while GpsUtils.isActivityGone reports the activity is still present.
            activity.setTitle(R.string.settings_preset_preconfigured_double_screen_title);
        }
    }
}
