/*
 * Deferred task that scrolls the route details list so the route leg's first placemark sits near
 * the top. Both modes run the same steps. They check that the activity is alive, the RecyclerView
 * exists, the fragment has a leg with a first placemark, and the list has a layout manager, then
 * they scroll. If any of these is missing, the run ends without doing anything.
 */
package app.ui2;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.route.RouteLeg;
import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class RouteDetailsScroller implements Runnable
{
    /**
     * Both values lead to the same scroll; the field only chooses which switch branch runs.
     */
    public final int mode;
    public final RouteDetailsFragment fragment;
    
    public RouteDetailsScroller(final RouteDetailsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final RouteDetailsFragment fragment = this.fragment;
        switch (mode) {
            default: {
                // Because the task runs after it was posted, the fragment's state is checked again
                // each time it runs.
                if (GpsUtils.isActivityGone(fragment.getActivity())) {
                    return;
                }
                final RecyclerView recyclerView = fragment.recyclerView;
                if (recyclerView == null) {
                    return;
                }
                final RouteLeg navInfo = fragment.navInfo;
                if (navInfo != null && navInfo.firstPlacemark != null) {
                    // getLayoutManager() returns null when no layout manager has been set, and the
                    // next check handles that case; the cast requires a LinearLayoutManager.
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    if (linearLayoutManager == null) {
                        return;
                    }

                    int index;
                    // The target is one row before the first placemark, so one row above it is
                    // also shown. For example, placemark index 4 scrolls to position 3. Index 0
                    // stays 0 because there is no earlier row.
                    if ((index = fragment.navInfo.firstPlacemark.index) != 0) {
                        --index;
                    }

                    // An offset of 0 puts the target position flush with the top of the list.
                    linearLayoutManager.scrollToPositionWithOffset(index, 0);
                    return;
                }
                return;
            }
            case 0: {
                if (GpsUtils.isActivityGone(fragment.getActivity())) {
                    return;
                }
                final RecyclerView recyclerView2 = fragment.recyclerView;
                if (recyclerView2 == null) {
                    return;
                }
                final RouteLeg navInfo2 = fragment.navInfo;
                if (navInfo2 != null && navInfo2.firstPlacemark != null) {
                    final LinearLayoutManager linearLayoutManager2 = (LinearLayoutManager)recyclerView2.getLayoutManager();
                    if (linearLayoutManager2 == null) {
                        return;
                    }

                    int index;
                    // Same one-row-back rule as the other branch: index 1 becomes 0, and index 0
                    // stays 0.
                    if ((index = fragment.navInfo.firstPlacemark.index) != 0) {
                        --index;
                    }

                    linearLayoutManager2.scrollToPositionWithOffset(index, 0);
                    return;
                }
                return;
            }
        }
    }
}
