// Host of the weather map layer (the main activity): WeatherOverlay keeps it as its listener.
package app.overlay;

/**
 * Declares no methods; it only types the listener WeatherOverlay keeps.
 */
public interface LocationSink {
}
