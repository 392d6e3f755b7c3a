/*
 * Supplies the rows of ListDialog's list, one per entry in the owner's items list, each shown as a
 * text view styled like the dialog's header field. Row views are built in code and bound from the
 * owner's shared items, icon and padding fields at bind time. Clicks on a row are handled by
 * DialogItemViewHolder.
 */
package app.preference.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.AppCompatTextView;

public final class DialogItemAdapter extends RecyclerView.Adapter {
    public final ListDialog owner;

    public DialogItemAdapter(ListDialog listDialog) {
        this.owner = listDialog;
    }

    @Override
    public final int getItemCount() {
        // Reads the owner's list directly, so ListDialog must call notifyDataSetChanged after
        // changing it, as setItems does.
        return this.owner.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DialogItemViewHolder dialogItemViewHolder = (DialogItemViewHolder) viewHolder;
        // Each item must be a CharSequence; any other type fails this cast.
        dialogItemViewHolder.label.setText((CharSequence) this.owner.items.get(position));
        ListDialog listDialog = this.owner;
        Drawable icon = listDialog.icon;
        TextView textView = dialogItemViewHolder.label;
        // The icon is read on every bind, so a changed icon appears once rows are rebound; null
        // shows no icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, (Drawable) null, (Drawable) null, (Drawable) null);
        // Example: padding 48 gives a 12 pixel gap between icon and text, and 0 when no icon is
        // set.
        textView.setCompoundDrawablePadding((listDialog.icon == null ? 0 : listDialog.padding) / 4);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        AppCompatTextView appTextView = new AppCompatTextView(context, null);
        // DialogItemViewHolder finds the label by this id, so the two must stay the same.
        appTextView.setId(android.R.id.text2);
        ListDialog listDialog = this.owner;
        // Copying the header's size and colors makes items look like the editable field above
        // them.
        appTextView.setTextSize(0, listDialog.headerView.getTextSize());
        appTextView.setTextColor(listDialog.headerView.getTextColors());
        appTextView.setGravity(16);
        int padding = listDialog.padding;
        // Example: padding 48 gives 24 on the left and right and 16 on the top and bottom.
        appTextView.setPadding(padding / 2, padding / 3, padding / 2, padding / 3);
        appTextView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        int backgroundRes = listDialog.itemBackgroundRes;
        // A zero resource id means the theme attribute did not resolve to a resource, so the row
        // keeps no background.
        if (backgroundRes != 0) {
            appTextView.setBackgroundResource(backgroundRes);
        }
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        frameLayout.setDescendantFocusability(393216);
        frameLayout.addView(appTextView);
        return new DialogItemViewHolder(listDialog, frameLayout);
    }
}
