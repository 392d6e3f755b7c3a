// Base of the settings screens: each screen loads its preferences in loadPreferences(), and header clicks go to the hosting activity.
package app.preference;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import preference.HeaderClickHandler;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Adds this screen's preferences, called once when the fragment creates its preference screen.
     */
    public abstract void loadPreferences();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is not passed on; each screen loads the same preferences however it is opened.
        loadPreferences();
    }

    /**
     * A header key that the activity knows opens its screen there; every other click takes the
     * default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        // Activities that are not a HeaderClickHandler get the default handling for every click.
        if (activity instanceof HeaderClickHandler && ((HeaderClickHandler) activity).showHeaderFragment(preference)) {
            // True marks the click handled, so the default handling does not also run.
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
