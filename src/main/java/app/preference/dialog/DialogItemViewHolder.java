/*
 * Holds one list row and, when its label is clicked, replaces the owning ListDialog's header text
 * with that row's text.
 */
package app.preference.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DialogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView label;
    public final ListDialog owner;

    public DialogItemViewHolder(ListDialog listDialog, FrameLayout frameLayout) {
        super(frameLayout);
        this.owner = listDialog;
        // Relies on DialogItemAdapter giving the text view this id; if no view had it, the
        // listener call below would fail on null.
        TextView textView = (TextView) frameLayout.findViewById(android.R.id.text2);
        this.label = textView;
        textView.setOnClickListener(this);
    }

    // Copies the clicked item's text into the dialog's text field
    @Override
    public final void onClick(View view) {
        ListDialog listDialog = this.owner;
        // Clearing first and then appending leaves the header holding exactly the clicked text.
        listDialog.headerView.setText("");
        listDialog.headerView.append(this.label.getText());
    }
}
