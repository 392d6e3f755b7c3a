/*
 * Routes a dialog button press to VehiclePrefsFragment by action: 0 opens the name dialog, 1 saves
 * the vehicle and then shows the saved configurations, and any other value only shows them.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

public final class VehicleDialogListener implements DialogInterface.OnClickListener {

    public final FragmentActivity activity;
    public final int action;
    public final VehiclePrefsFragment fragment;

    public VehicleDialogListener(VehiclePrefsFragment fragment, FragmentActivity activity,
            int action) {
        this.action = action;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
        case 0:
            fragment.showCreateNameDialog(activity);
            break;
        case 1: {
            VehiclePrefsFragment fragment = this.fragment;
            FragmentActivity activity = this.activity;
            // saveVehicle is called before showSavedConfigurations, so the list is requested only
            // after the save call returns.
            fragment.saveVehicle(activity);
            fragment.showSavedConfigurations(activity);
            break;
        }
        default:
            fragment.showSavedConfigurations(activity);
            break;
        }
    }

}
