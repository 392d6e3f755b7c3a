/*
 * Click handler on an itinerary row that opens a route sub-screen from RouteDetailsActivity. Type
 * 0 launches POIsAlongTheRouteActivity and any other type launches ElevationsActivity, each
 * through the host's activityLauncher. The host's navInfo leg is attached under one shared extra
 * key when it is present. When the stored activity is not a RouteDetailsActivity, the click does
 * nothing.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.route.RouteLeg;
import com.albetia.smarttruckroute4.ElevationsActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.RouteDetailsActivity;

public final class RouteDetailsNavigationListener extends BaseClickListener {

    public final int type;
    /**
     * This field holds an activity; only a RouteDetailsActivity leads to a launch.
     */
    public final FragmentActivity fragment;

    public RouteDetailsNavigationListener(ItineraryViewHolder holder, FragmentActivity fragment, int type)
    {
        super(holder);
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        switch (type) {
            case 0:
                if (fragment instanceof RouteDetailsActivity) {
                {
                    final RouteDetailsActivity host = (RouteDetailsActivity)fragment;
                    final Intent intent = new Intent(host, POIsAlongTheRouteActivity.class);
                    {
                        final RouteLeg navInfo = host.navInfo;
                        // A null navInfo leaves the extra out, so the launched screen receives no
                        // leg.
                        if (navInfo != null)
                            intent.putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", navInfo);
                    }
                    host.activityLauncher.launch(intent);
                }
                }
                break;
            default:
                if (fragment instanceof RouteDetailsActivity) {
                {
                    final RouteDetailsActivity host = (RouteDetailsActivity)fragment;
                    final Intent intent = new Intent(host, ElevationsActivity.class);
                    {
                        final RouteLeg navInfo = host.navInfo;
                        if (navInfo != null)
                            intent.putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", navInfo);
                    }
                    host.activityLauncher.launch(intent);
                }
                }
                break;
        }
    }
}
