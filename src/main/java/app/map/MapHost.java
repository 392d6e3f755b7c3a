// Host of the map fragments (the main activity): TruckMapFragment keeps it as its listener.
package app.map;

/**
 * Declares no methods; it only types the host the map fragments keep.
 */
public interface MapHost {
}
