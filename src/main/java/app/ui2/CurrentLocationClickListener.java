/*
 * Handles a dialog choice that adds the device's current position to a list of via places. It
 * reads the last known location from Application. Without one it shows an OK-only alert with the
 * words "Your location" in bold. Otherwise it builds a GeoPlace from the location, inserts it into
 * the ViaAdapter's items and then removes the entry at the stored position.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.Application;

import java.util.ArrayList;

public final class CurrentLocationClickListener implements DialogInterface.OnClickListener {

    public final RemoveViaClickListener2 host;
    public final View anchor;
    public final int position;

    public CurrentLocationClickListener(RemoveViaClickListener2 host, View anchor, int position) {
        this.host = host;
        this.anchor = anchor;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RemoveViaClickListener2 host = this.host;
        Location location = Application.getLastLocation();
        if (location == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(anchor.getContext());
            String message = "Unable to add Your location. There is currently no GPS fix.";
            String boldedText = "Your location";
            CharSequence style = GpsUtils.highlightText(message, boldedText, new StyleSpan(Typeface.BOLD));
            b.setMessage(style);
            b.setPositiveButton(android.R.string.ok, null);
            GpsUtils.showDialog(b.create());
        } else {
            ViaAdapter adapter = host.adapter;
            ArrayList items = adapter.items;
            GeoPlace.Builder builder = new GeoPlace.Builder(location);
            builder.address = "Your location";
            builder.id = "!@YOUR_LOCATION@!";
            // Inserting at index 1 needs at least one existing item, or ArrayList throws
            // IndexOutOfBoundsException; because the insert runs first, position is applied to a
            // list that already holds the new entry.
            items.add(1, builder.build());
            adapter.removeItem(position);
        }
    }
}
