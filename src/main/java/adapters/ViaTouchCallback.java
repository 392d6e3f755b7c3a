// Drag-and-drop callback of the via list: reorders the stops and highlights the dragged row.
package adapters;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.map.util.GpsUtils;
import app.ui2.PoiViewHolder2;
import app.ui2.ViaAdapter;

import com.albetia.smarttruckroute4.ViaFragment;

/**
 * ItemTouchHelper drives this callback through one drag: onSelectedChanged colours the row when
 * the drag starts, onMove shifts adapter.items each time the row passes another, and clearView
 * restores the colours and rebinds the list when the finger lifts.
 */
public final class ViaTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Supplies the activity that the colour lookups and the isActivityGone checks use; read again
     * on each call, never stored.
     */
    public final ViaFragment fragment;
    /**
     * Owns items, the list that onMove reorders in place, so the stop order lives in the adapter
     * and not here.
     */
    public final ViaAdapter adapter;

    public ViaTouchCallback(ViaFragment fragment, ViaAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        Context context = fragment.getActivity();
        if (!GpsUtils.isActivityGone(fragment.getActivity())) {
            // The cast assumes every row of this list is a PoiViewHolder2; any other holder type
            // would throw ClassCastException here.
            PoiViewHolder2 viewHolder = (PoiViewHolder2) holder;
            // Colour 0 is fully transparent, which removes the background set in
            // onSelectedChanged.
            viewHolder.itemView.setBackgroundColor(0);
            viewHolder.title.setTextColor(ContextCompat.getColor(context, 2131099791));
        }
        // A refresh during layout or scrolling throws; that refresh is dropped.
        try {
            // The notifyItemMoved calls made during the drag only moved views; this rebinds every
            // row once the drop is done.
            adapter.notifyDataSetChanged();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // -1 is RecyclerView.NO_POSITION, returned while a holder has no settled adapter position;
        // such a move is refused below.
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        if (GpsUtils.isActivityGone(fragment.getActivity()) || fromPosition == -1 || toPosition == -1) {
            return false;
        }
        // Neighbour swaps keep the rows in between in their order.
        if (fromPosition < toPosition) {
            // Example: from 1 to 4 swaps (1,2), (2,3), (3,4): the dragged stop ends at 4 and the
            // stops at 2 to 4 move up to 1 to 3.
            for (int index = fromPosition; index < toPosition; index++) {
                Collections.swap(adapter.items, index, index + 1);
            }
        } else {
            // Example: from 4 to 1 swaps (4,3), (3,2), (2,1), so the stops at 1 to 3 each move one
            // place down.
            for (int index = fromPosition; index > toPosition; index--) {
                Collections.swap(adapter.items, index, index - 1);
            }
        }
        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the row
        // at its new position.
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        // The row being dragged is highlighted.
        if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG && !GpsUtils.isActivityGone(fragment.getActivity())) {
            Context context = fragment.getActivity();
            PoiViewHolder2 viewHolder = (PoiViewHolder2) holder;
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, 2131099696));
            viewHolder.title.setTextColor(ContextCompat.getColor(context, 2131099761));
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        adapter.removeItem(holder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Drag up and down, no swipe; a single stop cannot move.
        return adapter.getItemCount() > 1 ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
    }
}
