package app.ui2;

/**
 * Declares no members.
 */
public interface EmptyMarker
	{
	}
