/*
 * Once the edit-pair dialog is shown, replaces its positive button's click handler with a
 * DialogButtonListener2: style 0 passes mode 0, and every other style passes 2.
 */
package app.ui2;

import android.content.DialogInterface;

import app.preference.dialog.EditPairDialog;

public final class DialogShowListener6 implements DialogInterface.OnShowListener {

    public final EditPairDialog dialog;
    public final int style;

    public DialogShowListener6(EditPairDialog dialog, int style) {
        this.style = style;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (style) {
            case 0:
                // The button is fetched from the dialog's builder only inside onShow, so the
                // lookup happens after the dialog has been created and displayed.
                dialog.builder.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new DialogButtonListener2(dialog, 0));
                break;
            default:
                dialog.builder.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new DialogButtonListener2(dialog, 2));
                break;
        }
    }
}
