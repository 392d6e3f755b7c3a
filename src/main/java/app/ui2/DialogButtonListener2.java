/*
 * Handles taps on an edit-pair dialog's buttons, with the action code given at construction
 * choosing the behaviour. Codes 0 and 2 read the serial from the first field and, when it is
 * non-empty, enqueue a registration request and cancel the dialog. Code 1 and any other code clear
 * that field.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public final class DialogButtonListener2 implements View.OnClickListener {
    public final int action;
    public final EditPairDialog dialog;

    public DialogButtonListener2(EditPairDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            // An empty serial only shows a short toast and leaves the dialog open for another try.
            // Otherwise the serial is enqueued with 0L before the dialog is cancelled.
            case 0: {
                EditPairDialog dialog = this.dialog;
                String serial = dialog.firstField.getText().toString();
                if (TextUtils.isEmpty(serial)) {
                    GpsUtils.showToast(v.getContext(), R.string.enter_serial_number, Toast.LENGTH_SHORT);
                } else {
                    AccountJobIntentService.enqueueSetRegistration(v.getContext(), serial, 0L);
                    dialog.cancel();
                }
                break;
            }
            case 1:
                dialog.firstField.setText(null);
                break;
            // Behaves like action 0 but passes 101L as the last argument, and shows the toast
            // through Toast.makeText directly.
            case 2: {
                EditPairDialog dialog = this.dialog;
                String serial = dialog.firstField.getText().toString();
                if (TextUtils.isEmpty(serial)) {
                    Toast.makeText(v.getContext(), R.string.enter_serial_number,
                            Toast.LENGTH_SHORT).show();
                } else {
                    AccountJobIntentService.enqueueSetRegistration(v.getContext(), serial, 101L);
                    dialog.cancel();
                }
                break;
            }
            // Any unknown action code behaves like action 1 and clears the field.
            default:
                dialog.firstField.setText(null);
        }
    }
}
