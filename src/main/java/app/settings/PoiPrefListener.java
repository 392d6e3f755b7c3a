/*
 * Turns one changed boolean preference into side effects: visibility updates queued through
 * PoiJobIntentService, resets of related warning keys, or calls that set a category or truck stop
 * id pair back on. Each instance serves the single key group its type selects, and accept casts
 * its arguments, returns on a null value, then switches on the key string. Unknown keys fall
 * through with no effect. Every branch compares the passed value with the value now stored in the
 * preferences field, read with a per-key default, and does nothing unless they differ. Visibility
 * and warning groups share id pairs: 0 and 2 use the same category ids, and 1 and the default
 * branch use the same truck stop ids.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.function.BiConsumer;

/**
 * Reacts to a changed boolean preference (key, previous value). The type selects the group of keys:
 * 0 = POI category visibility, 1 = truck stop brand visibility, 2 = POI warnings, else truck stop warnings.
 */
public final class PoiPrefListener implements BiConsumer {
    /**
     * Passed unchanged to every PoiJobIntentService start and to each static fragment helper. It
     * is also used to reach GpsUtils.getAppPreferences when a warning key is reset.
     */
    public final Context context;
    /**
     * Picks the branch in accept. 0, 1 and 2 select their own key groups, and any other value,
     * negative ones included, reaches the default branch. The field is final, so one instance
     * never switches groups; handling several groups takes several instances.
     */
    public final int type;
    /**
     * Source of the current value each branch compares against. The warning resets in the type 0
     * branch write through GpsUtils.getAppPreferences instead of this field.
     */
    public final SharedPreferences preferences;

    /**
     * No argument is checked here. A null preferences object only fails later, with a
     * NullPointerException at the first getBoolean reached by a matching key. Keys that match no
     * case never touch it.
     */
    public PoiPrefListener(final SharedPreferences preferences, final Context context, final int type) {
        this.type = type;
        this.preferences = preferences;
        this.context = context;
    }

    /**
     * Returns the interface's default composition: the resulting consumer runs this accept and
     * then the given consumer with the same two arguments. A null argument makes the default throw
     * NullPointerException.
     */
    public final BiConsumer andThen(final BiConsumer biConsumer) {
        final int type = this.type;
        return BiConsumer.super.andThen(biConsumer);
    }

    /**
     * The raw BiConsumer gives Object parameters. The first must be a String key and the second a
     * Boolean or null, or the casts throw ClassCastException. Only the value is null-checked, so a
     * null key throws NullPointerException at the string switch. Each outer case ends in return,
     * so at most one key case runs per call.
     */
    @Override
    public final void accept(final Object o, final Object o2) {
        // Dispatch on the fixed group. The four branches repeat the same cast, null check and
        // inner switch, and differ only in their keys and side effects.
        switch (this.type) {
            case 0: {
                final String s = (String) o;
                final Boolean b = (Boolean) o2;
                // With no value there is nothing to compare, so the call ends before any
                // preference is read or any service is started.
                if (b == null) {
                    return;
                }
                // Keys from other groups or unknown keys match no case and reach the default
                // break, doing nothing.
                switch (s) {
                    case "PREFS_SHOW_USER_REPORTS": {
                        // The default decides the result when the key is absent. If it was removed
                        // and the passed value is false, getBoolean returns true, the values
                        // differ, and an update with true is queued. A passed true does nothing.
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_USER_REPORTS", true);
                        // b is a Boolean and shown a primitive, so the comparison unboxes b and
                        // compares values, not references. Equal values mean no change was seen,
                        // and the case is skipped.
                        if (b != shown) {
                            // Plain category keys in this branch pass -1 as the second id. Only
                            // the second parking key passes a real value, 2704.
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000020, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000026, -1, shown);
                            // Only hiding has a follow-up. Showing the category again does not
                            // restore the warning key, which stays false until it is set by other
                            // means.
                            if (!shown) {
                                // apply() commits the false value asynchronously and reports no
                                // failure. A read through the same SharedPreferences object right
                                // after still sees the new value.
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_GAS_STATIONS": {
                        // This key defaults to false, unlike the first two. Example: the key is
                        // absent and the passed value is true, so shown reads false, an update
                        // with false is queued, and the gas station warning key is written false.
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_GAS_STATIONS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 5540, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_TRUCK_WASHES": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_WASHES", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000003, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    // This key and the next both update category 9720. They also share one parking
                    // warning, which is cleared only when both read false.
                    case "PREFS_SHOW_TRUCK_PARKING2": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_PARKING2", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9720, -1, shown);
                            // Example: this key turns false while the companion key still reads
                            // true. The update is queued, but the && short-circuits and
                            // clearTruckParkingWarning is not called, so the warning remains while
                            // the other parking kind is still shown.
                            if (!shown && !this.preferences.getBoolean("PREFS_SHOW_WALMART_PARKING", true)) {
                                TruckWarningFragment.clearTruckParkingWarning(this.context);
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_WALMART_PARKING": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_WALMART_PARKING", true);
                        if (b != shown) {
                            // Same first id as the previous key but 2704 as the second id. The two
                            // keys queue updates that differ only in that argument, each carrying
                            // its own shown value.
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9720, 2704, shown);
                            // Mirror of the previous check. The companion key is read with its own
                            // default of true, so if it is absent the warning is never cleared
                            // from here.
                            if (!shown && !this.preferences.getBoolean("PREFS_SHOW_TRUCK_PARKING2", true)) {
                                TruckWarningFragment.clearTruckParkingWarning(this.context);
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_SPEED_CAMERAS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_SPEED_CAMERAS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000005, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_RED_LIGHT_CAMERAS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000009, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    // Dealerships, mile markers, no-parking, campgrounds, distribution centers and
                    // user reports only queue a visibility update. They have no warning key to
                    // reset.
                    case "PREFS_SHOW_TRUCK_DEALERSHIPS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_DEALERSHIPS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9719, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_MILE_MARKERS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_MILE_MARKERS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000001, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_WEIGH_STATIONS": {
                        // The default of true means an absent key counts as shown. This key's
                        // warning counterpart in the type 2 branch also defaults to true.
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_WEIGH_STATIONS", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9710, -1, shown);
                            if (!shown) {
                                // The warning key is PREFS_WARN_WEIGHSTATION_NEARBY. Any rename
                                // must match the identical case string in the type 2 branch, or
                                // the two branches stop pairing up.
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_CAT_SCALES": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_CAT_SCALES", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000002, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_NO_PARKING": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_NO_PARKING", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000030, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_FITNESS_CENTERS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_FITNESS_CENTERS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000023, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_FITNESS_CENTERS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000017, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_TRUCK_SCALES": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_SCALES", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000019, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_TRUCK_SCALES_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_RV_CAMPGROUNDS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_RV_CAMPGROUNDS", false);
                        if (b != shown) {
                            // The id here is six digits, like the distribution centers id below.
                            // It is passed to the service exactly as is, with -1 as the second id.
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 721211, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_MANDATORY_BRAKE_STOPS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_MANDATORY_BRAKE_STOPS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000028, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_MANDATORY_BRAKE_STOP_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_REST_AREAS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_REST_AREAS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 7897, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_REST_AREAS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_DISTRIBUTION_CENTERS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_DISTRIBUTION_CENTERS", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 424990, -1, shown);
                        }
                        break;
                    }
                    case "PREFS_SHOW_RETAIL_OUTLETS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_RETAIL_OUTLETS", true);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000010, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_RETAIL_OUTLETS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_BORDER_PATROL_STATIONS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_BORDER_PATROL_STATIONS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000025, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_BORDER_PATROL_STATION_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_TRUCK_INSPECTION_STOPS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TRUCK_INSPECTION_STOPS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000029, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_TRUCK_INSPECTION_STOP_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_TOLL_BOOTHS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_SHOW_TOLL_BOOTHS", false);
                        if (b != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 10000021, -1, shown);
                            if (!shown) {
                                app.map.util.GpsUtils.getAppPreferences(this.context).edit().putBoolean("PREFS_WARN_TOLL_BOOTHS_NEARBY", false).apply();
                            }
                        }
                        break;
                    }
                    // Unlisted keys are ignored here, including warning keys that belong to the
                    // type 2 group.
                    default:
                        break;
                }
                // The return keeps control from reaching the next case label; removing it would
                // let this branch fall through into the brand branch.
                return;
            }
            // Brand visibility: every key queues updates with first id 9522 and a per-key second
            // id. The same second id goes to TruckStopPreferencesFragment.clearWarnings when the
            // brand is hidden.
            case 1: {
                final String s2 = (String) o;
                final Boolean b2 = (Boolean) o2;
                if (b2 == null) {
                    return;
                }
                switch (s2) {
                    case "PREFS_TRUCK_STOPS_SHOW_OTHERS": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true);
                        if (b2 != shown) {
                            // The first key uses 0 as its second id, for both the update and
                            // clearWarnings. The default branch passes the same 0 for the matching
                            // warning key.
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 0, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 0);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_LOVES": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 4798, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 4798);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_PILOT": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true);
                        if (b2 != shown) {
                            // One key queues three updates with the same shown value, in the order
                            // 573, 9900004, 9900006. The default branch checks the same three ids
                            // for its matching warning key.
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 573, shown);
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 9900004, shown);
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 9900006, shown);
                            if (!shown) {
                                // clearWarnings receives only the first of the three ids queued
                                // above.
                                TruckStopPreferencesFragment.clearWarnings(this.context, 573);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_PETRO": {
                        // All brand keys default to true, so an absent key reads as shown. A
                        // passed false then queues updates that show it.
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 5002, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 5002);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_TA": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 5001, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 5001);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_AMBEST": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 9900000, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 9900000);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_ROADRANGER": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 21, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 21);
                            }
                        }
                        break;
                    }
                    case "PREFS_TRUCK_STOPS_SHOW_FLYINGJ": {
                        final boolean shown = this.preferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true);
                        if (b2 != shown) {
                            PoiJobIntentService.startUpdateCategoryVisibility(this.context, 9522, 138, shown);
                            if (!shown) {
                                TruckStopPreferencesFragment.clearWarnings(this.context, 138);
                            }
                        }
                        break;
                    }
                    // Unknown keys in the brand group do nothing; every listed key has a break, so
                    // no case runs into the next.
                    default:
                        break;
                }
                return;
            }
            // Warning keys act only when a warning is switched on. Turning one off is ignored,
            // since the branch needs the stored value to be true and different from the passed
            // one.
            case 2: {
                final String s3 = (String) o;
                final Boolean b3 = (Boolean) o2;
                if (b3 == null) {
                    return;
                }
                switch (s3) {
                    case "PREFS_WARN_TRUCK_PARKING_NEARBY": {
                        // Default false means a removed key reads as off and can never trigger the
                        // enable path.
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", false);
                        // Example: passed false, stored true. Both conditions hold and both
                        // parking checks run. With passed true and stored false, the first test
                        // passes but enabled fails, so nothing happens.
                        if (b3 != enabled && enabled) {
                            // Checks the pair (9720, 2704), the same ids the second parking key
                            // sends in the type 0 branch.
                            if (!PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 9720, 2704)) {
                                PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 9720, 2704);
                            }
                            // The whole-category form passes null where the type 0 branch passes
                            // -1. Each check runs on its own, so only a pair that reports disabled
                            // is set again.
                            if (!PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 9720, null)) {
                                PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 9720, null);
                            }
                        }
                        break;
                    }
                    case "PREFS_WARN_SPEED_CAMERAS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false);
                        // Left-to-right short-circuit means isFeatureEnabled is called only after
                        // the value has turned on. The category id matches the one the speed
                        // camera visibility key queues.
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000005, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000005, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_GAS_STATIONS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false);
                        // Same pattern as above, for the id the gas station visibility key uses:
                        // set is called only when the check reports the feature disabled.
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 5540, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 5540, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_WASHES_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000003, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000003, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_FITNESS_CENTERS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_FITNESS_CENTERS_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000023, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000023, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000017, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000017, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY", false);
                        // The id pairs this warning with the safe haven visibility key. When that
                        // key is hidden, the type 0 branch writes this warning key false.
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000026, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000026, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_WEIGHSTATION_NEARBY": {
                        // This is the only key in the group that defaults to true. An absent key
                        // reads as enabled, so a passed false still reaches the isFeatureEnabled
                        // check.
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", true);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 9710, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 9710, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_CAT_SCALES_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000002, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000002, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_MANDATORY_BRAKE_STOP_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_MANDATORY_BRAKE_STOP_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000028, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000028, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_REST_AREAS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_REST_AREAS_NEARBY", false);
                        // The rest area id, 7897, is the same one the type 0 branch passes to
                        // startUpdateCategoryVisibility for its rest area key.
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 7897, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 7897, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_RETAIL_OUTLETS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_RETAIL_OUTLETS_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000010, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000010, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_BORDER_PATROL_STATION_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_BORDER_PATROL_STATION_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000025, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000025, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_INSPECTION_STOP_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_INSPECTION_STOP_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000029, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000029, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false);
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000009, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000009, null);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_SCALES_NEARBY": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_SCALES_NEARBY", false);
                        // The last case in the group. Its id, 10000019, matches the truck scales
                        // visibility key, which writes this warning key false when hidden.
                        if (b3 != enabled && enabled && !PoiFilterPreferencesFragment.isFeatureEnabled(this.context, 10000019, null)) {
                            PoiFilterPreferencesFragment.setFeatureEnabled(this.context, 10000019, null);
                        }
                        break;
                    }
                    // Unknown keys, including visibility keys, fall through unchanged.
                    default:
                        break;
                }
                return;
            }
            // Reached for every type other than 0, 1 and 2: truck stop warning keys, one per brand
            // id of the type 1 branch.
            default: {
                final String s4 = (String) o;
                final Boolean b4 = (Boolean) o2;
                if (b4 == null) {
                    return;
                }
                switch (s4) {
                    case "PREFS_WARN_TRUCK_STOPS_OTHERS": {
                        // Every key here defaults to true, so an absent key reads as enabled. A
                        // passed false then runs the isTruckStopShown check.
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_OTHERS", true);
                        // The id passed here is the same 0 the first brand visibility key uses.
                        // setTruckStopsDefaults is called only when isTruckStopShown reports false
                        // for that id.
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 0)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 0);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_LOVES": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_LOVES", true);
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 4798)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 4798);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_PILOT": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_PILOT", true);
                        // Unlike the single-id cases, the enable test is separated from the id
                        // checks so that all three ids are tested.
                        if (b4 != enabled && enabled) {
                            // Each id is checked and set on its own. If only 9900004 reports not
                            // shown, only that id goes to setTruckStopsDefaults.
                            if (!TruckStopsPrefsFragment.isTruckStopShown(this.context, 573)) {
                                TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 573);
                            }
                            if (!TruckStopsPrefsFragment.isTruckStopShown(this.context, 9900004)) {
                                TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 9900004);
                            }
                            if (!TruckStopsPrefsFragment.isTruckStopShown(this.context, 9900006)) {
                                TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 9900006);
                            }
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_PETRO": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_PETRO", true);
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 5002)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 5002);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_TA": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_TA", true);
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 5001)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 5001);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_AMBEST": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_AMBEST", true);
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 9900000)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 9900000);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_ROADRANGER": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_ROADRANGER", true);
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 21)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 21);
                        }
                        break;
                    }
                    case "PREFS_WARN_TRUCK_STOPS_FLYINGJ": {
                        final boolean enabled = this.preferences.getBoolean("PREFS_WARN_TRUCK_STOPS_FLYINGJ", true);
                        // The last brand id, 138, matches the one the type 1 branch queues and
                        // clears for its final key.
                        if (b4 != enabled && enabled && !TruckStopsPrefsFragment.isTruckStopShown(this.context, 138)) {
                            TruckStopsPrefsFragment.setTruckStopsDefaults(this.context, 138);
                        }
                        break;
                    }
                    // Keys from other groups do nothing here.
                    default:
                        break;
                }
                // Ends the call, as in every branch; nothing runs after the outer switch.
                return;
            }
        }
    }
}
