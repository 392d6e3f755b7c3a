/*
 * Opens the layover dialog for the via point whose row was tapped, with OK and Cancel buttons and
 * two labelled fields; the place and its list position go to a show listener that is registered
 * before the dialog is shown.
 */
package app.ui2;

import android.view.View;

import app.preference.dialog.TextPairDialog;
import app.ui.DelegatingHelper;
import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.GeoPlace;

public final class LayoverClickListener2 extends BaseClickListener {
    public final ViaAdapter adapter;

    public LayoverClickListener2(ViaAdapter adapter, PoiViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        // A position of -1 means the row has no adapter position, such as while it is being
        // removed, so the tap is ignored.
        int position = ((PoiViewHolder2) holder).getAdapterPosition();
        if (position != -1) {
            GeoPlace place = (GeoPlace) this.adapter.items.get(position);
            if (place != null) {
                DelegatingHelper helper = new DelegatingHelper(view.getContext(), 16);
                AlertDialog.Builder builder = (AlertDialog.Builder) helper.delegate;
                builder.setTitle(2132017905);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, null);
                TextPairDialog dialog = helper.buildPairView();
                // Touching outside does not close the dialog, so only its buttons end it.
                dialog.disableCancelOnTouchOutside();
                dialog.setShowListener(new DialogShowListener4(this, dialog, place, position, 1));
                dialog.firstTextView.setText(2132017846);
                dialog.secondTextView.setText(2132017852);
                dialog.show();
            }
        }
    }
}
