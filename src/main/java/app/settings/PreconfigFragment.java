/*
 * Lists the vehicle presets and acts on a tap by its key. Two keys write a fixed vehicle into the
 * vehicle preferences and then post a DelayedPreconfigAction that goes back after 300 ms. Most
 * other keys replace the container with a preset sub-list on the back stack. The favourites and
 * JSON keys only post a delayed navigation, which DelayedPreconfigAction carries out through this
 * fragment's activity and parent fragment manager. loadPreferences inflates the screen and calls
 * refreshJsonPreference, which removes the JSON entry and reschedules itself.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

import app.common.UiHelpers;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.map.util.GpsUtils;

// shows a list of preconfigured vehicles
public class PreconfigFragment extends BasePreferenceFragment {

	/**
	 * Adds the list decoration for every created view, but sets the title only when the activity
	 * is not gone.
	 */
	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		Activity activity = getActivity();
		if (!GpsUtils.isActivityGone(activity)) {
			activity.setTitle(2132018536);
		}
	}

	@Override
	public final boolean onPreferenceTreeClick(Preference preference) {
		// A String switch throws NullPointerException on a null key, so every preference on this
		// screen needs a key. Unknown keys fall to default and only reach the base handler.
		String key = preference.getKey();
		Context context = preference.getContext();

		switch (key) {
			case "PREFS_PRECONFIG_BOOM_TRUCK": {

				// clear any saved vehicle
				VehiclePrefsFragment.clearVehicleId(context);
				VehiclePrefsFragment.clearVehicleLabel(context);

				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 162;
				builder.length = 480;
				builder.width = 101;
				builder.weight = 77000;
				builder.hazmatClass = 0;
				builder.axles = 4;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build());
				// Metric use is switched off together with each preset written here. The mode 1
				// action posted below then pops back to the previous screen, or finishes the
				// activity if nothing is left to pop.
				SettingsPrefs.disableUseMetric(context);

				// go back after a short delay
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 1), 300);

			} break;

			case "PREFS_PRECONFIG_COMMERCIAL_VAN": {

				// clear any saved vehicle
				VehiclePrefsFragment.clearVehicleId(context);
				VehiclePrefsFragment.clearVehicleLabel(context);

				SAEVehicle.Builder builder = new SAEVehicle.Builder();
				builder.height = 85;
				builder.length = 224;
				builder.width = 80;
				builder.weight = 8600;
				builder.hazmatClass = 0;
				builder.axles = 2;
				builder.type = 0;
				builder.hasTrailer = Boolean.FALSE;
				VehiclePrefsFragment.writeVehiclePrefs(context, builder.build());
				// Same steps as the boom truck but with van values; in DelayedPreconfigAction,
				// mode 2 behaves exactly like mode 1 and only pops back.
				SettingsPrefs.disableUseMetric(context);

				// go back after a short delay
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 2), 300);

			} break;
		
			case "PREFS_PRECONFIG_LCV": {
				// isAdded guards getParentFragmentManager, which throws on a detached fragment, so
				// a tap that arrives after detach opens nothing.
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					// The four animations are enter, exit, pop enter and pop exit, so backing out
					// plays the matching reverse pair; every sub-list below uses the same set.
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					// The sub-list replaces whatever is in fragment_container and is tagged with
					// the key. The back stack entry lets back, or a DelayedPreconfigAction pop
					// from the sub-list, return to this list.
					transaction.replace(R.id.fragment_container, new PreconfiguredDoubleFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
		
			case "PREFS_PRECONFIG_PICKUPS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new PickupPresetFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
			case "PREFS_PRECONFIG_CURTAIN_SIDE_TRUCKS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new CurtainSideTruckPresetsFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
			case "PREFS_PRECONFIG_STRAIGHT_TRUCKS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new StraightTrucksPreconfigFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
		
			case "PREFS_PRECONFIG_SEMI_TRAILERS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new SemiTrailersPreconfigFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
		
			case "PREFS_PRECONFIG_AUTO_CARRIERS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new AutoCarrierPresetsFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
			case "PREFS_PRECONFIG_CONCRETE_MIXERS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new ConcreteMixerPresetsFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
			case "PREFS_PRECONFIG_RENTAL_TRUCKS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new RentalTruckPresetFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;
			case "PREFS_PRECONFIG_ROLLBACKS": {
				if (isAdded()) {
					FragmentManager parentFragmentManager = getParentFragmentManager();
					androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
					transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
					transaction.replace(R.id.fragment_container, new RollbackPresetFragment(), key);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} break;

			// Writes nothing itself; mode 3 pops back and, if a VehiclePrefsFragment is then
			// shown, asks it to open saved configurations.
			case "PREFS_PRECONFIG_FAVORITES": {

				// go back and open the vehicle configuration after a short delay
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 3), 300);

			} break;

			// Mode 0 pops back and asks a VehiclePrefsFragment shown after the pop to refresh, or
			// finishes the activity if nothing could be popped.
			case "PREFS_PRECONFIG_JSON": {

				// go back and refresh the vehicle settings after a short delay
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 0), 300);

			} break;

			default:
				break;
		}

		// The base handler also gets every click handled above, and its result is what this method
		// returns.
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public final void loadPreferences() {
		// The screen is inflated before refreshJsonPreference runs, so on first load the JSON
		// entry that the method looks for already exists.
		addPreferencesFromResource(2132213781);
		refreshJsonPreference();
	}
	
	/**
	 * Does nothing unless getActivity returns a live SettingsActivity. It finds the
	 * PREFS_PRECONFIG_JSON entry by key and removes it from the root screen when both are present.
	 * It then posts a mode 4 DelayedPreconfigAction that calls this method again after 500 ms;
	 * each run posts the next, so the check keeps repeating for as long as that holds.
	 */
	public final void refreshJsonPreference() {
		FragmentActivity activity = getActivity();
		if (!GpsUtils.isActivityGone(activity)) {
			if (activity instanceof SettingsActivity) {
				// Stays null when there is no JSON entry, and is only set when there is one to
				// remove.
				PreferenceScreen screen = null;
				Preference preference = findPreference("PREFS_PRECONFIG_JSON");
				if (preference != null) {
					screen = getPreferenceScreen();
					if (screen != null) {
						screen.removePreference(preference);
					}
				}
				
				// check again later
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 4), 500);
				
				// re-add the json preference
				if (!TextUtils.isEmpty(null)) {
					if (screen == null) {
						PreferenceManager holder = getPreferenceManager();
						if (holder == null) {
							new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 4), 500);
							return;
						}
						screen = holder.getPreferenceScreen();
						if (screen == null) {
							new Handler(Looper.getMainLooper()).postDelayed(new DelayedPreconfigAction(this, 4), 500);
							return;
						}
					}
					preference = new Preference(activity);
					preference.setKey("PREFS_PRECONFIG_JSON");
					preference.setOrder(0);
					preference.setTitle(null);
					preference.setIcon(2131231232);
					screen.addPreference(preference);
				}
			}
		}
	}
}
