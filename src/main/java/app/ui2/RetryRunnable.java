// Asks for a route again after the route service failed; the receiver schedules it a moment later, up to a fixed number of attempts.
package app.ui2;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.map.util.GpsUtils;

/**
 * Keeps the failed request exactly as it was sent, so the retry repeats it unchanged.
 * exceptionCount is passed on as given; this class never raises it.
 */
public final class RetryRunnable implements Runnable {
    public final AccountIntentReceiver owner;
    public final Route route;
    public final Vehicle vehicle;
    public final Float speed;
    public final Float heading;
    public final Integer hint;
    public final int exceptionCount;

    public RetryRunnable(AccountIntentReceiver owner, Route route, Vehicle vehicle, Float speed, Float heading, Integer hint, int exceptionCount) {
        this.owner = owner;
        this.route = route;
        this.vehicle = vehicle;
        this.speed = speed;
        this.heading = heading;
        this.hint = hint;
        this.exceptionCount = exceptionCount;
    }

    @Override
    public void run() {
        // A retry that falls due after the screen is gone is dropped, and no further attempt is
        // made.
        if (!GpsUtils.isActivityGone(owner.activity)) {
            // The attempt count goes with the request, so the next failure knows how many came before.
            RouteJobIntentService.enqueueRoute(owner.activity, route, vehicle, speed, heading, hint, exceptionCount);
        }
    }
}
