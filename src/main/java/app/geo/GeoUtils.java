// Spherical earth geometry: destination points, distances, bearings, and small numeric helpers.
package app.geo;

import android.location.Location;

import com.albetia.route_lib.model.LatLon;

public final class GeoUtils {
    /** Mean earth radius in meters. */
    public static final double EARTH_RADIUS_METERS = 6371009.0;

    private GeoUtils() {
    }

    /**
     * Writes into out the latitude and longitude reached from (latitude, longitude) by going
     * distance meters along the great circle with the given initial bearing in degrees.
     */
    public static void destinationPoint(double latitude, double longitude, float bearing, float distance, double[] out) {
        // Angular distance in radians: 1000 m gives 1000 / 6371009 ≈ 0.000157.
        double angular = distance / EARTH_RADIUS_METERS;
        double heading = Math.toRadians(bearing);
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        // Spherical law for the destination latitude; lon2 below can leave [-180, 180].
        double sinLat2 = Math.sin(lat1) * Math.cos(angular) + Math.cos(lat1) * Math.sin(angular) * Math.cos(heading);
        double lat2 = Math.asin(sinLat2);
        double lon2 = lon1 + Math.atan2(Math.sin(heading) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * sinLat2);
        // Example for the longitude wrap below: 190° gives (730 % 360) - 180 = -170°.
        out[0] = Math.toDegrees(lat2);
        // back into [-180, 180)
        out[1] = ((Math.toDegrees(lon2) + 540.0) % 360.0) - 180.0;
    }

    /** Same as {@link #destinationPoint(double, double, float, float, double[])}. */
    public static void computeOffset(double latitude, double longitude, float bearing, float distance, double[] out) {
        destinationPoint(latitude, longitude, bearing, distance, out);
    }

    /** Distance in meters between two points, as Location.distanceBetween measures it. */
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes the distance into results[0]; a one-element array
        // receives no bearings.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        return distanceBetween(lat1, lon1, lat2, lon2);
    }

    /** The bearing in degrees brought into [0, 360). */
    public static float normalizeBearing(float bearing) {
        // Java's % keeps the dividend's sign: -30 % 360 is -30, which becomes 330.
        float normalized = bearing % 360.0f;
        return normalized < 0.0f ? normalized + 360.0f : normalized;
    }

    public static float normalizeDegrees(float degrees) {
        return normalizeBearing(degrees);
    }

    public static float normalizeHeading(float heading) {
        return normalizeBearing(heading);
    }

    /** The bearing as a compass angle in [0, 360), as the compass direction names expect. */
    public static float toCompassPoint(float bearing) {
        return normalizeBearing(bearing);
    }

    /** Mercator projection y of a latitude in degrees. */
    public static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Grows without bound near the poles, where the ratio tends to zero or infinity.
        return 0.5 * Math.log((1.0 + sin) / (1.0 - sin));
    }

    /** The point at longitude x and latitude y. */
    public static LatLon latLonOf(double x, double y) {
        return new LatLon(y, x);
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max, values below min give min and all others give max.
        return value < min ? min : Math.min(value, max);
    }
}
