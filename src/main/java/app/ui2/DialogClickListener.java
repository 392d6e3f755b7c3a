package app.ui2;

import android.content.DialogInterface;

// Click handler for the favorite editor's dialogs
public final class DialogClickListener
        implements DialogInterface.OnClickListener {

    public final int mode;
    public final EditFavoriteFragment owner;

    public DialogClickListener(EditFavoriteFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    // The dismiss buttons of the account alerts (modes 12 to 15) have no owner.
    public DialogClickListener(int mode) {
        this.mode = mode;
        this.owner = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mode 0 copies iconRes and color into the pending values; any other mode reopens the icon
        // picker.
        switch (mode) {
            case 0:
                // Reset the pending icon and color in the favorite editor
                owner.initialIconRes = owner.iconRes;
                owner.initialColor = owner.color;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Cancelling runs the alert's cancel listener, which records the alert as seen.
                dialog.cancel();
                break;
            default:
                owner.showIconPicker();
                break;
        }
    }

}
