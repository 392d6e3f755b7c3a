/*
 * Turns a geocoded Address into a one-line label and writes it back into a place in the via list.
 * It reaches the list through the holder's listener, cast to CoordinateClickListener, and then
 * that listener's adapter, which holds both the items and the fragment. The label is built from
 * the thoroughfare, then the locality (or the sub-locality if the locality is empty), then the
 * state, then the postal code. A ", " goes before every part after the first, except the postal
 * code, which gets a single space. The rebuilt place is queued to GeoPlacesJobIntentService,
 * replaces the old entry in the list, and its row is redrawn.
 */
package app.ui2;

import android.location.Address;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;

public final class AddressLabelTask extends PlaceAddressRunnable {

    public final GeocodeTask holder;

    public AddressLabelTask(GeocodeTask holder, GeoPlace place, Address address) {
        super(place, address);
        this.holder = holder;
    }

    @Override
    public void run() {
        final CoordinateClickListener listener = (CoordinateClickListener) holder.listener;
        FragmentActivity host = listener.adapter.fragment.getActivity();
        // If the fragment's activity is gone, the task does nothing.
        if (GpsUtils.isActivityGone(host)) {
            return;
        }
        final ArrayList<GeoPlace> items = listener.adapter.items;
        // The place is found by equality. If the list changed while geocoding ran and the place is
        // no longer there, nothing is updated.
        final int index = items.indexOf(place);
        if (index == -1) {
            return;
        }
        StringBuilder result = new StringBuilder();

        Address address = super.address;

        String part = address.getThoroughfare();
        if (!TextUtils.isEmpty(part)) {
            result.append(part);
        }
        part = address.getLocality();
        if (!TextUtils.isEmpty(part)) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(part);
        } else {
            part = address.getSubLocality();
            if (!TextUtils.isEmpty(part)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(part);
            }
        }
        // When the Address extras bundle holds this key, its value is used as the state instead of
        // getAdminArea().
        final String stateKey = "administrative_area_level_1";
        BaseBundle bundle = address.getExtras();
        if (bundle != null && bundle.containsKey(stateKey)) {
            part = bundle.getString(stateKey);
        } else {
            part = address.getAdminArea();
        }
        if (!TextUtils.isEmpty(part)) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(part);
        }
        // For example, "Main St", "Springfield", "IL" and "62701" give "Main St, Springfield, IL
        // 62701". With only a postal code present, the label is just "62701".
        part = address.getPostalCode();
        if (!TextUtils.isEmpty(part)) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(part);
        }
        // If every part is empty, the place and its row are left as they were.
        if (result.length() > 0) {
            // A new GeoPlace is built from the old one, with only its label changed.
            GeoPlace.Builder builder = new GeoPlace.Builder(place);
            builder.label = result.toString();
            final GeoPlace place = builder.build();
            GeoPlacesJobIntentService.enqueueUpdatePlace(host, place, null);
            items.set(index, place);
            listener.adapter.notifyItemChanged(index);
        }
    }
}
