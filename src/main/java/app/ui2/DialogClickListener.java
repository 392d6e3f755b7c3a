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
            default:
                owner.showIconPicker();
                break;
        }
    }

}
