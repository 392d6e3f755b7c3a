/*
 * Wires custom button handlers into a dialog once it is shown, choosing the owner type and the
 * handler by kind. The stored dialog wrapper, not the onShow argument, supplies the AlertDialog
 * through its builder field. Setting a click listener on a button itself replaces the dialog's
 * default handling, which would close the dialog on any press. After that, a press no longer
 * closes it by itself.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.ListDialog;
import app.settings.AboutPreferenceFragment;
import app.settings.VehiclePrefsFragment;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class DialogShowListener5
        implements DialogInterface.OnShowListener {

    /**
     * Selects both the owner type and the dialog type; owner and dialog must match the kind, or
     * the casts in onShow throw ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final DialogInterface dialog;

    public DialogShowListener5(Object object, DialogInterface dialogInterface, int n) {
        this.kind = n;
        this.owner = object;
        this.dialog = dialogInterface;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Button indices follow DialogInterface: -1 is positive, -2 negative and -3 neutral.
        switch (this.kind) {
            case 0: {
                AccountFragment accountFragment = (AccountFragment) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                // Only the positive button is taken over here and in kinds 3 and up; the negative
                // and neutral buttons keep the dialog's default behaviour.
                editPairDialog.builder.getButton(-1).setOnClickListener(new AccountRestoreListener(accountFragment, editPairDialog, 1));
                return;
            }
            case 1: {
                FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) this.owner;
                ListDialog listDialog = (ListDialog) this.dialog;
                AlertDialog appDialog = listDialog.builder;
                // List dialogs take over all three buttons, passing kind 0 for neutral, 1 for
                // negative and 2 for positive to the handler.
                appDialog.getButton(-3).setOnClickListener(new PlaceActionClickListener(favoriteViewHolder, listDialog, 0));
                appDialog.getButton(-2).setOnClickListener(new PlaceActionClickListener(favoriteViewHolder, listDialog, 1));
                appDialog.getButton(-1).setOnClickListener(new PlaceActionClickListener(favoriteViewHolder, listDialog, 2));
                return;
            }
            case 2: {
                EditFavoriteFragment editFavoriteFragment = (EditFavoriteFragment) this.owner;
                ListDialog listDialog = (ListDialog) this.dialog;
                AlertDialog appDialog = listDialog.builder;
                // Same three-button wiring as kind 1, with a folder handler and an edit-favorite
                // fragment as owner.
                appDialog.getButton(-3).setOnClickListener(new FolderDialogClickListener(editFavoriteFragment, listDialog, 0));
                appDialog.getButton(-2).setOnClickListener(new FolderDialogClickListener(editFavoriteFragment, listDialog, 1));
                appDialog.getButton(-1).setOnClickListener(new FolderDialogClickListener(editFavoriteFragment, listDialog, 2));
                return;
            }
            case 3: {
                AccountIntentReceiver accountIntentReceiver = (AccountIntentReceiver) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                // Kinds 3 to 6 and the default all use DialogButtonListener, each passing its own
                // handler kind (3, 2, 4, 5, 7) so that listener can tell the owners apart.
                editPairDialog.builder.getButton(-1).setOnClickListener(new DialogButtonListener(accountIntentReceiver, editPairDialog, 3));
                return;
            }
            case 4: {
                EditDialogSpan editDialogSpan = (EditDialogSpan) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                editPairDialog.builder.getButton(-1).setOnClickListener(new DialogButtonListener(editDialogSpan, editPairDialog, 2));
                return;
            }
            case 5: {
                RouteDetailsFragment routeDetailsFragment = (RouteDetailsFragment) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                editPairDialog.builder.getButton(-1).setOnClickListener(new DialogButtonListener(routeDetailsFragment, editPairDialog, 4));
                return;
            }
            case 6: {
                AboutPreferenceFragment aboutPreferenceFragment = (AboutPreferenceFragment) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                editPairDialog.builder.getButton(-1).setOnClickListener(new DialogButtonListener(aboutPreferenceFragment, editPairDialog, 5));
                return;
            }
            default: {
                // Any kind above 6 lands here and expects a vehicle settings fragment.
                VehiclePrefsFragment vehiclePrefsFragment = (VehiclePrefsFragment) this.owner;
                EditPairDialog editPairDialog = (EditPairDialog) this.dialog;
                editPairDialog.builder.getButton(-1).setOnClickListener(new DialogButtonListener(vehiclePrefsFragment, editPairDialog, 7));
                return;
            }
        }
    }
}
