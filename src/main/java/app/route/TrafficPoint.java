/*
 * Holds one traffic point: an id, a LatLon built from the two coordinates, two strings and a
 * category.
 */
package app.route;

import com.albetia.route_lib.model.LatLon;

public final class TrafficPoint {
    public final int category;
    public final LatLon location;
    public final String label;
    public final String note;
    public final int pointId;

    public TrafficPoint(long id, double latitude, double longitude, String label, String note, int category) {
        // Narrows the long id to an int by keeping its low 32 bits, so 4294967297 becomes 1.
        this.pointId = Long.valueOf(id).intValue();
        this.location = new LatLon(latitude, longitude);
        this.label = label;
        this.note = note;
        this.category = category;
    }
}
