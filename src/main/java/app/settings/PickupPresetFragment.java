/*
 * Shows two pickup presets. Tapping one overwrites the stored vehicle profile with fixed builder
 * values and turns off metric units. After a 300 ms delay on the main thread, it hands this
 * fragment to DelayedAction with code 29.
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

public class PickupPresetFragment extends BasePreferenceFragment {
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.settings_preferred_preset_pickup_screen);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // A switch on a null String throws NullPointerException, so any clickable preference on
        // this screen needs a key.
        String key = preference.getKey();
        Context context = preference.getContext();
        // The stored vehicle id and label are cleared before the key is matched, so even a tap on
        // a preference that is no preset clears them.
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);

        switch (key) {
            case "PREFS_PRECONFIG_PICKUP_ONE_TON_PLUS" -> {
                // Both presets share units 162, fifthWheel 96, axleIndex 2, no trailers and
                // unmixed axle weights. They differ only in curbIndex1011 (144 here, 96 below) and
                // cargoWeight (26000 here, 10360 below).
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 144;
                builder.fifthWheel = 96;
                builder.cargoWeight = 26000;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                // The vehicle is written first and metric units are switched off right after, so a
                // preset always leaves both settings changed together.
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
            case "PREFS_PRECONFIG_PICKUP_QUARTER_TO_ONE_TON" -> {
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.units = 162;
                builder.curbIndex1011 = 96;
                builder.fifthWheel = 96;
                builder.cargoWeight = 10360;
                builder.rateIndex = 0;
                builder.axleIndex = 2;
                builder.trailerCount = 0;
                builder.mixedAxleWeights = Boolean.FALSE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
            }
        }
        
        // Posted to the main looper rather than run in place, so it runs no sooner than 300 ms
        // after this handler and the super call have returned. It is posted for every tap, matched
        // or not.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 29), 300L);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        
        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.settings_preset_pickup_screen_title);
        }
    }
}
