/*
 * Handles the confirm click of an account-restore dialog. It copies the typed values into the
 * owning AccountFragment, shows a short toast if a required value is blank, and otherwise queues a
 * restore-account job on AccountJobIntentService. The kind field picks the mode: 0 reads an e-mail
 * from the first field and an order id from the second, and any other value reads a phone number
 * from the first field. The fragment's restore fields are state shared with the fragment. They are
 * written before validation, and this class clears them only when the fragment has no dialog of
 * its own.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.util.Objects;

public final class AccountRestoreListener implements View.OnClickListener {

    public final AccountFragment fragment;
    public final EditPairDialog dialog;
    // 0: restore by e-mail and order id, otherwise by phone
    public final int kind;

    /**
     * The archive argument becomes kind. The fragment and dialog stay fixed for every later click.
     */
    public AccountRestoreListener(@NonNull AccountFragment fragment,
                                  @NonNull EditPairDialog dialog,
                                  int archive) {
        this.kind = archive;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(@NonNull View accented) {
        EditPairDialog dialog = this.dialog;
        AccountFragment fragment = this.fragment;
        int kind = this.kind;
        switch (kind) {
            case 0: {
                // If a field is null, the fragment's stored e-mail is left untouched, so a value
                // from an earlier click can survive. A null Editable makes requireNonNull throw,
                // and the catch turns that into a null e-mail.
                if (dialog.firstField != null) {
                    try {
                        Editable text = dialog.firstField.getText();
                        Objects.requireNonNull(text);
                        // Trimming turns an entry of only spaces into an empty string, which the
                        // check below rejects.
                        fragment.restoreEmail = text.toString().trim();
                    } catch (NullPointerException e) {
                        fragment.restoreEmail = null;
                    }
                }
                if (dialog.secondField != null) {
                    try {
                        Editable text = dialog.secondField.getText();
                        Objects.requireNonNull(text);
                        fragment.restoreOrderId = text.toString().trim();
                    } catch (NullPointerException e) {
                        fragment.restoreOrderId = null;
                    }
                }
                // The e-mail is checked before the order id, so when both are blank only the
                // e-mail toast is shown and nothing is queued.
                if (TextUtils.isEmpty(fragment.restoreEmail)) {
                    Toast.makeText(accented.getContext()
                            , 2132018199
                            , Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(fragment.restoreOrderId)) {
                    Toast.makeText(accented.getContext()
                            , 2132018203
                            , Toast.LENGTH_SHORT).show();
                } else {
                    final FragmentActivity host = fragment.getActivity();
                    // If the host activity is gone, no job is queued. The reset or dialog cancel
                    // below still runs, because it sits outside this check.
                    if (!GpsUtils.isActivityGone(host)) {
                        // The host's orientation is locked before the job is queued. This listener
                        // only locks it and never unlocks it.
                        GpsUtils.setOrientationLock(host, true);
                        // The intent is built and enqueued with the application context, not the
                        // clicked view's activity context.
                        Context applicationContext = accented.getContext().getApplicationContext();
                        Intent intent = new Intent(applicationContext, AccountJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.restore_account");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_email",
                                fragment.restoreEmail);
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_orderid",
                                fragment.restoreOrderId);
                        // The phone branch passes the same job id to enqueueWork, so both restore
                        // modes use one id for AccountJobIntentService.
                        JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
                    }
                    // With no fragment dialog, the restore state is reset here. With one, only
                    // cancel() is called and the stored e-mail and order id stay as written.
                    if (fragment.dialog == null) {
                        fragment.restoreEmail = null;
                        fragment.restoreOrderId = null;
                        fragment.restoring = false;
                    } else {
                        fragment.dialog.cancel();
                    }
                }
            }
            break;

            default: {
                // Phone mode reads only the first field, with the same null and trimming rules as
                // the e-mail branch.
                if (dialog.firstField != null) {
                    try {
                        Editable text = dialog.firstField.getText();
                        Objects.requireNonNull(text);
                        fragment.restorePhone = text.toString().trim();
                    } catch (NullPointerException e) {
                        fragment.restorePhone = null;
                    }
                }
                // A blank or whitespace-only phone shows a toast, leaves the dialog open and
                // queues nothing.
                if (TextUtils.isEmpty(fragment.restorePhone)) {
                    Toast.makeText(accented.getContext()
                            , 2132018205
                            , Toast.LENGTH_SHORT).show();
                } else {
                    final FragmentActivity host = fragment.getActivity();
                    if (!GpsUtils.isActivityGone(host)) {
                        GpsUtils.setOrientationLock(host, true);
                        Context applicationContext = accented.getContext().getApplicationContext();
                        Intent intent = new Intent(applicationContext, AccountJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.restore_account");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_phone",
                                fragment.restorePhone);
                        JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
                    }
                    // This is the same reset rule as the e-mail branch, except that
                    // restoringByPhone is cleared as well.
                    if (fragment.dialog == null) {
                        fragment.restorePhone = null;
                        fragment.restoring = false;
                        fragment.restoringByPhone = false;
                    } else {
                        fragment.dialog.cancel();
                    }
                }
            }
            break;
        }
    }
}
