/*
 * Extends EditPairDialog with two text view fields that stay null until they are assigned from
 * outside this class.
 */
package app.preference.dialog;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.AppCompatTextView;

public final class TextPairDialog extends EditPairDialog {
    public AppCompatTextView firstTextView;
    public AppCompatTextView secondTextView;

    public TextPairDialog(AlertDialog appDialog) {
        super(appDialog);
    }
}
