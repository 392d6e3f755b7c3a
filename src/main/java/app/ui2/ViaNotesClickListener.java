/*
 * Opens an add-or-edit dialog for the notes of the tapped via place in a ViaAdapter, prefilled
 * with any viaNotes found in the place's JSON extras. It wraps an AlertDialog in an
 * EditPairDialog, hides the second field and hands the place and position to a show listener.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.EditPairDialog;

import com.albetia.route_lib.model.GeoPlace;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViaNotesClickListener extends BaseClickListener {
    public final ViaAdapter adapter;

    public ViaNotesClickListener(ViaAdapter adapter, PoiViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        // -1 means the holder is no longer bound to an item, so the tap is ignored.
        int position = ((PoiViewHolder2) this.holder).getAdapterPosition();
        if (position != -1) {
            GeoPlace place = (GeoPlace) this.adapter.items.get(position);
            if (place != null) {
                String notes = null;
                String viaJson = place.extras;
                // Empty extras or malformed JSON leave notes null, which selects the Add wording;
                // any non-empty viaNotes selects the Update wording and is appended to the first
                // field.
                if (!TextUtils.isEmpty(viaJson)) {

                    try {
                        JSONObject json = new JSONObject(viaJson);
                        notes = json.optString("viaNotes");
                    } catch (JSONException ignored) {
                    }
                }

                String message = TextUtils.isEmpty(notes) ? "Add Notes" : "Update/Clear Notes";
                String positiveText = TextUtils.isEmpty(notes) ? "Add" : "Update";
                Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(message);

                // All three buttons start without click handlers; the show listener receives the
                // place, the position and 0.
                builder.setNeutralButton(2132017312, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(positiveText, null);
                AlertDialog dialog = builder.create();
                EditPairDialog editDialog = new EditPairDialog(dialog);
                editDialog.setShowListener(new DialogShowListener4(this, editDialog, place, position, 0));
                if (!TextUtils.isEmpty(notes)) {
                    TextView editText = editDialog.firstField;
                    editText.append(notes);
                }

                editDialog.secondField.setVisibility(View.GONE);
                editDialog.show();
            }
        }
    }
}
