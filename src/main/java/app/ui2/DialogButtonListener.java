/*
 * One click handler shared by several dialog buttons. The kind field picks the action, and it also
 * fixes the types that target and dialog are cast to, so a mismatched pairing throws
 * ClassCastException. Kind 0 confirms removing a favorites folder and kind 1 closes that list
 * dialog. Kind 2 turns a typed distance into a circle around a place. Kinds 3 to 5 queue a phone
 * registration from three different screens. Kind 6 sets the PREFS_MAP_AVATAR image, and any other
 * value saves the current vehicle settings under a typed name. Text-entry kinds read firstField of
 * an EditPairDialog. On empty input they show a toast and leave the dialog open, and they cancel
 * the dialog only once the input is accepted.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.ListDialog;
import app.route.Placemark;
import app.settings.AboutPreferenceFragment;
import app.settings.SettingsFragment2;
import app.settings.SettingsPrefs;
import app.settings.VehiclePrefsFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.VehiclesJobIntentService;

public final class DialogButtonListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick. Each value expects its own types for target and dialog.
     */
    public final int kind;
    public final Object target;
    public final DialogInterface dialog;

    public DialogButtonListener(Object target, DialogInterface dialog, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onClick(@NonNull View view) {
        final DialogInterface dialog = this.dialog;
        final Object target = this.target;
        switch (kind) {
            case 0: {
                final Context context = view.getContext();
                // Kind 0: target is the folder name. This builds a confirm dialog whose OK button
                // hands the folder to MultiClickListener mode 1.
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("The folder will be removed and any Favorites inside will be moved to the top level.");
                builder.setNegativeButton(android.R.string.cancel, null);
                String folder = (String) target;
                MultiClickListener listener = new MultiClickListener(1, context, folder);
                builder.setPositiveButton(android.R.string.ok, listener);
                // The confirm dialog is shown first, then the keyboard is hidden using the clicked
                // view, and then the list dialog is dismissed.
                GpsUtils.showNonCancelableDialog(builder);
                GpsUtils.hideKeyboard(context, view);
                ((ListDialog) dialog).dismiss();
            }
            return;

            case 1: {
                // Kind 1 only hides the keyboard and dismisses the list dialog.
                FavoritesFragment fragment = (FavoritesFragment) target;
                GpsUtils.hideKeyboard(fragment.requireContext(), view);
                ((ListDialog) dialog).dismiss();
            }
            return;

            case 2: {
                EditDialogSpan span = (EditDialogSpan) target;
                EditPairDialog pairDialog = (EditPairDialog) this.dialog;
                // Kind 2: the text is a radius in miles or kilometres. Empty text shows a toast
                // and keeps the dialog open.
                final String length = pairDialog.firstField.getText().toString();
                if (TextUtils.isEmpty(length)) {
                    Toast.makeText(view.getContext(), 2132017388, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is cancelled before parsing, so text that does not parse still
                    // closes it, but no circle is added.
                    pairDialog.cancel();
                    InfocardFragment fragment = span.fragment;
                    GeoPlace place = null;
                    // The fragment's placemark takes priority over its geoPlace. A placemark
                    // without a GeoPlace gets a new one built from its position with
                    // GeoPlace.Builder(0). If neither exists, place stays null and nothing is
                    // drawn.
                    final Placemark placemark = fragment.placemark;
                    if (placemark != null) {
                        place = placemark.geoPlace;
                        if (place == null) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(0);
                            builder.position = placemark.position;
                            place = builder.build();
                        }
                    } else {
                        final GeoPlace tmp = fragment.geoPlace;
                        if (tmp != null) {
                            place = tmp;
                        }
                    }
                    if (place != null) {
                        try {
                            // The multiplier is 1609.34 metres per mile by default and 1000 per
                            // kilometre when metric units are set. For example, "2" gives 3218.68
                            // m, or 2000 m with metric.
                            double multiplier = 1609.34;
                            Context context = view.getContext();
                            if (SettingsPrefs.isUseMetric(context)) {
                                multiplier = 1000.0;
                            }
                            final double meters = Double.valueOf(Double.parseDouble(length) * multiplier);
                            // fragment.listener must be a MainActivity here, because it is cast
                            // without a check.
                            MainActivity activity = (MainActivity) fragment.listener;
                            activity.insertCircle(place, meters);
                        } catch (NumberFormatException ignored) {
                            // User provided text without digits.
                        }
                    }
                }
            }
            return;

            case 3: {
                // Kind 3: target is an AccountIntentReceiver. An empty phone shows a toast through
                // the receiver's activity.
                AccountIntentReceiver receiver = (AccountIntentReceiver) target;
                EditPairDialog pairDialog = (EditPairDialog) this.dialog;
                final String phone = pairDialog.firstField.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    GpsUtils.showToast(receiver.activity, 2132019016, Toast.LENGTH_SHORT);
                } else {
                    // The registration is queued with the constant 253L as its third argument. The
                    // dialog is cancelled and the receiver's receiverActive flag is cleared.
                    AccountJobIntentService.enqueueSetRegistration(receiver.activity, phone, 253L);
                    pairDialog.cancel();
                    receiver.receiverActive = false;
                }
            }
            return;

            case 4: {
                // Kind 4: same phone check as kind 3, but the toast uses the view's context.
                RouteDetailsFragment fragment = (RouteDetailsFragment) target;
                EditPairDialog pairDialog = (EditPairDialog) this.dialog;
                final String phone = pairDialog.firstField.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(view.getContext(), 2132019016, Toast.LENGTH_SHORT).show();
                } else {
                    // The same timestamp is both stored on the fragment as lastRequestTime and
                    // passed to enqueueSetRegistration.
                    fragment.lastRequestTime = System.currentTimeMillis();
                    AccountJobIntentService.enqueueSetRegistration(view.getContext(), phone, fragment.lastRequestTime);
                    pairDialog.cancel();
                }
            }
            return;

            case 5: {
                // Kind 5: same phone check. On success it queues with 100L and clears the
                // fragment's registered flag after cancelling.
                AboutPreferenceFragment fragment = (AboutPreferenceFragment) target;
                Context context = view.getContext();
                EditPairDialog pairDialog = (EditPairDialog) this.dialog;
                final String phone = pairDialog.firstField.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(context, 2132019016, Toast.LENGTH_SHORT).show();
                } else {
                    AccountJobIntentService.enqueueSetRegistration(context, phone, 100L);
                    pairDialog.cancel();
                    fragment.registered = false;
                }
            }
            return;

            case 6: {
                BasePreferenceFragment fragment = (SettingsFragment2) target;
                // Kind 6: the clicked view's id picks exactly one drawable for the
                // PREFS_MAP_AVATAR preference. An unmatched id changes nothing, and the
                // AlertDialog is dismissed in every case.
                int viewId = view.getId();
                if (viewId == 2131427553) {
                    // If the preference is missing or is not an ImageViewPreference, the
                    // instanceof check skips the update without error.
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230983);
                    }
                } else if (viewId == 2131427559) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230989);
                    }
                } else if (viewId == 2131427560) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230990);
                    }
                } else if (viewId == 2131427561) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230991);
                    }
                } else if (viewId == 2131427562) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230992);
                    }
                } else if (viewId == 2131427563) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230993);
                    }
                } else if (viewId == 2131427564) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230994);
                    }
                } else if (viewId == 2131427565) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230995);
                    }
                } else if (viewId == 2131427566) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230996);
                    }
                } else if (viewId == 2131427554) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230984);
                    }
                } else if (viewId == 2131427555) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230985);
                    }
                } else if (viewId == 2131427556) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230986);
                    }
                } else if (viewId == 2131427557) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230987);
                    }
                } else if (viewId == 2131427558) {
                    final Preference preference = fragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230988);
                    }
                }
                ((AlertDialog) dialog).dismiss();
            }
            return;

            default: {
                // Default kind: target is a VehiclePrefsFragment. An empty or whitespace-only name
                // shows a toast and keeps the dialog open.
                VehiclePrefsFragment fragment = (VehiclePrefsFragment) target;
                EditPairDialog pairDialog = (EditPairDialog) this.dialog;
                final Context context = view.getContext();
                final String label = pairDialog.firstField.getText().toString().trim();
                if (TextUtils.isEmpty(label)) {
                    Toast.makeText(context, "Name can not be empty.", Toast.LENGTH_SHORT).show();
                } else {
                    // The vehicle is read from the metric or the US settings, depending on the
                    // fragment's metric flag.
                    Vehicle vehicle = fragment.metric ?
                            VehiclePrefsFragment.readMetricVehicle(context) : VehiclePrefsFragment.readUsVehicle(context);
                    Context applicationContext = context.getApplicationContext();
                    // The insert intent carries the label and vehicle extras. It is queued with
                    // the application context under the job id passed here for
                    // VehiclesJobIntentService.
                    Intent intent = new Intent(applicationContext, VehiclesJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.insert_vehicle");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_label",
                            label);
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_vehicle",
                            vehicle);
                    JobIntentService.enqueueWork(applicationContext, VehiclesJobIntentService.class, 2147468647, intent);
                    // The dialog is cancelled only after the job is queued.
                    pairDialog.cancel();
                }
            }
            return;
        }
    }
}
