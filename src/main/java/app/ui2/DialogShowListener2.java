/*
 * Once the label dialog is shown, replaces the click listener of its positive button
 * (BUTTON_POSITIVE, -1) with a DialogConfirmClickListener, so input is checked before the dialog
 * closes. Mode 0 installs a listener with mode 0, and any other mode installs one with mode 1. The
 * button is reached through the owner's labelDialog, and nothing happens if that is null.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.preference.dialog.EditPairDialog;
import ui.ItineraryFragment;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final ItineraryFragment owner;
    public final FragmentActivity fragment;
    public final int mode;

    public DialogShowListener2(ItineraryFragment owner, FragmentActivity fragment, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        switch (mode) {
            case 0: {
                EditPairDialog builder;
                ItineraryFragment owner = this.owner;
                if ((builder = owner.labelDialog) != null) {
                    builder.builder.getButton(-1).setOnClickListener(new DialogConfirmClickListener(owner, dialog, fragment, 0));
                }
                return;
            }
            default: {
                EditPairDialog builder2;
                ItineraryFragment owner2 = this.owner;
                if ((builder2 = owner2.labelDialog) != null) {
                    builder2.builder.getButton(-1).setOnClickListener(new DialogConfirmClickListener(owner2, dialog, fragment, 1));
                }
            }
        }
    }
}
