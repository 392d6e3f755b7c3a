/*
 * Handles a click on a row in the route details list. Mode 0 asks the route fragment to show its
 * confirm dialog. Other modes return the tapped stop's index to whoever started
 * RouteDetailsActivity, as its activity result, and then finish that activity.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute4.RouteDetailsActivity;

public final class RouteItemClickListener extends BaseClickListener
{
    public final int mode;
    public final RouteDetailsAdapter adapter;
    
    public RouteItemClickListener(RouteDetailsAdapter adapter, final ItineraryViewHolder itineraryViewHolder, int mode) {
        super(itineraryViewHolder);
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        final int mode = this.mode;
        switch (mode) {
            case 0: {
                this.adapter.routeFragment.showConfirmDialog();
                return;
            }
            default: {
                final RouteDetailsAdapter adapter = this.adapter;
                // Without a listener there is no activity to receive the result, so the click does
                // nothing.
                if (adapter.routeFragment.listener == null) {
                    return;
                }

                final int adapterPosition = ((ItineraryViewHolder)holder).getAdapterPosition();
                // -1 is RecyclerView.NO_POSITION, meaning the holder is not currently bound to a
                // row, so there is no stop to report.
                if (adapterPosition == -1) {
                    return;
                }

                final Marker3 listener = adapter.routeFragment.listener;
                final int index = ((RouteStopHolder)adapter.items.get(adapterPosition)).source.index;
                // The listener is cast to RouteDetailsActivity, so the listener must be that
                // activity.
                final RouteDetailsActivity routeDetailsActivity = (RouteDetailsActivity)listener;
                routeDetailsActivity.getClass();
                // -1 is Activity.RESULT_OK; the chosen stop's index is sent in the result extra.
                routeDetailsActivity.setResult(-1, new Intent().putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_route_details_result", index));
                routeDetailsActivity.finish();
                return;
            }
        }
    }
}
