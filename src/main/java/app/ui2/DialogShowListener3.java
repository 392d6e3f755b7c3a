/*
 * Attaches custom click listeners to dialog buttons when a dialog is shown, because
 * AlertDialog.getButton returns the buttons only after show. A listener set directly on such a
 * button replaces the default handler, so the dialog stays open until that listener closes it. The
 * kind field selects the wiring: 0 account restore, 1 favorites folder list, 2 and 3 place
 * dialogs, 4 layover editor, and 5 a mode-driven EditPairDialog. target, dialog and extra are
 * untyped and cast differently per kind, so callers must pass the types that kind expects.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.ListDialog;
import app.preference.dialog.TextPairDialog;

import com.albetia.route_lib.model.GeoPlace;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {

    public final DialogInterface dialog;
    public final Object target;
    public final Object extra;
    public final int kind;

    /**
     * General constructor. The caller decides what target and extra hold for the given kind.
     */
    public DialogShowListener3(Object target, DialogInterface dialog, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
    }

    /**
     * Constructor for kind 5. The mode string is stored as target and the activity as extra.
     */
    public DialogShowListener3(EditPairDialog dialog,
                               String mode,
                               Activity activity) {
        this.kind = 5;
        this.dialog = dialog;
        this.target = mode;
        this.extra = activity;
    }

    @Override
    public void onShow(DialogInterface anchor) {
        switch (kind) {
            case 0: {
                AccountFragment fragment = (AccountFragment) target;
                EditPairDialog dialog = (EditPairDialog) this.dialog;
                // Kind 0: the positive button gets an AccountRestoreListener in e-mail/order-id
                // mode.
                Button btn = dialog.builder.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new AccountRestoreListener(fragment, dialog, 0));
                // The keyboard is hidden only when both restore values are already filled in and
                // the fragment's activity is still alive. In that case extra must be a
                // FragmentActivity.
                if (TextUtils.isEmpty(fragment.restoreEmail)
                        || TextUtils.isEmpty(fragment.restoreOrderId)) {
                    return;
                }
                if (GpsUtils.isActivityGone(fragment.getActivity())) {
                    return;
                }
                FragmentActivity host = (FragmentActivity) extra;
                AppCompatEditText forFocus = dialog.firstField;
                GpsUtils.hideKeyboard(host, forFocus);
            }
            return;

            case 1: {
                FavoritesFragment fragment = (FavoritesFragment) target;
                ListDialog listDialog = (ListDialog) dialog;
                // Kind 1: extra is the folder name. Neutral maps to DialogButtonListener kind 0
                // (remove folder), negative to kind 1 (dismiss), and positive to
                // DialogActionClickListener mode 0.
                AlertDialog dialog = listDialog.builder;
                String name = (String) extra;
                Button btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                DialogButtonListener listener = new DialogButtonListener(name, listDialog, 0);
                btn.setOnClickListener(listener);
                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                listener = new DialogButtonListener(fragment, listDialog, 1);
                btn.setOnClickListener(listener);
                btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                DialogActionClickListener listener2 = new DialogActionClickListener(fragment, listDialog, name, 0);
                btn.setOnClickListener(listener2);
            }
            return;

            case 2: {
                PlaceRemoveListener listener = (PlaceRemoveListener) target;
                EditPairDialog dialog = (EditPairDialog) this.dialog;
                // Kind 2: neutral gets DialogButtonListener2 mode 1, and positive gets
                // DialogActionClickListener mode 1 for the GeoPlace in extra.
                AlertDialog app = dialog.builder;
                DialogButtonListener2 listener1 = new DialogButtonListener2(dialog, 1);
                app.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(listener1);
                DialogActionClickListener listener2 = new DialogActionClickListener(listener, dialog, (GeoPlace) extra, 1);
                app.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener2);
            }
            return;

            case 3: {
                PlaceClickListener2 listener = (PlaceClickListener2) target;
                TextPairDialog dialog = (TextPairDialog) this.dialog;
                // Kind 3: negative closes through DialogDismissClickListener mode 0, and positive
                // acts on the place with DialogActionClickListener mode 2.
                AlertDialog app = dialog.builder;
                DialogDismissClickListener listener1 = new DialogDismissClickListener(dialog, 0);
                app.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener1);
                DialogActionClickListener listener2 = new DialogActionClickListener(listener, dialog, (GeoPlace) extra, 2);
                app.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener2);
            }
            return;

            case 4: {
                LayoverClickListener listener = (LayoverClickListener) target;
                TextPairDialog dialog = (TextPairDialog) this.dialog;
                AlertDialog app = dialog.builder;
                // Kind 4: the two LayoverDialogClickListener constructors differ only in argument
                // order, (place, dialog) versus (dialog, place). The neutral button gets the first
                // and the positive button the second, so swapping the order swaps the actions.
                DialogDismissClickListener cancel = new DialogDismissClickListener(dialog, 1);
                app.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancel);
                GeoPlace place = (GeoPlace) extra;
                LayoverDialogClickListener removal = new LayoverDialogClickListener(listener, place, dialog);
                Button btn = app.getButton(DialogInterface.BUTTON_NEUTRAL);
                btn.setOnClickListener(removal);
                LayoverDialogClickListener save = new LayoverDialogClickListener(listener, dialog, place);
                btn = app.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(save);
            }
            return;

            default: {
                EditPairDialog dialog = (EditPairDialog) this.dialog;
                String mode = (String) this.target;
                Activity host = (Activity) extra;
                // Kind 5 wires only the positive button, so the other buttons keep their default
                // behaviour.
                DialogActionClickListener listener = new DialogActionClickListener(dialog, mode, host);
                Button btn = dialog.builder.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(listener);
            }
            return;
        }
    }
}
