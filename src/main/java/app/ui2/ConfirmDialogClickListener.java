/*
 * Button handler for an itinerary fragment's label dialog. Whatever button is pressed, it hides
 * the soft keyboard for the dialog's first text field, provided the dialog exists.
 */
package app.ui2;

import android.content.DialogInterface;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import ui.ItineraryFragment;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

	/**
	 * The mode is stored, but mode 0 and every other value take the same path below.
	 */
	public final int mode;
	public final ItineraryFragment owner;
	public final FragmentActivity host;

	public ConfirmDialogClickListener(ItineraryFragment owner, FragmentActivity host, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0: {
				EditPairDialog labelDialog = owner.labelDialog;
				// Null when no label dialog has been created, and then the click does nothing
				// else.
				if (labelDialog != null) {
					AppCompatEditText editText = labelDialog.firstField;
					GpsUtils.hideKeyboard(host, editText);
				}
				break;
			}
			default: {
				EditPairDialog labelDialog = owner.labelDialog;
				if (labelDialog != null) {
					AppCompatEditText editText = labelDialog.firstField;
					GpsUtils.hideKeyboard(host, editText);
				}
				break;
			}
		}
	}

}
