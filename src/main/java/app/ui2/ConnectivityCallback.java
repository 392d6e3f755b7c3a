/*
 * Turns platform network callbacks into a local broadcast aimed at the location update service, so
 * code inside the app hears of connectivity changes. Both callbacks build the same intent: event
 * code 20, stats code 0, and the connectivity-change action name as the stats message. They differ
 * only in the noConnectivity flag. onLost sends only when GpsUtils reports the device offline, so
 * losing one network while the device still counts as online sends nothing.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smarttruckroute4.Application;

import app.map.util.GpsUtils;

/**
 * Holds the Application as its Context; it receives callbacks only after it is registered with a
 * ConnectivityManager.
 */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final Application application;

    public ConnectivityCallback(Application application) {
        this.application = application;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        Context context = this.application;
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 20);
        // false tells receivers a network came up; onLost sends the same intent with true.
        intent.putExtra("noConnectivity", false);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", 0);
        Object lock = Application.lock;
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", "android.net.conn.CONNECTIVITY_CHANGE");
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the intent.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        super.onLost(network);
        // isOffline decides whether this loss matters: if the device is still online through
        // another network, no broadcast goes out.
        if (GpsUtils.isOffline(this.application.getApplicationContext())) {
            Context context = this.application;
            Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 20);
            intent.putExtra("noConnectivity", true);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", 0);
            Object lock = Application.lock;
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", "android.net.conn.CONNECTIVITY_CHANGE");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        }
    }
}
