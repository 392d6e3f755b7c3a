/*
 * Handles cancellation of the AccountFragment's dialogs, with the integer type naming which dialog
 * was cancelled. Most types only drop the fragment's dialog reference. Others also reset the
 * restore or activation state the dialog was collecting, or clear a cached product entry. The
 * progress-dialog types clear progressDialog instead and release the screen orientation lock. Type
 * 4 starts an account fetch, so cancelling that dialog still refreshes the account.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Values 0 to 14 have cases; any other value is handled like 9 and 13.
     */
    public final int type;
    @NonNull public final AccountFragment controller;

    public DialogCancelListener(@NonNull AccountFragment controller, int type) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AccountFragment controller = this.controller;
        switch (type) {
            case 0: {
                controller.dialog = null;
                // Restore-by-email state is reset, so no email, order id or restoring flag
                // outlives the cancelled restore.
                controller.restoreEmail = null;
                controller.restoreOrderId = null;
                controller.restoring = false;
                break;
            }
            case 1:
                controller.dialog = null;
                break;
            case 2:
                controller.dialog = null;
                break;
            case 3:
                controller.dialog = null;
                break;
            case 4: {
                controller.dialog = null;
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    // Same steps as AccountDialogClickListener type 4: lock orientation, then
                    // queue the account fetch.
                    GpsUtils.setOrientationLock(activity, true);
                    AccountJobIntentService.enqueueGetAccountFromFragment(activity);
                }
                break;
            }
            case 5:
                controller.dialog = null;
                break;
            case 6:
                controller.dialog = null;
                break;
            case 7: {
                controller.dialog = null;
                // Same reset as AccountDialogClickListener type 1, but without reopening the
                // restore dialog.
                controller.restorePhone = null;
                controller.restoring = false;
                controller.restoringByPhone = false;
                break;
            }
            case 8: {
                controller.dialog = null;
                break;
            }
            case 9: {
                // Progress dialogs are tracked in progressDialog, separate from dialog, so
                // cancelling one leaves the other reference untouched.
                controller.progressDialog = null;
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity))
                    GpsUtils.setOrientationLock(activity, false);
                break;
            }
            case 10: {
                // The cached product SKU entry is removed along with the dialog reference when the
                // user backs out.
                controller.viewModel.cache.remove("SAVED_PRODUCTSKUS");
                controller.dialog = null;
                break;
            }
            case 11:
                controller.dialog = null;
                break;
            case 12:
                controller.dialog = null;
                break;
            case 13: {
                controller.progressDialog = null;
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity))
                    GpsUtils.setOrientationLock(activity, false);
                break;
            }
            case 14: {
                // The activation branch of AccountDialogClickListener reads these two fields, so a
                // later activation needs them set again.
                controller.activateEmail = null;
                controller.activateOrderId = null;
                controller.dialog = null;
                controller.activating = false;
                break;
            }
            default: {
                controller.progressDialog = null;
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity))
                    GpsUtils.setOrientationLock(activity, false);
            }
        }
    }
}
