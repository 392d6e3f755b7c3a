/*
 * Adds a gap between items in a horizontal list. Each item gets a right offset equal to margin,
 * except the one at the adapter's last position, and the other three sides are set to zero.
 */
package app.ui2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.ItemDecoration} implementation that adds a right margin
 * to all items except for the last one.
 */
public final class LastItemMarginDecoration extends RecyclerView.ItemDecoration {
    public final int margin;

    public LastItemMarginDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public final void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state) {

        RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = parent.getAdapter();
        // With no adapter attached, outRect is left as passed in.
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            int itemPosition = parent.getChildAdapterPosition(view);
            // With 5 items, positions 0 to 3 get margin and position 4 gets 0. A view reporting -1
            // still gets the margin, unless the adapter is empty, because then -1 equals itemCount
            // - 1.
            boolean lastItem = itemPosition == itemCount - 1;
            outRect.left = 0;
            outRect.top = 0;
            outRect.right = lastItem ? 0 : margin;
            outRect.bottom = 0;
        }
    }
}
