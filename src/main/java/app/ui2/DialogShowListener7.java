/*
 * Wires the positive button of a ViaFragment's EditPairDialog once the dialog is shown, choosing
 * the ViaNameClickListener kind from its own kind: 0 maps to 1, and any other value maps to 0.
 */
package app.ui2;

import android.content.DialogInterface;

import app.preference.dialog.EditPairDialog;

import com.albetia.smarttruckroute4.ViaFragment;

public final class DialogShowListener7 implements DialogInterface.OnShowListener {
	public final int kind;
	public final ViaFragment fragment;
	
	public DialogShowListener7(final ViaFragment fragment, final int i) {
		super();
		this.kind = i;
		this.fragment = fragment;
	}
	
	@Override
	public final void onShow(final DialogInterface di) {
		switch (this.kind) {
			default: {
				final ViaFragment fragment = this.fragment;
				final EditPairDialog geoPlacesRequest = fragment.geoPlacesRequest;
				// Without a pending geoPlacesRequest nothing is wired.
				if (geoPlacesRequest == null) {
					return;
				}
				// Setting a listener on the shown button replaces AlertDialog's own click
				// handling, so the dialog no longer closes on that click by itself.
				geoPlacesRequest.builder.getButton(-1).setOnClickListener(new ViaNameClickListener(fragment, di, 0));
				return;
			}
			case 0: {
				final ViaFragment fragment = this.fragment;
				final EditPairDialog geoPlacesRequest = fragment.geoPlacesRequest;
				if (geoPlacesRequest == null) {
					return;
				}
				geoPlacesRequest.builder.getButton(-1).setOnClickListener(new ViaNameClickListener(fragment, di, 1));
				return;
			}
		}
	}
}
