/*
 * Handles clicks on buttons of several dialogs, choosing the behaviour by the action code fixed at
 * construction and casting the three Object fields to the types that branch expects. Action 4, and
 * any code other than 0 to 3, sends the text typed in an EditPairDialog to
 * FirebaseJobIntentService. Action 0 renames a favorites folder. Actions 1 and 2 write via notes
 * or a layover time into the JSON extras of a GeoPlace in an ItineraryAdapter row. Action 3
 * submits a parking survey answer to ReportJobIntentService. Callers must pair each action code
 * with the holder, host and value types its branch casts to, or onClick throws ClassCastException.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.ListDialog;
import app.preference.dialog.TextPairDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialogActionClickListener implements View.OnClickListener {
    /**
     * Object the branch reads or changes: the EditPairDialog in the default branch, the row
     * listener in actions 1 and 2, the FavoritesFragment in action 0 and the AccountIntentReceiver
     * in action 3.
     */
    public final Object holder;
    /**
     * The Activity in the default branch, the open dialog in actions 0, 1 and 2, and a one-element
     * Integer array holding the checked radio id in action 3.
     */
    public final Object host;
    /**
     * The default message text in the default branch, the original folder name in action 0, and
     * the GeoPlace being edited or reported in actions 1, 2 and 3.
     */
    public final Object value;
    /**
     * Selects the branch of onClick; 4 and any unlisted value fall to the default branch.
     */
    public final int action;

    /**
     * Fixes the action at 4, so clicks run the default branch with this dialog, text and activity.
     */
    public DialogActionClickListener(EditPairDialog dialogView, String helpEmail, Activity activity) {
        this.action = 4;
        this.holder = dialogView;
        this.value = helpEmail;
        this.host = activity;
    }

    /**
     * General constructor; the argument types must match what the chosen action's branch casts to,
     * since nothing is checked until the click.
     */
    public DialogActionClickListener(Object holder, Object host, Object value, int action) {
        this.action = action;
        this.holder = holder;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            default: {
                final EditPairDialog editPairDialog = (EditPairDialog)this.holder;
                final AppCompatEditText invoke = editPairDialog.firstField;
                final String fromString = invoke.getText().toString();
                // On empty input nothing is sent and the dialog is neither cancelled nor
                // dismissed, so the user stays in it with the refilled text.
                if (TextUtils.isEmpty(fromString)) {
                    // An empty message field is refilled with the given default text
                    invoke.setText((String)this.value);
                }
                else {
                    int default_FLAGS = FirebaseJobIntentService.DEFAULT_FLAGS;
                    final Context context = (Activity)this.host;
                    if (!TextUtils.isEmpty(fromString)) {
                        final Context applicationContext = context.getApplicationContext();
                        // The intent carries the send-message action and the typed text as its
                        // extra, and targets FirebaseJobIntentService through the application
                        // context.
                        final Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.action.send_message");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_message", fromString);
                        // The work is queued under a fixed job id for this service; enqueueWork
                        // returns at once and the sending happens later in the service.
                        JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
                    }
                    // The dialog is cancelled and the toast shown straight after queueing, before
                    // the service has run, so the toast does not confirm delivery; duration 1 is
                    // Toast.LENGTH_LONG.
                    editPairDialog.cancel();
                    Toast.makeText(context, "Your message was sent. Thank you for using " + context.getString(2132017631) + "!", 1).show();
                }
                return;
            }
            case 1: {
                final PlaceRemoveListener placeRemoveListener = (PlaceRemoveListener)this.holder;
                // The position is read at click time rather than stored, because rows can move
                // while the dialog is open; -1 means the row is no longer bound, and then nothing
                // is saved but the dialog is still dismissed.
                final int adapterPosition = ((PlaceViewHolder2)placeRemoveListener.holder).getAdapterPosition();
                final EditPairDialog editPairDialog2 = (EditPairDialog)this.host;
                if (adapterPosition != -1) {
                    final String s = editPairDialog2.firstField.getText().toString();
                    final GeoPlace geoPlace = (GeoPlace)this.value;
                    JSONObject json;
                    // Existing extras are parsed so that other keys such as layoverMins are kept;
                    // missing extras, or extras that fail to parse, start from an empty object,
                    // which drops the old text.
                    if (!TextUtils.isEmpty(geoPlace.extras)) {
                        try {
                            json = new JSONObject(geoPlace.extras);
                        }
                        catch (JSONException ex) {
                            json = new JSONObject();
                        }
                    }
                    else {
                        json = new JSONObject();
                    }
                    try {
                        // An empty field removes viaNotes instead of storing an empty string.
                        // Other text is stored trimmed, so "  gate 3 " is saved as "gate 3". Text
                        // made only of spaces is not empty here, so it is stored as "".
                        if (TextUtils.isEmpty(s)) {
                            json.remove("viaNotes");
                        }
                        else {
                            json.put("viaNotes", s.trim());
                        }
                    }
                    catch (JSONException ex2) {}
                    final ItineraryAdapter adapter = placeRemoveListener.adapter;
                    // The GeoPlace is copied through its Builder with the new extras rather than
                    // changed in place. The copy replaces the row, and notifyItemChanged redraws
                    // only that position.
                    final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                    builder.extras = json.toString();
                    adapter.items.set(adapterPosition, builder.build());
                    adapter.notifyItemChanged(adapterPosition);
                }
                editPairDialog2.dismiss();
                return;
            }
            case 0: {
                final FavoritesFragment folderList = (FavoritesFragment)this.holder;
                final Context context = v.getContext();
                final ListDialog selectFolderDialog = (ListDialog)this.host;
                // The typed name is trimmed before every check, so " Home " and "Home" count as
                // the same name.
                final String trim = selectFolderDialog.headerView.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(context, "Please enter a folder name", 0).show();
                    return;
                }
                final String folderName = (String)this.value;
                // If the trimmed name equals the original, no work is queued and the dialog just
                // closes.
                if (!folderName.equals(trim)) {
                    final ArrayList items = folderList.items;
                    // Each existing folder name is compared with the new one; the first match
                    // stops the loop and asks for confirmation instead of renaming.
                    for (int i = 0; i < items.size(); ++i) {
                        // Renaming onto an existing folder asks before merging both folders
                        if (trim.equals(((CharSequence)items.get(i)).toString())) {
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setMessage("Any Favorites inside the folder will be combined with the Favorites in the existing folder.");
                            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                            // The merge runs only if the user presses OK, through
                            // VehiclePickListener with the old and new names and mode 0. Cancel
                            // has no listener and only closes the confirmation.
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, new VehiclePickListener(context, folderName, trim, 0));
                            GpsUtils.showNonCancelableDialog(alertDialogBuilder);
                            GpsUtils.hideKeyboard(context, v);
                            selectFolderDialog.dismiss();
                            return;
                        }
                    }
                    // No existing folder has the new name, so the rename is queued directly with
                    // the old and new names.
                    GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder(context, folderName, trim);
                }
                GpsUtils.hideKeyboard(context, v);
                selectFolderDialog.dismiss();
                return;
            }
            case 2: {
                // Each field stays 0 when it is empty or not a whole number, so a blank hours
                // field with 45 minutes counts as 0 hours.
                int minutes = 0;
                final PlaceClickListener2 placeClickListener = (PlaceClickListener2)this.holder;
                final int adapterPosition2 = ((PlaceViewHolder2)placeClickListener.holder).getAdapterPosition();
                final TextPairDialog textPairDialog = (TextPairDialog)this.host;
                final AppCompatEditText secondField = textPairDialog.secondField;
                final AppCompatEditText firstField = textPairDialog.firstField;
                if (adapterPosition2 != -1) {
                    int hours = 0;
                    try {
                        hours = Integer.parseInt(firstField.getText().toString());
                    }
                    catch (NumberFormatException ex) {}
                    try {
                        minutes = Integer.parseInt(secondField.getText().toString());
                    }
                    catch (NumberFormatException ex) {}
                    final GeoPlace geoPlace2 = (GeoPlace)this.value;
                    JSONObject json2;
                    // As with the notes, existing extras are parsed so viaNotes and other keys
                    // survive; missing or unparseable extras start empty.
                    if (!TextUtils.isEmpty(geoPlace2.extras)) {
                        try {
                            json2 = new JSONObject(geoPlace2.extras);
                        }
                        catch (JSONException ex3) {
                            json2 = new JSONObject();
                        }
                    }
                    else {
                        json2 = new JSONObject();
                    }
                    try {
                        // A total of zero removes layoverMins. Otherwise the total in minutes is
                        // stored: 1 hour and 30 minutes gives 1*60+30 = 90. Minutes above 59 are
                        // added as typed, so 0 hours and 90 minutes also give 90.
                        if (hours == 0 && minutes == 0) {
                            json2.remove("layoverMins");
                        }
                        else {
                            json2.put("layoverMins", hours * 60 + minutes);
                        }
                    }
                    catch (JSONException ex4) {}
                    final ItineraryAdapter adapter2 = placeClickListener.adapter;
                    final GeoPlace.Builder builder2 = new GeoPlace.Builder(geoPlace2);
                    builder2.extras = json2.toString();
                    adapter2.items.set(adapterPosition2, builder2.build());
                    adapter2.notifyItemChanged(adapterPosition2);
                    // The keyboard is hidden for both fields only on the saving path; when the row
                    // is unbound the dialog is dismissed without this.
                    GpsUtils.hideKeyboard(textPairDialog.builder.getContext(), firstField);
                    GpsUtils.hideKeyboard(textPairDialog.builder.getContext(), secondField);
                }
                textPairDialog.dismiss();
                return;
            }
            case 3: {
                final AccountIntentReceiver placeCursorFragment = (AccountIntentReceiver)this.holder;
                final MainActivity mainActivity = placeCursorFragment.activity;
                // If the activity is gone the click does nothing at all, and the dialog stays
                // open.
                if (!GpsUtils.isActivityGone(mainActivity)) {
                    // The array is read at click time; a null entry means no option is checked,
                    // and then the click is ignored.
                    final Integer[] radioIds = (Integer[])this.host;
                    final Integer checkedId = radioIds[0];
                    if (checkedId != null) {
                        // Map the checked radio button to the survey answer id
                        String s;
                        if (checkedId.intValue() == 2131428653) {
                            s = "1";
                        }
                        else if (radioIds[0].intValue() == 2131428654) {
                            s = "2";
                        }
                        else if (radioIds[0].intValue() == 2131428652) {
                            s = "3";
                        }
                        else {
                            s = null;
                        }
                        // A checked id outside the three known ones leaves s null, so nothing is
                        // sent and the dialog stays open.
                        if (s != null) {
                            final int successCode = ReportJobIntentService.successCode;
                            final Context applicationContext2 = mainActivity.getApplicationContext();
                            final Intent intent2 = new Intent(applicationContext2, ReportJobIntentService.class);
                            intent2.setAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.survey_parking_availability");
                            // The GeoPlace travels as an intent extra, so it must be Parcelable or
                            // Serializable for this putExtra overload to compile.
                            intent2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_geoplace", (GeoPlace)this.value);
                            intent2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_question_option_id", s);
                            JobIntentService.enqueueWork(applicationContext2, ReportJobIntentService.class, 2147471647, intent2);
                            // The receiver's dialog is dismissed and its reference cleared only
                            // after a valid answer was queued, so a later survey starts with no
                            // active dialog.
                            placeCursorFragment.activeDialog.dismiss();
                            placeCursorFragment.activeDialog = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
