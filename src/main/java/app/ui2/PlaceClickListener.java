/*
 * On a click, builds a confirmation dialog whose message comes from the fragment's string
 * resource, with the row title in bold. Cancel does nothing, and OK passes the position read at
 * click time to a DeleteItemClickListener of kind 0.
 */
package app.ui2;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Click listener for a row of {@link PlaceListAdapter}: asks for confirmation in a dialog
 * before acting on the clicked item.
 */
public final class PlaceClickListener implements View.OnClickListener {

    public final PlaceListAdapter adapter;
    public final PlaceViewHolder holder;

    public PlaceClickListener(PlaceListAdapter adapter, PlaceViewHolder holder) {

        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // The position is read when the click happens, not at bind time; NO_POSITION means the row
        // has no current adapter position, and the click is then ignored.
        int position = this.holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {

            String itemName = holder.titleText.getText().toString();

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(adapter.context);
            CharSequence message = GpsUtils.highlightText(adapter.model.getString(2132017903, itemName), itemName, new StyleSpan(Typeface.BOLD));
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            // The position is captured now, so the dialog action refers to the row as it was when
            // clicked, even if the list changes while the dialog is open.
            builder.setPositiveButton(android.R.string.ok, new DeleteItemClickListener(this, position, 0));

            GpsUtils.showDialog(builder.create());
        }
    }
}
