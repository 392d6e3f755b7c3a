// Activity side of the settings header list: opens the screen of a clicked header preference.
package preference;

import androidx.preference.Preference;

/**
 * Implemented by the activity; the result tells whether the preference was one of its headers.
 */
public interface HeaderClickHandler {

    /**
     * Returns false for a preference that is not one of the activity's headers.
     */
    boolean showHeaderFragment(Preference pref);
}
