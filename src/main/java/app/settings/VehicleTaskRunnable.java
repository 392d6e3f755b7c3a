/*
 * Runs one of three deferred actions on a VehiclePrefsFragment, picked by task: 0 opens the saved
 * configurations, 1 swaps the screen for a new VehiclePrefsFragment, and any other value refreshes
 * all preferences.
 */
package app.settings;

import androidx.fragment.app.FragmentManager;

import com.albetia.smarttruckroute4.R;

public final class VehicleTaskRunnable implements Runnable {

    public final int task;
    public final VehiclePrefsFragment owner;

    public VehicleTaskRunnable(VehiclePrefsFragment owner, int task) {
        this.task = task;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (task) {
        case 0:
            owner.openSavedConfigurations();
            break;
        case 1: {
            VehiclePrefsFragment fragment = owner;
            // The swap is skipped when the fragment is no longer added, since
            // getParentFragmentManager throws for a fragment without a manager.
            if (fragment.isAdded()) {
                // Replace this screen with a fresh vehicle preferences screen
                FragmentManager manager = fragment.getParentFragmentManager();
                // The current entry is popped first so that the new screen takes its place in the
                // back stack instead of stacking on top of it. The new fragment is then added back
                // with slide animations for both entering and returning.
                manager.popBackStackImmediate();
                androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.replace(2131428680, new VehiclePrefsFragment(),
                        "PREFS_METRIC_VEHICLE");
                transaction.addToBackStack(null);
                transaction.commit();
            }
            break;
        }
        default:
            owner.refreshAllPreferences();
            break;
        }
    }

}
