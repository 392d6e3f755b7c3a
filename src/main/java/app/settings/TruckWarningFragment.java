/*
 * Shows the truck warning switch screen, opens a nested truck stop screen from one entry, and
 * passes the recorded switch values on to a listener when the screen stops. loadPreferences
 * inflates the XML and records the stored value of every switch into switchStates. onStop later
 * passes each recorded key and value, with the live preferences and context, to PoiPrefListener.
 * The snapshot is taken once per load, and onStop skips the hand-off if loading never ran.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import app.common.UiHelpers;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;

import java.util.HashMap;

public class TruckWarningFragment extends BasePreferenceFragment {
    /**
     * Maps each switch key to its stored Boolean as captured by loadPreferences; it is null until
     * then, which onStop checks before using it.
     */
    public HashMap switchStates;

    /**
     * Walks the tree depth first and descends into each nested group, so switches at any depth end
     * up in one flat map. A key missing from storage reads as false, and a key stored with another
     * type is left out rather than stopping the walk.
     */
    public static HashMap collectSwitchStates(SharedPreferences sharedPreferences, PreferenceGroup preferenceGroup) {
        HashMap hashMap = new HashMap();
        int size = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < size; i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                hashMap.putAll(collectSwitchStates(sharedPreferences, (PreferenceGroup) preference));
            } else if (preference instanceof SwitchPreference) {
                String str = preference.getKey();
                try {
                    hashMap.put(str, Boolean.valueOf(sharedPreferences.getBoolean(str, false)));
                } catch (ClassCastException unused) {
                }
            }
        }
        return hashMap;
    }

    public static void clearTruckParkingWarning(Context context) {
        // apply updates the in-memory value at once but writes to disk asynchronously.
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", false).apply();
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        if (isAdded()) {
            String str = preference.getKey();
            if (str.equals("PREFS_WARN_TRUCKSTOP_NEARBY2")) {
                FragmentManager parentFragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                // The new screen replaces the container content and is tagged with the clicked
                // key; the back stack entry lets Back return here using the reverse animation
                // pair.
                transaction.replace(R.id.fragment_container, new TruckStopPreferencesFragment(), str);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        // super still runs for every click, including the one handled above.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onStop() {
        if (this.switchStates != null) {
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            if (preferences != null) {
                Context requireContext = requireContext();
                this.switchStates.forEach(new PoiPrefListener(preferences, requireContext, 2));
            }
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        requireActivity().setTitle(R.string.title_fragment_truck_warn_setting);
    }

    @Override
    public final void loadPreferences() {
        // Inflation must come first, because collectSwitchStates walks getPreferenceScreen, which
        // is only filled once the XML has been added.
        addPreferencesFromResource(R.xml.preferences_truck_warn);
        this.switchStates = collectSwitchStates(GpsUtils.getAppPreferences(requireContext()), getPreferenceScreen());
    }
}
