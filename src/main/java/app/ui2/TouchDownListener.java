/*
 * Starts a drag of the holder's row as soon as a finger touches it, through the ItemTouchHelper of
 * the owning ViaAdapter's fragment.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public final class TouchDownListener extends ViewHolderTouchListener {

    @NonNull public final ViaAdapter owner;

    public TouchDownListener(@NonNull ViaAdapter owner, @NonNull PoiViewHolder2 holder) {
        super(holder);
        this.owner = owner;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            owner.fragment.itemTouchHelper.startDrag((PoiViewHolder2) holder);
        }
        // Returns false so the touch is not consumed and the view still gets its normal event
        // handling.
        return false;
    }
}
