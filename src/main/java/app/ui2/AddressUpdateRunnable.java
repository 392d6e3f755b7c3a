/*
 * Runs on the main thread after a reverse geocode and turns the first returned Address into a
 * one-line label for a place in the listener's adapter list. It reaches the list through the owner
 * task's listener. It stops early if the activity is gone or the place is no longer in the list.
 * The label is built from street, locality (or sub-locality), first-level administrative area and
 * postal code. A non-empty label yields a rebuilt place, which is queued for a history update,
 * replaces the old list entry and refreshes only that row.
 */
package app.ui2;

import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.map.util.GpsUtils;

import java.util.ArrayList;

public final class AddressUpdateRunnable extends PlaceAddressRunnable {
    public final GeocodeTask owner;

    public AddressUpdateRunnable(final GeocodeTask owner, final GeoPlace place, final Address address) {
        super(place, address);
        this.owner = owner;
    }

    @Override
    public void run() {
        final GeocodeClickListener listener = (GeocodeClickListener) owner.listener;
        final FragmentActivity activity = listener.adapter.fragment.getActivity();
        if (GpsUtils.isActivityGone(activity))
            return;

        final ArrayList items = listener.adapter.items;
        final GeoPlace needle = place;
        // indexOf relies on GeoPlace equality; if the list changed while the lookup ran and the
        // place is no longer there, the address is dropped rather than written into a wrong row.
        final int pos = items.indexOf(needle);
        if (pos == -1)
            return;

        final StringBuilder builder = new StringBuilder();

        final Address address = this.address;
        final String route = address.getThoroughfare();
        if (!TextUtils.isEmpty(route)) {
            builder.append(route);
        }

        final String locality = address.getLocality();
        if (!TextUtils.isEmpty(locality)) {
            // A comma goes in only when something is already written, so a missing street leaves
            // no leading separator.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(locality);
        } else {
            final String subLocality = address.getSubLocality();
            if (!TextUtils.isEmpty(subLocality)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(subLocality);
            }
        }

        String administrativeArea;
        final Bundle extras = address.getExtras();
        // A first-level administrative area stored in the extras wins over getAdminArea; if the
        // key is present but holds no string, getString gives null and the area is skipped.
        if (extras != null && extras.containsKey("administrative_area_level_1")) {
            administrativeArea = extras.getString("administrative_area_level_1");
        } else {
            administrativeArea = address.getAdminArea();
        }
        if (!TextUtils.isEmpty(administrativeArea)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(administrativeArea);
        }

        final String postalCode = address.getPostalCode();
        if (!TextUtils.isEmpty(postalCode)) {
            if (builder.length() > 0) {
                // The postal code follows a space, not a comma: street "Main St", locality
                // "Springfield", area "IL" and code "62701" give "Main St, Springfield, IL 62701".
                builder.append(" ");
            }
            builder.append(postalCode);
        }

        // When every part is empty, the place, the history and the row all stay unchanged.
        if (builder.length() > 0) {
            final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(place);
            placeBuilder.address = builder.toString();
            final GeoPlace newPlace = placeBuilder.build();

            GeoPlacesJobIntentService.enqueueUpdateHistory(activity, newPlace, null);

            items.set(pos, newPlace);
            listener.adapter.notifyItemChanged(pos);
        }
    }
}
