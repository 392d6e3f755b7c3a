/*
 * When the span is tapped, a material alert dialog opens with OK and Cancel buttons and one
 * decimal number field. Its title and hint resources depend on whether the user's settings select
 * metric units. The dialog is wrapped in EditPairDialog, which supplies the field views and the
 * show listener.
 */
package app.ui2;

import android.content.Context;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preference.dialog.EditPairDialog;
import app.settings.SettingsPrefs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.smarttruckroute4.InfocardFragment;

public final class EditDialogSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public EditDialogSpan(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The metric setting is read on every click, so the title and hint follow the current
        // preference.
        builder.setTitle(SettingsPrefs.isUseMetric(context) ? 2132017390 : 2132017392);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        final EditPairDialog editDialog = new EditPairDialog(dialog);
        // The listener is set before show() so that it is already in place when the dialog
        // appears.
        editDialog.setShowListener(new DialogShowListener5(this, editDialog, 4));
        TextView first = editDialog.firstField;
        first.setHint(SettingsPrefs.isUseMetric(context) ? 2132017389 : 2132017391);
        // Accepts digits and a decimal point only, with no sign.
        first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only the first field of the pair is used, so the second is hidden entirely.
        editDialog.secondField.setVisibility(View.GONE);
        editDialog.show();
    }
}
