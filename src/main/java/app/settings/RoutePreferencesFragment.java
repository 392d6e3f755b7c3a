/*
 * Shows and maintains the route settings screen, and offers static helpers that read and write the
 * same app preferences. The helpers check the stored route type against fifteen accepted codes and
 * fall back to 8. They also keep the two toll flags coupled, so avoiding tolls is never stored
 * while minimizing is off. While resumed, the fragment listens for preference changes: onResume
 * first replays four keys to refresh their summaries, and onPause unregisters. Each change may
 * update summaries, show a warning dialog, or reset a stored value of the wrong type in the catch
 * branch.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.EditTextWithLabelPreferenceDialog;
import app.ui2.DismissClickListener;
import app.ui2.MultiClickListener;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.common.UiHelpers;
import app.map.util.GpsUtils;

import com.albetia.common.widget.EditTextWithLabelPreference;

import java.util.Objects;

/**
 * The fragment is its own change listener, so the registration in onResume must stay paired with
 * the removal in onPause.
 */
public class RoutePreferencesFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as text because the route type preference stores its code as a string; "8" matches the
     * numeric fallback in getRouteType and in the listener, so every path agrees on the default.
     */
    public static final String DEFAULT_ROUTE_TYPE = Integer.toString(8);
    public static final String DEFAULT_WIND_SPEED_MPH = Integer.toString(60);

    /**
     * The gust default text is built from this number and comes to "60"; the wind default is
     * written separately and also comes to "60".
     */
    public static final Integer DEFAULT_SPEED_MPH = 60;
    public static final String DEFAULT_GUST_SPEED_MPH = Integer.toString(DEFAULT_SPEED_MPH);

    /**
     * An absent key gives false; a stored non-boolean makes getBoolean throw ClassCastException,
     * and the method answers false instead of failing.
     */
    public static boolean isMinimizeTolls(Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_MINIMIZE_TOLLS", false);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Returns the stored code only when it is one of the fifteen accepted codes, otherwise 8. For
     * example, "13" returns 13, "5" reaches the default branch and returns 8, and "abc" throws
     * NumberFormatException and returns 8. A non-string value (ClassCastException) and a null from
     * getString (turned into NullPointerException by requireNonNull) also give 8.
     */
    public static int getRouteType(Context context) {
        try {
            String routeType = GpsUtils.getAppPreferences(context).getString("PREFS_ROUTE_TYPE", DEFAULT_ROUTE_TYPE);
            Objects.requireNonNull(routeType);
            switch (Integer.parseInt(routeType)) {
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                case 21:
                case 22:
                case 23:
                case 24: {
                    return Integer.parseInt(routeType);
                }
                default: {
                    return 8;
                }
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            return 8;
        }
    }

    /**
     * Keeps the rule that avoiding tolls implies minimizing them, so turning avoidance on first
     * stores minimize as true. The two setters call each other only in ways that stop:
     * setAvoidTolls(true) calls setMinimizeTolls(true), which does not call back because its value
     * is true.
     */
    public static void setAvoidTolls(Context context, boolean value) {
        if (value) {
            setMinimizeTolls(context, true);
        }
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_AVOID_TOLLS", value).apply();
    }

    /**
     * Turning minimize off also clears avoidance. setMinimizeTolls(false) stores false and then
     * calls setAvoidTolls(false), which skips its own call back and stores false. Turning minimize
     * on leaves avoidance unchanged.
     */
    public static void setMinimizeTolls(Context context, boolean value) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_MINIMIZE_TOLLS", value).apply();
        if (!value) {
            setAvoidTolls(context, false);
        }
    }

    /**
     * Tapping the route type entry while the fragment is attached replaces the container's content
     * with ShortcutSettingsFragment, tagged with the key. The back stack entry lets Back return to
     * this screen. The super call still runs for every preference, so the library's own handling
     * is not skipped.
     */
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if ("PREFS_ROUTE_TYPE".equals(key) && isAdded()) {
            FragmentManager fragmentManager = getParentFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(fragmentManager, fragmentManager);
            // The four ids are animation resources in setCustomAnimations order: enter, exit, pop
            // enter, pop exit.
            transaction.setCustomAnimations(2130772012, 2130772014,
                    2130772013, 2130772015);
            transaction.replace(R.id.fragment_container, new ShortcutSettingsFragment(), key);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Only labelled edit-text preferences get the custom dialog, with a "Use Default" label and a
     * default value; every other dialog preference goes to the library. The wind default is passed
     * only for the exact key compared here, and every other key gets the gust default; both are
     * "60". The isAdded check keeps getParentFragmentManager from being called on a detached
     * fragment.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof EditTextWithLabelPreference && isAdded()) {
            String key = preference.getKey();
            EditTextWithLabelPreferenceDialog dialog = EditTextWithLabelPreferenceDialog.newInstance(key,
                    "Use Default", key.equals("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH") ?
                            DEFAULT_WIND_SPEED_MPH : DEFAULT_GUST_SPEED_MPH, this);
            dialog.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Pairs with the registration in onResume, so stored changes made while this screen is not in
     * front do not touch its views or raise dialogs. When no SharedPreferences object is
     * available, both steps are skipped.
     */
    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Replays four keys through the listener before registering, so summaries match values that
     * may have changed while paused. Because the route type is replayed, a code that raises an
     * alert shows its dialog again on every resume.
     */
    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            onSharedPreferenceChanged(preferences, "PREFS_ROUTE_TYPE");
            onSharedPreferenceChanged(preferences, "PREFS_MINIMIZE_TOLLS");
            onSharedPreferenceChanged(preferences, "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
            onSharedPreferenceChanged(preferences, "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Keys with no preference on this screen give null and are ignored. Each case reads the stored
     * value with the type the screen expects; a mismatch throws ClassCastException, and the catch
     * below resets the control for that key.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            try {
                String defaultRouteType = DEFAULT_ROUTE_TYPE;
                boolean alert = false;
                String warning = "";
                // Values that are only read are checked for a stored value of the wrong type
                switch (key) {
                    case "PREFS_ROUTE_TYPE": {
                        // -1 marks a missing or unparsable value; it is not an accepted code, so
                        // the default branch repairs it. A stored "abc" leaves -1 and ends with
                        // "8" written back. A stored non-string throws ClassCastException past
                        // this inner catch to the outer one.
                        int routeType = -1;
                        try {
                            String prefsRouteType = sharedPreferences.getString(key, "-1");
                            Objects.requireNonNull(prefsRouteType);
                            routeType = Integer.parseInt(prefsRouteType);
                        } catch (NumberFormatException | NullPointerException ignored) { }
                        switch (routeType) {
                            case 1:
                            case 2:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 13:
                            case 14:
                            case 16:
                            case 17:
                            case 18:
                            case 21:
                            case 22:
                            case 23:
                            case 24: { break; }
                            default: {
                                // Writes the default back so later reads, including getRouteType,
                                // see a valid code, and continues with 8 for the summary. While
                                // the listener is registered, this write can notify it again for
                                // the same key, which then finds "8" and takes the normal path.
                                sharedPreferences.edit().putString(key, defaultRouteType).apply();
                                routeType = 8;
                            }
                        }
                        // Each accepted code picks a pair of strings formatted into the same
                        // two-argument template. Codes 1, 8, 13 and 16 only update the summary;
                        // the other eleven also set alert, so a dialog repeats the text. For
                        // example, code 2 sets the summary and then shows the dialog with the same
                        // message.
                        switch (routeType) {
                            case 1: {
                                warning = getString(2132018554, getString(2132018267),
                                        getString(2132018266));
                                break;
                            }
                            case 2: {
                                warning = getString(2132018554, getString(2132018269),
                                        getString(2132018268));
                                alert = true;
                                break;
                            }
                            case 7: {
                                warning = getString(2132018554, getString(2132018647),
                                        getString(2132018646));
                                alert = true;
                                break;
                            }
                            case 8: {
                                warning = getString(2132018554, getString(2132018649),
                                        getString(2132018648));
                                break;
                            }
                            case 9: {
                                warning = getString(2132018554, getString(2132018645),
                                        getString(2132018644));
                                alert = true;
                                break;
                            }
                            case 10: {
                                warning = getString(2132018554, getString(2132018651),
                                        getString(2132018650));
                                alert = true;
                                break;
                            }
                            case 13: {
                                warning = getString(2132018554, getString(2132018559),
                                        getString(2132018558));
                                break;
                            }
                            case 14: {
                                warning = getString(2132018554, getString(2132018561),
                                        getString(2132018560));
                                alert = true;
                                break;
                            }
                            case 16: {
                                warning = getString(2132018554, getString(2132018261),
                                        getString(2132018260));
                                break;
                            }
                            case 17: {
                                warning = getString(2132018554, getString(2132018263),
                                        getString(2132018262));
                                alert = true;
                                break;
                            }
                            case 18: {
                                warning = getString(2132018554, getString(2132018259),
                                        getString(2132018258));
                                alert = true;
                                break;
                            }
                            case 21: {
                                warning = getString(2132018554, getString(2132018265),
                                        getString(2132018264));
                                alert = true;
                                break;
                            }
                            case 22: {
                                warning = getString(2132018554, getString(2132018557),
                                        getString(2132018556));
                                alert = true;
                                break;
                            }
                            case 23: {
                                warning = getString(2132018554, getString(2132018257),
                                        getString(2132018256));
                                alert = true;
                                break;
                            }
                            case 24: {
                                warning = getString(2132018554, getString(2132018643),
                                        getString(2132018642));
                                alert = true;
                                break;
                            }
                        }
                        preference.setSummary(warning);
                        if (alert) {
                            FragmentActivity activity = getActivity();
                            // The dialog is built only if GpsUtils.isActivityGone does not report
                            // the activity; the summary above is set either way.
                            if (!GpsUtils.isActivityGone(activity)) {
                                AlertDialog.Builder appAlertDialogBuilder = new AlertDialog.Builder(activity);
                                appAlertDialogBuilder.setTitle(2132018230);
                                appAlertDialogBuilder.setMessage(warning);
                                appAlertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                GpsUtils.showDialog(appAlertDialogBuilder.create());
                            }
                        }
                        break;
                    }
                    case "PREFS_MINIMIZE_TOLLS": {
                        // Mirrors setMinimizeTolls on screen: when minimizing is off, the
                        // avoid-tolls switch is unchecked. Turning minimize on leaves the avoid
                        // switch as it is.
                        if (!sharedPreferences.getBoolean(key, false)) {
                            Preference avoidTolls = findPreference("PREFS_AVOID_TOLLS");
                            if (avoidTolls instanceof SwitchPreference) {
                                ((SwitchPreference) avoidTolls).setChecked(false);
                            }
                        }
                        break;
                    }
                    case "PREFS_AVOID_TOLLS": {
                        sharedPreferences.getBoolean(key, false);
                        break;
                    }
                    case "PREFS_AVOID_BORDER_CROSSINGS": {
                        sharedPreferences.getBoolean(key, false);
                        sharedPreferences.getBoolean(key, true);
                        break;
                    }
                    case "PREFS_AVOID_TUNNELS": {
                        sharedPreferences.getBoolean(key, false);
                        break;
                    }
                    // The warning appears each time the flag is stored as true, not when it is
                    // turned off. This key is not replayed in onResume, so the warning does not
                    // reappear on return.
                    case "PREFS_AVOID_WEIGH_STATIONS3": {
                        if (sharedPreferences.getBoolean(key, false)) {
                            FragmentActivity activity = getActivity();
                            if (!GpsUtils.isActivityGone(activity)) {
                                AlertDialog.Builder appAlertDialogBuilder = new AlertDialog.Builder(activity);
                                appAlertDialogBuilder.setTitle(2132018230);
                                appAlertDialogBuilder.setMessage("Avoiding Weigh Stations will create longer and slower routes.");
                                appAlertDialogBuilder.setPositiveButton(android.R.string.ok, new DismissClickListener(16));
                                GpsUtils.showDialog(appAlertDialogBuilder.create());
                            }
                        }
                        break;
                    }
                    case "PREFS_SHOW_ALTERNATE_ROUTE": {
                        sharedPreferences.getBoolean(key, true);
                        break;
                    }
                    case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2": {
                        sharedPreferences.getBoolean(key, true);
                        break;
                    }
                    case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                        // For a stored "45" the summary reads "Show alerts when high wind speed is
                        // at or above 45 " plus the unit string, with "45" passed to highlightText
                        // along with SettingsPrefs.LARGE_SIZE_SPAN. With no stored value, "60" is
                        // used.
                        String windSpeed = sharedPreferences.getString(key, DEFAULT_WIND_SPEED_MPH);
                        String windSpeedSummary = "Show alerts when high wind speed is at or above " +
                                windSpeed + " " + getString(2132017851);
                        CharSequence summary = GpsUtils.highlightText(windSpeedSummary, windSpeed, SettingsPrefs.LARGE_SIZE_SPAN);
                        preference.setSummary(summary);
                        break;
                    }
                    case "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                        // Works like the wind case with the gust text; a missing value shows "60"
                        // from DEFAULT_GUST_SPEED_MPH.
                        String windSpeed = sharedPreferences.getString(key, DEFAULT_GUST_SPEED_MPH);
                        String windSpeedSummary = "Show alerts when gust wind speed is at or above " +
                                windSpeed + " " + getString(2132017851);
                        CharSequence summary = GpsUtils.highlightText(windSpeedSummary, windSpeed, SettingsPrefs.LARGE_SIZE_SPAN);
                        preference.setSummary(summary);
                        break;
                    }
                    case "PREFS_USE_ENTRANCES2": {
                        // The default here is true, so a missing key also removes
                        // PREFS_USE_ENTRANCES_FOR_FIRST_TIME; turning the switch off leaves that
                        // key in place.
                        if (sharedPreferences.getBoolean(key, true)) {
                            sharedPreferences.edit().remove("PREFS_USE_ENTRANCES_FOR_FIRST_TIME").apply();
                        }
                        break;
                    }
                    case "PREFS_ROUTE_DETAILS_WEATHER": {
                        sharedPreferences.getBoolean(key, false);
                        break;
                    }
                    case "PREFS_ROUTE_SHOW_START": {
                        sharedPreferences.getBoolean(key, false);
                        break;
                    }
                    case "PREFS_EXTRA_INSTRUCTIONS": {
                        // This case never reads the switch's own value, so the same checks and
                        // dialogs run whether it was turned on or off. Only the vehicle's timeDist
                        // and the hazmat flag decide the text.
                        FragmentActivity activity = getActivity();
                        if (!GpsUtils.isActivityGone(activity)) {
                            int timeDist = VehiclePrefsFragment.readVehicle(activity).timeDist;
                            boolean hazMat = SettingsPrefs.isHazMat(activity);
                            // With hazmat on, the recommendation dialog appears only when timeDist
                            // is not 0, and its positive button is handed this fragment and the
                            // preferences through MultiClickListener. The summary is a fixed
                            // string whatever timeDist is.
                            if (hazMat) {
                                if (timeDist != 0) {
                                    AlertDialog.Builder appAlertDialogBuilder = new AlertDialog.Builder(activity);
                                    appAlertDialogBuilder.setTitle(2132018230);
                                    appAlertDialogBuilder.setMessage("It is recommended to keep Extra Instructions enabled for HazMat routes.");
                                    appAlertDialogBuilder.setPositiveButton("Keep enabled", new MultiClickListener(11, this, sharedPreferences));
                                    appAlertDialogBuilder.setNegativeButton("Leave it off", null);
                                    GpsUtils.showDialog(appAlertDialogBuilder.create());
                                }
                                preference.setSummary(preference.getContext().getString(2132018316));
                            } else {
                                // Without hazmat, the text depends only on whether timeDist is 0,
                                // the same choice loadPreferences makes. The dialog repeats that
                                // text on every change.
                                warning = getString(timeDist == 0 ?
                                        2132018317 : 2132018315);
                                preference.setSummary(warning);
                                AlertDialog.Builder appAlertDialogBuilder = new AlertDialog.Builder(activity);
                                appAlertDialogBuilder.setTitle(2132018230);
                                appAlertDialogBuilder.setMessage(warning);
                                appAlertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                GpsUtils.showDialog(appAlertDialogBuilder.create());
                            }
                            // Only an existing PREFS_LAST_EXTRA_INSTRUCTIONS is overwritten, and
                            // with the hazmat flag rather than the switch value; the key is never
                            // created here.
                            if (sharedPreferences.contains("PREFS_LAST_EXTRA_INSTRUCTIONS")) {
                                sharedPreferences.edit().putBoolean("PREFS_LAST_EXTRA_INSTRUCTIONS", hazMat).apply();
                            }
                        }
                        break;
                    }
                }
            } catch (ClassCastException e) {
                // A stored value had the wrong type: put the preference back to its default
                switch (key) {
                    // Switches whose reads above use false as their default are reset to
                    // unchecked. The instanceof check skips the reset when the preference under
                    // the key is another type.
                    case "PREFS_ROUTE_SHOW_START":
                    case "PREFS_AVOID_TOLLS":
                    case "PREFS_EXTRA_INSTRUCTIONS":
                    case "PREFS_ROUTE_DETAILS_WEATHER":
                    case "PREFS_AVOID_WEIGH_STATIONS3":
                    case "PREFS_AVOID_BORDER_CROSSINGS":
                    case "PREFS_AVOID_TUNNELS": {
                        if (preference instanceof SwitchPreference) {
                            ((SwitchPreference) preference).setChecked(false);
                        }
                        break;
                    }
                    // A wrong type for minimize also unchecks avoid-tolls, keeping the same
                    // coupling as the normal path.
                    case "PREFS_MINIMIZE_TOLLS": {
                        ((SwitchPreference) preference).setChecked(false);
                        Preference avoidTolls = findPreference("PREFS_AVOID_TOLLS");
                        if (avoidTolls instanceof SwitchPreference) {
                            ((SwitchPreference) avoidTolls).setChecked(false);
                        }
                        break;
                    }
                    // Reset to true, matching the true default used when this key is read above.
                    case "PREFS_USE_ENTRANCES2": {
                        ((SwitchPreference) preference).setChecked(true);
                        break;
                    }
                    // Both keys are read with a true default above, so the reset checks them.
                    case "PREFS_SHOW_ALTERNATE_ROUTE":
                    case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2": {
                        if (preference instanceof SwitchPreference) {
                            ((SwitchPreference) preference).setChecked(true);
                        }
                        break;
                    }
                    // Unlike the switches, the route type is repaired in storage directly, and its
                    // summary is not refreshed in this branch.
                    case "PREFS_ROUTE_TYPE": {
                        sharedPreferences.edit().putString(key, DEFAULT_ROUTE_TYPE).apply();
                        break;
                    }
                    // Any other key, including the two wind speed values, is left as it is.
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Once the view exists, adds ContextHolder as a decoration on the preference list and sets the
     * activity title, skipping the title when the activity is gone.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(2132018356);
        }
    }

    /**
     * Inflates the preference XML. For non-hazmat users it then sets the extra instructions
     * summary using the same timeDist choice as the listener, but without a dialog. For hazmat
     * users the summary from the XML stays until the listener sets its own.
     */
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(2132213782);

        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            if (!SettingsPrefs.isHazMat(activity)) {
                int timeDist = VehiclePrefsFragment.readVehicle(activity).timeDist;
                String warning = getString(timeDist == 0 ?
                        2132018317 : 2132018315);
                Preference preference = findPreference("PREFS_EXTRA_INSTRUCTIONS");
                if (preference != null) {
                    preference.setSummary(warning);
                }
            }
        }
    }
}
