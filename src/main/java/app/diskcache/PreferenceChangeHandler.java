// Change listener of the vehicle screen's unit switch: with unsaved changes the switch waits for the user's choice.
package app.diskcache;

import android.app.Activity;

import androidx.preference.Preference;

import app.map.util.GpsUtils;
import app.settings.VehicleDialogClickListener;
import app.settings.VehiclePrefsFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    public final VehiclePrefsFragment fragment;
    public final int kind;

    public PreferenceChangeHandler(VehiclePrefsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /**
     * Kind 17, the metric switch: OK saves the vehicle and keeps the units, "Continue without
     * saving" reloads the values and flips the switch (VehicleDialogClickListener 1).
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Activity activity = fragment.getActivity();
        // Without an activity or unsaved changes the switch flips at once.
        if (GpsUtils.isActivityGone(activity) || !fragment.hasUnsavedChanges(activity)) {
            return true;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage("Save changes to the current Vehicle Configuration?");
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> fragment.saveVehicle(activity));
        // Cancel leaves both the switch and the unsaved edits as they are.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Continue without saving", new VehicleDialogClickListener(fragment, 1));
        GpsUtils.showDialog(builder.create());
        // False keeps the switch unchanged for now; the dialog's buttons decide what follows.
        return false;
    }
}
