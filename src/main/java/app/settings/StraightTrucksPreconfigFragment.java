/*
 * Lists straight truck presets. Each tap clears the saved vehicle id and label, writes a fixed
 * SAEVehicle for the matching key into the vehicle preferences and switches off metric use. It
 * then posts an ActionRunnable with mode 3 after 300 ms before deferring to the base handler.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.albetia.route_lib.model.SAEVehicle;

import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.map.util.GpsUtils;

// presets for Straight Trucks
public class StraightTrucksPreconfigFragment extends BasePreferenceFragment {
	
	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		Activity activity = getActivity();
		if (!GpsUtils.isActivityGone(activity)) {
			activity.setTitle(2132018528);
		}
	}

	@Override
	public final void loadPreferences() {
		addPreferencesFromResource(2132213780);
	}
	
	@Override
	public final boolean onPreferenceTreeClick(Preference preference) {
		String key = preference.getKey(); 
		Context context = preference.getContext();
		
		// clear any saved vehicle
		VehiclePrefsFragment.clearVehicleId(context);
		// These are cleared before the switch, so keys with no case also lose the saved id and
		// label.
		VehiclePrefsFragment.clearVehicleLabel(context);
		
		switch (key) {
			// Box presets use height 150 and flatbeds use 84 or 120; every preset here has type 0
			// and no trailer.
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_16" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 150;
				builder.length = 312;
				builder.width = 96;
				builder.weight = 26000;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_18" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 150;
				builder.length = 336;
				builder.width = 101;
				builder.weight = 26000;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// The only 3 axle preset here, and the heaviest at 33000 against 26000 or 19500 for
			// the rest.
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_BOX_25" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 150;
				builder.length = 420;
				builder.width = 101;
				builder.weight = 33000;
				builder.hazmatClass = 0;
				builder.axles = 3;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_12" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 84;
				builder.length = 264;
				builder.width = 96;
				builder.weight = 19500;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// Differs from BOX_16 only in height, 120 against 150.
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_16" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 120;
				builder.length = 312;
				builder.width = 96;
				builder.weight = 26000;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// Differs from BOX_18 in height and width: 120 against 150, and 96 against 101.
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS_FLATBED_18" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 120;
				builder.length = 336;
				builder.width = 96;
				builder.weight = 26000;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// Nothing is written for an unmatched key, but the mode 3 follow-up is still posted.
			default -> {
			}
		}
		
		// follow up after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 3), 300);
		
		// Every click, handled or not, also goes to the base handler, whose result is returned.
		return super.onPreferenceTreeClick(preference);
	}
}
