/*
 * Spaces RecyclerView rows: the row at adapter position 0 gets topOffset above it, every row gets
 * bottomOffset below it, and left and right stay zero. Every mode value, including unknown ones,
 * takes this same path.
 */
package app.ui2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class OffsetDecoration extends RecyclerView.ItemDecoration {
    public final int mode;
    public final int topOffset;
    public final int bottomOffset;

    /**
     * Offsets are pixels written straight into outRect; a 16 px divider passed as both offsets
     * gives 16 px above the first row and 16 px below each row.
     */
    public OffsetDecoration(int topOffset, int bottomOffset, int mode) {
        this.mode = mode;
        this.topOffset = topOffset;
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                outRect.left = 0;
                // Top margin only for the first item.
                outRect.top = (parent.getChildAdapterPosition(view) == 0)? topOffset: 0;
                outRect.right = 0;
                // Bottom margin after every item.
                outRect.bottom = bottomOffset;
                break;
        }
    }
}
