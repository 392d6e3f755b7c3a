/*
 * Dialog button handler for the vehicle settings screen. Its which field, fixed at construction,
 * picks the action, and the clicked button's which argument is ignored. A value of 0 saves the
 * vehicle through VehiclePrefsFragment, and any other value reloads all preferences. Either way it
 * then pops the back stack and restores the title.
 */
package app.ui2;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.SettingsActivity;

import app.settings.VehiclePrefsFragment;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final SettingsActivity activity;
    public final VehiclePrefsFragment settingsHelper;

    public SettingsClickListener(final SettingsActivity activity, final VehiclePrefsFragment settingsHelper, final int which) {
        this.which = which;
        this.activity = activity;
        this.settingsHelper = settingsHelper;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final VehiclePrefsFragment settingsHelper = this.settingsHelper;
        final SettingsActivity activity = this.activity;
        switch (this.which) {
            case 0: {
                settingsHelper.saveVehicle(activity);
                activity.popBackStackRestoreTitle();
                break;
            }
            default:
                settingsHelper.refreshAllPreferences();
                activity.popBackStackRestoreTitle();
                break;
        }
    }
}
