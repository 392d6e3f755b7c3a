/*
 * Shows a settings screen of per-brand truck stop warning switches, and offers static helpers that
 * read or turn off those warnings by brand id. Both helpers map an id to one of eight boolean
 * preference keys, and each key counts as true when it is unset. On load, the fragment saves the
 * stored value of every switch on the screen into switchStates. On stop, it hands that saved map,
 * entry by entry, to a PoiPrefListener along with the screen's shared preferences. Two toggle
 * entries check or uncheck all eight switches at once and write the matching values.
 */
package app.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import app.ui.ContextHolder;

import app.preference.BasePreferenceFragment;

import java.util.HashMap;

import app.map.util.GpsUtils;

public class TruckStopPreferencesFragment extends BasePreferenceFragment {

    /**
     * Maps each switch key to its boolean, filled by loadPreferences. It stays null until then,
     * and onStop skips its work while it is null.
     */
    public HashMap switchStates;

    // Brand ids map to their own warning key; ids without one fall under OTHERS, -1 means any brand.
    public static boolean isWarningEnabled(ContextWrapper context, Integer truckStopType) {
        // A null id is treated as -1, so a caller with no brand gets the any-brand answer.
        if (truckStopType == null) {
            truckStopType = -1;
        }
        switch (truckStopType) {
            case 5001:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_TA", true);
            case 5002:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", true);
            case 9900000:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", true);
            case 21:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", true);
            case 4798:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", true);
            // Three ids share the PILOT key, so that one switch governs all of them.
            case 573:
            case 9900004:
            case 9900006:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", true);
            case 138:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", true);
            // Stops at the first key that is true or unset. For example, with only OTHERS still
            // true, seven reads return false and the eighth returns true. The result is false only
            // when all eight keys are stored as false.
            case -1:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_TA", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", true)
                    || GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", true)
                    ;

            // Any id not listed above, such as 42, reads the OTHERS key, so an unknown brand is
            // governed by that shared switch.
            default:
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", true);
        }
    }

    /**
     * Writes false to the same key that isWarningEnabled would read for the same id, so a later
     * check for that id returns false.
     */
    public static void clearWarnings(Context context, Integer truckStopType) {
        // Null becomes -1, which turns off all eight keys.
        if (truckStopType == null) {
            truckStopType = -1;
        }
        SharedPreferences sharedPrefs = GpsUtils.getAppPreferences(context);
        switch (truckStopType) {
            case 5001:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_TA", false).apply();
                break;
            case 5002:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", false).apply();
                break;
            case 9900000:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", false).apply();
                break;
            case 21:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", false).apply();
                break;
            case 4798:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", false).apply();
                break;
            case 573:
            case 9900004:
            case 9900006:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", false).apply();
                break;
            case 138:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", false).apply();
                break;
            // All eight keys go through one editor and a single apply, so they are written
            // together rather than as eight separate writes.
            case -1:
                sharedPrefs.edit()
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_TA", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", false)
                        .putBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", false)
                        .apply();
                break;
            default:
                sharedPrefs.edit().putBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", false).apply();
                break;
        }
    }

    @Override
    public final void loadPreferences() {
        // The screen must be inflated first, because the collection below walks
        // getPreferenceScreen().
        addPreferencesFromResource(2132213800);
        Context context = requireContext();

        SharedPreferences prefs = GpsUtils.getAppPreferences(context);
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        // Values are read from the app preferences with false as the default. A switch whose key
        // was never stored is therefore recorded as false here, while the static helpers treat an
        // unset key as true.
        switchStates = collectSwitchStates(prefs, preferenceScreen);
    }

    // Recursively reads the stored value of every switch in the group, keyed by preference key.
    public static HashMap collectSwitchStates(SharedPreferences prefs, PreferenceGroup preferenceGroup) {
        HashMap result = new HashMap<String, Boolean>();
        int preferenceCount = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference preference = preferenceGroup.getPreference(i);
            // Nested groups such as categories are walked recursively and their results merged in.
            // A key found again later in the tree replaces the earlier entry.
            if (preference instanceof PreferenceGroup) {
                result.putAll(collectSwitchStates(prefs, (PreferenceGroup) preference));
            } else if (preference instanceof SwitchPreference) {
                // getBoolean throws ClassCastException when the key holds a value that is not a
                // boolean. Such a switch is left out of the map and the walk goes on.
                try {
                    result.put(preference.getKey(), prefs.getBoolean(preference.getKey(), false));
                } catch (ClassCastException ex) {
                }
            }
        }
        return result;
    }

    @Override
    public final void onStop() {
        // This is null when the fragment stops before loadPreferences has run.
        if (switchStates != null) {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            if (prefs != null) {
                Context context = requireContext();
                // Each key and the value it had at load time are passed to the listener, together
                // with the live preferences and the context.
                switchStates.forEach(new PoiPrefListener(prefs, context, 3));
            }
        }

        super.onStop();
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity context = getActivity();

        // If the activity is gone, the click goes straight to the superclass and no switch is
        // touched.
        if (!GpsUtils.isActivityGone(context)) {
            switch (preference.getKey()) {
                // Checking each SwitchPreference updates the screen. The editor write below also
                // stores the same eight values in the app preferences from GpsUtils, which is the
                // store the static helpers read.
                case "PREFS_WARN_TRUCK_STOPS_TOGGLE_ALL":
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_PILOT")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_FLYINGJ")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_LOVES")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_AMBEST")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_TA")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_PETRO")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_ROADRANGER")).setChecked(true);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_OTHERS")).setChecked(true);

                    GpsUtils.getAppPreferences(context).edit()
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_TA", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", true)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", true)
                            .apply();
                    break;
                // Works like the case above but with false, leaving every brand warning off; the
                // stored result matches what clearWarnings writes for -1.
                case "PREFS_WARN_TRUCK_STOPS_TOGGLE_NONE":
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_PILOT")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_FLYINGJ")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_LOVES")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_AMBEST")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_TA")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_PETRO")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_ROADRANGER")).setChecked(false);
                    ((SwitchPreference) findPreference("PREFS_WARN_TRUCK_STOPS_OTHERS")).setChecked(false);

                    GpsUtils.getAppPreferences(context).edit()
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_TA", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", false)
                            .putBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", false)
                            .apply();
                    break;
            }
        }
        // Reached for every key, the two toggles included, so the superclass still handles each
        // click.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        final FragmentActivity activity = requireActivity();
        activity.setTitle("Truck Stop Announcements");
    }
}
