/*
 * Click handler for a route stop's Street View control. It reads the RouteStopHolder kept by
 * BaseClickListener. When its result is TRUE, the stop's place and StreetViewInfo go to
 * RouteDetailsFragment.openStreetView on the adapter's route fragment. Otherwise a short toast
 * reports that no panorama is near. Both branches of the type switch run the same steps, so type
 * does not change the outcome.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.location.service.StreetViewInfo;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class RouteDetailsClickListener2 extends BaseClickListener {

    public final int type;
    public final RouteDetailsAdapter adapter;

    public RouteDetailsClickListener2(RouteDetailsAdapter adapter, RouteStopHolder holder, int type)
    {
        super(holder);
        this.type = type;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        switch (type)
        {
            case 0:
            {
                // The cast holds because the constructor only accepts a RouteStopHolder.
                final RouteStopHolder holder = (RouteStopHolder)this.holder;

                final Context context = v.getContext();
                final Boolean streetViewResult = holder.result;
                // Boolean.TRUE.equals treats both a null and a FALSE result as no panorama,
                // without unboxing null.
                if (Boolean.TRUE.equals(streetViewResult)) {
                    final GeoPlace place = holder.place;
                    final StreetViewInfo extra = holder.extra;
                    RouteDetailsFragment.openStreetView(adapter.routeFragment, place, extra);
                } else {
                    // No Street View panorama is available for this stop.
                    Toast.makeText(context, R.string.msg_no_panorama_near_location, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
            {
                final RouteStopHolder holder = (RouteStopHolder)this.holder;

                final Context context = v.getContext();
                final Boolean streetViewResult = holder.result;
                if (Boolean.TRUE.equals(streetViewResult)) {
                    final GeoPlace place = holder.place;
                    final StreetViewInfo extra = holder.extra;
                    RouteDetailsFragment.openStreetView(adapter.routeFragment, place, extra);
                } else {
                    // No Street View panorama is available for this stop.
                    Toast.makeText(context, R.string.msg_no_panorama_near_location, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
