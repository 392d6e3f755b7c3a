/*
 * Waits for a layout pass of the parking section in InfocardFragment, then scrolls the parking
 * hour list toward the current hour held by TimeBarAdapter.
 */
package app.ui2;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.InfocardFragment;

public final class ScrollToHourListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final InfocardFragment fragment;

    public ScrollToHourListener(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Once laid out and visible, scroll the parking hour list near the current hour

        if (fragment.parkingSection == null) return;

        ViewTreeObserver obs = fragment.parkingSection.getViewTreeObserver();
        // Removed before the remaining checks, so it runs once per registration even if the list
        // is missing or hidden, and it does not retry on later layouts.
        obs.removeOnGlobalLayoutListener(this);
        if (fragment.parkingList == null || fragment.parkingSection.getVisibility() != View.VISIBLE) return;
        RecyclerView.Adapter parkingListAdapter = fragment.parkingList.getAdapter();
        if (parkingListAdapter instanceof TimeBarAdapter) {
            TimeBarAdapter adapter = ((TimeBarAdapter) parkingListAdapter);
            int hour = adapter.currentPosition;
            // Moves the target six rows away from the current hour, clamped to rows 0 to 23.
            // Examples: 3 gives 0, 9 gives 3, 15 gives 21, and 20 gives 23.
            if (hour < 12) {
                hour = Math.max(0, hour - 6);
            } else {
                hour = Math.min(23, hour + 6);
            }
            fragment.parkingList.scrollToPosition(hour);
        }
    }

}
