package app.preference.dialog;

import alert.AppDialog;

import widget.AppTextView;

/**
 * Adds two text-view slots, which this class never assigns, so they stay null unless set
 * elsewhere.
 */
public final class TextPairDialog extends EditPairDialog {
    public AppTextView firstTextView;
    public AppTextView secondTextView;

    public TextPairDialog(AppDialog appDialog) {
        super(appDialog);
    }
}
