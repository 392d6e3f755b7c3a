/*
 * Opens a dialog for naming a stop when an itinerary row is clicked. The row's current adapter
 * position picks the GeoPlace from ItineraryAdapter.items. The dialog is an AlertDialog-backed
 * TextPairDialog with OK and Cancel. Its show listener, DialogShowListener3 with type 3, receives
 * this listener, the dialog and the item. Clicks on a row no longer in the adapter, or whose item
 * is null, do nothing.
 */
package app.ui2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.TextPairDialog;
import app.ui.DelegatingHelper;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;

public final class PlaceClickListener2 extends BaseClickListener {

    @NonNull public final ItineraryAdapter adapter;

    public PlaceClickListener2(@NonNull ItineraryAdapter adapter, @NonNull PlaceViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        PlaceViewHolder2 holder = (PlaceViewHolder2) this.holder;
        int position = holder.getAdapterPosition();
        // NO_POSITION is reported when the row was removed or a layout is pending, so items.get is
        // only called for a valid index.
        if (position != RecyclerView.NO_POSITION) {
            ArrayList<GeoPlace> items = adapter.items;
            GeoPlace item = items.get(position);
            if (item != null) {
                DelegatingHelper helper =
                    new DelegatingHelper(
                        v.getContext(),
                        16
                    );

                // The helper is built with 16 so that its delegate is an AlertDialog.Builder; the
                // cast relies on that.
                AlertDialog.Builder builder = (AlertDialog.Builder) helper.delegate;
                builder.setTitle(R.string.name_stop_place);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Both buttons get a null listener here; the item and dialog go to the show
                // listener set below.
                builder.setPositiveButton(android.R.string.ok, null);

                TextPairDialog dialog = helper.buildPairView();
                // Touches outside the dialog are set not to cancel it.
                dialog.disableCancelOnTouchOutside();
                dialog.setShowListener(new DialogShowListener3(this, dialog, item, 3));
                dialog.firstTextView.setText(2132017846);
                dialog.secondTextView.setText(R.string.name_stop_place_long);
                dialog.show();
            }
        }
    }
}
