/*
 * Handles the positive button of the itinerary label dialog. It reads the trimmed text of the
 * dialog's first field and shows a short toast when that text is empty. Otherwise it passes the
 * text to the fragment's routeItinerary, hides the keyboard and cancels the dialog. Mode 0 passes
 * false as routeItinerary's second argument, and every other mode passes true. When the fragment
 * no longer holds a label dialog, the dialog handed in is cancelled instead.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.preference.dialog.EditPairDialog;
import app.map.util.GpsUtils;
import ui.ItineraryFragment;

public final class DialogConfirmClickListener implements View.OnClickListener {
    public final ItineraryFragment owner;
    public final DialogInterface dialog;
    public final FragmentActivity fragment;
    /**
     * Selects the branch in onClick: 0 passes false to routeItinerary, any other value passes
     * true.
     */
    public final int mode;

    public DialogConfirmClickListener(ItineraryFragment owner, DialogInterface dialog, FragmentActivity fragment, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view2) {
        EditPairDialog builder;
        switch (mode) {
            case 0: {
                ItineraryFragment owner = this.owner;
                // The label dialog is read from the owner on each click, so when that field is
                // null the dialog given at construction is cancelled instead.
                if ((builder = owner.labelDialog) == null) {
                    dialog.cancel();
                    return;
                } else {
                    String recentEdit = builder.firstField.getText().toString().trim();
                    // Whitespace-only input trims to empty and is rejected here. Because this
                    // listener replaces the button's own click handling, the dialog stays open so
                    // the user can try again.
                    if (TextUtils.isEmpty(recentEdit)) {
                        Toast.makeText(view2.getContext(), 2132017915, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        owner.routeItinerary(recentEdit, false);
                        GpsUtils.hideKeyboard(fragment, owner.labelDialog.firstField);
                        owner.labelDialog.cancel();
                    }
                    return;
                }
            }
            default: {
                EditPairDialog builder2;
                ItineraryFragment owner2 = this.owner;
                if ((builder2 = owner2.labelDialog) == null) {
                    dialog.cancel();
                    return;
                } else {
                    String recentEdit2 = builder2.firstField.getText().toString().trim();
                    if (TextUtils.isEmpty(recentEdit2)) {
                        Toast.makeText(view2.getContext(), 2132017915, Toast.LENGTH_SHORT).show();
                    } else {
                        owner2.routeItinerary(recentEdit2, true);
                        GpsUtils.hideKeyboard(fragment, owner2.labelDialog.firstField);
                        owner2.labelDialog.cancel();
                    }
                }
            }
        }
    }
}
