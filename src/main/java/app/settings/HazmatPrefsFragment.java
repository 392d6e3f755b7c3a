/*
 * Shows nine hazmat switches in either a metric or a US layout and keeps one integer bitmask,
 * stored as a decimal string, in step with them. loadPreferences picks the layout and records the
 * choice in metric. onResume then sets each switch from the hazmatFlags value read through
 * VehiclePrefsFragment and registers this fragment as the listener for the shared preferences.
 * Later switch changes reach onSharedPreferenceChanged, which sets or clears the bit for that
 * switch, and the "none" item clears all nine switches and writes 0. After any change, the
 * extra-instructions setting is set to not hidden while the flags are nonzero and gets its earlier
 * value back when they return to zero.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.ui.ContextHolder;
import app.preference.BasePreferenceFragment;
import app.map.util.GpsUtils;

/**
 * Acts as both the preference screen and its own SharedPreferences listener, so switch taps and
 * bitmask bookkeeping share the same keys and the metric field.
 */
public class HazmatPrefsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Set once by loadPreferences and read by onResume and onSharedPreferenceChanged to pick the
     * metric or US vehicle reader. It stays false if loadPreferences ran without a context, so the
     * US reader is used in that case.
     */
    public boolean metric;
    
    @Override
    public final void loadPreferences() {
        // Without a context no resource is added, which leaves the screen empty and metric false.
        Context context = getContext();
        if (context != null) {
            // The unit choice decides which key family (…_METRIC or …_US) the loaded switches use;
            // the later handlers depend on this matching the layout added here.
            metric = VehiclePrefsFragment.isMetricEnabled(context);
            if (metric) {
                addPreferencesFromResource(R.xml.pref_hazmat_metric);
            } else {
                addPreferencesFromResource(R.xml.pref_hazmat_us);
            }
        }
    }
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The decoration is built from the view's own context, because the fragment's activity may
        // already be gone at this point.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        // The title is only set while the activity is usable; otherwise it is skipped and no error
        // is raised.
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.preftitle_hazmat);
        }
    }
    
    /**
     * Handles the two "none" items. Every key, handled or not, still goes to the superclass, so
     * normal click behaviour for the other switches is kept.
     */
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        Activity activity = getActivity();
        // Both guards are needed because findPreference and getPreferenceManager need the fragment
        // to be attached to a live activity.
        if (!GpsUtils.isActivityGone(activity) && isAdded()) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            if (prefs != null) {
                String key = preference.getKey();
                // Only the two "none" keys do anything here. The individual flag switches are left
                // to the listener, which reacts to their persisted value instead of to the click.
                switch (key) {
                    case "PREFS_HAZMAT_FLAG_NONE_US": {
                        // A missing key or a preference of another type is skipped by the
                        // instanceof test, so a layout without one of the nine switches does not
                        // throw.
                        Preference _1 = findPreference("PREFS_HAZMAT_FLAG_1_US");
                        // setChecked persists the new boolean when the value changes. If the
                        // listener is registered, each such write also clears that switch's bit
                        // through onSharedPreferenceChanged.
                        if (_1 instanceof SwitchPreference) {
                            ((SwitchPreference) _1).setChecked(false);
                        }
                        Preference _2 = findPreference("PREFS_HAZMAT_FLAG_2_US");
                        if (_2 instanceof SwitchPreference) {
                            ((SwitchPreference) _2).setChecked(false);
                        }
                        Preference _3 = findPreference("PREFS_HAZMAT_FLAG_3_US");
                        if (_3 instanceof SwitchPreference) {
                            ((SwitchPreference) _3).setChecked(false);
                        }
                        Preference _4 = findPreference("PREFS_HAZMAT_FLAG_4_US");
                        if (_4 instanceof SwitchPreference) {
                            ((SwitchPreference) _4).setChecked(false);
                        }
                        Preference _5 = findPreference("PREFS_HAZMAT_FLAG_5_US");
                        if (_5 instanceof SwitchPreference) {
                            ((SwitchPreference) _5).setChecked(false);
                        }
                        Preference _6 = findPreference("PREFS_HAZMAT_FLAG_6_US");
                        if (_6 instanceof SwitchPreference) {
                            ((SwitchPreference) _6).setChecked(false);
                        }
                        Preference _7 = findPreference("PREFS_HAZMAT_FLAG_7_US");
                        if (_7 instanceof SwitchPreference) {
                            ((SwitchPreference) _7).setChecked(false);
                        }
                        Preference _8 = findPreference("PREFS_HAZMAT_FLAG_8_US");
                        if (_8 instanceof SwitchPreference) {
                            ((SwitchPreference) _8).setChecked(false);
                        }
                        Preference _9 = findPreference("PREFS_HAZMAT_FLAG_9_US");
                        if (_9 instanceof SwitchPreference) {
                            ((SwitchPreference) _9).setChecked(false);
                        }
                        // The bitmask is written as "0" directly after the switches are cleared,
                        // so it ends at zero even if some switch was not found or the listener was
                        // not registered.
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)).apply();
                        } break;
                    // Same as the US case, but for the metric key family and the metric bitmask
                    // key.
                    case "PREFS_HAZMAT_FLAG_NONE_METRIC": {
                        Preference _1 = findPreference("PREFS_HAZMAT_FLAG_1_METRIC");
                        if (_1 instanceof SwitchPreference) {
                            ((SwitchPreference) _1).setChecked(false);
                        }
                        Preference _2 = findPreference("PREFS_HAZMAT_FLAG_2_METRIC");
                        if (_2 instanceof SwitchPreference) {
                            ((SwitchPreference) _2).setChecked(false);
                        }
                        Preference _3 = findPreference("PREFS_HAZMAT_FLAG_3_METRIC");
                        if (_3 instanceof SwitchPreference) {
                            ((SwitchPreference) _3).setChecked(false);
                        }
                        Preference _4 = findPreference("PREFS_HAZMAT_FLAG_4_METRIC");
                        if (_4 instanceof SwitchPreference) {
                            ((SwitchPreference) _4).setChecked(false);
                        }
                        Preference _5 = findPreference("PREFS_HAZMAT_FLAG_5_METRIC");
                        if (_5 instanceof SwitchPreference) {
                            ((SwitchPreference) _5).setChecked(false);
                        }
                        Preference _6 = findPreference("PREFS_HAZMAT_FLAG_6_METRIC");
                        if (_6 instanceof SwitchPreference) {
                            ((SwitchPreference) _6).setChecked(false);
                        }
                        Preference _7 = findPreference("PREFS_HAZMAT_FLAG_7_METRIC");
                        if (_7 instanceof SwitchPreference) {
                            ((SwitchPreference) _7).setChecked(false);
                        }
                        Preference _8 = findPreference("PREFS_HAZMAT_FLAG_8_METRIC");
                        if (_8 instanceof SwitchPreference) {
                            ((SwitchPreference) _8).setChecked(false);
                        }
                        Preference _9 = findPreference("PREFS_HAZMAT_FLAG_9_METRIC");
                        if (_9 instanceof SwitchPreference) {
                            ((SwitchPreference) _9).setChecked(false);
                        }
                        // Writing the bitmask key fires the listener again with a key that falls
                        // through to default. That run only repeats the extra-instructions check,
                        // which now sees no flags.
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)).apply();
                        } break;
                    default: break;
                }
            }
        }
        // Returning the superclass result keeps the default click handling for every preference,
        // including the "none" items.
        return super.onPreferenceTreeClick(preference);
    }
    
    /**
     * Called for every changed key in these preferences, including the bitmask keys this method
     * writes itself. The switch statement only updates bits, and the extra-instructions block
     * after it runs on every call.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // Switch n maps to bit 1 << (n - 1): switch 1 is 1, switch 5 is 0x10 and switch 9 is
            // 0x100, so the nine switches fit in the low nine bits.
            switch (key) {
                case "PREFS_HAZMAT_FLAG_1_US": {
                    // A missing bitmask defaults to "0". A stored value that is not a decimal
                    // integer makes Integer.parseInt throw NumberFormatException.
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    // The switch's own persisted value, which is already saved when this runs,
                    // decides whether the bit is set or cleared.
                    if (prefs.getBoolean(key, false)) {
                        // Example: stored "5" (bits 1 and 4) with switch 2 turned on gives 5 | 2 =
                        // 7, which is saved as "7". Setting a bit that is already set leaves the
                        // value as it was.
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 1)).apply();
                    } else {
                        // Example: stored "7" with switch 2 turned off gives 7 & ~2 = 5. Clearing
                        // a bit that is already clear leaves the value as it was.
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~1)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_2_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 2)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~2)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_3_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 4)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~4)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_4_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 8)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~8)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_5_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 0x10)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~0x10)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_6_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 0x20)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~0x20)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_7_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 0x40)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~0x40)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_8_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 0x80)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~0x80)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_9_US": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_US", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        // The highest flag, 0x100, is 256. A full set of all nine switches is
                        // therefore 511, which is saved as "511".
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags | 0x100)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(flags & ~0x100)).apply();
                    }
                    } break;
                // The metric cases repeat the US bit layout on the separate
                // PREFS_HAZMAT_FLAG_METRIC key, so the two unit systems keep independent masks.
                case "PREFS_HAZMAT_FLAG_1_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 1)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~1)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_2_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 2)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~2)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_3_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 4)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~4)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_4_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 8)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~8)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_5_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 0x10)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~0x10)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_6_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 0x20)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~0x20)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_7_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 0x40)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~0x40)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_8_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 0x80)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~0x80)).apply();
                    }
                    } break;
                case "PREFS_HAZMAT_FLAG_9_METRIC": {
                    int flags = Integer.parseInt(prefs.getString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(0)));
                    if (prefs.getBoolean(key, false)) {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags | 0x100)).apply();
                    } else {
                        prefs.edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(flags & ~0x100)).apply();
                    }
                    } break;
                // Any other key, including the two bitmask keys written above, changes no bits but
                // still runs the extra-instructions block below.
                default: break;
            }
            // While any hazmat flag is set, the previous extra-instructions setting is kept aside and restored once all flags are cleared.
            int flags = (metric ? VehiclePrefsFragment.readMetricVehicle(activity) : VehiclePrefsFragment.readUsVehicle(activity)).hazmatFlags;
            if (flags == 0) {
                GpsUtils.logDebug("No hazmat");
                // The presence of PREFS_LAST_EXTRA_INSTRUCTIONS is the marker for a saved earlier
                // value. Its absence means there is nothing to restore.
                boolean containsLast = prefs.contains("PREFS_LAST_EXTRA_INSTRUCTIONS");
                if (containsLast) {
                    GpsUtils.logDebug("Reverting");
                    // If the saved entry cannot be read as a boolean, true is used as the
                    // fallback, so extra instructions would be hidden.
                    SettingsPrefs.setExtraInstructionsHidden(activity, prefs.getBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", true));
                    // Removing the marker lets the next nonzero mask save the user's setting again
                    // instead of keeping a stale one.
                    prefs.edit().remove("PREFS_LAST_EXTRA_INSTRUCTIONS").apply();
                }
            } else {
                GpsUtils.logDebug("Yes hazmat");
                boolean containsLast = prefs.contains("PREFS_LAST_EXTRA_INSTRUCTIONS");
                // The setting is saved only on the first change from zero to nonzero. Later flag
                // changes while the mask stays nonzero leave the saved value and the current
                // setting alone, so a choice made during that time is kept.
                if (!containsLast) {
                    GpsUtils.logDebug("Storing");
                    // The user's current choice must be stored before the next line overwrites it,
                    // or the later restore would bring back false.
                    prefs.edit().putBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", SettingsPrefs.isExtraInstructionsHidden(activity)).apply();
                    SettingsPrefs.setExtraInstructionsHidden(activity, false);
                }
            }
        }
    }
    
    /**
     * Brings the switches in line with the stored mask each time the screen becomes visible, then
     * starts listening for changes.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        // isAdded is checked because findPreference and getPreferenceManager need an attached
        // fragment. Without a context nothing is synced or registered.
        if (context != null && isAdded()) {
            // The mask comes from the same reader as in onSharedPreferenceChanged. Example: a
            // value of 0x21 (33) turns on switches 1 and 6 and turns off the other seven.
            int flags = (metric ? 
                VehiclePrefsFragment.readMetricVehicle(context) : 
                VehiclePrefsFragment.readUsVehicle(context)).hazmatFlags;
            // Only the key family that matches the layout from loadPreferences is looked up; the
            // other family's keys would not be found.
            if (metric) {
                Preference _1 = findPreference("PREFS_HAZMAT_FLAG_1_METRIC");
                if (_1 instanceof SwitchPreference) {
                    ((SwitchPreference) _1).setChecked((flags & 1) != 0);
                }
                Preference _2 = findPreference("PREFS_HAZMAT_FLAG_2_METRIC");
                if (_2 instanceof SwitchPreference) {
                    ((SwitchPreference) _2).setChecked((flags & 2) != 0);
                }
                Preference _3 = findPreference("PREFS_HAZMAT_FLAG_3_METRIC");
                if (_3 instanceof SwitchPreference) {
                    ((SwitchPreference) _3).setChecked((flags & 4) != 0);
                }
                Preference _4 = findPreference("PREFS_HAZMAT_FLAG_4_METRIC");
                if (_4 instanceof SwitchPreference) {
                    ((SwitchPreference) _4).setChecked((flags & 8) != 0);
                }
                Preference _5 = findPreference("PREFS_HAZMAT_FLAG_5_METRIC");
                if (_5 instanceof SwitchPreference) {
                    ((SwitchPreference) _5).setChecked((flags & 0x10) != 0);
                }
                Preference _6 = findPreference("PREFS_HAZMAT_FLAG_6_METRIC");
                if (_6 instanceof SwitchPreference) {
                    ((SwitchPreference) _6).setChecked((flags & 0x20) != 0);
                }
                Preference _7 = findPreference("PREFS_HAZMAT_FLAG_7_METRIC");
                if (_7 instanceof SwitchPreference) {
                    ((SwitchPreference) _7).setChecked((flags & 0x40) != 0);
                }
                Preference _8 = findPreference("PREFS_HAZMAT_FLAG_8_METRIC");
                if (_8 instanceof SwitchPreference) {
                    ((SwitchPreference) _8).setChecked((flags & 0x80) != 0);
                }
                Preference _9 = findPreference("PREFS_HAZMAT_FLAG_9_METRIC");
                if (_9 instanceof SwitchPreference) {
                    ((SwitchPreference) _9).setChecked((flags & 0x100) != 0);
                }
            } else {
                Preference _1 = findPreference("PREFS_HAZMAT_FLAG_1_US");
                if (_1 instanceof SwitchPreference) {
                    ((SwitchPreference) _1).setChecked((flags & 1) != 0);
                }
                Preference _2 = findPreference("PREFS_HAZMAT_FLAG_2_US");
                if (_2 instanceof SwitchPreference) {
                    ((SwitchPreference) _2).setChecked((flags & 2) != 0);
                }
                Preference _3 = findPreference("PREFS_HAZMAT_FLAG_3_US");
                if (_3 instanceof SwitchPreference) {
                    ((SwitchPreference) _3).setChecked((flags & 4) != 0);
                }
                Preference _4 = findPreference("PREFS_HAZMAT_FLAG_4_US");
                if (_4 instanceof SwitchPreference) {
                    ((SwitchPreference) _4).setChecked((flags & 8) != 0);
                }
                Preference _5 = findPreference("PREFS_HAZMAT_FLAG_5_US");
                if (_5 instanceof SwitchPreference) {
                    ((SwitchPreference) _5).setChecked((flags & 0x10) != 0);
                }
                Preference _6 = findPreference("PREFS_HAZMAT_FLAG_6_US");
                if (_6 instanceof SwitchPreference) {
                    ((SwitchPreference) _6).setChecked((flags & 0x20) != 0);
                }
                Preference _7 = findPreference("PREFS_HAZMAT_FLAG_7_US");
                if (_7 instanceof SwitchPreference) {
                    ((SwitchPreference) _7).setChecked((flags & 0x40) != 0);
                }
                Preference _8 = findPreference("PREFS_HAZMAT_FLAG_8_US");
                if (_8 instanceof SwitchPreference) {
                    ((SwitchPreference) _8).setChecked((flags & 0x80) != 0);
                }
                Preference _9 = findPreference("PREFS_HAZMAT_FLAG_9_US");
                if (_9 instanceof SwitchPreference) {
                    ((SwitchPreference) _9).setChecked((flags & 0x100) != 0);
                }
            }
            // This runs after the switches are synced, so registering here does not make the sync
            // itself rewrite the bitmask.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            if (prefs != null) {
                // Registering here is what connects switch changes to the bit updates and to the
                // save and restore of extra instructions; without it, toggles would change only
                // their own boolean keys.
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }
}
