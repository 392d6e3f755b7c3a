/*
 * Hosts the settings screens in one container and keeps the toolbar title in step with them. On
 * first creation it shows either the screen named by the "<package>.prefs" intent extra or the
 * header list from HeaderPreferenceFragment; after recreation the restored fragment is reused.
 * Header taps reach showHeaderFragment, which replaces the container and pushes a back stack
 * entry. Up and back pop that stack, restore originalTitle once the root is showing again and
 * finish the activity when there is nothing to pop; a vehicle screen with unsaved changes first
 * asks whether to save.
 */
package com.albetia.smarttruckroute4;

import app.common.UiHelpers;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.map.BaseActivity;

import androidx.appcompat.app.AlertDialog;


import app.ui2.SettingsClickListener;
import app.ui2.TripStatsFragment;
import app.ui2.AccountFragment;

import app.settings.ShortcutsPreferenceFragment;
import app.settings.TruckStopsPrefsFragment;
import app.settings.VehiclePrefsFragment;
import app.settings.TtsSettingsFragment;
import app.settings.AboutPreferenceFragment;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsFragment2;
import app.settings.HazmatPrefsFragment;
import app.settings.PoiFilterPreferencesFragment;
import app.settings.RoutePreferencesFragment;

import app.map.util.GpsUtils;

import preference.HeaderClickHandler;
import app.preference.BasePreferenceFragment;

import androidx.recyclerview.widget.DividerItemDecoration;

public class SettingsActivity extends BaseActivity implements HeaderClickHandler {

    /**
     * Set to 0 by the static initializer at the end of the class.
     */
    public static final int DEFAULT_INDEX;

    /**
     * Title to restore when inner screens are left: the activity title, or the screen's own title
     * when the intent opens one directly.
     */
    public CharSequence originalTitle;

    /**
     * Root list of headers loaded from R.xml.pref_headers_v2, with a vertical divider between
     * rows.
     */
    public static class HeaderPreferenceFragment extends BasePreferenceFragment {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Runs after super so the list view already exists.
            getListView().addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        }

        @Override
        public void loadPreferences() {
            addPreferencesFromResource(R.xml.pref_headers_v2);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Taken before the switch below, which replaces it when the intent names a screen.
        originalTitle = getTitle();

        // Reuse previously attached fragment if possible
        final var fm = getSupportFragmentManager();
        String tag = null;
        // After recreation the fragment manager has already restored the fragment, so nothing is
        // added and no duplicate appears.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // Find out if we need to show a specific inner preference screen instead of the list of headers.
        if (fragment == null) {
            // Example: a package name "x.y" gives the extra key "x.y.prefs".
            String key = getPackageName() + ".prefs";

            final var intent = getIntent();
            if (intent.hasExtra(key)) {
                // Show one of the settings screens directly w/o going through the list of headers.
                String argsKey = intent.getStringExtra(key);

                // A null value becomes the empty string, which matches no case and so falls
                // through to the header list.
                if (argsKey == null) {
                    argsKey = "";
                }

                // Each case sets tag, which is how the check below knows a screen was chosen.
                // Example: "pref_header_route" gives a RoutePreferencesFragment tagged with that
                // key and titled from R.string.pref_header_route, while an unknown key yields null
                // and leaves tag null.
                fragment = switch (argsKey) {
                    case "pref_header_vehicle" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.pref_header_vehicle);
                        yield new VehiclePrefsFragment();
                    }
                    case "pref_header_hazmat" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.pref_header_hazmat);
                        yield new HazmatPrefsFragment();
                    }
                    case "pref_header_route" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.pref_header_route);
                        yield new RoutePreferencesFragment();
                    }
                    case "pref_header_pois" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.pref_header_pois);
                        yield new PoiFilterPreferencesFragment();
                    }
                    case "pref_header_truck_stops" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.ts_preferences_header);
                        yield new TruckStopsPrefsFragment();
                    }
                    case "pref_header_driving_assists" -> {
                        tag = argsKey;
                        originalTitle = getString(R.string.pref_header_driving_assistance);
                        yield new NavigationPreferencesFragment();
                    }
                    default -> null;
                };
            }
            // tag is still null when there was no extra, a null value or an unknown key; each of
            // these shows the header list.
            if (tag == null) {
                fragment = new HeaderPreferenceFragment();
            }

            // This first fragment is added without a back stack entry, so it is the root screen.
            final var ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, tag);
            ft.commit();
        }

        // Restore the title from the preserved state
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getCharSequence("SettingsActivity.title"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preserve the title across recreation
        outState.putCharSequence("SettingsActivity.title", getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home is pressed on the ActionBar: pop the current settings screen if there is one.
            final var fm = getSupportFragmentManager();
            // Popping after state is saved would throw, so in that case, or with an empty stack,
            // the activity finishes instead.
            if (!fm.isStateSaved() && (fm.getBackStackEntryCount() > 0)) {
                fm.popBackStack();
                // Leaving the last inner screen restores the header list title
                if (fm.getBackStackEntryCount() == 1) {
                    // popBackStack is asynchronous, so the count still includes the entry being
                    // removed; 1 means this pop empties the stack.
                    setTitle(originalTitle);
                }

                return true;
            }

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the activity's default back handling pop the top entry, or finish when the stack is
     * empty. The count is read after that, so 0 means the root screen is showing again, unlike the
     * home branch, which checks for 1.
     */
    public void popBackStackRestoreTitle() {
        super.onBackPressed();

        // After popping a fragment from the back stack, recalculate the title
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(originalTitle);
        }
    }

    /**
     * For a VehiclePrefsFragment with unsaved changes, back waits for a choice: OK and "Continue
     * without saving" hand the fragment to SettingsClickListener with 0 and 1, while Cancel closes
     * the dialog and stays. Any other screen pops at once.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment genericFragment = fm.findFragmentById(R.id.fragment_container);

        if (genericFragment instanceof VehiclePrefsFragment vehicleFragment) {
            if (vehicleFragment.hasUnsavedChanges(this)) {
                final var builder = new AlertDialog.Builder(this);
                builder.setMessage("Save changes to the current Vehicle Configuration?");
                builder.setPositiveButton(
                        android.R.string.ok,
                        new SettingsClickListener(this, vehicleFragment, 0)
                );
                builder.setNegativeButton(
                        android.R.string.cancel,
                        null
                );
                builder.setNeutralButton(
                        "Continue without saving",
                        new SettingsClickListener(this, vehicleFragment, 1)
                );
                final var dialog = builder.create();
                GpsUtils.showDialog(dialog);

                return;
            }
        }

        popBackStackRestoreTitle();
    }

    /**
     * Opens the screen for a tapped header and returns true; a key not listed returns false and
     * changes nothing. Hazmat and truck stops are not here, so they open only through the intent.
     * A preference with no key makes the string switch throw NullPointerException.
     */
    public boolean showHeaderFragment(@NonNull final Preference pref) {
        Fragment fragment;
        String tag;

        switch (pref.getKey()) {
            case "pref_header_vehicle" -> {
                fragment = new VehiclePrefsFragment();
                tag = pref.getKey();
            }
            case "pref_header_route" -> {
                fragment = new RoutePreferencesFragment();
                tag = pref.getKey();
            }
            case "pref_header_pois" -> {
                fragment = new PoiFilterPreferencesFragment();
                tag = pref.getKey();
            }
            case "pref_header_driving_assists" -> {
                fragment = new NavigationPreferencesFragment();
                tag = pref.getKey();
            }
            case "pref_header_voice" -> {
                fragment = new TtsSettingsFragment();
                tag = pref.getKey();
            }
            case "pref_header_general" -> {
                fragment = new SettingsFragment2();
                tag = pref.getKey();
            }
            case "pref_header_side_menu" -> {
                fragment = new ShortcutsPreferenceFragment();
                tag = pref.getKey();
            }
            case "pref_header_account" -> {
                fragment = new AccountFragment();
                tag = pref.getKey();
            }
            case "pref_header_odometer_report" -> {
                fragment = new TripStatsFragment();
                tag = pref.getKey();
            }
            case "pref_header_about" -> {
                fragment = new AboutPreferenceFragment();
                tag = pref.getKey();
            }
            default -> {
                // Not a header handled here
                return false;
            }
        }

        final var fm = getSupportFragmentManager();
        final var t = UiHelpers.createTransaction(fm, fm);
        // The order is enter, exit, pop enter, pop exit, so the slide reverses when the entry is
        // popped.
        t.setCustomAnimations(
                R.anim.slide_enter,
                R.anim.slide_exit,
                R.anim.slide_pop_enter,
                R.anim.slide_pop_exit
        );
        t.replace(R.id.fragment_container, fragment, tag);
        // The back stack entry lets back and Up return to the previous screen, and its count
        // drives the title checks above.
        t.addToBackStack(null);
        // Allows the commit even after state is saved; the change may then be lost if the activity
        // is recreated.
        t.commitAllowingStateLoss();

        return true;
    }

    static {
        DEFAULT_INDEX = 0;
    }
}
