/*
 * Drives SettingsActivity under Robolectric through its preference screens and checks what each
 * screen shows and stores. `open` builds the activity, optionally aimed at one header, and
 * `screen` fetches whichever preference fragment currently fills the container. Each test clicks
 * or sets a preference and then idles the main looper, so that posted fragment transactions,
 * dialogs and summary updates have run before it asserts. The tests cover vehicle height in metric
 * and US units, the maximum-speed summary and reset, switches inside header screens, and
 * back-stack navigation through headers and nested screens.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.map.util.GpsUtils;
import app.settings.VehiclePrefsFragment;

import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The vehicle profile and settings screens, with the summaries and unit rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends HostTest {
    /**
     * The application context builds the intents and reads the saved vehicle and preferences, so
     * assertions see the same storage the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * With a null header the activity opens on the header list. Otherwise the extra keyed by
     * package name plus ".prefs" selects the header screen. `setup()` runs the lifecycle to
     * resumed, and the idle afterwards commits the initial fragment transaction so `screen` can
     * find it.
     */
    private SettingsActivity open(String header) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (header != null) {
            intent.putExtra(context.getPackageName() + ".prefs", header);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the fragment now in the container, so callers must call it again after every
     * navigation. The cast fails if the container holds a non-preference fragment.
     */
    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void vehicleHeightIsShownInMetresAndSentWithTheRoute() {
        SettingsActivity activity = open("pref_header_vehicle");
        MetersCentimetersDoubleEditPreference height = screen(activity).findPreference("PREFS_HEIGHT_METRIC");
        // 410 cm splits as 410 / 100 = 4 m with remainder 10 cm, which gives the expected summary.
        // `readVehicle` reports the same 410, so the vehicle sent with the route keeps
        // centimetres.
        height.setValueFromCentimeters(410);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 m 10 cm", height.getSummary().toString());
        assertEquals(410, VehiclePrefsFragment.readVehicle(context).height);
    }

    @Test
    public void vehicleHeightDialogStoresTheTypedHeight() {
        SettingsActivity activity = open("pref_header_vehicle");
        Preference height = screen(activity).findPreference("PREFS_HEIGHT_METRIC");
        // The click opens the editor dialog asynchronously; idling lets it show before
        // `getLatestDialog` reads it.
        height.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // a fresh install opens the editor on the default vehicle that the row shows
        assertEquals("4 m 30 cm", height.getSummary().toString());
        // The two fields split the value: the edit field holds whole metres and the custom field
        // the remaining centimetres, so the default 430 cm reads as 4 and 30.
        assertEquals("4", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
        assertEquals("30", ((EditText) dialog.findViewById(android.R.id.custom)).getText().toString());
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("4");
        ((EditText) dialog.findViewById(android.R.id.custom)).setText("10");
        // The positive button commits 4 m + 10 cm = 410 cm, and the idle lets the summary refresh.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 4.1 m
        assertEquals(410, VehiclePrefsFragment.readVehicle(context).height);
        assertEquals("4 m 10 cm", height.getSummary().toString());
    }

    @Test
    public void switchingToUsUnitsShowsTheUsProfileInFeetAndInches() {
        SettingsActivity activity = open("pref_header_vehicle");
        // Clicking the metric switch flips the vehicle to US units, which puts the height under
        // the US key instead of the metric one.
        screen(activity).findPreference("PREFS_METRIC_VEHICLE").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Preference height = screen(activity).findPreference("PREFS_HEIGHT_US");
        // The default US truck: 162 inches.
        assertEquals("13 ft 6 in", height.getSummary().toString());
        // The height read back is 162, the same number the summary shows in feet and inches (162 /
        // 12 = 13 ft, remainder 6 in), so the stored value follows the active unit.
        assertEquals(162, VehiclePrefsFragment.readVehicle(context).height);
    }

    @Test
    public void maximumSpeedIsSummarisedWarnedAndAnUnreadableValueReset() {
        SettingsActivity activity = open("pref_header_driving_assists");
        EditTextPreference maxSpeed = screen(activity).findPreference("PREFS_MAX_SPEED_LIMIT_METRIC");
        // An unset speed is summarised as no maximum.
        assertEquals("No maximum speed", maxSpeed.getSummary().toString());
        maxSpeed.setText("100");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maximum speed 100 km/h", maxSpeed.getSummary().toString());
        // Setting a real limit also raises a dialog, shown here as a warning.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        maxSpeed.setText("fast");
        shadowOf(Looper.getMainLooper()).idle();
        // Text that does not parse as a number is reset to "0", and zero is summarised the same as
        // no limit.
        assertEquals("0", maxSpeed.getText());
        assertEquals("No maximum speed", maxSpeed.getSummary().toString());
    }

    @Test
    public void streetViewPreviewAndMapPlaceDetailsAreSwitchedOnInTheirScreens() {
        SettingsActivity activity = open(null);
        // Each pair is a header key and the switch key inside that header's screen.
        String[][] switches = {{"pref_header_general", "PREFS_ENABLE_STREETVIEW"}, {"pref_header_pois", "PREFS_SHOW_GOOGLE_MAP_POIS_INFO"}};
        for (String[] at : switches) {
            screen(activity).findPreference(at[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen(activity).findPreference(at[1]).performClick();
            // The switch key doubles as the failure message. The default of false means a switch
            // that was never written fails the assertion.
            assertTrue(at[1], GpsUtils.getAppPreferences(context).getBoolean(at[1], false));
            // Back returns to the header list so the next pair's header can be found.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void subScreensReplaceTheirParentAndBackRestoresItAndItsTitle() {
        SettingsActivity activity = open(null);
        // Each pair is a header and a preference inside its screen that opens a nested screen.
        String[][] subScreens = {{"pref_header_pois", "PREFS_WARN_POIS_NEARBY"}, {"pref_header_driving_assists", "PREFS_NAV_COLORS"},
                {"pref_header_route", "PREFS_ROUTE_TYPE"}, {"pref_header_voice", "PREFS_VOICE_LANGUAGE21"},
                {"pref_header_side_menu", "PREFS_ASSIGN_SHORTCUT_1"}, {"pref_header_vehicle", "PREFS_PRECONFIGURED_VEHICLES_US"}};
        for (String[] at : subScreens) {
            screen(activity).findPreference(at[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The parent fragment and its title are captured before navigating, so that after Back
            // the test can check the same instance came back, not a rebuilt one.
            PreferenceFragmentCompat parent = screen(activity);
            String title = activity.getTitle().toString();
            parent.findPreference(at[1]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The nested fragment is tagged with the key of the preference that opened it.
            assertEquals(at[1], activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
            // A null view shows the parent's view was destroyed: the nested screen replaced the
            // parent rather than being added over it.
            assertNull(at[1], parent.getView());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(at[1], parent, screen(activity));
            assertEquals(at[1], title, activity.getTitle().toString());
            // A second Back leaves the header screen for the list, ready for the next pair.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void everyHeaderOpensItsScreenAndBackReturnsToTheList() {
        SettingsActivity activity = open(null);
        // The header list is captured once, and every Back must restore this same instance.
        PreferenceFragmentCompat headers = screen(activity);
        String[] keys = {"pref_header_vehicle", "pref_header_route", "pref_header_pois", "pref_header_driving_assists", "pref_header_voice",
                "pref_header_general", "pref_header_side_menu", "pref_header_account", "pref_header_odometer_report", "pref_header_about"};
        for (String key : keys) {
            headers.findPreference(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Each header screen is tagged with its header key, and its view must be on screen,
            // not merely created.
            assertEquals(key, shown.getTag());
            assertTrue(key, shown.getView().isShown());
            if (key.equals("pref_header_general")) {
                assertEquals("General", activity.getTitle().toString());
            }
            if (key.equals("pref_header_about")) {
                // the version the manifest gives, as the route notification shows it too
                assertTrue(((PreferenceFragmentCompat) shown).findPreference("PREFS_ABOUT_VERSION").getSummary().toString().startsWith("1.0:au\n"));
            }
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(key, headers, screen(activity));
        }
    }
}
