/*
 * Binder that lets its holder start location updates in RouteUpdateService. It starts the
 * service's foreground notification, then registers the service's updateReceiver for the
 * location-update action with the local broadcast manager. The other three public methods all
 * delegate to startLocationUpdates.
 */
package app.location.service;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Binder;

import com.albetia.smarttruckroute4.services.RouteUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class RouteUpdateBinder extends Binder {
    public final RouteUpdateService service;

    public RouteUpdateBinder(RouteUpdateService routeUpdateService) {
        this.service = routeUpdateService;
    }

    public final void startLocationUpdates() {
        int i = RouteUpdateService.DEFAULT_STATE;
        RouteUpdateService routeUpdateService = this.service;
        // The notification is started before the receiver is registered, so the service is already
        // in the foreground when updates can arrive.
        routeUpdateService.startForegroundNotification();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service");
        BroadcastReceiver broadcastReceiver = routeUpdateService.updateReceiver;
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(routeUpdateService);
        // A LocalBroadcastManager registration receives only broadcasts sent within this app's
        // process.
        instance.registerReceiver(broadcastReceiver, intentFilter);
    }

    // The main screen starts the updates under these names as well.
    public final void start() {
        startLocationUpdates();
    }

    public final void startUpdates() {
        startLocationUpdates();
    }

    public final void scheduleRoutePush() {
        startLocationUpdates();
    }
}
