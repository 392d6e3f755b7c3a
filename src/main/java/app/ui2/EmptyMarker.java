package app.ui2;

/**
 * The stop list screen (ViaActivity) as its fragment calls it.
 */
public interface EmptyMarker
	{
	/** The stops to show; null takes them from the active route. */
	void onResult(java.util.ArrayList places);
	}
