/*
 * Reverse geocodes a coordinate together with a query key and posts the first address back to the
 * main looper. The kind field chooses the pairing: 0 expects a GeocodeClickListener and posts an
 * AddressUpdateRunnable, and any other value expects a CoordinateClickListener and posts an
 * AddressLabelTask. Both branches reach the activity through the listener's adapter fragment and
 * skip the lookup once it is gone. The posted runnable receives this task so it can reach the
 * listener again.
 */
package app.ui2;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.GeoPlace;

import app.map.util.GpsUtils;
import app.route.GoogleGeocoder;

import java.util.ArrayList;

public final class GeocodeTask implements Runnable {
    public final int kind;
    public final View.OnClickListener listener;
    public final GeoPlace place;
    public final double latitude;
    public final double longitude;
    public final String query;

    public GeocodeTask(final View.OnClickListener listener, final GeoPlace place, final double latitude, final double longitude, final String key, final int kind) {
        this.kind = kind;
        this.listener = listener;
        this.place = place;
        this.latitude = latitude;
        this.longitude = longitude;
        this.query = key;
    }

    @Override
    public void run() {
        // The listener cast must match kind; a listener of the other type makes the cast throw
        // ClassCastException.
        switch (kind) {
            case 0: {
                final GeocodeClickListener listener = (GeocodeClickListener) this.listener;
                final FragmentActivity activity = listener.adapter.fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    final ArrayList<Address> addresses = GoogleGeocoder.geocodeRoute(latitude, longitude, query);
                    // A null or empty result posts nothing, so the row keeps its current label.
                    if (addresses != null && !addresses.isEmpty()) {
                        // The update is posted to the main looper because the posted runnables
                        // change adapter data and views, which RecyclerView expects on the main
                        // thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new AddressUpdateRunnable(this, place, addresses.get(0)));
                    }
                }
                break;
            }

            default: {
                final CoordinateClickListener listener = (CoordinateClickListener) this.listener;
                final FragmentActivity activity = listener.adapter.fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    final ArrayList<Address> addresses = GoogleGeocoder.geocodeRoute(latitude, longitude, query);
                    if (addresses != null && !addresses.isEmpty()) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new AddressLabelTask(this, place, addresses.get(0)));
                    }
                }
                break;
            }
        }
    }
}
