/*
 * Shows the route-color settings screen loaded from the color_preferences XML, giving each
 * route-width and dash-length slider a word summary derived from its stored integer. onResume
 * registers the fragment as a shared-preference listener and calls the listener once for each of
 * the six slider keys, so summaries are filled in before any change happens. The listener bounds
 * each stored value with -3 and 3, names the result, and writes an out-of-range value back. Color
 * preferences open the color picker's own dialog instead of the standard one.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.rarepebble.colorpicker.ColorPreference;

import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.geo.GeoUtils;
import app.map.util.GpsUtils;

public class ColorPreferencesFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // Without an attached fragment the base behavior is used, skipping the key checks.
        if (!this.isAdded())
            return super.onPreferenceTreeClick(preference);

        String key = preference.getKey();

        // Returning true for the six slider keys (day and night variants) marks the click as
        // handled, so the base fragment takes no further action; the slider itself handles value
        // changes.
        if ("PREFS_COLOR_WIDTH_ROUTE1".equals(key))
            return true;
        if ("PREFS_COLOR_DASH_LINE_LENGTH".equals(key))
            return true;
        if ("PREFS_COLOR_DASH_GAP_LENGTH".equals(key))
            return true;

        if ("PREFS_COLOR_WIDTH_ROUTE1_NIGHT".equals(key))
            return true;
        if ("PREFS_COLOR_DASH_LINE_LENGTH_NIGHT".equals(key))
            return true;
        if ("PREFS_COLOR_DASH_GAP_LENGTH_NIGHT".equals(key))
            return true;

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference p) {
        // ColorPreference shows its own picker dialog, hosted by this fragment; every other dialog
        // preference falls through to the base implementation.
        if (p instanceof ColorPreference) {
            ((ColorPreference) p).showDialog(this, 0);
        } else {
            super.onDisplayPreferenceDialog(p);
        }
    }

@Override
public final void onResume() {
    super.onResume();
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    if (prefs != null) {
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Registering the listener does not report current values, so each slider key is pushed
        // through the listener by hand to set its summary and correct stored values.
        onSharedPreferenceChanged(prefs, "PREFS_COLOR_WIDTH_ROUTE1");
        onSharedPreferenceChanged(prefs, "PREFS_COLOR_DASH_LINE_LENGTH");
        onSharedPreferenceChanged(prefs, "PREFS_COLOR_DASH_GAP_LENGTH");

        onSharedPreferenceChanged(prefs, "PREFS_COLOR_WIDTH_ROUTE1_NIGHT");
        onSharedPreferenceChanged(prefs, "PREFS_COLOR_DASH_LINE_LENGTH_NIGHT");
        onSharedPreferenceChanged(prefs, "PREFS_COLOR_DASH_GAP_LENGTH_NIGHT");
    }
}

        @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes arriving after the activity is gone are dropped before any preference lookup.
        if (GpsUtils.isActivityGone(getActivity())) {
            return;
        }
        Preference p = findPreference(key);
        // Keys with no preference on this screen are ignored.
        if (p == null) return;

        try {
            int val;
            int clamped;
            String msg;
            switch (key) {
                case "PREFS_COLOR_WIDTH_ROUTE1":
                case "PREFS_COLOR_WIDTH_ROUTE1_NIGHT":
                    val = prefs.getInt(key, 0);
                    // Example: a stored 5 is bounded to 3, summarized as "Widest", and 3 is
                    // written back; the change callback from that write sees an in-range value and
                    // writes nothing. A stored 0 shows "Default".
                    clamped = GeoUtils.clamp(val, -3, 3);
                    switch (clamped) {
                        case 3:
                            msg = "Widest";
                            break;
                        case 2:
                            msg = "Wider";
                            break;
                        case 1:
                            msg = "Wide";
                            break;
                        case -1:
                            msg = "Thin";
                            break;
                        case -2:
                            msg = "Thinner";
                            break;
                        case -3:
                            msg = "Thinnest";
                            break;
                        default:
                            msg = "Default";
                            break;
                    }
                    // Any value not matched by the inner switch, such as 0, keeps the "Default"
                    // summary set by the default branch.
                    p.setSummary(msg);
                    // Write an out-of-range stored value back as its clamped value
                    if (clamped != val && p instanceof SeekBarPreference) {
                        ((SeekBarPreference) p).setValue(clamped);
                    }
                    break;

                case "PREFS_COLOR_DASH_LINE_LENGTH":
                case "PREFS_COLOR_DASH_LINE_LENGTH_NIGHT":
                case "PREFS_COLOR_DASH_GAP_LENGTH":
                case "PREFS_COLOR_DASH_GAP_LENGTH_NIGHT":
                    val = prefs.getInt(key, 0);
                    // Dash segment and gap lengths share one word scale, so the day and night line
                    // and gap keys all land here with the same -3 and 3 bounds.
                    clamped = GeoUtils.clamp(val, -3, 3);
                    switch (clamped) {
                        case 3:
                            msg = "Longest";
                            break;
                        case 2:
                            msg = "Longer";
                            break;
                        case 1:
                            msg = "Long";
                            break;
                        case -1:
                            msg = "Short";
                            break;
                        case -2:
                            msg = "Shorter";
                            break;
                        case -3:
                            msg = "Shortest";
                            break;
                        default:
                            msg = "Default";
                            break;
                    }
                    p.setSummary(msg);
                    // As with width, only a SeekBarPreference gets the corrected value written
                    // back.
                    if (clamped != val && p instanceof SeekBarPreference) {
                        ((SeekBarPreference) p).setValue(clamped);
                    }
                    break;
                case "PREFS_COLOR_DASHED_ROUTE1":
                    // The read only checks that the stored value is a boolean; a value stored
                    // under another type throws ClassCastException and is handled below.
                    prefs.getBoolean(key, false);
                    break;
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException x) {
            // Only the dashed-route switch is reset, to unchecked; for the slider keys the
            // exception is swallowed and their summary stays as before.
            if (key.equals("PREFS_COLOR_DASHED_ROUTE1")) {
                ((SwitchPreference) p).setChecked(false);
            }
        }
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a ContextHolder built from the view's context as an item decoration on the
        // preference list, then sets the activity title.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = this.requireActivity();
        activity.setTitle("Nav Panel and Route Colors");
    }

    @Override
    public final void loadPreferences() {
        // Inflates the preference hierarchy from R.xml.color_preferences, which must contain the
        // keys looked up above for their summaries to appear.
        this.addPreferencesFromResource(R.xml.color_preferences);
    }
}
