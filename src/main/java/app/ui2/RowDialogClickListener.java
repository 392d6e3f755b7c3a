/*
 * Handles the confirm button of dialogs opened from an itinerary row, removing that row from the
 * ItineraryAdapter. The row position is read from the view holder at click time, and -1, meaning
 * the row is no longer bound, skips any change. Action 1 first inserts a "Your location" entry at
 * index 1, built from the last known location, or from an empty LatLon when none is known, and
 * then removes the clicked row. Actions 0, 2 and every other code only remove the row.
 */
package app.ui2;

import android.content.DialogInterface;
import android.location.Location;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import java.util.ArrayList;

public final class RowDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final RemoveViaClickListener holder;

    public RowDialogClickListener(RemoveViaClickListener holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final int action = this.action;
        final RemoveViaClickListener removeViaClickListener = this.holder;
        switch (action) {
            case 0: {
                // The position is read when the button is pressed, not when the dialog was opened,
                // so the row removed is the one bound to the holder now.
                final int adapterPosition = ((PlaceViewHolder2) removeViaClickListener.holder).getAdapterPosition();
                if (adapterPosition != -1) {
                    removeViaClickListener.adapter.removeItem(adapterPosition);
                }
                return;
            }
            case 1: {
                final int adapterPosition2 = ((PlaceViewHolder2) removeViaClickListener.holder).getAdapterPosition();
                if (adapterPosition2 != -1) {
                    // May be null when no location has been recorded yet; the branch below handles
                    // both cases.
                    final Location lastLocation = Application.getLastLocation();
                    final ItineraryAdapter adapter2 = removeViaClickListener.adapter;
                    // Insert a "Your location" entry, with an empty position when none is known yet
                    if (lastLocation == null) {
                        final ArrayList<GeoPlace> items = adapter2.items;
                        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
                        ((GeoPlace.Builder) builder).latLon = new LatLon();
                        ((GeoPlace.Builder) builder).name = "Your location";
                        ((GeoPlace.Builder) builder).tag = "!@YOUR_LOCATION@!";
                        // The entry always goes to index 1, so it lands right after the first item
                        // whatever row was clicked.
                        items.add(1, builder.build());
                    } else {
                        final ArrayList<GeoPlace> items2 = adapter2.items;
                        final GeoPlace.Builder builder2 = new GeoPlace.Builder(lastLocation);
                        ((GeoPlace.Builder) builder2).name = "Your location";
                        ((GeoPlace.Builder) builder2).tag = "!@YOUR_LOCATION@!";
                        items2.add(1, builder2.build());
                    }
                    // The removal runs after the insert, using the position read before the list
                    // changed.
                    adapter2.removeItem(adapterPosition2);
                }
                return;
            }
            case 2: {
                final int adapterPosition3 = ((PlaceViewHolder2) removeViaClickListener.holder).getAdapterPosition();
                if (adapterPosition3 != -1) {
                    removeViaClickListener.adapter.removeItem(adapterPosition3);
                }
                return;
            }
            default: {
                // Any code other than 0, 1 and 2 also only removes the clicked row.
                final int adapterPosition4 = ((PlaceViewHolder2) removeViaClickListener.holder).getAdapterPosition();
                if (adapterPosition4 != -1) {
                    removeViaClickListener.adapter.removeItem(adapterPosition4);
                }
                return;
            }
        }
    }
}
