/*
 * Shows the navigation preference screen and keeps each entry's summary in step with its stored
 * value. The fragment listens for shared-preference changes only between onResume and onPause.
 * onResume also calls onSharedPreferenceChanged directly for the visible speed, interval and width
 * keys, so their summaries are filled when the screen opens. The handler formats highlighted
 * summaries and warns when a maximum speed is set. It applies maximum volume on unmute and
 * finishes the activity when the ELD setting changes. If a stored value cannot be read, it resets
 * that preference to its default. Two keys open sub-screens, and edit-text and color entries get
 * their own dialogs.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import app.common.UiHelpers;
import androidx.appcompat.app.AlertDialog;
import app.geo.GeoUtils;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.preference.dialog.EditTextWithLabelPreferenceDialog;
import app.ui.ContextHolder;

import com.rarepebble.colorpicker.ColorPreference;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.Objects;

public class NavigationPreferencesFragment
        extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Kept as a string because the interval is stored as a string preference. It is the fallback
     * when reading PREFS_OVER_SPEED_INTERVAL and the value written back when that entry is reset.
     */
    public static final String DEFAULT_SPEED_INTERVAL = Integer.toString(120);

    @Override
    public final void loadPreferences()
    {
        addPreferencesFromResource(R.xml.sst_navigation_preferences);

        // The IFTA and ELD switches are hidden on every load. onSharedPreferenceChanged still
        // handles their keys, because findPreference also finds hidden preferences.
        Preference enableIFTAPref = findPreference("PREFS_ENABLE_IFTA");
        if (enableIFTAPref != null) {
            enableIFTAPref.setVisible(false);
        }

        Preference eldPref = findPreference("PREFS_ELD");
        if (eldPref != null) {
            eldPref.setVisible(false);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            // Pairs with the registration in onResume, so no change callbacks reach this fragment
            // while it is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            if (sharedPreferences != null) {
                // Registration comes before the direct calls below, so later edits keep updating
                // the summaries that those calls first fill in.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                // The unit setting decides which pair of speed entries stays visible. With metric
                // units the two US entries are hidden and only the metric summaries are primed,
                // and the reverse holds otherwise.
                if (SettingsPrefs.isUseMetric(context)) {
                    Preference maxSpeedUsPref = findPreference("PREFS_MAX_SPEED_LIMIT_US");
                    if (maxSpeedUsPref != null) {
                        maxSpeedUsPref.setVisible(false);
                    }

                    Preference overSpeedThresholdUsPref = findPreference("PREFS_OVER_SPEED_THRESHOLD_US");
                    if (overSpeedThresholdUsPref != null) {
                        overSpeedThresholdUsPref.setVisible(false);
                    }

                    // The listener only fires on actual changes, so it is called by hand here to
                    // build the initial summaries. For a maximum speed above 0, this also shows
                    // the warning dialog on every resume.
                    onSharedPreferenceChanged(sharedPreferences, "PREFS_MAX_SPEED_LIMIT_METRIC");
                    onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_THRESHOLD_METRIC");
                }
                else {
                    Preference maxSpeedMetricPref = findPreference("PREFS_MAX_SPEED_LIMIT_METRIC");
                    if (maxSpeedMetricPref != null) {
                        maxSpeedMetricPref.setVisible(false);
                    }

                    Preference overSpeedThresholdMetricPref = findPreference("PREFS_OVER_SPEED_THRESHOLD_METRIC");
                    if (overSpeedThresholdMetricPref != null) {
                        overSpeedThresholdMetricPref.setVisible(false);
                    }

                    onSharedPreferenceChanged(sharedPreferences, "PREFS_MAX_SPEED_LIMIT_US");
                    onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_THRESHOLD_US");
                }

                // The interval and route-width summaries do not depend on the unit setting, so
                // they are primed in both branches.
                onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_INTERVAL");
                onSharedPreferenceChanged(sharedPreferences, "PREFS_WIDTH_ROUTE1");
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, @NonNull String key)
    {
        FragmentActivity activity = getActivity();
        // Returns early once the activity is gone, because later cases build dialogs on it, start
        // a service from it or finish it.
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }

        Preference pref = findPreference(key);
        // Keys with no preference on this screen, such as PREFS_USE_MAX_VOL, are ignored here.
        if (pref == null) {
            return;
        }

        try {
            Context prefContext = pref.getContext();

            // Shared by the "off" branches of the maximum-speed cases and by the route-width
            // labels.
            String summary;
            switch (key) {
                case "PREFS_SHOW_HIGHWAY_SHIELDS": {
                    // The read result is discarded; it serves only as a type check. getBoolean
                    // throws ClassCastException when the stored value is not a boolean, and the
                    // catch block below then resets the switch to true.
                    prefs.getBoolean(key, true);
                    break;
                }
                case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS": {
                    prefs.getBoolean(key, false);
                    break;
                }
                case "PREFS_VOLUME_IS_MUTE": {
                    boolean isMute = prefs.getBoolean(key, false);
                    // Nothing happens on mute. On unmute, maximum volume is applied only when
                    // PREFS_USE_MAX_VOL is set. A non-boolean value for that key counts as false
                    // through the inner catch.
                    if (!isMute) {
                        boolean useMaxVolume = false;
                        try {
                            useMaxVolume = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_USE_MAX_VOL", false);
                        }
                        catch (ClassCastException ignored) {
                        }

                        if (useMaxVolume) {
                            SettingsPrefs.applyMaxVolume(activity);

                            // The text-to-speech service is started with the music stream and with
                            // EXTRA_SPEAK_MAX_VOL set to false.
                            Intent ttsIntent = new Intent(activity.getApplicationContext(), TextToSpeechService.class)
                                    .putExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC)
                                    .putExtra("EXTRA_SPEAK_MAX_VOL", false);

                            activity.startService(ttsIntent);
                        }
                    }

                    break;
                }
                case "PREFS_ELD": {
                    prefs.getBoolean(key, false);
                    // Any change to the ELD setting closes the activity.
                    activity.finish();
                    break;
                }
                case "PREFS_MAX_SPEED_LIMIT_METRIC": {
                    // "0", the fallback, means no limit. A non-numeric string throws
                    // NumberFormatException, and a stored null throws NullPointerException from
                    // requireNonNull; both end in the catch block, which writes "0". Example:
                    // "100" parses to 100, which is above 0, so the summary gets the formatted 100
                    // at large size and the warning dialog appears. "0" or a negative number gives
                    // the off summary.
                    String savedMaxSpeedMetricValue = prefs.getString(key, "0");
                    int maxSpeedMetricValue = Integer.parseInt(Objects.requireNonNull(savedMaxSpeedMetricValue));
                    if (maxSpeedMetricValue > 0) {
                        String kmph = getString(2132017675, maxSpeedMetricValue);
                        String maxSpeedSummary = getString(R.string.prefs_max_speed_summary, getString(R.string.metric_some_kmph, kmph));
                        // Only the number inside the summary is highlighted. Example: for 100, the
                        // digits formatted from 100 get SettingsPrefs.LARGE_SIZE_SPAN.
                        CharSequence summaryKmph = GpsUtils.highlightText(maxSpeedSummary, kmph, SettingsPrefs.LARGE_SIZE_SPAN);
                        pref.setSummary(summaryKmph);

                        // The dialog has only an OK button with no click action, so it is purely a
                        // notice.
                        AlertDialog.Builder warningDialog = new AlertDialog.Builder(activity);
                        warningDialog.setTitle(R.string.prefs_warning_max_speed_title);
                        warningDialog.setMessage(R.string.prefs_warning_max_speed);
                        warningDialog.setPositiveButton(android.R.string.ok, null);

                        GpsUtils.showDialog(warningDialog.create());
                    }
                    else {
                        // The context of the preference is used for the off text, while the on
                        // branch uses the fragment's getString.
                        summary = prefContext.getString(R.string.prefs_max_speed_summary_off);
                        pref.setSummary(summary);
                    }

                    break;
                }
                case "PREFS_MAX_SPEED_LIMIT_US": {
                    // Mirrors the metric case, but places the number inside the mph string instead
                    // of the km/h string. The same fallback "0" applies, and the same exceptions
                    // lead to a reset to "0".
                    String savedMaxSpeedUsValue = prefs.getString(key, "0");
                    int maxSpeedUsValue = Integer.parseInt(Objects.requireNonNull(savedMaxSpeedUsValue));
                    if (maxSpeedUsValue > 0) {
                        String mph = getString(2132017675, maxSpeedUsValue);
                        String maxSpeedSummary = getString(R.string.prefs_max_speed_summary, getString(R.string.measurement_some_mph, mph));
                        CharSequence summaryMph = GpsUtils.highlightText(maxSpeedSummary, mph, SettingsPrefs.LARGE_SIZE_SPAN);
                        pref.setSummary(summaryMph);

                        AlertDialog.Builder warningDialog = new AlertDialog.Builder(activity);
                        warningDialog.setTitle(R.string.prefs_warning_max_speed_title);
                        warningDialog.setMessage(R.string.prefs_warning_max_speed);
                        warningDialog.setPositiveButton(android.R.string.ok, null);

                        GpsUtils.showDialog(warningDialog.create());
                    }
                    else {
                        summary = prefContext.getString(R.string.prefs_max_speed_summary_off);
                        pref.setSummary(summary);
                    }

                    break;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_METRIC": {
                    // Falls back to 25 when nothing is stored, which matches the value the catch
                    // block writes. Unlike the maximum speed, there is no off state and no dialog;
                    // every value is shown.
                    String savedOverSpeedThresholdMetricValue = prefs.getString(key, "25");
                    int overSpeedThresholdMetricValue = Integer.parseInt(Objects.requireNonNull(savedOverSpeedThresholdMetricValue));
                    String kmphValue = getString(2132017675, overSpeedThresholdMetricValue);
                    String kmph = getString(R.string.metric_some_kmph, kmphValue);
                    String overSpeedThresholdSummary = getString(R.string.prefs_over_speed_threshold_summary, kmph);
                    // Only the bare number kmphValue gets the large span, not the unit text around
                    // it.
                    CharSequence summaryKmph = GpsUtils.highlightText(overSpeedThresholdSummary, kmphValue, SettingsPrefs.LARGE_SIZE_SPAN);
                    pref.setSummary(summaryKmph);
                    break;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_US": {
                    // Falls back to 15 when nothing is stored, which matches the reset value in
                    // the catch block below.
                    String savedOverSpeedThresholdUsValue = prefs.getString(key, "15");
                    int overSpeedThresholdUsValue = Integer.parseInt(Objects.requireNonNull(savedOverSpeedThresholdUsValue));
                    String mphValue = getString(2132017675, overSpeedThresholdUsValue);
                    String mph = getString(R.string.measurement_some_mph, mphValue);
                    String overSpeedThresholdSummary = getString(R.string.prefs_over_speed_threshold_summary, mph);
                    CharSequence summaryMph = GpsUtils.highlightText(overSpeedThresholdSummary, mphValue, SettingsPrefs.LARGE_SIZE_SPAN);
                    pref.setSummary(summaryMph);
                    break;
                }
                case "PREFS_OVER_SPEED_INTERVAL": {
                    // Example: with nothing stored, "120" parses to 120. It is formatted, wrapped
                    // in a second string resource, inserted into the interval summary, and only
                    // the formatted number is enlarged.
                    String savedOverSpeedIntervalValue = prefs.getString(key, DEFAULT_SPEED_INTERVAL);
                    int overSpeedIntervalValue = Integer.parseInt(Objects.requireNonNull(savedOverSpeedIntervalValue));
                    String minute = getString(2132017675, overSpeedIntervalValue);
                    String overInterval = getString(R.string.prefs_over_speed_interval_summary, getString(2132017872, minute));
                    CharSequence summaryOverInterval = GpsUtils.highlightText(overInterval, minute, SettingsPrefs.LARGE_SIZE_SPAN);
                    pref.setSummary(summaryOverInterval);
                    break;
                }
                case "PREFS_ACTION_PANEL":
                case "PREFS_NOTIFY_TURN":
                case "PREFS_NOTIFY_EARLIER":
                case "PREFS_TURN_MARKERS":
                case "PREFS_SHOW_VOLUME":
                case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT": {
                    // As with the shield switches, the value is read only to trigger the
                    // ClassCastException reset. These keys fall back to false here.
                    prefs.getBoolean(key, false);
                    break;
                }
                case "PREFS_TOUCH_MAP_TO_EXIT_NAV":
                case "PREFS_SHOW_LOCAL_TIMEZONE":
                case "PREFS_SHOW_DEST_LABEL":
                case "PREFS_SHOW_SPEED_LIMIT":
                case "PREFS_ALWAYS_SHOW_SPEED_LIMIT":
                case "PREFS_SHOW_SMALL_SPEED_LIMIT":
                case "PREFS_WARN_OVER_SPEED":
                case "PREFS_HOUR_MARKERS":
                case "PREFS_WARN_BORDER_CROSSING":
                case "PREFS_AUTO_REMOVE_VIA":
                case "PREFS_SHOW_CURRENT_TARGET2": {
                    // These switches fall back to true, and the catch block also resets them to
                    // true.
                    prefs.getBoolean(key, true);
                    break;
                }
                case "PREFS_FULLSCREEN_NAV": {
                    boolean fullscreen = prefs.getBoolean(key, false);
                    // Only switching full screen on forces the touch-to-exit switch on; switching
                    // it off leaves that switch as it is. setChecked persists the new value, so
                    // the listener can run again for PREFS_TOUCH_MAP_TO_EXIT_NAV.
                    if (fullscreen) {
                        // Turning ON full screen nav causes TOUCH_MAP_TO_EXIT_NAV to be ON.
                        Preference touchMapToExitNavPref = findPreference("PREFS_TOUCH_MAP_TO_EXIT_NAV");
                        if (touchMapToExitNavPref != null) {
                            SwitchPreference switchTouchMapToExitNavPref = (SwitchPreference)touchMapToExitNavPref;
                            switchTouchMapToExitNavPref.setChecked(true);
                        }
                    }

                    break;
                }
                case "PREFS_WIDTH_ROUTE1": {
                    // The stored width falls back to 10 and is clamped into 7 to 13, which maps
                    // onto the seven labels below. Example: a stored 15 becomes 13 and shows
                    // "Widest". A stored 9 stays 9 and shows "Thin".
                    int savedWidthValue = prefs.getInt(key, 10);
                    int widthValue = GeoUtils.clamp(savedWidthValue, 7, 13);
                    switch (widthValue) {
                        case 7: {
                            summary = "Thinnest";
                            break;
                        }
                        case 8: {
                            summary = "Thinner";
                            break;
                        }
                        case 9: {
                            summary = "Thin";
                            break;
                        }
                        default:
                        case 10: {
                            summary = "Normal";
                            break;
                        }
                        case 11: {
                            summary = "Wide";
                            break;
                        }
                        case 12: {
                            summary = "Wider";
                            break;
                        }
                        case 13: {
                            summary = "Widest";
                            break;
                        }
                    }
                    pref.setSummary(summary);

                    // A value is written back only when clamping changed it. setValue persists the
                    // clamped number, and the listener call that follows sees an in-range value
                    // and writes nothing, so the correction happens once.
                    if (widthValue != savedWidthValue) {
                        if (pref instanceof SeekBarPreference) {
                            SeekBarPreference seekBarPreference = (SeekBarPreference)pref;
                            seekBarPreference.setValue(widthValue);
                        }
                    }

                    break;
                }
                // Again a read used only for its type check. The catch block resets both keys to
                // false.
                case "PREFS_DASHED_ROUTE1": case "PREFS_ENABLE_IFTA": {
                    prefs.getBoolean(key, false);
                    break;
                }
            }
        }
        catch (NumberFormatException | ClassCastException | NullPointerException ignored) {
            // A stored value could not be read: reset the preference to its default.
            switch (key) {
                // Each cast assumes the widget type that the screen's XML gives the key, a switch
                // or an edit-text entry. Setting a default persists it, so the listener runs again
                // and finds a readable value. Example: a stored "abc" for PREFS_MAX_SPEED_LIMIT_US
                // fails to parse, is replaced by "0", and the next pass shows the off summary.
                // PREFS_WIDTH_ROUTE1 has no case here, so its stored value is left as it is.
                case "PREFS_SHOW_HIGHWAY_SHIELDS": {
                    SwitchPreference showHighwayShieldsPref = (SwitchPreference)pref;
                    showHighwayShieldsPref.setChecked(true);
                    break;
                }
                case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS": {
                    SwitchPreference showBigHighwayShieldsPref = (SwitchPreference)pref;
                    showBigHighwayShieldsPref.setChecked(false);
                    break;
                }
                case "PREFS_VOLUME_IS_MUTE": {
                    SwitchPreference switchMutePref = (SwitchPreference)pref;
                    switchMutePref.setChecked(false);
                    break;
                }
                case "PREFS_ELD": {
                    SwitchPreference eldPref = (SwitchPreference)pref;
                    eldPref.setChecked(false);
                    break;
                }
                case "PREFS_MAX_SPEED_LIMIT_US": {
                    EditTextWithLabelPreference maxSpeedUsPref = (EditTextWithLabelPreference)pref;
                    maxSpeedUsPref.setText("0");
                    break;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_US": {
                    EditTextWithLabelPreference overSpeedThresholdUsPref = (EditTextWithLabelPreference)pref;
                    overSpeedThresholdUsPref.setText("15");
                    break;
                }
                case "PREFS_MAX_SPEED_LIMIT_METRIC": {
                    EditTextWithLabelPreference maxSpeedMetricPref = (EditTextWithLabelPreference)pref;
                    maxSpeedMetricPref.setText("0");
                    break;
                }
                case "PREFS_OVER_SPEED_THRESHOLD_METRIC": {
                    EditTextWithLabelPreference overSpeedThresholdMetricPref = (EditTextWithLabelPreference)pref;
                    overSpeedThresholdMetricPref.setText("25");
                    break;
                }
                case "PREFS_ACTION_PANEL": case "PREFS_NOTIFY_TURN": case "PREFS_NOTIFY_EARLIER":
                case "PREFS_SHOW_VOLUME": case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT": {
                    SwitchPreference doNothingPref = (SwitchPreference)pref;
                    doNothingPref.setChecked(false);
                    break;
                }
                case "PREFS_TURN_MARKERS": {
                    SwitchPreference turnMarkersPref = (SwitchPreference)pref;
                    turnMarkersPref.setChecked(false);
                    break;
                }
                case "PREFS_TOUCH_MAP_TO_EXIT_NAV": case "PREFS_SHOW_LOCAL_TIMEZONE":
                case "PREFS_SHOW_DEST_LABEL": case "PREFS_SHOW_SPEED_LIMIT":
                case "PREFS_ALWAYS_SHOW_SPEED_LIMIT": case "PREFS_SHOW_SMALL_SPEED_LIMIT":
                case "PREFS_WARN_OVER_SPEED":
                case "PREFS_HOUR_MARKERS": case "PREFS_WARN_BORDER_CROSSING":
                case "PREFS_AUTO_REMOVE_VIA": case "PREFS_SHOW_CURRENT_TARGET2": {
                    SwitchPreference remoteViaAutoPref = (SwitchPreference)pref;
                    remoteViaAutoPref.setChecked(true);
                    break;
                }
                case "PREFS_FULLSCREEN_NAV": {
                    SwitchPreference fullscreenNavPref = (SwitchPreference)pref;
                    fullscreenNavPref.setChecked(false);
                    break;
                }
                case "PREFS_DASHED_ROUTE1": {
                    SwitchPreference dashedPref = (SwitchPreference)pref;
                    dashedPref.setChecked(false);
                    break;
                }
                case "PREFS_ENABLE_IFTA": {
                    SwitchPreference enableIFTAPref = (SwitchPreference)pref;
                    enableIFTAPref.setChecked(false);
                    break;
                }
                // Writes back the same 120 default that the read above falls back to.
                case "PREFS_OVER_SPEED_INTERVAL":
                    EditTextWithLabelPreference overSpeedIntervalPref = (EditTextWithLabelPreference)pref;
                    overSpeedIntervalPref.setText(DEFAULT_SPEED_INTERVAL);
                    break;
            }
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(@NonNull Preference pref)
    {
        // getParentFragmentManager needs the fragment to be attached, so the sub-screen navigation
        // runs only while it is added.
        if (isAdded()) {
            String prefKey = pref.getKey();

            if ("PREFS_WARN_POIS_NEARBY".equals(prefKey)) {
                FragmentManager fm = getParentFragmentManager();
                // The sub-screen replaces the R.id.fragment_container container under the preference key as
                // its tag, with slide-in and slide-out animations for both directions.
                androidx.fragment.app.FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fm, fm);

                fragmentTransaction.setCustomAnimations(R.anim.sst_page_right_in, R.anim.sst_page_left_out,
                        R.anim.sst_page_left_in, R.anim.sst_page_right_out);

                TruckWarningFragment truckWarningFragment = new TruckWarningFragment();
                fragmentTransaction.replace(R.id.fragment_container, truckWarningFragment, prefKey);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else if ("PREFS_NAV_COLORS".equals(prefKey)) {
                FragmentManager fm = getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fm, fm);

                fragmentTransaction.setCustomAnimations(R.anim.sst_page_right_in, R.anim.sst_page_left_out,
                        R.anim.sst_page_left_in, R.anim.sst_page_right_out);

                ColorPreferencesFragment colorPreferencesFragment = new ColorPreferencesFragment();
                fragmentTransaction.replace(R.id.fragment_container, colorPreferencesFragment, prefKey);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else if ("PREFS_WIDTH_ROUTE1".equals(prefKey)) {
                // Returning true consumes clicks on the route-width entry, so super never handles
                // them.
                return true;
            }
        }

        // Reached for every other key, and also after a sub-screen transaction has been committed.
        return super.onPreferenceTreeClick(pref);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The same item decoration the other settings screens add to their list.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.prefs_nav_settings);
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(@NonNull Preference pref)
    {
        // Edit-text entries get the custom dialog only while the fragment is added, because the
        // dialog is shown on the parent fragment manager. Both maximum-speed keys also pass a
        // title and the value "0".
        if (pref instanceof EditTextWithLabelPreference && isAdded()) {
            EditTextWithLabelPreferenceDialog prefDialog;
            switch (pref.getKey()) {
                default: {
                    prefDialog = EditTextWithLabelPreferenceDialog.newInstance(pref.getKey(), this);
                    break;
                }
                case "PREFS_MAX_SPEED_LIMIT_METRIC": case "PREFS_MAX_SPEED_LIMIT_US": {
                    String title = getString(R.string.prefs_max_speed_title);
                    prefDialog = EditTextWithLabelPreferenceDialog.newInstance(pref.getKey(), title, "0", this);
                    break;
                }
            }

            FragmentManager fragmentManager = getParentFragmentManager();
            // Uses the tag that androidx.preference uses for its own preference dialogs.
            prefDialog.show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
        }
        else if (pref instanceof ColorPreference) {
            // Color entries open their own picker with this fragment as the target. Every other
            // preference type goes to the default dialog handling.
            ColorPreference colorPreference = (ColorPreference)pref;
            colorPreference.showDialog(this, 0);
        }
        else {
            super.onDisplayPreferenceDialog(pref);
        }
    }

    /**
     * Reads the full-screen navigation switch from the app preferences. It returns false when the
     * key is missing or its stored value is not a boolean.
     */
    public static boolean isFullscreenNav(@Nullable Context context)
    {
        boolean fullscreenSwitch = false;

        try {
            final SharedPreferences prefs = GpsUtils.getAppPreferences(context);
            fullscreenSwitch = prefs.getBoolean("PREFS_FULLSCREEN_NAV", false);
        }
        catch (ClassCastException ignored) {
        }

        return fullscreenSwitch;
    }
}
