/*
 * Handles a button press on a dialog raised from the infocard, with the response chosen by the
 * action code fixed at construction. Codes 0 and 3 queue deletion of the fragment's pending trip
 * report when the fragment still has a Context, then reset its report and request state and close
 * the infocard. Code 1 and any unlisted code only reset and close. Code 2 reroutes: it copies the
 * stored route, starts it from the current fix unless the route must keep its start, and removes
 * the infocard's place from the avoid list. It then queues the new route on RouteJobIntentService
 * and closes the card.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.util.Iterator;

import app.map.util.GpsUtils;
import app.route.RouteRepository;

public final class InfocardClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final InfocardFragment fragment;

    /**
     * i is the action code that onClick reads; the dialog's own button index is ignored.
     */
    public InfocardClickListener(InfocardFragment infocardFragment, int i) {
        this.action = i;
        this.fragment = infocardFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context;
        switch (this.action) {
            case 0:
                InfocardFragment infocardFragment = this.fragment;
                context = infocardFragment.getContext();
                // getContext() returns null once the fragment is detached; the deletion is then
                // skipped, but the state is still cleared and the infocard closed.
                if (context != null) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(infocardFragment.pendingReportId, context);
                }
                // -1 marks that no pending report is held; the request code and its history are
                // reset along with it.
                infocardFragment.pendingReportId = -1L;
                infocardFragment.requestCode = null;
                infocardFragment.requestCodeHistory = null;
                ((MainActivity) infocardFragment.listener).closeInfocard();
                return;
            case 1:
                InfocardFragment infocardFragment2 = this.fragment;
                infocardFragment2.pendingReportId = -1L;
                infocardFragment2.requestCode = null;
                infocardFragment2.requestCodeHistory = null;
                ((MainActivity) infocardFragment2.listener).closeInfocard();
                return;
            case 2:
                InfocardFragment infocardFragment3 = this.fragment;
                GeoPlace geoPlace = infocardFragment3.geoPlace;
                // Without a place nothing happens here, and the infocard stays open.
                if (geoPlace != null) {
                    MainActivity mainActivity = (MainActivity) infocardFragment3.listener;
                    mainActivity.getClass();
                    Location lastLocation = Application.getLastLocation();
                    RouteRepository routeRepository = RouteRepository.getInstance2();
                    Route route = routeRepository.getRoute();
                    Vehicle vehicle = routeRepository.getVehicle();
                    // With no stored route or vehicle there is nothing to rebuild, and this
                    // returns before the orientation lock is taken, leaving the activity
                    // untouched.
                    if (route == null || vehicle == null) {
                        return;
                    }
                    GpsUtils.setOrientationLock(mainActivity, true);
                    boolean z = route.preserveStart;
                    // A fix with preserveStart false makes the device's last location the new
                    // start; a null fix or preserveStart true keeps route.start.
                    GeoPlace startPlace = (lastLocation == null || z) ? route.start : new GeoPlace.Builder(lastLocation).build();
                    Route.Builder builder = new Route.Builder(route);
                    builder.startPosition = startPlace;
                    // Removal goes through the iterator so the list can change during the loop;
                    // matching uses LatLon.equals, so every avoided entry at this point is
                    // dropped, not just the first.
                    Iterator it = builder.avoid.iterator();
                    while (it.hasNext()) {
                        LatLon latLon = ((GeoPlace) it.next()).latLon;
                        if (geoPlace.latLon.equals(latLon)) {
                            it.remove();
                        }
                    }
                    Route newRoute = builder.build();
                    // The activity's route and vehicle are cleared, the infocard view hidden and
                    // the pager emptied before the request is queued, so the old route is no
                    // longer displayed.
                    mainActivity.currentRoute = null;
                    mainActivity.activeVehicle = null;
                    mainActivity.infoCardView.setVisibility(View.GONE);
                    mainActivity.updatePager(null);
                    // Speed and bearing go along only when the route starts from the live fix and
                    // that fix carries them; otherwise each is null.
                    RouteJobIntentService.enqueueRoute(mainActivity, newRoute, vehicle, (lastLocation == null || z || !lastLocation.hasSpeed()) ? null : Float.valueOf(lastLocation.getSpeed()), (lastLocation == null || z || !lastLocation.hasBearing()) ? null : Float.valueOf(lastLocation.getBearing()), 7, null);
                    // Unlike the other branches, this one leaves pendingReportId as it was and
                    // resets only the request state.
                    infocardFragment3.requestCode = null;
                    infocardFragment3.requestCodeHistory = null;
                    ((MainActivity) infocardFragment3.listener).closeInfocard();
                    return;
                }
                return;
            case 3:
                InfocardFragment infocardFragment4 = this.fragment;
                context = infocardFragment4.getContext();
                if (context != null) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(infocardFragment4.pendingReportId, context);
                }
                infocardFragment4.pendingReportId = -1L;
                infocardFragment4.requestCode = null;
                infocardFragment4.requestCodeHistory = null;
                ((MainActivity) infocardFragment4.listener).closeInfocard();
                return;
            default:
                InfocardFragment infocardFragment5 = this.fragment;
                infocardFragment5.pendingReportId = -1L;
                infocardFragment5.requestCode = null;
                infocardFragment5.requestCodeHistory = null;
                ((MainActivity) infocardFragment5.listener).closeInfocard();
                return;
        }
    }
}
