/*
 * Opens a notes dialog for the itinerary place at the clicked row, pre-filled with the place's
 * existing viaNotes value. The notes are read from the JSON in the place's extras, and the title
 * and positive label use add or update wording depending on whether notes exist. Button behaviour
 * is attached after showing by DialogShowListener3, which receives this listener, the dialog and
 * the place.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.preference.dialog.EditPairDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceRemoveListener extends BaseClickListener {
    public final ItineraryAdapter adapter;

    public PlaceRemoveListener(ItineraryAdapter itineraryAdapter, PlaceViewHolder2 placeViewHolder2) {
        super(placeViewHolder2);
        this.adapter = itineraryAdapter;
    }

    @Override
    public final void onClick(View view) {
        CharSequence charSequence;
        GeoPlace geoPlace;
        String str;
        // -1 means the holder has no adapter position, and in that case the click is ignored.
        int adapterPosition = ((PlaceViewHolder2) this.holder).getAdapterPosition();
        if (adapterPosition != -1 && (geoPlace = (GeoPlace) this.adapter.items.get(adapterPosition)) != null) {
            String str2 = geoPlace.extras;
            if (!TextUtils.isEmpty(str2)) {
                try {
                    // optString yields an empty string for a missing key, which counts as no
                    // notes, just like unparseable extras.
                    str = new JSONObject(str2).optString("viaNotes");
                } catch (JSONException unused) {
                    str = null;
                }
            } else {
                str = null;
            }
            if (TextUtils.isEmpty(str)) {
                charSequence = "Add Notes";
            } else {
                charSequence = "Update/Clear Notes";
            }
            String str3 = "Add";
            if (!TextUtils.isEmpty(str)) {
                str3 = "Update";
            }
            Context context = view.getContext();
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
            alertDialogBuilder.setTitle(charSequence);
            alertDialogBuilder.setNeutralButton(R.string.action_clear, null);
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            // All three buttons get null listeners here; DialogShowListener3 kind 2 supplies their
            // behaviour once the dialog is shown.
            alertDialogBuilder.setPositiveButton(str3, null);
            AlertDialog dialog = alertDialogBuilder.create();
            EditPairDialog editPairDialog = new EditPairDialog(dialog);
            editPairDialog.setShowListener(new DialogShowListener3(this, editPairDialog, geoPlace, 2));
            if (!TextUtils.isEmpty(str)) {
                editPairDialog.firstField.append(str);
            }
            // Only the first field is used, for the notes text.
            editPairDialog.secondField.setVisibility(View.GONE);
            editPairDialog.show();
        }
    }
}
