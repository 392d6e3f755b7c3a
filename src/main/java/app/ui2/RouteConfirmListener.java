/*
 * Dialog button handler that starts a prepared route on the MainActivity reached through an
 * AccountIntentReceiver. The route, its name, the vehicle and two optional Float bounds are passed
 * unchanged to MainActivity.loadRoute. Type 0 loads the route as given. Any other type first
 * resets navigation, then reloads the route. If the route avoids tolls, it instead turns off the
 * minimize-tolls preference and restarts from the current location to the route's end, through its
 * via and avoid places. With a null route, nothing happens beyond that reset.
 */
package app.ui2;

import android.content.DialogInterface;

import app.settings.RoutePreferencesFragment;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Collections;

public final class RouteConfirmListener implements DialogInterface.OnClickListener {

    public final AccountIntentReceiver activity;
    public final Route route;
    public final String routeName;
    public final Vehicle vehicle;
    public final Float minValue;
    public final Float maxValue;
    public final int type;

    public RouteConfirmListener(AccountIntentReceiver activity, Route route, String routeName, Vehicle vehicle, Float minValue, Float maxValue, int type)
    {
        super();
        this.type = type;
        this.activity = activity;
        this.route = route;
        this.routeName = routeName;
        this.vehicle = vehicle;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        switch (type) {
            case 0:
            {
                if (route != null) {
                {
                    MainActivity.loadRoute(activity.activity, routeName, route, vehicle, minValue, maxValue);
                }
                }
                break;
            }
            default:
            {
                MainActivity mainActivity = activity.activity;
                mainActivity.resetNavigation();
                if (route != null) {
                    if (route.avoidTolls) {
                        RoutePreferencesFragment.setMinimizeTolls(mainActivity, false);

                        // The via and avoid lists are copied into arrays for
                        // startRouteFromCurrentLocation; an empty list gives an empty array.
                        GeoPlace[] via = (GeoPlace[]) Collections.unmodifiableList(route.via).toArray(new GeoPlace[0]);
                        GeoPlace[] avoid = (GeoPlace[]) Collections.unmodifiableList(route.avoid).toArray(new GeoPlace[0]);
                        mainActivity.startRouteFromCurrentLocation(route.end, via, avoid);
                    } else {
                        Float min = minValue;
                        Float max = maxValue;
                        MainActivity.loadRoute(mainActivity, routeName, route, vehicle, min, max);
                    }
                }
            }
        }
    }
}
