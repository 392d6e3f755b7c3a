/*
 * Handles a button press in a vehicle dialog of VehiclePrefsFragment, with the branch picked by
 * the action given at construction. Action 0 calls restoreVehicle with null and shows a toast.
 * Action 1 refreshes all preferences and inverts the metric switch. Any other action queues
 * deletion of the current vehicle with VehiclesJobIntentService and clears the fragment's vehicle
 * fields. The dialog and the pressed button index are not used.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.VehiclesJobIntentService;

import app.common.UiHelpers;

import app.map.util.GpsUtils;

public final class VehicleDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final VehiclePrefsFragment fragment;

    public VehicleDialogClickListener(VehiclePrefsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VehiclePrefsFragment fragment = this.fragment;
        switch (action) {
        case 0: {
            // restoreVehicle is skipped when there are no shared preferences, but the toast still
            // shows while the activity is alive.
            SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();
            if (prefs != null) {
                fragment.restoreVehicle(prefs, null);
            }
            FragmentActivity activity = fragment.getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                Toast.makeText(activity, R.string.preferences_vehicle_name_deleted,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case 1: {
            fragment.refreshAllPreferences();
            SwitchPreference metric = (SwitchPreference)fragment.findPreference(
                    "PREFS_METRIC_VEHICLE");
            // Inverts whatever state the switch has after the refresh; the key must resolve to a
            // SwitchPreference for the cast.
            metric.setChecked(!metric.isChecked());
            break;
        }
        default: {
            FragmentActivity activity = fragment.getActivity();
            // Deletion needs both a live activity and shared preferences; if either is missing,
            // nothing happens.
            if (!GpsUtils.isActivityGone(activity)) {
                SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();
                if (prefs != null) {
                    // Read as a primitive long, so vehicleId must hold a value when this branch
                    // runs.
                    long id = fragment.vehicleId;
                    Context applicationContext = activity.getApplicationContext();
                    Intent intent = UiHelpers.createIntent(applicationContext,
                            VehiclesJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.delete_vehicle");
                    intent.putExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_id",
                            id);
                    // The delete runs as background work; the fragment state below is cleared at
                    // once without waiting for it to finish.
                    JobIntentService.enqueueWork(applicationContext, VehiclesJobIntentService.class, 2147468647, intent);
                    // Clearing the ID and label, resetting the title, calling restoreVehicle with
                    // null and disabling optionsItem leave the screen with no vehicle selected.
                    fragment.vehicleId = null;
                    fragment.vehicleLabel = null;
                    activity.setTitle(fragment.screenTitle);
                    fragment.restoreVehicle(prefs, null);
                    Toast.makeText(activity, R.string.preferences_vehicle_name_deleted,
                            Toast.LENGTH_SHORT).show();
                    fragment.optionsItem.setEnabled(false);
                }
            }
            break;
        }
        }
    }

}
