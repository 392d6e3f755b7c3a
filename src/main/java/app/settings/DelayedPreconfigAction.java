/*
 * Runs one delayed step after a choice on a preset screen, chosen by mode. Modes 0 to 3 first
 * check that the owner fragment is still attached to a live activity. They then pop the parent
 * back stack, or finish the activity when the stack is empty. After the pop, modes 0 and 3 reach
 * the VehiclePrefsFragment now shown in the container and ask it to refresh or to open saved
 * configurations. Any other mode calls the owner's refreshJsonPreference.
 */
package app.settings;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

import app.map.util.GpsUtils;

public final class DelayedPreconfigAction implements Runnable {
    
    public final PreconfigFragment owner;
    /**
     * Selects the branch in run: 0 to 3 navigate back and every other value refreshes the JSON
     * preference; PreconfigFragment posts the values 0 to 4.
     */
    public final int mode;
    
    public DelayedPreconfigAction(PreconfigFragment owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        switch (mode) {
        
            case 0: { // go back and refresh the vehicle settings, or close if nothing to pop
                Activity activity = owner.getActivity();
                // getParentFragmentManager throws IllegalStateException on a detached fragment, so
                // the action does nothing once the fragment has been removed or the activity is
                // gone.
                if (!GpsUtils.isActivityGone(activity) && owner.isAdded()) {
                    FragmentManager fragmentManager = owner.getParentFragmentManager();
                    // popBackStackImmediate pops synchronously and returns false on an empty
                    // stack, so the lookup below already sees the fragment that the pop revealed.
                    if (!fragmentManager.popBackStackImmediate()) {
                        activity.finish();
                    } else {
                        // The host is cast to SettingsActivity, and only a VehiclePrefsFragment in
                        // the container gets the refresh; any other fragment there is left alone.
                        Fragment displayFragment = ((SettingsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (displayFragment instanceof VehiclePrefsFragment) {
                            ((VehiclePrefsFragment) displayFragment).postDelayedRefresh();
                        }
                    }
                }
            } break;

            case 1: { // go back after Preconfig Boom Truck, or close if nothing to pop
                Activity activity = owner.getActivity();
                if (!GpsUtils.isActivityGone(activity) && owner.isAdded()) {
                    FragmentManager fragmentManager = owner.getParentFragmentManager();
                    if (!fragmentManager.popBackStackImmediate()) {
                        activity.finish();
                    }
                }
            } break;

            case 2: { // go back after Preconfig Commercial Van, or close if nothing to pop
                Activity activity = owner.getActivity();
                if (!GpsUtils.isActivityGone(activity) && owner.isAdded()) {
                    FragmentManager fragmentManager = owner.getParentFragmentManager();
                    if (!fragmentManager.popBackStackImmediate()) {
                        activity.finish();
                    }
                }
            } break;
        
            case 3: { // go back and open the vehicle configuration, or close if nothing to pop
                Activity activity = owner.getActivity();
                if (!GpsUtils.isActivityGone(activity) && owner.isAdded()) {
                    FragmentManager fragmentManager = owner.getParentFragmentManager();
                    if (!fragmentManager.popBackStackImmediate()) {
                        activity.finish();
                    } else {
                        Fragment displayFragment = ((SettingsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (displayFragment instanceof VehiclePrefsFragment) {
                            ((VehiclePrefsFragment) displayFragment).openSavedConfigurations();
                        }
                    }
                }
            } break;

            // Mode 4 lands here, and refreshJsonPreference posts another mode 4 action, so while
            // the host stays a live SettingsActivity this repeats about every 500 ms.
            default: { // refresh the json pref
                owner.refreshJsonPreference();
            } break;
        }
    }
    
}
