/*
 * Wires the buttons of a dialog once it is shown, because AlertDialog.getButton returns the
 * buttons only after show. A View.OnClickListener set on a button this way replaces the default
 * handling that would close the dialog on any press, so each listener decides itself when to
 * close. The action code selects the owner's type and which of the negative (-2), neutral (-3) and
 * positive (-1) buttons get which listener. The place and its list index are passed on, so the
 * button listeners can edit that entry.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.GeoPlace;

import app.preference.dialog.EditPairDialog;
import app.preference.dialog.TextPairDialog;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final int               action;
    public final BaseClickListener owner;
    /**
     * Declared as EditPairDialog, but action 1 and the default branch cast it to TextPairDialog,
     * so their callers must pass that subtype.
     */
    public final EditPairDialog    dialog;
    public final GeoPlace          place;
    public final int               index;

    /**
     * @param owner
     * @param dialog
     * @param place
     * @param index Index of the place in the list
     * @param action Which dialog buttons to wire up
     */
    public DialogShowListener4(BaseClickListener owner, EditPairDialog dialog, GeoPlace place,
                               int index, int action) {
        this.action = action;
        this.owner  = owner;
        this.dialog = dialog;
        this.place  = place;
        this.index  = index;
    }

    @Override
    public final void onShow(DialogInterface d) {
        switch (action) {
            default: {
                final LayoverPlaceClickListener layoverPlaceClickListener = (LayoverPlaceClickListener)this.owner;
                final TextPairDialog dialog = (TextPairDialog)this.dialog;
                final AlertDialog builder3 = dialog.builder;
                // Default branch: negative closes through DialogDismissClickListener mode 3.
                // Neutral and positive both get LayoverDialogClickListener2, told apart only by
                // the order of the constructor arguments.
                builder3.getButton(-2).setOnClickListener(new DialogDismissClickListener(dialog, 3));
                final GeoPlace placew = this.place;
                final int placeIndex = this.index;
                builder3.getButton(-3).setOnClickListener(new LayoverDialogClickListener2(layoverPlaceClickListener, placew, placeIndex, dialog));
                builder3.getButton(-1).setOnClickListener(new LayoverDialogClickListener2(layoverPlaceClickListener, dialog, placew, placeIndex));
                return;
            }
            case 1: {
                final LayoverClickListener2 layoverClickListener = (LayoverClickListener2)this.owner;
                final TextPairDialog dialog = (TextPairDialog)this.dialog;
                final AlertDialog builder2 = dialog.builder;
                builder2.getButton(-2).setOnClickListener(new DialogDismissClickListener(dialog, 2));
                // Action 1 wires only the negative and positive buttons; the positive uses
                // ViaEditClickListener mode 1.
                builder2.getButton(-1).setOnClickListener(new ViaEditClickListener(layoverClickListener, dialog, this.place, this.index, 1));
                return;
            }
            case 0: {
                final ViaNotesClickListener viaNotesClickListener = (ViaNotesClickListener)this.owner;
                final EditPairDialog dialog = this.dialog;
                final AlertDialog builder = dialog.builder;
                // Action 0 uses the neutral button, not the negative, for DialogButtonListener2
                // mode 3, and ViaEditClickListener mode 0 for the positive.
                builder.getButton(-3).setOnClickListener(new DialogButtonListener2(dialog, 3));
                builder.getButton(-1).setOnClickListener(new ViaEditClickListener(viaNotesClickListener, dialog, this.place, this.index, 0));
                return;
            }
        }
    }
}
