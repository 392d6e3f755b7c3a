/*
 * Platform LocationManager listener that feeds the service: fixes are forwarded only while the
 * force-GPS-provider setting is on, and enabling or disabling the "gps" provider is announced with
 * a local broadcast. Batched fixes go one by one through the single-fix path, so the same setting
 * check applies to each.
 */
package app.location.service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.settings.SettingsPrefs;

import java.util.List;

public final class LocationProviderListener implements LocationListener {
    public final LocationUpdateService service;

    public LocationProviderListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override // android.location.LocationListener
    public final void onFlushComplete(int i) {
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(List list) {
        // Each element is cast to Location and passed on in list order.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            onLocationChanged((Location) list.get(i));
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
        LocationUpdateService locationUpdateService = this.service;
        // Other providers are ignored.
        if ("gps".equals(str)) {
            // Event 19 with code 0 and the providers-changed action string; enabling sends the
            // same extras, so the broadcast alone does not tell the two apart.
            LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(locationUpdateService.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 19).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", 0).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
        LocationUpdateService locationUpdateService = this.service;
        if ("gps".equals(str)) {
            // Identical to the disable broadcast above.
            LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(locationUpdateService.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 19).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", 0).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        LocationUpdateService locationUpdateService = this.service;
        // The setting is read on each fix, so toggling it takes effect without registering the
        // listener again.
        if (SettingsPrefs.isForceGpsProvider(locationUpdateService)) {
            locationUpdateService.onLocationChanged(location);
        }
    }
}
