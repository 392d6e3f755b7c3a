package app.ui2;

/**
 * Declares an empty interface with no methods for implementers to provide.
 */
public interface SurveyEventListener {
}
