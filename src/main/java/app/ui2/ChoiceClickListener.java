/*
 * Removes one entry from the host's ViaAdapter when a dialog button is pressed, using the item
 * index captured when the listener was built.
 */
package app.ui2;

import android.content.DialogInterface;

public final class ChoiceClickListener  implements DialogInterface.OnClickListener {

    public final int mode;
    public final RemoveViaClickListener2 host;
    public final int choice;

    public ChoiceClickListener(RemoveViaClickListener2 host, int choice, int mode) {
        this.mode = mode;
        this.host = host;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every mode takes the same path and removes the captured choice index. The button index
        // passed as which is ignored, so any button that carries this listener removes the item.
        switch (this.mode) {
            case 0 -> {
                ViaAdapter adapter = this.host.adapter;
                adapter.removeItem(this.choice);
            }
            case 1 -> {
                ViaAdapter adapter = this.host.adapter;
                adapter.removeItem(this.choice);
            }
            default -> {
                ViaAdapter adapter = this.host.adapter;
                adapter.removeItem(this.choice);
            }
        }
    }
}
