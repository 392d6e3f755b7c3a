/*
 * Saves the result of a via-point edit dialog back into the via list. Kind 0 stores the typed
 * notes, and any other kind stores a layover time. Both paths parse the place's extraJson and
 * change one key. They then rebuild the GeoPlace with the new JSON, replace the list item at the
 * stored position, refresh that row and dismiss the dialog.
 */
package app.ui2;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.TextPairDialog;
import android.widget.EditText;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViaEditClickListener
        implements View.OnClickListener {

    public final int kind;
    /**
     * Cast by kind to the notes or the layover listener, whose adapter receives the updated place.
     */
    public final BaseClickListener holder;
    public final EditPairDialog dialog;
    public final GeoPlace place;
    /**
     * Index of the place in the adapter's items, fixed when the listener is made; the list entry
     * at this index is replaced on save.
     */
    public final int position;

    public ViaEditClickListener(BaseClickListener baseClickListener, EditPairDialog editPairDialog, GeoPlace geoPlace, int n, int n2) {
        this.kind = n2;
        this.holder = baseClickListener;
        this.dialog = editPairDialog;
        this.place = geoPlace;
        this.position = n;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ViaNotesClickListener viaNotesClickListener = (ViaNotesClickListener) this.holder;
                EditPairDialog editPairDialog = this.dialog;
                String notes = editPairDialog.firstField.getText().toString();
                GeoPlace geoPlace = this.place;
                String extraJson = geoPlace.extraJson;
                JSONObject object;
                // Missing, empty or unparsable extraJson starts a fresh object, so any keys in
                // unparsable content are lost on save.
                if (!TextUtils.isEmpty(extraJson)) {
                    try {
                        object = new JSONObject(extraJson);
                    } catch (JSONException jSONException) {
                        object = new JSONObject();
                    }
                } else {
                    object = new JSONObject();
                }
                try {
                    // Empty notes remove the key; otherwise the trimmed text is stored, so notes
                    // made only of spaces are kept as an empty string.
                    if (TextUtils.isEmpty(notes)) {
                        object.remove("viaNotes");
                    } else {
                        object.put("viaNotes", notes.trim());
                    }
                } catch (JSONException jSONException) {
                }
                ViaAdapter viaAdapter = viaNotesClickListener.adapter;
                ArrayList items = viaAdapter.items;
                // The place is rebuilt through a builder copy with only extraJson changed, not
                // edited in place.
                GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.extraJson = object.toString();
                GeoPlace updated = builder.build();
                int position = this.position;
                items.set(position, updated);
                viaAdapter.notifyItemChanged(position);
                editPairDialog.dismiss();
                return;
            }
            default: {
                // This kind needs a TextPairDialog; the first field holds hours and the second
                // holds minutes.
                EditPairDialog editPairDialog = (TextPairDialog) this.dialog;
                EditText editText = editPairDialog.secondField;
                EditText editText2 = editPairDialog.firstField;
                LayoverClickListener2 layoverClickListener2 = (LayoverClickListener2) this.holder;
                int n = 0;
                int n2 = 0;
                try {
                    // Empty or non-numeric input counts as zero, for each field on its own.
                    n2 = Integer.parseInt(editText2.getText().toString());
                }
                catch (NumberFormatException ignored) {
                    n2 = 0;
                }
                try {
                    n = Integer.parseInt(editText.getText().toString());
                }
                catch (NumberFormatException ignored) {
                    n = 0;
                }
                GeoPlace geoPlace = this.place;
                String extraJson = geoPlace.extraJson;
                JSONObject object;
                // Same JSON handling as the notes path: missing or unparsable extraJson starts
                // from an empty object.
                if (!TextUtils.isEmpty(extraJson)) {
                    try {
                        object = new JSONObject(extraJson);
                    } catch (JSONException jSONException) {
                        object = new JSONObject();
                    }
                } else {
                    object = new JSONObject();
                }
                try {
                    // Zero hours and zero minutes remove the key; otherwise the total is in
                    // minutes, so 1 hour and 30 minutes store layoverMins 90.
                    if (n2 == 0 && n == 0) {
                        object.remove("layoverMins");
                    } else {
                        object.put("layoverMins", n2 * 60 + n);
                    }
                }
                catch (JSONException jSONException) {
                }
                ViaAdapter viaAdapter = layoverClickListener2.adapter;
                ArrayList items = viaAdapter.items;
                GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.extraJson = object.toString();
                GeoPlace updated = builder.build();
                int position = this.position;
                items.set(position, updated);
                viaAdapter.notifyItemChanged(position);
                Dialog dialog = editPairDialog.builder;
                // The keyboard is hidden for both fields using the dialog's context, and the
                // dialog is dismissed after that.
                GpsUtils.hideKeyboard(dialog.getContext(), editText2);
                GpsUtils.hideKeyboard(dialog.getContext(), editText);
                editPairDialog.dismiss();
                return;
            }
        }
    }
}
