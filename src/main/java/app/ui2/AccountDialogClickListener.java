/*
 * Routes clicks from the account screen's dialogs to actions on an AccountFragment, with the
 * integer type fixed at construction choosing the behavior. Depending on the type, it opens the
 * referral URL, resets restore-by-phone state and reshows the restore dialog, builds a
 * report-a-problem list dialog, queues an account fetch, maps a report-list pick to SMS, email or
 * system info, or queues an account activation on AccountJobIntentService. The report dialogs it
 * builds are wired back to this class (types 6 and 7) for item picks and to DialogCancelListener
 * for cancellation. They are stored in controller.dialog so the fragment holds the open dialog,
 * and the item handlers clear that field again.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import app.settings.AboutPreferenceFragment;
import androidx.core.app.JobIntentService;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick: values 0 to 7 have their own case, and every other value runs
     * the activation branch.
     */
    public final int type;
    @NonNull public final AccountFragment controller;

    public AccountDialogClickListener(@NonNull AccountFragment accountFragment, int type) {
        this.type = type;
        this.controller = accountFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountFragment controller = this.controller;
        switch (type) {
            case 0: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity))
                    GpsUtils.openUrl(activity, controller.getString(R.string.url_purchase_refer_friend));
                // Unlike type 5, which opens the same URL, this branch also cancels the dialog,
                // which fires any cancel listener attached to it.
                dialog.cancel();
                break;
            }
            case 1: {
                // Clears the old dialog reference and the phone-restore state before reopening, so
                // the restore dialog comes back with no phone number and both restoring flags off.
                controller.dialog = null;
                controller.restorePhone = null;
                controller.restoring = false;
                controller.restoringByPhone = false;
                controller.showRestoreDialog();
                break;
            }
            case 2: {
                // Display the report issue alert dialog with options.
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.menu_report_a_problem);
                    // Item picks come back to type 6 of this class, which maps rows 0, 1 and 2 to
                    // SMS report, feedback email and system info. Cancelling goes to
                    // DialogCancelListener type 8, which only clears controller.dialog.
                    builder.setItems(R.array.menu_array_report_a_problem, new AccountDialogClickListener(controller, 6));
                    DialogCancelListener cancelListener = new DialogCancelListener(controller, 8);
                    builder.setOnCancelListener(cancelListener);
                    AlertDialog reportDialog = builder.create();
                    GpsUtils.showDialog(reportDialog);
                    // Kept on the fragment so the item and cancel handlers can clear it once the
                    // dialog ends.
                    controller.dialog = reportDialog;
                }
                break;
            }
            case 3: {
                // Display the report issue alert dialog with options.
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.menu_report_a_problem);
                    // Same dialog as type 2, but paired with item handler type 7 and cancel
                    // handler type 12; in the shown code both pairs behave the same.
                    builder.setItems(R.array.menu_array_report_a_problem, new AccountDialogClickListener(controller, 7));
                    DialogCancelListener cancelListener = new DialogCancelListener(controller, 12);
                    builder.setOnCancelListener(cancelListener);
                    AlertDialog reportDialog = builder.create();
                    GpsUtils.showDialog(reportDialog);
                    controller.dialog = reportDialog;
                }
                break;
            }
            case 4: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    // Locks orientation before queuing the account fetch; DialogCancelListener
                    // types 9, 13 and its default branch are where the lock is set back to false.
                    GpsUtils.setOrientationLock(activity, true);
                    AccountJobIntentService.enqueueGetAccountFromFragment(activity);
                }
                break;
            }
            case 5: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity))
                    GpsUtils.openUrl(activity, controller.getString(R.string.url_purchase_refer_friend));
                break;
            }
            case 6: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    // which is the index of the tapped list row: 0 sends an SMS report, 1 a
                    // feedback email and 2 shows system info; any other index does nothing.
                    switch (which) {
                        case 0:
                            AboutPreferenceFragment.sendSmsReport(activity);
                            break;
                        case 1:
                            AboutPreferenceFragment.sendFeedbackEmail(activity);
                            break;
                        case 2:
                            AboutPreferenceFragment.showSystemInfoDialog(activity);
                            break;
                    }
                }
                // Cleared even when the activity is gone, so the fragment drops its reference to
                // the report dialog whichever branch ran.
                controller.dialog = null;
                break;
            }
            case 7: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    switch (which) {
                        case 0:
                            AboutPreferenceFragment.sendSmsReport(activity);
                            break;
                        case 1:
                            AboutPreferenceFragment.sendFeedbackEmail(activity);
                            break;
                        case 2:
                            AboutPreferenceFragment.showSystemInfoDialog(activity);
                            break;
                    }
                }
                controller.dialog = null;
                break;
            }
            // Reached for type 8 and for every value not listed above.
            default: {
                FragmentActivity activity = controller.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    GpsUtils.setOrientationLock(activity, true);
                    // getContext returns null once the fragment is detached; then no work is
                    // queued, but the dialog is still cancelled below.
                    Context context = controller.getContext();
                    if (context != null) {
                        // Email and order id are read from the fragment as they stand at click
                        // time and sent as extras with the activate action.
                        String activateEmail = controller.activateEmail;
                        String activateOrderId = controller.activateOrderId;
                        Context applicationContext = context.getApplicationContext();
                        Intent intent = new Intent(applicationContext, AccountJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.activate_account");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_email",
                            activateEmail);
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_orderid",
                            activateOrderId);
                        // Uses the application context so the queued work does not hold the
                        // fragment's context. JobIntentService requires one job id per service
                        // class, so any other enqueue to AccountJobIntentService has to use this
                        // same id.
                        JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
                    }
                }
                // Cancelled whether or not work was queued.
                dialog.cancel();
            }
        }
    }
}
