/*
 * Base for runnables that carry a GeoPlace together with an Address. Subclasses supply run() and
 * read both final fields set at construction.
 */
package app.ui2;

import android.location.Address;

import com.albetia.route_lib.model.GeoPlace;

public abstract class PlaceAddressRunnable implements Runnable {
    public final GeoPlace place;
    public final Address address;

    public PlaceAddressRunnable(GeoPlace geoPlace, Address address) {
        this.place = geoPlace;
        this.address = address;
    }
}
