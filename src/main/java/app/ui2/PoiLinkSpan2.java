/*
 * Clickable text span that, when tapped, opens a dialog asking for a phone number, which cannot be
 * dismissed by back or an outside touch. The dialog is wrapped in EditPairDialog, whose first
 * field is set up for phone entry and whose second field is hidden; the positive button gets a
 * DialogActionListener2 built with the tapped view.
 */
package app.ui2;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.albetia.smarttruckroute4.R;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.EditPairDialog;

public final class PoiLinkSpan2 extends ClickableSpan {
    @Override
    public final void onClick(View view) {
        Context context = view.getContext();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.search_place_phone);
        alertDialogBuilder.setMessage(R.string.enter_phone_number);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setNeutralButton(R.string.ok, null);
        alertDialogBuilder.setPositiveButton(R.string.share_create, new DialogActionListener2(view, 0));
        AlertDialog dialog = alertDialogBuilder.create();
        EditPairDialog editPairDialog = new EditPairDialog(dialog);
        editPairDialog.setShowListener(new DialogShowListener6(editPairDialog, 0));
        TextView textView = editPairDialog.firstField;
        textView.setHint(R.string.phone_number);
        // Input type 3 is InputType.TYPE_CLASS_PHONE.
        textView.setInputType(3);
        editPairDialog.secondField.setVisibility(View.GONE);
        editPairDialog.disableCancelOnTouchOutside();
        // Soft input mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN.
        dialog.getWindow().setSoftInputMode(3);
        editPairDialog.show();
    }
}
