/*
 * Starts dragging the itinerary row as soon as a finger goes down on the attached view, using the
 * fragment's touch helper. It returns false, so the touch is not consumed and the view can still
 * handle it.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

public final class TouchActionListener extends ViewHolderTouchListener {
    public final ItineraryAdapter owner;

    public TouchActionListener(final ItineraryAdapter owner, final PlaceViewHolder2 holder) {
        super(holder);
        this.owner = owner;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            owner.fragment.touchHelper.startDrag((PlaceViewHolder2) holder);
        }
        return false;
    }
}
