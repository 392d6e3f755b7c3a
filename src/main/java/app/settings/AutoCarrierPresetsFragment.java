/*
 * Writes a preset vehicle profile when one of the auto-carrier entries on this preference screen
 * is tapped. Each tap clears the stored vehicle id and label, writes the chosen vehicle through
 * VehiclePrefsFragment, switches off metric units, and posts a DelayedAction to the main looper.
 * The screen itself is inflated from an XML resource in loadPreferences.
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
import com.albetia.route_lib.model.Vehicle;

public class AutoCarrierPresetsFragment extends BasePreferenceFragment {

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // Every preference here needs a key, because switching on a null String throws
        // NullPointerException.
        String key = preference.getKey();
        Context context = preference.getContext();

        // Clearing happens before the switch. A tap on an unmatched key still drops the id and
        // label, and writes no vehicle.
        VehiclePrefsFragment.clearVehicleId(context);
        VehiclePrefsFragment.clearVehicleLabel(context);

        // Switch on String key
        switch (key) {
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_65":
                // This preset uses Vehicle.forDefaultType(17) as it is, instead of setting each
                // dimension like the two presets below.
                VehiclePrefsFragment.writeVehiclePrefs(context, Vehicle.forDefaultType(17));
                SettingsPrefs.disableUseMetric(context);
                break;

            case "PREFS_PRECONFIGURED_AUTO_CARRIER_75":
                // The 75 and 80 presets differ only in height (162 vs 168) and length (756 vs
                // 816). Weight, width, axles, trailer count and fifth wheel are the same.
                SAEVehicle.Builder builder = new SAEVehicle.Builder();
                builder.height = 162;
                builder.length = 756;
                builder.width = 102;
                builder.grossWeight = 80000;
                builder.hazMatClassFlag = 0;
                builder.axleCount = 5;
                builder.trailerCount = 1;
                builder.have5thWheel = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
                break;

            case "PREFS_PRECONFIGURED_AUTO_CARRIER_80":
                SAEVehicle.Builder builder2 = new SAEVehicle.Builder();
                builder2.height = 168;
                builder2.length = 816;
                builder2.width = 102;
                builder2.grossWeight = 80000;
                builder2.hazMatClassFlag = 0;
                builder2.axleCount = 5;
                builder2.trailerCount = 1;
                builder2.have5thWheel = Boolean.TRUE;
                VehiclePrefsFragment.writeVehiclePrefs(context, builder2.build()); SettingsPrefs.disableUseMetric(context);
                break;

            default:
                break;
        }

        // Run the follow-up action after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // postDelayed runs the action on the main thread 300 ms later. This happens after the
        // writes above, whichever key matched.
        handler.postDelayed(new DelayedAction(this, 25), 300L);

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
            activity.setTitle(2132018482);
        }
    }

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(2132213772);
    }
}
