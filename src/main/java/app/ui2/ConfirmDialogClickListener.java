package app.ui2;

import android.content.DialogInterface;

import app.map.util.MapUtils;
import app.preference.dialog.EditPairDialog;
import widget.EntranceInfo;

/**
 * Hides the keyboard for the label dialog's first field; every mode does the same.
 */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final ItineraryFragment owner;
	public final androidx.fragment.app.H_2 host;

	public ConfirmDialogClickListener(ItineraryFragment owner, androidx.fragment.app.H_2 host, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0: {
				EditPairDialog labelDialog = owner.labelDialog;
				// The label dialog may already be gone, in which case nothing is done.
				if (labelDialog != null) {
					EntranceInfo editText = labelDialog.firstField;
					MapUtils.hideKeyboard(host, editText);
				}
				break;
			}
			default: {
				EditPairDialog labelDialog = owner.labelDialog;
				if (labelDialog != null) {
					EntranceInfo editText = labelDialog.firstField;
					MapUtils.hideKeyboard(host, editText);
				}
				break;
			}
		}
	}

}
