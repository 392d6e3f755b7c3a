/*
 * Sets or clears the layover time of one via point when a button in the two-field layover dialog
 * is pressed. The place's extras string holds a JSON object whose layoverMins key carries the
 * time. One mode removes that key, the other sets it from the hours and minutes fields. A place
 * rebuilt with the new extras then replaces the old one at the same adapter position and that row
 * is refreshed. Both modes hide the keyboard for both fields and dismiss the dialog.
 */
package app.ui2;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.TextPairDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoverDialogClickListener2 implements View.OnClickListener {
    /**
     * 1 from the first constructor saves the entered time; 0 from the second clears it. The two
     * constructors differ only in argument order.
     */
    public final int mode;
    public final LayoverPlaceClickListener fragment;
    public final TextPairDialog dialog;
    public final GeoPlace place;
    /**
     * Adapter index taken when the dialog opened; the list is written at this index without
     * checking it again.
     */
    public final int position;

    public LayoverDialogClickListener2(LayoverPlaceClickListener fragment, TextPairDialog dialog, GeoPlace place, int position) {
        this.mode = 1;
        this.fragment = fragment;
        this.dialog = dialog;
        this.place = place;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    int position = this.position;
                    ViaAdapter adapter = fragment.adapter;
                    GeoPlace place = this.place;
                    String extras = place.extras;
                    // With no extras there is no layover to remove, so the list is left unchanged
                    // and the dialog just closes; a JSON parse error leaves it unchanged as well.
                    if (!TextUtils.isEmpty(extras)) {
                        try {
                            JSONObject object = new JSONObject(extras);
                            object.remove("layoverMins");
                            ArrayList items = adapter.items;
                            // The place is rebuilt through its builder rather than changed in
                            // place, and any other JSON keys in the extras are kept.
                            GeoPlace.Builder builder = new GeoPlace.Builder(place);
                            builder.extras = object.toString();
                            items.set(position, builder.build());
                            adapter.notifyItemChanged(position);
                        } catch (JSONException ignored) {
                        }
                    }
                    EditPairDialog pairDialog = this.dialog;
                    Dialog shownDialog = pairDialog.builder;
                    GpsUtils.hideKeyboard(shownDialog.getContext(), pairDialog.firstField);
                    GpsUtils.hideKeyboard(shownDialog.getContext(), pairDialog.secondField);
                    pairDialog.dismiss();
                    return;
                }
            default:
                {
                    EditPairDialog pairDialog = this.dialog;
                    AppCompatEditText minutesField = pairDialog.secondField;
                    AppCompatEditText hoursField = pairDialog.firstField;
                    LayoverPlaceClickListener listener = fragment;
                    // Both start at 0, so a blank or non-numeric field counts as zero instead of
                    // failing.
                    int minutes = 0;
                    int hours = 0;
                    try {
                        hours = Integer.parseInt(hoursField.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    try {
                        minutes = Integer.parseInt(minutesField.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    GeoPlace place = this.place;
                    String extras = place.extras;
                    JSONObject object;
                    if (!TextUtils.isEmpty(extras)) {
                        try {
                            object = new JSONObject(extras);
                        } catch (JSONException e) {
                            // Unparseable extras are replaced by an empty object, so any other
                            // keys they held are gone once the place is saved.
                            object = new JSONObject();
                        }
                    } else {
                        object = new JSONObject();
                    }
                    try {
                        // A total of zero removes the key instead of storing 0.
                        if (hours == 0 && minutes == 0) {
                            object.remove("layoverMins");
                        } else {
                            // Stored as total minutes: 2 hours and 30 minutes give 2 * 60 + 30 =
                            // 150, and 0 hours with 90 minutes simply give 90.
                            object.put("layoverMins", hours * 60 + minutes);
                        }
                    } catch (JSONException ignored) {
                    }
                    ViaAdapter adapter = listener.adapter;
                    ArrayList items = adapter.items;
                    GeoPlace.Builder builder = new GeoPlace.Builder(place);
                    builder.extras = object.toString();
                    // Replacing the list item and notifying that one position redraws only this
                    // row.
                    GeoPlace updatedPlace = builder.build();
                    int position = this.position;
                    items.set(position, updatedPlace);
                    adapter.notifyItemChanged(position);
                    Dialog shownDialog = pairDialog.builder;
                    GpsUtils.hideKeyboard(shownDialog.getContext(), hoursField);
                    GpsUtils.hideKeyboard(shownDialog.getContext(), minutesField);
                    pairDialog.dismiss();
                    return;
                }
        }
    }

    public LayoverDialogClickListener2(LayoverPlaceClickListener fragment, GeoPlace place, int position, TextPairDialog dialog) {
        this.mode = 0;
        this.fragment = fragment;
        this.place = place;
        this.position = position;
        this.dialog = dialog;
    }
}
