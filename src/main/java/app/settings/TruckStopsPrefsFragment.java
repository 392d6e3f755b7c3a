/*
 * Shows the truck stop filter screen and keeps one boolean preference per stop brand, plus one for
 * all other stops, that decides whether stops of that kind are shown. The static helpers map a
 * numeric stop ID to its preference key: isTruckStopShown reads the flag, and
 * setTruckStopsDefaults sets it back to true and asks PoiJobIntentService to update category
 * visibility. When the screen is built, collectSwitchStates records the stored value of every
 * switch. When the screen stops, those recorded values are handed to a PoiPrefListener. The two
 * toggle entries check or clear all eight switches at once and write the same values to the app
 * preferences.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.HashMap;

import app.ui.ContextHolder;

import app.map.util.GpsUtils;

/**
 * The static helpers need no fragment instance and can be called with any Context.
 */
public class TruckStopsPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Switch key mapped to the boolean it held when the preferences were created; stays null until
     * onCreatePreferences runs, which is why onStop checks it.
     */
    public HashMap switchStates;

    /**
     * Walks the preference tree depth-first and maps each SwitchPreference key to its stored
     * boolean, or false when the key has never been stored. A key whose stored value is not a
     * boolean is left out, because getBoolean throws ClassCastException for it. On a duplicate key
     * the later entry replaces the earlier one. An empty group yields an empty map.
     */
    public static HashMap collectSwitchStates(SharedPreferences prefs, PreferenceGroup group) {
        HashMap states = new HashMap();
        int count = group.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = group.getPreference(i);
            // Groups are tested first so that switches inside nested categories and screens are
            // reached by recursion.
            if (preference instanceof PreferenceGroup) {
                states.putAll(collectSwitchStates(prefs, (PreferenceGroup)preference));
            }
            else if (preference instanceof SwitchPreference) {
                String name = preference.getKey();
                try {
                    states.put(name, prefs.getBoolean(name, false));
                }
                catch (ClassCastException e) {
                }
            }
        }
        return states;
    }

    /**
     * Returns whether a stop type is set to show or not.
     *
     * @param context
     *         the Context
     * @param stopId
     *         the stop ID, or -1 if it's all stops
     * @return whether the stop type is set to show
     */
    public static boolean isTruckStopShown(Context context, Integer stopId) {
        // A null ID is treated as -1, meaning all stop types. Every flag defaults to true when it
        // has never been stored. Example: an ID of 1000 matches no case and returns the "others"
        // flag.
        switch (stopId == null ? -1 : stopId) {
        case 21:
            // Road Ranger
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true);
        case 138:
            // Flying J
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true);
        // 573 falls through to the next two cases, so 573, 9900004 and 9900006 all read the same
        // key.
        case 573:
            // Pilot
        case 9900004:
        case 9900006:
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true);
        case 4798:
            // Loves
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true);
        case 5001:
            // TA
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true);
        case 5002:
            // Petro
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true);
        case 9900000:
            // Am Best
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true);
        // True if at least one of the eight flags is on, so "all stops" counts as hidden only when
        // every type is switched off; the OR stops reading at the first true flag.
        case -1:
            return GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true) ||
                           GpsUtils.getAppPreferences(context).
                           getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true);
        default:
            return GpsUtils.getAppPreferences(context).
                    getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true);
        }
    }

    /**
     * Resets truck stops show values to true for a stop type or all.
     *
     * @param context
     *         the Context
     * @param stopId
     *         the stop ID, or -1 if it's all stops
     */
    public static void setTruckStopsDefaults(Context context, Integer stopId) {
        // Each branch writes its key with apply(), which stores asynchronously, and then requests
        // a visibility update with 9522 as the second argument and true as the last.
        SharedPreferences prefs = GpsUtils.getAppPreferences(context);
        switch (stopId == null ? -1 : stopId) {
        // For all stops, every key is reset in one edit and a single update is requested with -1
        // in place of a stop ID.
        case -1:
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true).
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, -1, true);
            break;
        case 21:
            // Road Ranger
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);

            break;
        case 138:
            // Flying J
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);
            break;
        case 573:
            // Pilot
        case 9900004:
        case 9900006:
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true).
                    apply();
            // The three IDs share one key, so each of them gets its own visibility update.
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, 573, true);
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, 9900004, true);
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, 9900006, true);
            break;
        case 4798:
            // Loves
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);
            break;
        case 5001:
            // TA
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);
            break;
        case 5002:
            // Petro
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);
            break;
        case 9900000:
            // Am Best
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, stopId, true);
            break;
        // Unlisted IDs reset the "others" key, and the update is sent with 0 rather than the given
        // ID.
        default:
            prefs.edit().
                    putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true).
                    apply();
            PoiJobIntentService.startUpdateCategoryVisibility(
                    context, 9522, 0, true);
            break;
        }
    }

    /**
     * A preference widget toggled listener.
     */
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        // Nothing is changed when the activity is gone, but the click still reaches the superclass
        // below.
        if (!GpsUtils.isActivityGone(activity)) {
            switch (preference.getKey()) {
            // Both the switches on screen and the stored values are set: setChecked updates the
            // widgets, and the edit below writes the same false values through
            // GpsUtils.getAppPreferences. Each key must exist on this screen as a SwitchPreference
            // for the cast to succeed.
            case "PREFS_TRUCK_STOPS_TOGGLE_NONE":
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_PILOT")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_FLYINGJ")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_LOVES")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_AMBEST")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_TA")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_PETRO")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_ROADRANGER")).setChecked(false);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_OTHERS")).setChecked(false);
                GpsUtils.getAppPreferences(activity).edit().
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_PILOT", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_FLYINGJ", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_LOVES", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_AMBEST", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_TA", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_PETRO", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_ROADRANGER", false).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_OTHERS", false).
                        apply();
                break;
            // Same as the "none" branch with every value set to true.
            case "PREFS_TRUCK_STOPS_TOGGLE_ALL":
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_PILOT")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_FLYINGJ")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_LOVES")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_AMBEST")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_TA")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_PETRO")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_ROADRANGER")).setChecked(
                        true);
                ((SwitchPreference)findPreference(
                        "PREFS_TRUCK_STOPS_SHOW_OTHERS")).setChecked(
                        true);
                GpsUtils.getAppPreferences(activity).edit().
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_PILOT", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_LOVES", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_AMBEST", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_TA", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_PETRO", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true).
                        putBoolean(
                                "PREFS_TRUCK_STOPS_SHOW_OTHERS", true).
                        apply();
                break;
            default:
                break;
            }
        }
        // Returning the superclass result keeps the default click handling for every preference,
        // the two toggles included.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onStop() {
        // Skipped when the screen was never created or the preference screen has no shared
        // preferences. The pairs passed on are the values read at creation, not the switches'
        // current states, and they are handed over before the fragment stops.
        if (switchStates != null) {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            if (prefs != null) {
                Context context = requireContext();
                switchStates.forEach(new PoiPrefListener(prefs, context, 1));
            }
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a ContextHolder as an item decoration on the preference list, then sets the
        // activity title for this screen.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        requireActivity().setTitle(R.string._map_truck_stops_screen);
    }

    /**
     * Loads the truck stop preferences and remembers the current switch states.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The switch states can only be read after the XML is inflated, since collectSwitchStates
        // walks getPreferenceScreen().
        addPreferencesFromResource(R.xml.preferences_truck_stops);
        switchStates = collectSwitchStates(GpsUtils.getAppPreferences(requireContext()),
                getPreferenceScreen());
    }
}
