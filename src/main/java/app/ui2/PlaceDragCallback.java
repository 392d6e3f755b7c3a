/*
 * Lets the user reorder itinerary rows by dragging. onMove shifts the item through the adapter's
 * list one step at a time, and onSelectedChanged colors the dragged row. clearView restores the
 * colors and rebinds the whole list after the drop. Dragging is allowed only when the list has
 * more than one item, and each color step first checks that the fragment's activity still exists.
 */
package app.ui2;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import ui.ItineraryFragment;

public final class PlaceDragCallback extends ItemTouchHelper.Callback {
    public final ItineraryFragment fragment;
    public final ItineraryAdapter adapter;

    public PlaceDragCallback(ItineraryFragment fragment, ItineraryAdapter adapter) {
        super();
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Nothing is reset once the activity is gone, since the colors are read through it.
        FragmentActivity activity = fragment.getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            super.clearView(recyclerView, holder);
            PlaceViewHolder2 viewHolder = (PlaceViewHolder2) holder;
            viewHolder.rowView.setBackgroundColor(0);
            int color = ContextCompat.getColor(activity, 2131099791);
            viewHolder.nameView.setTextColor(color);
            int distanceColor = ContextCompat.getColor(activity, 2131099791);
            viewHolder.distanceView.setTextColor(distanceColor);

            // Every row is rebound after the drop; RecyclerView throws IllegalStateException if
            // notified while computing a layout or scrolling, and that case is skipped.
            try {
                this.adapter.notifyDataSetChanged();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        ItineraryAdapter adapter = this.adapter;
        FragmentActivity activity = adapter.fragment.getActivity();
        // A position of -1 means a holder without an adapter position; such moves, and any move
        // after the activity is gone, are refused.
        if (GpsUtils.isActivityGone(activity) || fromPosition == -1 || toPosition == -1) {
            return false;
        }
        // the first slot is reserved unless the route start is shown
        if (toPosition == 0 && !SettingsPrefs.isRouteShowStart(activity)) {
            toPosition = 1;
        }

        // Adjacent swaps shift each item in between by one: moving from 1 to 3 swaps 1 with 2,
        // then 2 with 3, so the dragged item lands at 3 and the former items 2 and 3 move to 1 and
        // 2.
        ArrayList items = adapter.items;
        if (fromPosition < toPosition) {
            int next;
            for (int index = fromPosition; index < toPosition; index = next) {
                next = index + 1;
                Collections.swap(items, index, next);
            }
        } else {
            // Moving up is the mirror case: from 3 to 1 swaps 3 with 2, then 2 with 1.
            for (int index = fromPosition; index > toPosition; index--) {
                Collections.swap(items, index, index - 1);
            }
        }

        // The move is reported with the adjusted target, which is where the list now holds the
        // item.
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        if (holder != null) {
            PlaceViewHolder2 viewHolder = (PlaceViewHolder2) holder;
            // highlight the row while it is being dragged
            if (actionState == 2) {
                FragmentActivity activity = this.fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    int backgroundColor = ContextCompat.getColor(activity, 2131099696);
                    viewHolder.rowView.setBackgroundColor(backgroundColor);
                    int nameColor = ContextCompat.getColor(activity, 2131099761);
                    viewHolder.nameView.setTextColor(nameColor);
                    int distanceColor = ContextCompat.getColor(activity, 2131099761);
                    viewHolder.distanceView.setTextColor(distanceColor);
                }
            }
        }

    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // Removes the swiped row by its current adapter position.
        adapter.removeItem(holder.getAdapterPosition());
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // With one item or none there is nothing to reorder, so no movement is allowed.
        if (adapter.getItemCount() > 1) {
            adapter.getItemCount();
            // drag up and down, no swipe
            return 196611;
        }
        return 0;
    }
}
