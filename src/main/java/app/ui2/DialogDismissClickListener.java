/*
 * Button handler that closes a TextPairDialog, which must be an EditPairDialog. It hides the soft
 * keyboard for both input fields and then dismisses the dialog. Every mode value runs identical
 * steps, so mode does not change the result.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import androidx.annotation.NonNull;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.TextPairDialog;

public final class DialogDismissClickListener implements View.OnClickListener {

    public final int mode;
    /**
     * Typed as TextPairDialog but cast to EditPairDialog in every branch; any other subtype throws
     * ClassCastException on click.
     */
    @NonNull public final TextPairDialog dialog;

    public DialogDismissClickListener(@NonNull TextPairDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                EditPairDialog builder = (EditPairDialog)dialog;
                // The inner Dialog supplies the context for the keyboard calls; this local shadows
                // the field.
                Dialog dialog = builder.builder;
                GpsUtils.hideKeyboard(dialog.getContext(), builder.firstField);
                GpsUtils.hideKeyboard(dialog.getContext(), builder.secondField);
                // Keyboard is hidden for both fields before dismissing, using the dialog's
                // context.
                builder.dismiss();
                break;
            }
            case 1: {
                EditPairDialog builder = (EditPairDialog)dialog;
                Dialog dialog = builder.builder;
                GpsUtils.hideKeyboard(dialog.getContext(), builder.firstField);
                GpsUtils.hideKeyboard(dialog.getContext(), builder.secondField);
                builder.dismiss();
                break;
            }
            case 2: {
                EditPairDialog builder = (EditPairDialog)dialog;
                Dialog dialog = builder.builder;
                GpsUtils.hideKeyboard(dialog.getContext(), builder.firstField);
                GpsUtils.hideKeyboard(dialog.getContext(), builder.secondField);
                builder.dismiss();
                break;
            }
            // Every mode other than 0 to 2 lands here with the same steps.
            default: {
                EditPairDialog builder = (EditPairDialog)dialog;
                Dialog dialog = builder.builder;
                GpsUtils.hideKeyboard(dialog.getContext(), builder.firstField);
                GpsUtils.hideKeyboard(dialog.getContext(), builder.secondField);
                builder.dismiss();
            }
        }
    }
}
