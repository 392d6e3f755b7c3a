/*
 * Handles a choice in a dialog list, by kind. Kind 0 queues a background update of a favorite's
 * folder from two strings. Every other kind applies a picked vehicle to the vehicle settings
 * screen: it reads a result bundle from the list adapter and saves the vehicle through
 * writeVehiclePrefs and the app preferences. It then either flips the metric switch, or copies
 * each dimension into the widgets of the matching unit system and finishes with the fragment's
 * vehicle ID, its label and the activity title.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.dialog.ResultItemAdapter;
import app.map.util.GpsUtils;
import app.settings.VehiclePrefsFragment;

import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class VehiclePickListener implements DialogInterface.OnClickListener {

    /**
     * 0 selects the folder update; any other value selects the vehicle pick, and the Object fields
     * are cast to match.
     */
    public final int kind;
    public final Object owner;
    /**
     * For kind 0, firstArg and secondArg are the two strings; for the vehicle pick they are the
     * ResultItemAdapter and the FragmentActivity.
     */
    public final Object firstArg;
    public final Object secondArg;

    public VehiclePickListener(final Object owner, final Object o, final Object secondArg, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = o;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.kind) {
            case 0:
                // The pressed index n is not used on this path; the owner must be a Context.
                GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder((Context) this.owner, (String) this.firstArg, (String) this.secondArg);
                return;
            default: {
                final VehiclePrefsFragment vehiclePrefsFragment = (VehiclePrefsFragment) this.owner;
                // n is the tapped row and serves as the index into the adapter.
                final Bundle bundle = (Bundle) ((ResultItemAdapter) this.firstArg).getItem(n);
                // A missing ID reads as Long.MIN_VALUE, so it fails the positive check below and
                // nothing changes; zero and negative IDs are ignored the same way.
                final long long1 = bundle.getLong("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_id", Long.MIN_VALUE);
                if (long1 > 0L) {
                    final String string = bundle.getString("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_label");
                    // An empty or missing label, or a bundle without a vehicle, also ends the pick
                    // without any change.
                    if (!TextUtils.isEmpty(string)) {
                        final Vehicle vehicle = (Vehicle) GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_vehicle", Vehicle.class);
                        if (vehicle != null) {
                            final Activity activity = (FragmentActivity) this.secondArg;
                            VehiclePrefsFragment.writeVehiclePrefs(activity, vehicle);
                            // Unit system 1 selects the metric keys throughout; any other value
                            // selects the US keys.
                            final boolean b = vehicle.getUnitSystem() == 1;
                            // ID and label go under the unit system's own keys: a metric vehicle
                            // with ID 12 writes PREFS_VEHICLE_ID_METRIC as 12 and leaves the US
                            // entries untouched. This write and writeVehiclePrefs run before the
                            // switch check, so they stay stored even when the method returns
                            // early.
                            GpsUtils.getAppPreferences(activity).edit().putLong(b ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", long1).putString(b ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US", string).apply();
                            // Switching unit systems first: flip the metric switch and stop here
                            if (b) {
                                // The switch is flipped only when the fragment's unit flag
                                // disagrees with the vehicle; the widgets and fragment fields
                                // below are then left as they were.
                                if (!vehiclePrefsFragment.metric) {
                                    final TwoStatePreference preference = (SwitchPreference) vehiclePrefsFragment.findPreference("PREFS_METRIC_VEHICLE");
                                    preference.setChecked(!preference.isChecked());
                                    return;
                                }
                            } else if (vehiclePrefsFragment.metric) {
                                final TwoStatePreference preference = (SwitchPreference) vehiclePrefsFragment.findPreference("PREFS_METRIC_VEHICLE");
                                preference.setChecked(!preference.isChecked());
                                return;
                            }
                            // Values are copied out once, so both branches fill their widgets from
                            // the same set.
                            final int axleCount = vehicle.axleCount;
                            final boolean have5thWheel = vehicle.have5thWheel;
                            final int hazMatClassFlag = vehicle.hazMatClassFlag;
                            final int grossWeight3 = vehicle.grossWeight3;
                            final int grossWeight2 = vehicle.grossWeight2;
                            final int grossWeight = vehicle.grossWeight;
                            final int width = vehicle.width;
                            final int length = vehicle.length;
                            final int height = vehicle.height;
                            final int trailerCount = vehicle.trailerCount;
                            // Metric widgets take the integer sizes as centimetres, and the US
                            // widgets take the same fields as inches.
                            if (b) {
                                ((MetersCentimetersDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_HEIGHT_METRIC")).setValueFromCentimeters(height);
                                ((MetersCentimetersDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_LENGTH_METRIC")).setValueFromCentimeters(length);
                                ((MetersCentimetersDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_WIDTH_METRIC")).setValueFromCentimeters(width);
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT_METRIC")).setText(Integer.toString(grossWeight));
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_METRIC")).setText(Integer.toString(grossWeight2));
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_METRIC")).setText(Integer.toString(grossWeight3));
                                // The hazmat flag goes straight into shared preferences as a
                                // string, not through a preference widget.
                                vehiclePrefsFragment.getPreferenceManager().getSharedPreferences().edit().putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(hazMatClassFlag)).apply();
                                ((ListPreference) vehiclePrefsFragment.findPreference("PREFS_TRAILERS_METRIC")).setValue(Integer.toString(trailerCount));
                                // The extra weight rows follow the trailer count: 2 shows weight 2
                                // only, 3 shows weights 2 and 3, and any other count hides both,
                                // so trailerCount 1 hides both rows.
                                if (trailerCount != 2) {
                                    if (trailerCount != 3) {
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(false);
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
                                    }
                                    else {
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(true);
                                    }
                                }
                                else {
                                    vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_METRIC").setVisible(true);
                                    vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_METRIC").setVisible(false);
                                }
                                ((SwitchPreference) vehiclePrefsFragment.findPreference("PREFS_5THWHEEL_METRIC")).setChecked(have5thWheel);
                                ((NumberPickerPreference) vehiclePrefsFragment.findPreference("PREFS_AXLES_METRIC")).setValue(axleCount);
                                // Keeps the applied vehicle for the metric side; the US branch
                                // sets usVehicle instead.
                                vehiclePrefsFragment.metricVehicle = vehicle;
                            } else {
                                ((FeetInchesDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_HEIGHT_US")).setValueFromInches(height);
                                ((FeetInchesDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_LENGTH_US")).setValueFromInches(length);
                                ((FeetInchesDoubleEditPreference) vehiclePrefsFragment.findPreference("PREFS_WIDTH_US")).setValueFromInches(width);
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT_US")).setText(Integer.toString(grossWeight));
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_US")).setText(Integer.toString(grossWeight2));
                                ((EditTextWithLabelPreference) vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_US")).setText(Integer.toString(grossWeight3));
                                // The same steps as the metric branch, using the US keys.
                                vehiclePrefsFragment.getPreferenceManager().getSharedPreferences().edit().putString("PREFS_HAZMAT_FLAG_US", Integer.toString(hazMatClassFlag)).apply();
                                ((ListPreference) vehiclePrefsFragment.findPreference("PREFS_TRAILERS_US")).setValue(Integer.toString(trailerCount));
                                if (trailerCount != 2) {
                                    if (trailerCount != 3) {
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_US").setVisible(false);
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_US").setVisible(false);
                                    }
                                    else {
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_US").setVisible(true);
                                        vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_US").setVisible(true);
                                    }
                                }
                                else {
                                    vehiclePrefsFragment.findPreference("PREFS_WEIGHT2_US").setVisible(true);
                                    vehiclePrefsFragment.findPreference("PREFS_WEIGHT3_US").setVisible(false);
                                }
                                ((SwitchPreference) vehiclePrefsFragment.findPreference("PREFS_5THWHEEL_US")).setChecked(have5thWheel);
                                ((NumberPickerPreference) vehiclePrefsFragment.findPreference("PREFS_AXLES_US")).setValue(axleCount);
                                vehiclePrefsFragment.usVehicle = vehicle;
                            }
                            // Reached only when no switch flip was needed; the fragment's ID and
                            // label then match the values saved above.
                            vehiclePrefsFragment.vehicleId = long1;
                            vehiclePrefsFragment.vehicleLabel = string;
                            // The activity title shows the vehicle label.
                            activity.setTitle(string);
                        }
                    }
                }
                return;
            }
        }
    }
}
