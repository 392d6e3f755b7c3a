// Interface the main activity implements for the map layers.
package app.overlay;

/**
 * Declares no methods; it only types what the map layers keep.
 */
public interface DistanceFormatter {
}
