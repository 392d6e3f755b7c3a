/*
 * Carries out a dialog choice on the via screen, picked by the action code fixed at construction
 * and not by the pressed button. Code 0 saves and finishes, code 1 runs the base back-press
 * handling, and any other code reports a null result to the via fragment's listener.
 */
package app.ui2;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.ViaActivity;

public final class ViaDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ViaActivity activity;

    public ViaDialogClickListener(final ViaActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final ViaActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.saveResultAndFinish();
                break;
            case 1:
                ViaActivity.callSuperOnBackPressed(activity);
                break;
            default:
                activity.viaFragment.listener.onResult(null);
                break;
        }
    }
}
