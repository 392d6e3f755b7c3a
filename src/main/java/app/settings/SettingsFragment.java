/*
 * Runs the app's settings screen: it loads the preference layout, checks each stored value, keeps
 * reroute values inside fixed bounds and shows the current value in each summary. While resumed,
 * the fragment listens for shared-preference changes. onResume also calls the change handler once
 * for each numeric and font-size key, so summaries are filled before any edit. When a stored value
 * fails to parse or has the wrong type, the handler restores a default through the preference
 * widget. Font-size keys lead to GpsUtils.applyFontScale, and static helpers read the font-size
 * settings for other callers. Clicks on two entries open a font-size screen or clear the showcase
 * tutorial store.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.common.UiHelpers;
import app.ui.ContextHolder;
import app.map.util.GpsUtils;
import app.preference.dialog.EditTextWithLabelPreferenceDialog;
import app.ui2.DialogActionListener2;

import com.albetia.common.widget.EditTextWithLabelPreference;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

/**
 * Serves as both the preference screen and its own change listener, so the same handler runs for
 * user edits and for the refresh done in onResume.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** Log tag (PreferenceFragmentCompat's own TAG is private). */
    public static final String TAG = "SettingsFragment";
    
    
    @Override
    public final void onPause() {
        // Unregistering here pairs with the registration in onResume, so change callbacks arrive
        // only while the fragment is resumed.
        super.onPause();
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    
    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Calling the handler directly with each key fills summaries and clamps values as if
            // each had just changed. Switch keys are not in this list, so their branches,
            // including the restart dialog, do not run on resume.
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_DISTANCE_THRESHOLD8");
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_SPEED_THRESHOLD2");
            onSharedPreferenceChanged(prefs, "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD");
            onSharedPreferenceChanged(prefs, "PREFS_STEEP_GRADE_THRESHOLD");
        }
    }
    
    
    /**
     * Defaults and bounds are kept as strings because these preferences are stored as strings.
     * Double.toString gives text such as "61.0", which Double.parseDouble reads back unchanged.
     */
    public static final String DEFAULT_REROUTE_DISTANCE = Double.toString(61.0);
    public static final String DEFAULT_REROUTE_SPEED = Double.toString(6.0);
    public static final String MIN_REROUTE_DISTANCE = Double.toString(30.0);
    public static final String MAX_REROUTE_DISTANCE = Double.toString(2000.0);
    /**
     * Despite its name, this is the lower bound written back by the reroute speed case; no grade
     * case reads it.
     */
    public static final String MIN_GRADE_THRESHOLD = Double.toString(4.828032);
    public static final String DEFAULT_DESTINATION_DISTANCE = Double.toString(400.0);
    /**
     * Integer.toString gives "6" rather than "6.0", which the grade case needs because it parses
     * with Integer.parseInt.
     */
    public static final String DEFAULT_GRADE_THRESHOLD = Integer.toString(6);
    public static final String DEFAULT_STEEP_RUN_DISTANCE = Double.toString(1600.0);
    public static final String DEFAULT_STEEP_CHECK_DISTANCE = Double.toString(6500.0);


    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Exits when GpsUtils reports the activity gone, because the getString calls and dialogs
        // below need a live activity.
        final FragmentActivity activity = getActivity();
        if (GpsUtils.isActivityGone(activity)) return;

        // Keys that have no preference on this screen are ignored, so other values in the same
        // store do not reach the switch.
        final Preference preference = findPreference(key);
        if (preference == null) return;
        
        try {
            switch (key) {
                case "PREFS_REROUTE_DISTANCE_THRESHOLD8": {
                    // The default is used only when the key is absent. A stored null makes
                    // requireNonNull throw, non-numeric text throws NumberFormatException and a
                    // non-string value throws ClassCastException; the catch below handles all
                    // three.
                    double reroute_threshold_distance = Double.parseDouble(Objects.requireNonNull(prefs.getString(key, DEFAULT_REROUTE_DISTANCE)));
                    // Example: stored "10" parses to 10.0, which is below 30.0, so "30.0" is
                    // written back and set on the widget, and the summary shows 30. The write
                    // notifies this listener again with 30.0, which is in range, so the second
                    // pass only refreshes the summary.
                    if (reroute_threshold_distance < 30.0) {
                        prefs.edit().putString(key, MIN_REROUTE_DISTANCE).apply();
                        ((EditTextWithLabelPreference) preference).setText(MIN_REROUTE_DISTANCE);
                        reroute_threshold_distance = 30.0;
                    } else if (reroute_threshold_distance > 2000.0) {
                        prefs.edit().putString(key, MAX_REROUTE_DISTANCE).apply();
                        ((EditTextWithLabelPreference) preference).setText(MAX_REROUTE_DISTANCE);
                        reroute_threshold_distance = 2000.0;
                    }
                    // The formatted number is passed to highlightText as well as placed in the
                    // description, so that substring gets the large-size span.
                    final String parsedDistance = getString(R.string.meters, reroute_threshold_distance);
                    preference
                            .setSummary(GpsUtils.highlightText(getString(R.string.reroute_descr, parsedDistance, DEFAULT_REROUTE_DISTANCE, MIN_REROUTE_DISTANCE, MAX_REROUTE_DISTANCE), parsedDistance, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                case "PREFS_REROUTE_SPEED_THRESHOLD2": {
                    double min_reroute_speed_threshold_kph = Double.parseDouble(Objects.requireNonNull(prefs.getString(key, DEFAULT_REROUTE_SPEED)));
                    // Speed has a lower bound only, and any value at or above it is kept. Example:
                    // "2" is raised to 4.828032 and written back, while "90" passes unchanged.
                    if (min_reroute_speed_threshold_kph < 4.828032) {
                        prefs.edit().putString(key, MIN_GRADE_THRESHOLD).apply();
                        ((EditTextWithLabelPreference) preference).setText(MIN_GRADE_THRESHOLD);
                        min_reroute_speed_threshold_kph = 4.828032;
                    }
                    final String parsedKm = getString(R.string.meters, min_reroute_speed_threshold_kph);
                    preference
                            .setSummary(GpsUtils.highlightText(getString(R.string.reroute_speed_descr, parsedKm, DEFAULT_REROUTE_SPEED), parsedKm, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                // The destination distance is not range-checked; any parseable number, negative or
                // zero included, is shown as stored.
                case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD": {
                    final double destination_threshold_distance = Double.parseDouble(Objects.requireNonNull(prefs.getString(key, DEFAULT_DESTINATION_DISTANCE)));
                    final String parsedDistance2 = getString(R.string.meters, destination_threshold_distance);
                    preference
                            .setSummary(GpsUtils.highlightText(getString(R.string.destination_descr, parsedDistance2, DEFAULT_DESTINATION_DISTANCE), parsedDistance2, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                case "PREFS_STEEP_GRADE_THRESHOLD": {
                    // Parsed as an integer, so a stored "6.5" throws NumberFormatException and the
                    // catch resets the text to "6".
                    final int gradeThreshold = Integer.parseInt(Objects.requireNonNull(prefs.getString(key, DEFAULT_GRADE_THRESHOLD)));
                    final String formatted = getString(R.string.percent, gradeThreshold);
                    preference
                            .setSummary(GpsUtils.highlightText("Warnings are given when a detected grade is above " + formatted + "%.", formatted, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                
                
                
                // The two steep-grade distance cases only format the summary; they apply no
                // bounds.
                case "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD": {
                    final double destination_threshold_distance = Double.parseDouble(Objects.requireNonNull(prefs.getString(key, DEFAULT_STEEP_RUN_DISTANCE)));
                    final String parsedDistance2 = getString(R.string.meters, destination_threshold_distance);
                    preference
                            .setSummary(GpsUtils.highlightText("Calculate grades that are at least " + parsedDistance2 + " meters long (run / rise = grade). Default is 1600 meters (~1 mile)", parsedDistance2, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                case "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD": {
                    final double destination_threshold_distance = Double.parseDouble(Objects.requireNonNull(prefs.getString(key, DEFAULT_STEEP_CHECK_DISTANCE)));
                    final String parsedDistance2 = getString(R.string.meters, destination_threshold_distance);
                    preference
                            .setSummary(GpsUtils.highlightText("Search ahead " + parsedDistance2 + " meters for steep grades. Default is 6500 meters (~4 miles)", parsedDistance2, SettingsPrefs.LARGE_SIZE_SPAN));
                } break;
                
                
                case "PREFS_DROP_AVOID": {
                    // Reading the value only validates its type; a mismatch resets the switch below.
                    prefs.getBoolean(key, false);
                } break;
    
    
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE": {
                    // Each stored percentage selects both the summary and the scale factor.
                    // Example: "115" gives "Large" and 1.15f. Any value not listed falls to the
                    // default branch, giving "Normal" and 1. A stored null makes the string switch
                    // throw NullPointerException, which the catch handles.
                    final String userSize = prefs.getString(key, "100");
                    float factor = 1f;
                    switch (userSize) {
                        case "85": {
                            preference.setSummary("Small");
                            factor = .85f;
                        } break;
                        case "100":
                        default: {
                            preference.setSummary("Normal");
                            factor = 1f;
                        } break;
                        case "115": {
                            preference.setSummary("Large");
                            factor = 1.15f;
                        } break;
                        case "130": {
                            preference.setSummary("Larger");
                            factor = 1.30f;
                        } break;
                        case "145": {
                            preference.setSummary("Huge");
                            factor = 1.45f;
                        } break;
                    }
                    // The factor is applied only while the override switch is on; otherwise only
                    // the summary changes.
                    if (isFontScaleOverridden(activity)) {
                        GpsUtils.applyFontScale(activity, factor, isFontScaleStayRelative(activity));
                    }
                } break;
    
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE": {
                    // Turning the override on applies the saved size at once. Turning it off
                    // applies no factor and asks for a restart through the dialog.
                    if (prefs.getBoolean(key, false)) {
                        GpsUtils.applyFontScale(activity, getFontScale(activity), isFontScaleStayRelative(activity));
                    } else {
                        showAlertDialog(activity);
                    }
                } break;
    
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE": {
                    // The current saved scale is reapplied with the new relative flag, but only
                    // while the override is on.
                    final boolean stayRelative = prefs.getBoolean(key, false);
                    if (isFontScaleOverridden(activity)) {
                        GpsUtils.applyFontScale(activity, getFontScale(activity), stayRelative);
                    }
                } break;

                
                // This case has no break, so after the restart dialog it runs the same
                // type-checking read as the switch keys below.
                case "PREFS_USE_LATEST_MAP_RENDERER":
                    showAlertDialog(activity);
                    // fall through
                case "PREFS_PREVIEW_STREETVIEW":
                case "PREFS_USE_ENHANCED_AUTOZOOM":
                case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
                case "PREFS_USE_WEB_GEOCODER_ON_FAIL":
                case "PREFS_USE_TEST_SERVER_ONLY":
                case "PREFS_WARN_STEEP_GRADES3": {
                    // Reading the value only validates its type; a mismatch resets the switch below.
                    prefs.getBoolean(key, false);
                } break;
    
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            // Invalid stored value: fall back to the default
            switch (key) {
                
                // Switch keys whose stored value is not a boolean are reset to off.
                case "PREFS_USE_ENHANCED_AUTOZOOM":
                case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
                case "PREFS_USE_WEB_GEOCODER_ON_FAIL":
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE":
                case "PREFS_USE_TEST_SERVER_ONLY":
                case "PREFS_WARN_STEEP_GRADES3":
                    ((SwitchPreference) preference).setChecked(false);
                    break;
    
                // The relative-size switch is turned off, and if the override is on the saved
                // scale is reapplied without relative sizing to match.
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE":
                    ((SwitchPreference) preference).setChecked(false);
                    if (isFontScaleOverridden(activity)) {
                        GpsUtils.applyFontScale(activity, getFontScale(activity), false);
                    }
                    break;
    
    
                // Numeric keys get their default restored through the edit widget's text rather
                // than by writing the store directly.
                case "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_STEEP_CHECK_DISTANCE);
                    break;
                case "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_STEEP_RUN_DISTANCE);
                    break;
                case "PREFS_STEEP_GRADE_THRESHOLD":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_GRADE_THRESHOLD);
                    break;
    
    
                case "PREFS_REROUTE_DISTANCE_THRESHOLD8":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_REROUTE_DISTANCE);
                    break;
                case "PREFS_REROUTE_SPEED_THRESHOLD2":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_REROUTE_SPEED);
                    break;
                case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD":
                    ((EditTextWithLabelPreference) preference).setText(DEFAULT_DESTINATION_DISTANCE);
                    break;
                case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE":
                    // The font size is written straight to the store as "100". That write notifies
                    // this listener again, and the new pass sets the "Normal" summary.
                    prefs.edit().putString(key, "100").apply();
                    if (isFontScaleOverridden(activity)) {
                        // Resets the visible scale to 100 percent at once when the override is on,
                        // matching the value just stored.
                        GpsUtils.applyFontScale(activity, 1.f, isFontScaleStayRelative(activity));
                    }
                    break;
                
    
                case "PREFS_DROP_AVOID":
                    ((SwitchPreference) preference).setChecked(false);
                    break;
                case "PREFS_PREVIEW_STREETVIEW":
                    ((SwitchPreference) preference).setChecked(false);
                    break;
                
            }
        }

    }
    
    
    /**
     * Replaces the library's dialog for EditTextWithLabelPreference with a custom dialog. The
     * grade-threshold dialog gets a label and the default "6", the same value as
     * DEFAULT_GRADE_THRESHOLD.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        
        if (preference instanceof EditTextWithLabelPreference && isAdded()) {
            
            final String key = preference.getKey();
            final EditTextWithLabelPreferenceDialog dialogFragment;
            
            if ("PREFS_STEEP_GRADE_THRESHOLD".equals(key)) {
                dialogFragment = EditTextWithLabelPreferenceDialog.newInstance(key, "Default Grade", "6", this);
            } else {
                dialogFragment = EditTextWithLabelPreferenceDialog.newInstance(key, this);
            }
            // This tag is the one PreferenceFragmentCompat uses for its own preference dialogs.
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else {
            // Other preference types, and calls made while the fragment is not added, fall back to
            // the standard dialogs.
            super.onDisplayPreferenceDialog(preference);
        }
    }
    
    
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        
        // Both branches below add their own work, but every click still goes on to the base class
        // at the end.
        final String key = preference.getKey();
        
        if ("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE".equals(key)) {
            if (isAdded()) {
                
                final FragmentManager fm = getParentFragmentManager();
                // A single FragmentManager is passed for both arguments of the helper that builds
                // the transaction.
                final androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(fm, fm);

                // Set the custom animations on the transaction
                transaction.setCustomAnimations(R.anim.anim_slide_in, R.anim.anim_slide_out, R.anim.anim_slide_in_pop, R.anim.anim_slide_out_pop);
                
                // The preference key is used as the fragment tag, and the new screen replaces this
                // one in the same container.
                transaction.replace(R.id.fragment_container, new FontSizeFragment(), key);
                // Putting the replacement on the back stack lets Back return to this settings
                // list.
                transaction.addToBackStack(null);
                transaction.commit();
                
            }
        } else if ("PREFS_RESET_SHOWCASE".equals(key)) {
            FragmentActivity activity = getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                // Showcase state lives in its own preferences file; clearing it leaves the app
                // settings untouched.
                SharedPreferences p = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
                p.edit().clear().apply();
                Toast.makeText(activity, "Showcases tutorials have been reset.", Toast.LENGTH_SHORT).show();
            }
        }
        
        return super.onPreferenceTreeClick(preference);
    }
    
    
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The street-view entry is hidden once the layout is loaded, but its key is still handled
        // by the change listener.
        addPreferencesFromResource(R.xml.fragment_settings);
        
        Preference streetview = findPreference("PREFS_PREVIEW_STREETVIEW");
        if (streetview != null) streetview.setVisible(false);
    }
    
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a ContextHolder built from the view's context as an item decoration on the
        // preference list.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        
        final Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) activity.setTitle(R.string.settings);
    }
    
    
    /**
     * Builds a restart prompt that can only be closed with its OK button. Back and outside touches
     * are both disabled, and the OK label is passed into the message text.
     */
    public final void showAlertDialog(FragmentActivity activity)
    {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final String message = getString(R.string.restart, getString(android.R.string.ok));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 10));
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        GpsUtils.showDialog(dialog);
    }
    
    
    public static float getFontScale(Context ctx) {
        try {
            final SharedPreferences prefs = GpsUtils.getAppPreferences(ctx);
            // The stored value is a whole percentage divided by 100; "130" gives 1.3f. Text that
            // cannot be parsed, including a stored null, throws NumberFormatException, and a
            // non-string value throws ClassCastException; both give 1f.
            return Integer.parseInt(prefs.getString("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE", "100")) / 100f;
        } catch (NumberFormatException | ClassCastException e) {
            return 1f;
        }
    }
    
    
    public static boolean isFontScaleStayRelative(FragmentActivity ctx) {
        try {
            final SharedPreferences prefs = GpsUtils.getAppPreferences(ctx);
            // A value stored with a type other than boolean throws ClassCastException, and the
            // helper reads that as false.
            return prefs.getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE", false);
        } catch (ClassCastException e) {
            return false;
        }
    }
    
    
    public static boolean isFontScaleOverridden(FragmentActivity ctx) {
        try {
            final SharedPreferences prefs = GpsUtils.getAppPreferences(ctx);
            // Read by the change handler before any size is applied; a value that is not a boolean
            // counts as not overridden.
            return prefs.getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE", false);
        } catch (ClassCastException e) {
            return false;
        }
    }
    
}
