/*
 * Handles the result of a location-settings check for one request. On success, updates start. On
 * failure, the GPS provider is checked directly and updates start anyway if it is on. Otherwise an
 * ApiException becomes a local broadcast with event 22, its status code and message, and also a
 * resolution PendingIntent when one is available. Other exception types cause no action.
 */
package app.location.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class SettingsCheckListener implements OnSuccessListener, OnFailureListener {
    public final LocationRequest request;
    public final LocationUpdateService service;

    public SettingsCheckListener(LocationUpdateService service, LocationRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public void onSuccess(Object locationSettingsResponse) {
        final LocationSettingsResponse response = (LocationSettingsResponse) locationSettingsResponse;
        // Any success starts updates with the request this listener was built with.
        service.startLocationUpdates(request);
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        // The service is itself a Context and is used for both the system service lookup and the
        // broadcast manager.
        final Context context = service;

        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager the failure is dropped: no updates start and nothing is
        // broadcast.
        if (manager == null) {
            return;
        }

        final boolean state = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // If GPS is already on, the failure does not block tracking, so updates start just as on
        // success.
        if (state) {
            service.startLocationUpdates(request);
        } else {
            if (e instanceof ApiException) {
                final ApiException apiException = (ApiException) e;
                final Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(service.getPackageName());

                final int statusCode = apiException.getStatusCode();
                final String statusMsg = apiException.getMessage();

                try {
                    // Only RESOLUTION_REQUIRED adds anything; every other code falls to default
                    // and broadcasts without a pending intent.
                    switch (statusCode) {
                        /* Location settings error */
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            // The resolution is attached only when the exception can supply one; a
                            // plain ApiException with this code still broadcasts without it.
                            if (e instanceof ResolvableApiException) {
                                final ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                final PendingIntent pendingIntent = resolvableApiException.getResolution();
                                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_pending_intent", pendingIntent);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } finally {
                    // Sending from finally means the event still goes out if getting the
                    // resolution throws, and that exception then propagates after the send.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent
                            .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 22)
                            .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", statusCode)
                            .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", statusMsg));
                }
            }
        }
    }
}
