/*
 * Holds an immutable map point: a position, a label, a kind and a zone, plus data that depends on
 * the constructor. The constructors cover id-labelled points with a height (with or without
 * amenities), restriction points, weight points, and plain labelled points without an id.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;

public final class MapPoint {

    public final LatLng position;
    public final String label;
    /**
     * Null only for points built with the label-only constructor.
     */
    public final Long id;
    public final Restriction restriction;
    public final PoiAmenities amenities;
    public final int kind, zone;
    /**
     * Non-null only for points built with the weight constructor.
     */
    public final Double weight;
    /**
     * Set to -1 when the constructor takes no height.
     */
    public final double height;

    public MapPoint(double lat, double lng, long id, int zone, int kind, double height) {
        position = new LatLng(lat, lng);
        // The label is the id in decimal; for example, 42 becomes "42".
        label = Long.toString(id);
        this.id = id;
        this.zone = zone;
        this.kind = kind;
        weight = null;
        this.height = height;
        restriction = null;
        amenities = null;
    }

    public MapPoint(double lat, double lng, PoiAmenities amenities, long id, int zone, int kind, double height) {
        position = new LatLng(lat, lng);
        label = Long.toString(id);
        this.id = id;
        this.zone = zone;
        this.kind = kind;
        weight = null;
        this.height = height;
        restriction = null;
        this.amenities = amenities;
    }

    public MapPoint(double lat, double lng, Restriction restriction, long id, String title) {
        position = new LatLng(lat, lng);
        label = title;
        this.id = id;
        zone = -1;
        // Restriction and weight points get zone -1 and a fixed kind code, a different code for
        // each.
        kind = 20000002;
        weight = null;
        height = -1;
        this.restriction = restriction;
        amenities = null;
    }

    public MapPoint(double lat, double lng, double weight, long id, String title) {
        position = new LatLng(lat, lng);
        label = title;
        this.id = id;
        zone = -1;
        kind = 20000001;
        this.weight = weight;
        height = -1;
        restriction = null;
        amenities = null;
    }

    public MapPoint(double lat, double lng, String label, int zone, int kind) {
        position = new LatLng(lat, lng);
        this.label = label;
        id = null;
        this.zone = zone;
        this.kind = kind;
        weight = null;
        height = -1;
        restriction = null;
        amenities = null;
    }
}
