/*
 * Button handler for an itinerary fragment, where the mode picks the action. Mode 0 opens the
 * label dialog. Mode 1 returns the built itinerary to the calling activity and finishes it. Any
 * other mode clears the itinerary list.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import ui.ItineraryFragment;

public final class RouteDialogClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final ItineraryFragment owner;

	public RouteDialogClickListener(ItineraryFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0:
				owner.showLabelDialog();
				break;
			case 1:
				ItineraryFragment fragment = owner;
				final Activity context = fragment.getActivity();
				if (!GpsUtils.isActivityGone(context)) {
					try {
						// A "Your location" stop without a GPS fix makes buildResultIntent throw
						// IllegalArgumentException with the message VIA or DEST. The activity then
						// stays open and a dialog explains the problem.
						Intent data = fragment.buildResultIntent();
						context.setResult(Activity.RESULT_OK, data);
						context.finish();
					} catch (IllegalArgumentException e) {
						// Any other exception message ends the click with no result and no dialog.
						if ("VIA".equals(e.getMessage())) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("A Via stop was set to \"Your location\" but there is no GPS Fix.\n" +
							  		"Please remove it or manually set a position for the Via.");
								builder.setPositiveButton(android.R.string.ok, null);
							GpsUtils.showDialog(builder.create());
						} else if ("DEST".equals(e.getMessage())) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("The Destination was set to \"Your location\" but there is no GPS Fix.\n" +
							  		"Please remove it or manually set a position for the Destination.");
								builder.setPositiveButton(android.R.string.ok, null);
							GpsUtils.showDialog(builder.create());
						}
					}
				}
				break;
			default:
				fragment = owner;
				// Passes null to the adapter's setItems.
				fragment.itineraryAdapter.setItems(null);
				break;
		}
	}

}
