// High-wind alert shown as a wind marker on the map: the place it is reported for.
package base;

import com.google.android.gms.maps.model.LatLng;

public final class WindAlert {
    /**
     * Set once in the constructor; the alert keeps nothing besides this place.
     */
    public final LatLng position;

    public WindAlert(LatLng position) {
        this.position = position;
    }
}
