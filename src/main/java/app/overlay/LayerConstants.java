package app.overlay;

/**
 * Holds shared layer constants.
 */
public final class LayerConstants extends WeatherOverlay {
    public static final int DEFAULT_VALUE = 0;
}
