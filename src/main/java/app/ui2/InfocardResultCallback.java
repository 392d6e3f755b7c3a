/*
 * Forwards an activity result from a launcher to InfocardFragment.handleActivityResult, tagging it
 * with a request code chosen by the action given at construction, so one handler method can serve
 * several launchers. Actions 0, 1 and 2 map to 240, 257 and 258; any other action maps to 259.
 */
package app.ui2;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.InfocardFragment;

public final class InfocardResultCallback implements ActivityResultCallback {
    public final int action;
    public final InfocardFragment fragment;

    public InfocardResultCallback(InfocardFragment infocardFragment, int i) {
        this.action = i;
        this.fragment = infocardFragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int i = this.action;
        // The result must be an ActivityResult, or this cast throws ClassCastException; its result
        // code and data intent are passed through unchanged.
        ActivityResult activityResult = (ActivityResult) obj;
        switch (i) {
            case 0:
                InfocardFragment infocardFragment = this.fragment;
                infocardFragment.getClass();
                infocardFragment.handleActivityResult(240, activityResult.getResultCode(), activityResult.getData());
                return;
            case 1:
                InfocardFragment infocardFragment2 = this.fragment;
                infocardFragment2.getClass();
                infocardFragment2.handleActivityResult(257, activityResult.getResultCode(), activityResult.getData());
                return;
            case 2:
                InfocardFragment infocardFragment3 = this.fragment;
                infocardFragment3.getClass();
                infocardFragment3.handleActivityResult(258, activityResult.getResultCode(), activityResult.getData());
                return;
            default:
                InfocardFragment infocardFragment4 = this.fragment;
                infocardFragment4.getClass();
                infocardFragment4.handleActivityResult(259, activityResult.getResultCode(), activityResult.getData());
                return;
        }
    }
}
