/*
 * Dialog button listener that cancels the dialog for kinds 0 to 10 and 12 to 15, and does nothing
 * for 11 or any other value, negative values included; the clicked button index is ignored.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * Chosen by the caller at construction and never changed.
     */
    public final int kind;
    
    public DismissClickListener(final int kind) {
        super();
        this.kind = kind;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.kind) {
            default:
                // Kind 11 and kinds above 15 leave the dialog as it is.
                break;
            // Cases 0 to 15, except 11, all behave identically.
            case 15:
                dialogInterface.cancel();
                break;
            case 14:
                dialogInterface.cancel();
                break;
            case 13:
                dialogInterface.cancel();
                break;
            case 12:
                dialogInterface.cancel();
                break;
            case 11:
                break;
            case 10:
                dialogInterface.cancel();
                break;
            case 9:
                dialogInterface.cancel();
                break;
            case 8:
                dialogInterface.cancel();
                break;
            case 7:
                dialogInterface.cancel();
                break;
            case 6:
                dialogInterface.cancel();
                break;
            case 5:
                dialogInterface.cancel();
                break;
            case 4:
                dialogInterface.cancel();
                break;
            case 3:
                dialogInterface.cancel();
                break;
            case 2:
                dialogInterface.cancel();
                break;
            case 1:
                dialogInterface.cancel();
                break;
            case 0:
                dialogInterface.cancel();
                break;
        }
    }
}
