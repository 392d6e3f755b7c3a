/*
 * Holds the views of one place row, each found by id once when the holder is created, so binding
 * code can set them directly.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class PlaceViewHolder2 extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView nameView;
    public final TextView distanceView;

    public final ImageView flagView;
    public final ImageView arrowView;
    public final TextView noteView;

    public final ImageView removeView;
    public final ImageView editView;

    public final View rowView;

    public PlaceViewHolder2(View itemView) {
        super(itemView);
        this.rowView = itemView.findViewById(R.id.pli_rowLayout);

        this.iconView = itemView.findViewById(R.id.pli_iconView);
        this.flagView = itemView.findViewById(R.id.pli_flagView);
        this.nameView = itemView.findViewById(R.id.pli_nameView);
        this.distanceView = itemView.findViewById(R.id.pli_distanceView);
        this.arrowView = itemView.findViewById(R.id.pli_arrowView);

        // The icon is made visible and the move handle hidden here, so no row from this holder
        // shows a move control.
        iconView.setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.pli_moveView).setVisibility(View.GONE);
        // The remove and edit views are only looked up; their visibility and listeners are left to
        // the code that binds the row.
        this.removeView = itemView.findViewById(R.id.pli_removeView);
        this.editView = itemView.findViewById(R.id.pli_editView);

        this.noteView = itemView.findViewById(R.id.pli_noteView);
    }
}
