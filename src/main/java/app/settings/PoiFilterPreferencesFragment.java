/*
 * Backs the point-of-interest filter screen, whose switches store show or hide flags in the app's
 * SharedPreferences. It also offers static helpers keyed by feature id. isFeatureEnabled maps a
 * feature id, plus an optional category id, to one stored flag and its default. setFeatureEnabled
 * turns that flag on and asks PoiJobIntentService to update that category's visibility. On load
 * the fragment snapshots every switch into switchStates, and on stop it hands each snapshot entry
 * to a PoiPrefListener. Between resume and pause it listens for changes to keep the parking
 * switches in step, and it rebuilds the screen after a sub-screen returns.
 */
package app.settings;

import app.preference.BasePreferenceFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.common.UiHelpers;
import app.map.util.GpsUtils;
import app.ui.ContextHolder;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;


import java.util.ArrayList;
import java.util.HashMap;

public class PoiFilterPreferencesFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Snapshot of switch key to Boolean, taken in loadPreferences. It stays null until then, which
     * onStop checks for.
     */
    public HashMap switchStates;
    /**
     * Set when onPreferenceTreeClick opens a sub-screen, and cleared by onResume once it has
     * rebuilt the screen.
     */
    public boolean pendingRefresh;

    /**
     * Walks the group depth-first and recurses into nested groups (a PreferenceScreen is itself a
     * group). Switches under categories end up in one flat map keyed by preference key.
     */
    public static HashMap collectSwitchStates(
            SharedPreferences preferences,
            PreferenceGroup group) {

        HashMap map = new HashMap();

        int size = group.getPreferenceCount();

        for (int i = 0; i < size; ++i) {
            Preference preference = group.getPreference(i);

            // Groups are checked before switches. A later duplicate key overwrites the earlier
            // value through putAll or put.
            if (preference instanceof PreferenceGroup) {
                map.putAll(collectSwitchStates(preferences, (PreferenceGroup) preference));
            } else if (preference instanceof SwitchPreference) {
                String key = preference.getKey();
                try {
                    // A missing key reads as false. A key stored with a non-boolean type throws
                    // ClassCastException and is left out of the map, without failing the rest of
                    // the walk.
                    boolean value = preferences.getBoolean(key, false);
                    map.put(key, value); // We map object values (Booleans) to keys
                } catch (ClassCastException ignored) {
                }
            }
        }

        return map;
    }

    /**
     * Returns whether a feature's flag is on, using a per-feature default when nothing is stored.
     * For example, no parking reads true and fitness centers read false if the user never toggled
     * them. Unknown ids return false.
     */
    public static boolean isFeatureEnabled(Context context, int featureId, Integer categoryId) {
        SharedPreferences sp = GpsUtils.getAppPreferences(context);

        switch (featureId) {
            // This id returns false without reading any preference, the same result as the default
            // branch.
            case 721211:
                return false;

            case 10000001: // Mile markers
                return sp.getBoolean("PREFS_SHOW_MILE_MARKERS", false);
            case 10000030: // No parking
                return sp.getBoolean("PREFS_SHOW_NO_PARKING", true);
            case 10000023: // Fitness centers
                return sp.getBoolean("PREFS_SHOW_FITNESS_CENTERS", false);
            case 424990:   // Distribution centers
                return sp.getBoolean("PREFS_SHOW_DISTRIBUTION_CENTERS", true);
            case 10000002: // Cat scales
                return sp.getBoolean("PREFS_SHOW_CAT_SCALES", true);
            case 9710:     // Weigh stations
                return sp.getBoolean("PREFS_SHOW_WEIGH_STATIONS", true);
            case 10000019: // Truck scales
                return sp.getBoolean("PREFS_SHOW_TRUCK_SCALES", true);
            case 10000017: // Agricultural inspection stations
                return sp.getBoolean("PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS", true);
            case 7897:     // Rest areas
                return sp.getBoolean("PREFS_SHOW_REST_AREAS", false);
            case 10000003: // Truck washes
                return sp.getBoolean("PREFS_SHOW_TRUCK_WASHES", false);
            case 10000021: // Toll booths
                return sp.getBoolean("PREFS_SHOW_TOLL_BOOTHS", false);
            case 5540:     // Gas stations
                return sp.getBoolean("PREFS_SHOW_GAS_STATIONS", false);
            case 10000010: // Retail outlets
                return sp.getBoolean("PREFS_SHOW_RETAIL_OUTLETS", true);
            case 9522:     // Truck stops - logic delegated to helper
                // Truck stops skip the preferences read here and leave the decision, including the
                // category id, to TruckStopsPrefsFragment.
                return TruckStopsPrefsFragment.isTruckStopShown(context, categoryId);
            case 9719:     // Truck dealerships
                return sp.getBoolean("PREFS_SHOW_TRUCK_DEALERSHIPS", false);
            case 9720:     // Truck parking
                // The null check must come first, because comparing a null Integer with 2704
                // unboxes it and throws. For example, (9720, 2704) reads the category-2704 parking
                // key with default true. (9720, null) and (9720, 5) read PREFS_SHOW_TRUCK_PARKING2
                // instead.
                if (categoryId != null && categoryId == 2704) {
                    return sp.getBoolean("PREFS_SHOW_WALMART_PARKING", true);
                }
                return sp.getBoolean("PREFS_SHOW_TRUCK_PARKING2", true);
            case 10000026: // Safe haven
                return sp.getBoolean("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN", true);
            case 10000005: // Speed cameras
                return sp.getBoolean("PREFS_SHOW_SPEED_CAMERAS", false);
            case 10000009: // Red light cameras
                return sp.getBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", false);
            case 10000025: // Border patrol stations
                return sp.getBoolean("PREFS_SHOW_BORDER_PATROL_STATIONS", false);
            case 10000029: // Truck inspection stops
                return sp.getBoolean("PREFS_SHOW_TRUCK_INSPECTION_STOPS", false);
            case 10000028: // Mandatory brake stops
                return sp.getBoolean("PREFS_SHOW_MANDATORY_BRAKE_STOPS", false);
            case 10000020: // User reports
                return sp.getBoolean("PREFS_SHOW_USER_REPORTS", true);
            default:
                return false;
        }
    }

    /**
     * Only ever switches a feature on, never off. It stores true under the key isFeatureEnabled
     * reads, then starts a visibility update for that id with -1 as the category. apply updates
     * the in-memory preferences at once and writes to disk in the background. So, except for 9522,
     * an immediate isFeatureEnabled call already returns true. Ids with no case, including 721211,
     * are ignored.
     */
    public static void setFeatureEnabled(Context context, int featureId, Integer categoryId) {
        switch (featureId) {
            case 10000001: // Mile markers
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_MILE_MARKERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000001, -1, true);
                break;
            case 10000030: // No parking
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_NO_PARKING", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000030, -1, true);
                break;
            case 10000023: // Fitness centers
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_FITNESS_CENTERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000023, -1, true);
                break;
            case 424990:   // Distribution centers
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_DISTRIBUTION_CENTERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 424990, -1, true);
                break;
            case 10000002: // Cat scales
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_CAT_SCALES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000002, -1, true);
                break;
            case 9710:     // Weigh stations
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_WEIGH_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 9710, -1, true);
                break;
            case 10000019: // Truck scales
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_SCALES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000019, -1, true);
                break;
            case 10000017: // Agricultural inspection stations
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000017, -1, true);
                break;
            case 7897:     // Rest areas
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_REST_AREAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 7897, -1, true);
                break;
            case 10000003: // Truck washes
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_WASHES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000003, -1, true);
                break;
            case 10000021: // Toll booths
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TOLL_BOOTHS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000021, -1, true);
                break;
            case 5540:     // Gas stations
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_GAS_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 5540, -1, true);
                break;
            case 10000010: // Retail outlets
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_RETAIL_OUTLETS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000010, -1, true);
                break;
            case 9522:     // Truck stops
                // Truck stops pass the category id to TruckStopsPrefsFragment, instead of writing
                // a key or starting an update here.
                TruckStopsPrefsFragment.setTruckStopsDefaults(context, categoryId);
                break;
            case 9719:     // Truck dealerships
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_DEALERSHIPS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 9719, -1, true);
                break;
            case 9720:     // Truck parking
                // Uses the same split as isFeatureEnabled. Only category 2704 sets its own key and
                // passes 2704 to the service. Any other category, null included, sets the general
                // truck parking key and passes -1.
                if (categoryId != null && categoryId == 2704) {
                    GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_WALMART_PARKING", true).apply();
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, 2704, true);
                } else {
                    GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_PARKING2", true).apply();
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, -1, true);
                }
                break;
            case 10000026: // Safe haven
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000026, -1, true);
                break;
            case 10000005: // Speed cameras
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_SPEED_CAMERAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000005, -1, true);
                break;
            case 10000009: // Red light cameras
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000009, -1, true);
                break;
            case 10000025: // Border patrol stations
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_BORDER_PATROL_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000025, -1, true);
                break;
            case 10000029: // Truck inspection stops
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_INSPECTION_STOPS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000029, -1, true);
                break;
            case 10000028: // Mandatory brake stops
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_MANDATORY_BRAKE_STOPS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000028, -1, true);
                break;
            case 10000020: // User reports
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_USER_REPORTS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000020, -1, true);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            // Unregistering here pairs with registering in onResume, so onSharedPreferenceChanged
            // only runs while this screen is resumed.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        // If we navigated to a sub-screen and are coming back, refresh
        if (pendingRefresh) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removeAll();

            this.addPreferencesFromResource(2132213771);

            Preference p = findPreference("PREFS_SHOW_FAVORITES");
            Context ctx = requireContext();

            Float zoom = GpsUtils.savedZoom;
            Drawable icon = GpsUtils.getTintedDrawable(
                    ctx,
                    2131231218,
                    null,
                    PorterDuff.Mode.SRC_IN
            );

            p.setIcon(icon);
            // switchStates is not recaptured here, so onStop still uses the snapshot taken in
            // loadPreferences.
            this.pendingRefresh = false;
        }
    }

    @Override
    public final void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key) {
        // Handle cross-toggling for parking overrides
        if (key.equals("PREFS_SHOW_TRUCK_PARKING2")) {
            // Toggling truck parking copies the same value to the two related switches. Reading
            // with default true matches isFeatureEnabled's default for this key.
            boolean isEnabled = sharedPreferences.getBoolean(key, true);

            SwitchPreference walmart = (SwitchPreference) findPreference("PREFS_SHOW_WALMART_PARKING");
            // setChecked stores the new value, which fires this listener again for the other two
            // keys. Those keys fail the check above, so the chain stops after one pass. Both
            // preferences must exist on the screen as SwitchPreference, or the cast or the call
            // fails.
            walmart.setChecked(isEnabled);

            SwitchPreference safeHaven = (SwitchPreference) findPreference("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN");
            safeHaven.setChecked(isEnabled);
        }
    }

    @Override
    public final void onStop() {
        // switchStates is null if loadPreferences never ran. Otherwise each snapshot entry goes to
        // PoiPrefListener, together with the shared preferences and context, before the fragment
        // stops.
        if (switchStates != null) {
            SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
            if (sharedPrefs != null) {
                SharedPreferences sharedPrefs2 = sharedPrefs;
                Context context = this.requireContext();
                switchStates.forEach(new PoiPrefListener(sharedPrefs2, context, 0));
            }
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        FragmentActivity activity = this.requireActivity();
        // Unlike the preset screens, this uses requireActivity, which throws when the fragment is
        // not attached instead of skipping the title.
        activity.setTitle(2132018355);
    }

    @Override
    public final void loadPreferences() {
        this.addPreferencesFromResource(2132213771);

        Preference p = findPreference("PREFS_SHOW_FAVORITES");
        Context ctx = requireContext();

        Float zoom = GpsUtils.savedZoom;

        Drawable icon = GpsUtils.getTintedDrawable(
                ctx,
                2131231218,
                null,
                PorterDuff.Mode.SRC_IN
        );

        // findPreference returns null if the XML has no preference with this key, so the resource
        // must keep it.
        p.setIcon(icon);

        // The snapshot is taken after inflation, so it covers every switch on the screen with its
        // value at load time. It reads through GpsUtils.getAppPreferences, the same source
        // isFeatureEnabled uses.
        switchStates = collectSwitchStates(
                GpsUtils.getAppPreferences(requireContext()),
                getPreferenceScreen()
        );
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // The isAdded check keeps getParentFragmentManager from running on a detached fragment,
        // where it throws. The super call runs either way.
        if (isAdded()) {
            String key = preference.getKey();

            // Preferences reaching this switch need a key, since a null String here throws
            // NullPointerException.
            switch (key) {
                case "PREFS_SHOW_TRUCK_STOPS_BY_CHAIN":
                    // Replaces this screen in fragment_container with TruckStopsPrefsFragment,
                    // tagged with the key. The transaction goes on the back stack so Back returns
                    // here. pendingRefresh then makes onResume rebuild this screen.
                    FragmentManager fm = getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(fm, fm);
                    transaction.setCustomAnimations(
                            2130772012,
                            2130772014,
                            2130772013,
                            2130772015
                    );
                    transaction.replace(R.id.fragment_container, new TruckStopsPrefsFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    pendingRefresh = true;
                    break;

                case "PREFS_WARN_POIS_NEARBY":
                    // Same transaction and animations as above, opening TruckWarningFragment
                    // instead. Any other key is left to the superclass.
                    FragmentManager fm2 = getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction2 = UiHelpers.createTransaction(fm2, fm2);
                    transaction2.setCustomAnimations(
                            2130772012,
                            2130772014,
                            2130772013,
                            2130772015
                    );
                    transaction2.replace(R.id.fragment_container, new TruckWarningFragment(), key);
                    transaction2.addToBackStack(null);
                    transaction2.commit();
                    pendingRefresh = true;
                    break;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }
}
