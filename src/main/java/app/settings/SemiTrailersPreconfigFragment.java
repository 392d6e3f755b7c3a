/*
 * Lists semi trailer presets. A tap first clears the saved vehicle id and label, then writes the
 * matching preset into the vehicle preferences and switches off metric use. Most presets are built
 * with SAEVehicle.Builder from fixed values, while the 53 entry comes from Vehicle.forDefaultType.
 * After the switch, every tap, matched or not, posts an ActionRunnable with mode 2 on the main
 * thread after 300 ms, then defers to the base handler.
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
import com.albetia.route_lib.model.Vehicle;

import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.map.util.GpsUtils;

// presets for Semi Trailers
public class SemiTrailersPreconfigFragment extends BasePreferenceFragment {

	/**
	 * Adds the list decoration and sets the title only while the activity is not gone.
	 */
	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		Activity activity = getActivity();
		if (!GpsUtils.isActivityGone(activity)) {
			activity.setTitle(2132018527);
		}
	}

	@Override
	public final void loadPreferences() {
		addPreferencesFromResource(2132213779);
	}

	@Override
	public final boolean onPreferenceTreeClick(Preference preference) {
		String key = preference.getKey();
		Context context = preference.getContext();

		// clear any saved vehicle
		VehiclePrefsFragment.clearVehicleId(context);
		// These clears run before the key is matched, so even a tap on a key with no case drops
		// the saved id and label.
		VehiclePrefsFragment.clearVehicleLabel(context);

		// A null key would throw NullPointerException in this String switch, and arrow cases never
		// fall through, so a matching key writes exactly one preset.
		switch (key) {
			// Lengths here equal the number in the key times 12; for example 28 gives 336 and 57
			// gives 684. This 28 preset is the only one with 3 axles, while the rest have 5 or
			// more. All builder presets share height 162, width 102, weight 80000, type 1 and a
			// trailer.
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_28" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 336;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 3;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_32" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 384;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_34" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 408;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_36" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 432;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_40" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 480;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_45" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 540;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// Two keys share one preset, so COMBO_5 gets exactly the 48 values: length 576, which
			// is 48 times 12, with 5 axles.
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_48", "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_5" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 576;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// The values for this preset come from Vehicle.forDefaultType rather than from this
			// file, so changing them means changing that default.
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_53" -> {
				Vehicle vehicle = Vehicle.forDefaultType(17);
				VehiclePrefsFragment.writeVehiclePrefs(context, vehicle);
				SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_57" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 684;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 5;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// COMBO_6 and COMBO_7 share length 636 and every other value except the axle count,
			// which is 6 here and 7 below.
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_6" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 636;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 6;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			case "PREFS_PRECONFIGURED_SEMI_TRAILER_COMBO_7" -> {
				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 636;
				builder.width = 102;
				builder.weight = 80000;
				builder.hazmatClass = 0;
				builder.axles = 7;
				builder.type = 1;
				builder.hasTrailer = Boolean.TRUE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build()); SettingsPrefs.disableUseMetric(context);
			}
			// Unmatched keys write nothing and leave metric as it was, yet the id and label are
			// already cleared and the delayed follow-up is still posted.
			default -> {
			}
		}

		// follow up after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 2), 300);

		// The mode 2 ActionRunnable is posted before this return and runs 300 ms later, after the
		// base handler has finished.
		return super.onPreferenceTreeClick(preference);
	}
}
