/*
 * Defers small UI actions to a later turn of a Handler queue. Settings screens post an instance
 * carrying themselves as target plus a kind code, and run() casts target to the type that kind
 * expects. Kinds 0–3 leave a preset screen by popping two back-stack entries, or finish the
 * activity when that fails. Kinds 4 and 7 pop one entry, kind 5 replays a voice-language
 * preference change, kind 6 disables a switch, and kind 9 releases a tone generator.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.ToneGenerator;

import androidx.fragment.app.FragmentManager;
import androidx.preference.SwitchPreference;

import app.map.util.GpsUtils;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); a kind with no case, including any negative value, makes run()
     * do nothing.
     */
    public final int kind;
    /**
     * Must be an instance of the type the chosen kind casts to, or run() throws
     * ClassCastException; a posted runnable keeps it reachable until it has run.
     */
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RentalTruckPresetFragment fragment = (RentalTruckPresetFragment) this.target;
                Activity activity = fragment.getActivity();
                // The fragment may have been detached, or its activity ended, during the post
                // delay. In that case nothing is done, because getParentFragmentManager throws on
                // a fragment with no fragment manager.
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                // Two immediate pops return past this screen and the one beneath it. The ||
                // short-circuits: if the first pop finds nothing, the second is skipped. If the
                // first succeeds but the second finds nothing, one entry is already gone when the
                // activity is finished.
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 1: {
                RollbackPresetFragment fragment = (RollbackPresetFragment) this.target;
                Activity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 2: {
                SemiTrailersPreconfigFragment fragment = (SemiTrailersPreconfigFragment) this.target;
                Activity activity = fragment.getActivity();
                // Same check as the other preset kinds, but written with a non-short-circuit &, so
                // isAdded() is evaluated even when the activity is gone.
                if (!GpsUtils.isActivityGone(activity) & fragment.isAdded()) {
                    FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                    if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                        activity.finish();
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                StraightTrucksPreconfigFragment fragment = (StraightTrucksPreconfigFragment) this.target;
                Activity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 4: {
                ShortcutSettingsFragment fragment = (ShortcutSettingsFragment) this.target;
                if (GpsUtils.isActivityGone(fragment.getActivity()) || !fragment.isAdded()) {
                    return;
                }
                // Unlike kinds 0–3, this pops a single entry, does so asynchronously, and never
                // finishes the activity when the stack is empty.
                fragment.getParentFragmentManager().popBackStack();
                return;
            }
            case 5: {
                TtsSettingsFragment fragment = (TtsSettingsFragment) this.target;
                // With no SharedPreferences the change is not replayed; otherwise the fragment's
                // listener runs as though the voice-language key had just changed.
                SharedPreferences preferences = fragment.getPreferenceManager().getSharedPreferences();
                if (preferences == null) {
                    return;
                }
                fragment.onSharedPreferenceChanged(preferences, "PREFS_VOICE_LANGUAGE21");
                return;
            }
            case 6: {
                SwitchPreference switchPreference = (SwitchPreference) this.target;
                switchPreference.setEnabled(false);
                return;
            }
            case 7: {
                VoiceSelectionFragment fragment = (VoiceSelectionFragment) this.target;
                if (GpsUtils.isActivityGone(fragment.getActivity()) || !fragment.isAdded()) {
                    return;
                }
                fragment.getParentFragmentManager().popBackStack();
                return;
            }
            // Kind 8 (emoji font loading) and kinds above 9 (transport scheduling) are library
            // internals and stand in ActionRunnableLibraryCases, which is not built.
            case 9: {
                ((ToneGenerator) this.target).release();
                return;
            }
        }
    }
}
