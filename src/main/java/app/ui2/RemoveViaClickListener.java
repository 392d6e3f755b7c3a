/*
 * Confirms removal of a row from the itinerary list before it happens, building one of three
 * dialogs by the row's position. Each confirming button passes its own kind to
 * RowDialogClickListener. The row's displayed name is shown in bold inside each message.
 */
package app.ui2;

import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;

public final class RemoveViaClickListener
        extends BaseClickListener {
    /**
     * Supplies the row items and the fragment used for the message string.
     */
    public final ItineraryAdapter adapter;

    public RemoveViaClickListener(ItineraryAdapter itineraryAdapter, PlaceViewHolder2 placeViewHolder2) {
        super(placeViewHolder2);
        this.adapter = itineraryAdapter;
    }

    @Override
    public final void onClick(View view) {
        PlaceViewHolder2 placeViewHolder2 = (PlaceViewHolder2) this.holder;
        int n = placeViewHolder2.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, meaning the holder is not bound to a row, so the tap is
        // ignored.
        if (n != -1) {
            String string2 = placeViewHolder2.nameView.getText().toString();
            ItineraryAdapter itineraryAdapter = this.adapter;
            if (n == 0) {
                GeoPlace place = (GeoPlace) itineraryAdapter.items.get(n);
                // A start row tagged with the location marker offers only OK (kind 0) and Cancel;
                // a null item falls through to the next dialog.
                if (place != null && "!@YOUR_LOCATION@!".equals(place.tag)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    CharSequence message = GpsUtils.highlightText(UiHelpers.concatThree("Removing ", string2, " will make the next Via the new start point."), string2, new StyleSpan(1));
                    builder.setMessage(message);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new RowDialogClickListener(this, 0));
                    GpsUtils.showDialog(builder.create());
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // Both the name and the words Use current are bolded in this message.
                CharSequence message = GpsUtils.highlightAll(UiHelpers.concatThree("Removing ", string2, " will make the next Via the new start point.\n\nOr choose Use current to use the current position as the new start point."), new String[]{string2, "Use current"}, new StyleSpan(1));
                builder.setMessage(message);
                // Any other start row adds a neutral Use current button (kind 1) beside OK (kind
                // 2).
                builder.setNeutralButton("Use current", new RowDialogClickListener(this, 1));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new RowDialogClickListener(this, 2));
                GpsUtils.showDialog(builder.create());
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            // Rows after the first use a string resource formatted with the name, and OK passes
            // kind 3.
            CharSequence message = GpsUtils.highlightText(itineraryAdapter.fragment.getString(2132017903, string2), string2, new StyleSpan(1));
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new RowDialogClickListener(this, 3));
            GpsUtils.showDialog(builder.create());
        }
    }
}
