/*
 * Tracks the device's position for the app as an Android service, feeds each new fix through
 * filters and broadcasts it locally, and keeps an on-screen ELD overlay styled with colors from
 * preferences. onStartCommand passes the requested interval, fastest interval and distance to
 * configureUpdates, which normalizes them, checks the fine location permission and hands a
 * high-accuracy LocationRequest to a location settings check. startLocationUpdates registers the
 * fused client and the platform LocationManager for that request, and both paths end in
 * onLocationChanged. That method holds a slow-speed bearing, throttles telemetry and ELD inserts,
 * may launch one nearby POI search, then broadcasts the fix. State is shared through lastLocation,
 * lastReportedLocation and the static isRunning, executor and recentLocations, and onDestroy
 * unregisters the listeners before removing the overlay.
 */
package com.albetia.smarttruckroute4.services;

import events.EventContext;

import tasks.DelayedAction;

import reporting.ReportRunnable;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.DelayedUpdate;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import com.albetia.smarttruckroute4.R;


import app.settings.SettingsPrefs;

import app.location.service.ElapsedTimeReminder;
import app.location.service.GnssStatusCallback;
import app.location.service.GpsStatusListener;
import app.location.service.LocationFetchCallback;
import app.location.service.LocationUpdateCallback;
import app.location.service.NearbyPoiSearch;
import app.location.service.OverlayBinder;
import app.location.service.LocationProviderListener;
import app.location.service.SettingsCheckListener;

import app.map.util.GpsUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import androidx.core.content.ContextCompat;

public final class LocationUpdateService extends Service implements LocationListener {
    public static final int[] gpsEventCodes = {9522, 9720, 10000026, 10000010};
    public static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    /**
     * Equals 60,000,000,000 ns, the age limit isRecentFix applies to a fix's elapsed-realtime
     * stamp.
     */
    public static final long SIXTY_SECONDS_NANOS = TimeUnit.SECONDS.toNanos(60L);

    /**
     * Static, so it is visible across service instances; startLocationUpdates sets it only when no
     * SecurityException escapes, and stopLocationUpdates clears it as its first step.
     */
    public static boolean isRunning;

    /**
     * The same instance is registered with LocationManager in startLocationUpdates and removed in
     * stopLocationUpdates, so replacing it would leave the old registration active.
     */
    public final LocationProviderListener locationListener = new LocationProviderListener(this);
    /**
     * Defaults of 1000 ms and 0 m; configureUpdates overwrites all three with normalized values
     * before building a request.
     */
    public long minIntervalMillis = 1000L;
    public long fastestIntervalMillis = 1000L;
    public float minDistanceMeters = 0f;

    /**
     * applyEldColors only colors indices 0 to 3, while removeOverlay clears all five slots.
     */
    public final TextView[] eldLabelViews = new TextView[5];
    /**
     * Cached window context for removing the overlay; removeOverlay resets it to null after every
     * removal attempt, even one that throws.
     */
    public Context overlayContext = null;
    public View overlayView;
    public WindowManager.LayoutParams overlayLayoutParams;
    /**
     * Backgrounds 1, 2, 4, 5, 6 and 7 get the first ELD color and 3, 8, 9, 10 and 11 the second;
     * all get a stroke in eldTextColor2.
     */
    public GradientDrawable eldBackground1;
    public GradientDrawable eldBackground2;
    public GradientDrawable eldBackground3;
    public GradientDrawable eldBackground4;
    public GradientDrawable eldBackground5;
    public GradientDrawable eldBackground6;
    public GradientDrawable eldBackground7;
    public GradientDrawable eldBackground8;
    public GradientDrawable eldBackground9;
    public GradientDrawable eldBackground10;
    public GradientDrawable eldBackground11;
    /**
     * eldTextColor1 is the normal label color; eldTextColor2 marks the label of the current ELD
     * status and is also the stroke color of every background.
     */
    public int eldTextColor1;
    public int eldTextColor2;

    /**
     * Registered with the fused client in startLocationUpdates and removed by the same reference
     * in stopLocationUpdates.
     */
    public final LocationUpdateCallback fusedLocationCallback = new LocationUpdateCallback(this);

    /**
     * Created lazily before Android N and reused, so stopLocationUpdates removes the same object
     * that was added; gnssStatusCallback plays this role from N on.
     */
    @SuppressWarnings("deprecation")
    public GpsStatusListener gpsStatusListener;
    public GnssStatusCallback gnssStatusCallback;
    public GpsStatus gpsStatus;
    /**
     * onLocationChanged creates it only while it is null, so a POI search is launched from there
     * only while no executor exists.
     */
    public static ExecutorService executor;
    /**
     * onLocationChanged clears this static list once a fix shows more than 20.1168 m/s (45 mph).
     */
    public static final ArrayList recentLocations = new ArrayList();

    // Use 60 seconds as the period after which a location considered as no longer recent.
    public final long maxLocationAgeNanos = TimeUnit.SECONDS.toNanos(60L);
    /**
     * Copy of the latest fix handled by onLocationChanged, also filled by findLastLocation from
     * the platform's last known location.
     */
    public Location lastLocation;
    /**
     * Copy of the last fix queued as telemetry; its extras hold the System.nanoTime() stamp under
     * "elapsedLastReportedInNanos" that the throttling logic reads.
     */
    public Location lastReportedLocation;
    /**
     * Main-looper handler; removeOverlay cancels recentLocationRunnable and tripStatsRunnable
     * posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ReportRunnable reportRunnable = new ReportRunnable(this);
    public final DelayedUpdate recentLocationRunnable = new DelayedUpdate(this);
    public final ElapsedTimeReminder tripStatsRunnable = new ElapsedTimeReminder(this);
    public final DelayedAction retryRunnable = new DelayedAction(this, 22);

    /**
     * Pushes a cached fix through onLocationChanged first so receivers get a position before the
     * first live update, then registers the fused client (unless the forced-GPS preference is
     * set), a platform provider and a satellite status listener, and broadcasts the outcome.
     */
    public final void startLocationUpdates(final LocationRequest locationRequest) {
        try {
            // May be null, and also starts an asynchronous fused last-location fetch whose result
            // is not returned here.
            final Location lastLocation = findLastLocation();
            if (lastLocation != null) {
                // Runs the full filtering, telemetry and broadcast path on the cached fix.
                onLocationChanged(lastLocation);
            }
            // With the forced-GPS preference set, only the LocationManager registration below is
            // made.
            if (!SettingsPrefs.isForceGpsProvider(LocationUpdateService.this)) {
                // Callbacks use the calling thread's looper; a failure of the request itself goes
                // to LocationFetchCallback.
                LocationServices.getFusedLocationProviderClient(this)
                    .requestLocationUpdates(locationRequest, fusedLocationCallback, Looper.myLooper())
                    .addOnFailureListener(new LocationFetchCallback(this));
            }
            final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                try {
                        // Below Android 12 (S) the raw GPS provider is used; from S on, the
                        // platform's fused provider, which exists from that level. Interval and
                        // distance are copied from the same request.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                            locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                locationRequest.getIntervalMillis(),
                                locationRequest.getMinUpdateDistanceMeters(),
                                locationListener,
                                Looper.myLooper());
                        } else {
                            locationManager.requestLocationUpdates(
                                LocationManager.FUSED_PROVIDER,
                                locationRequest.getIntervalMillis(),
                                locationRequest.getMinUpdateDistanceMeters(),
                                locationListener,
                                Looper.myLooper());
                        }
                    // Below Android N the older GpsStatus API is used; from N on, GNSS status
                    // callbacks. The listener objects are created once and reused.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        if (gpsStatusListener == null) {
                            gpsStatusListener = new GpsStatusListener(this);
                        }
                        locationManager.addGpsStatusListener(gpsStatusListener);
                    } else {
                        if (gnssStatusCallback == null) {
                            gnssStatusCallback = new GnssStatusCallback(this);
                        }
                        locationManager.registerGnssStatusCallback(gnssStatusCallback);
                    }
                    // Success report: event 19, stats code 0, and the PROVIDERS_CHANGED_ACTION
                    // string as the message.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service")
                        .setPackage(getPackageName())
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 19)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", 0)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
                }
                catch (IllegalArgumentException e) {
                    // LocationManager throws IllegalArgumentException for a provider it does not
                    // have; that is reported as event 24 with stats code -1 and the exception
                    // message, and isRunning is still set below.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service")
                        .setPackage(getPackageName())
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 24)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", -1)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", e.getMessage()));
                }
            }
            // Skipped only when a SecurityException reaches the outer catch, in which case nothing
            // is broadcast and isRunning keeps its old value.
            isRunning = true;
        }
        catch (SecurityException ignore) {}
    }

    /**
     * Does nothing while no overlay exists. Each call re-reads the four colors, creates missing
     * backgrounds, recolors existing ones and applies text colors, highlighting the label that
     * matches the stored ELD status.
     */
    public final void applyEldColors(final Context context) {
        // Style the backgrounds with the current ELD colors
        // and apply the text colors to the overlay labels
        if (overlayView != null) {
            // Radius is 10 dp and stroke about 1 dp in pixels; at density 2.75, 27.5 rounds to 28
            // px and the stroke to 3 px.
            final float density = GpsUtils.getDensity(context);
            final float borderRadius = Math.round(10f * density);
            final int borderWidth = Math.round(density);
            int colorOff;
            try {
                // A ClassCastException means the key holds a non-int value, so the resource
                // default is used; the same fallback follows for the other three colors.
                colorOff = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_ELD_1", ContextCompat.getColor(context, 2131099758));
            } catch (ClassCastException e) {
                colorOff = ContextCompat.getColor(context, 2131099758);
            }
            int colorOn;
            try {
                colorOn = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_ELD_2", ContextCompat.getColor(context, 2131099741));
            } catch (ClassCastException e) {
                colorOn = ContextCompat.getColor(context, 2131099741);
            }
            try {
                eldTextColor1 = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_ELD_TEXT_1", ContextCompat.getColor(context, 2131099801));
            } catch (ClassCastException e) {
                eldTextColor1 = ContextCompat.getColor(context, 2131099801);
            }
            try {
                eldTextColor2 = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_ELD_TEXT_2", ContextCompat.getColor(context, 2131099713));
            } catch (ClassCastException e) {
                eldTextColor2 = ContextCompat.getColor(context, 2131099713);
            }
            Drawable.ConstantState constantState;

            // Shape and corner radius are set only when the drawable is created; later calls only
            // change color and stroke.
            if (eldBackground1 == null) {
                eldBackground1 = new GradientDrawable();
                eldBackground1.setShape(GradientDrawable.RECTANGLE);
                eldBackground1.setCornerRadius(borderRadius);
            }
            eldBackground1.setColor(colorOff);
            eldBackground1.setStroke(borderWidth, eldTextColor2);

            // Each newDrawable(res).mutate() copy starts with background1's shape, radius, color
            // and stroke but has its own state, so recoloring one copy does not change the others.
            constantState = eldBackground1.getConstantState();
            Resources res = context.getResources();
            // When either is null, only background1 is updated and no text color is applied.
            if (constantState != null && res != null) {
                // Backgrounds 2, 4, 5, 6 and 7 share the first color
                if (eldBackground2 == null) {
                    // A fresh copy already carries the current color and stroke from background1,
                    // so only existing drawables need setColor and setStroke.
                    eldBackground2 = (GradientDrawable)constantState.newDrawable(res).mutate();
                } else {
                    eldBackground2.setColor(colorOff);
                    eldBackground2.setStroke(borderWidth, eldTextColor2);
                }
                if (eldBackground7 == null) {
                    eldBackground7 = (GradientDrawable)constantState.newDrawable(res).mutate();
                } else {
                    eldBackground7.setColor(colorOff);
                    eldBackground7.setStroke(borderWidth, eldTextColor2);
                }
                if (eldBackground4 == null) {
                    eldBackground4 = (GradientDrawable)constantState.newDrawable(res).mutate();
                } else {
                    eldBackground4.setColor(colorOff);
                    eldBackground4.setStroke(borderWidth, eldTextColor2);
                }
                if (eldBackground5 == null) {
                    eldBackground5 = (GradientDrawable)constantState.newDrawable(res).mutate();
                } else {
                    eldBackground5.setColor(colorOff);
                    eldBackground5.setStroke(borderWidth, eldTextColor2);
                }
                if (eldBackground6 == null) {
                    eldBackground6 = (GradientDrawable)constantState.newDrawable(res).mutate();
                } else {
                    eldBackground6.setColor(colorOff);
                    eldBackground6.setStroke(borderWidth, eldTextColor2);
                }

                // Base drawable for the second color, copied into backgrounds 8 to 11 the same way
                // background1 is copied.
                if (eldBackground3 == null) {
                    eldBackground3 = new GradientDrawable();
                    eldBackground3.setShape(GradientDrawable.RECTANGLE);
                    eldBackground3.setCornerRadius(borderRadius);
                }
                eldBackground3.setColor(colorOn);
                eldBackground3.setStroke(borderWidth, eldTextColor2);

                constantState = eldBackground3.getConstantState();
                // Label text colors are applied only when both constant states and the resources
                // are available.
                if (constantState != null) {
                    // Backgrounds 8, 9, 10 and 11 share the second color
                    if (eldBackground8 == null) {
                        eldBackground8 = (GradientDrawable)constantState.newDrawable(res).mutate();
                    } else {
                        eldBackground8.setColor(colorOn);
                        eldBackground8.setStroke(borderWidth, eldTextColor2);
                    }
                    if (eldBackground9 == null) {
                        eldBackground9 = (GradientDrawable)constantState.newDrawable(res).mutate();
                    } else {
                        eldBackground9.setColor(colorOn);
                        eldBackground9.setStroke(borderWidth, eldTextColor2);
                    }
                    if (eldBackground10 == null) {
                        eldBackground10 = (GradientDrawable)constantState.newDrawable(res).mutate();
                    } else {
                        eldBackground10.setColor(colorOn);
                        eldBackground10.setStroke(borderWidth, eldTextColor2);
                    }
                    if (eldBackground11 == null) {
                        eldBackground11 = (GradientDrawable)constantState.newDrawable(res).mutate();
                    } else {
                        eldBackground11.setColor(colorOn);
                        eldBackground11.setStroke(borderWidth, eldTextColor2);
                    }

                    ((TextView)overlayView.findViewById(R.id.eld_time_stamp)).setTextColor(eldTextColor1);
                    ((ImageView)overlayView.findViewById(R.id.eld_time_stamp_image)).setImageDrawable(GpsUtils.getTintedDrawable(this, 2131231448, eldTextColor1, PorterDuff.Mode.SRC_IN));
                    ((ImageView)overlayView.findViewById(R.id.eld_location_image)).setImageDrawable(GpsUtils.getTintedDrawable(this, 2131231421, eldTextColor1, PorterDuff.Mode.SRC_IN));
                    ((TextView)overlayView.findViewById(R.id.eld_location)).setTextColor(eldTextColor2);

                    // Reset labels 0 to 3 to the normal color so only the status label chosen
                    // below stands out.
                    for (int i = 0; i < 4; i++) {
                        if (eldLabelViews[i] != null) {
                            eldLabelViews[i].setTextColor(eldTextColor1);
                        }
                    }
                    // Status 0 to 3 highlights that label with eldTextColor2; any other value,
                    // such as the -1 set in removeOverlay, leaves all four in eldTextColor1.
                    switch (SettingsPrefs.getEldStatus(context)) {
                        case 0:
                            if (eldLabelViews[0] != null) {
                                eldLabelViews[0].setTextColor(eldTextColor2);
                            }
                            break;
                        case 1:
                            if (eldLabelViews[1] != null) {
                                eldLabelViews[1].setTextColor(eldTextColor2);
                            }
                            break;
                        case 2:
                            if (eldLabelViews[2] != null) {
                                eldLabelViews[2].setTextColor(eldTextColor2);
                            }
                            break;
                        case 3:
                            if (eldLabelViews[3] != null) {
                                eldLabelViews[3].setTextColor(eldTextColor2);
                            }
                            break;
                        default:
                            if (eldLabelViews[0] != null) {
                                eldLabelViews[0].setTextColor(eldTextColor1);
                            }
                            if (eldLabelViews[1] != null) {
                                eldLabelViews[1].setTextColor(eldTextColor1);
                            }
                            if (eldLabelViews[2] != null) {
                                eldLabelViews[2].setTextColor(eldTextColor1);
                            }
                            if (eldLabelViews[3] != null) {
                                eldLabelViews[3].setTextColor(eldTextColor1);
                            }
                    }
                }
            }
        }
    }

    /**
     * Compares boot-relative elapsed time, so wall-clock changes do not affect it; the limit is
     * inclusive, so a 60 s old fix passes and a 61 s old one fails. loc must not be null.
     */
    public static boolean isRecentFix(final Location loc) {
        // Measure time since location fix acquired, to guard against old locations.
        return SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos() <= SIXTY_SECONDS_NANOS;
    }

    /**
     * Returns the cached fix if it is at most 60 s old. Otherwise starts an asynchronous fused
     * fetch handled by LocationFetchCallback, then reads the GPS and, failing that, the network
     * last known location; those platform fixes are not age-checked, and the result can be null.
     */
    public final Location findLastLocation() {
        if (lastLocation != null && isRecentFix(lastLocation)) {
            return lastLocation;
        }
        // A missing permission surfaces as SecurityException and is ignored here and in both
        // platform reads below.
        try {
            LocationServices.getFusedLocationProviderClient(this)
                .getLastLocation()
                .addOnSuccessListener(new LocationFetchCallback(this))
                .addOnFailureListener(new EventContext(18));
        } catch (SecurityException ignored) {}

        Location location = null;
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) {}
            if (location != null) {
                // A copy is cached while the platform object itself is returned.
                lastLocation = new Location(location);
            } else {
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException ignored) {}
                if (location != null) {
                    lastLocation = new Location(location);
                }
            }
        }
        return location;
    }

    /**
     * Non-positive intervals become 1000 ms and a distance that is not positive, including NaN,
     * becomes 0; for example (0, 500, -5) becomes 1000 ms, 500 ms and 0 m.
     */
    public final void configureUpdates(final long intervalMillis, final long fastestIntervalMillis, final float minDistanceMeters) {
                this.minIntervalMillis = intervalMillis <= 0 ? 1000L : intervalMillis;
                this.fastestIntervalMillis = fastestIntervalMillis <= 0 ? 1000L : fastestIntervalMillis;
                this.minDistanceMeters = minDistanceMeters > 0f ? minDistanceMeters : 0f;
                // Without fine location permission, event 16 with stats code -1 and the permission
                // name is broadcast and no request is built.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service")
                        .setPackage(getPackageName())
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 16)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code", -1)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg", Manifest.permission.ACCESS_FINE_LOCATION));
                    return;
                }
                    // High accuracy with the normalized values; setWaitForAccurateLocation(false)
                    // lets the first fix arrive without waiting for an accurate one.
                    final LocationRequest locationRequest = new LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, this.minIntervalMillis
                    )
                        .setMinUpdateIntervalMillis(this.fastestIntervalMillis)
                        .setMinUpdateDistanceMeters(this.minDistanceMeters)
                        .setWaitForAccurateLocation(false)
                        .build();
                    // Both the success and the failure result go to a SettingsCheckListener
                    // holding this request; this method never starts updates itself.
                    LocationServices.getSettingsClient(this)
                        .checkLocationSettings(new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest)
                            .build())
                        .addOnSuccessListener(new SettingsCheckListener(this, locationRequest))
                        .addOnFailureListener(new SettingsCheckListener(this, locationRequest));
    }

    /**
     * If the overlay context or WindowManager cannot be obtained, this returns before resetting
     * the labels, the ELD status and the handler callbacks. If removeView throws, overlayView
     * stays set and the exception propagates.
     */
    public final void removeOverlay() {
        if (overlayView != null) {
            if (overlayContext == null)
                overlayContext = GpsUtils.createOverlayContext(this);
            if (overlayContext == null) {
                return;
            }
            try {
                final WindowManager wm = overlayContext.getSystemService(WindowManager.class);
                if (wm == null) {
                    return;
                }
                wm.removeView(overlayView);
                overlayView = null;
            } finally {
                overlayContext = null;
            }
        }
        // Reached when there was no overlay or after a successful removal.
        overlayLayoutParams = null;
        eldLabelViews[0] = null;
        eldLabelViews[1] = null;
        eldLabelViews[2] = null;
        eldLabelViews[3] = null;
        eldLabelViews[4] = null;
        // A stored status other than -1 is reset to -1 with its time cleared, and an ELD record
        // with null coordinates, the current wall-clock time and the status read back after the
        // reset is queued.
        if (SettingsPrefs.getEldStatus(this) != -1) {
            SettingsPrefs.setEldStatus(this, -1);
            SettingsPrefs.setEldStatusTime(this, null);
            TripStatsJobIntentService.enqueueInsertEld(this, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(this));
        }

        // Pending posts of both runnables are cancelled so they do not run after the overlay is
        // gone.
        handler.removeCallbacks(recentLocationRunnable);
        handler.removeCallbacks(tripStatsRunnable);
    }

    /**
     * isRunning is cleared before unregistering. Status listeners are removed only if they were
     * created, and a SecurityException from removeUpdates is ignored.
     */
    public final void stopLocationUpdates() {
        isRunning = false;
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(fusedLocationCallback);
        final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException ignored) {}
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                if (gpsStatusListener != null)
                    locationManager.removeGpsStatusListener(gpsStatusListener);
            } else {
                if (gnssStatusCallback != null)
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }
    }

    /**
     * Service.onStartCommand returns START_STICKY on modern targets, so the system may restart the
     * service with a null intent; that case and any missing extra pass 0, which configureUpdates
     * turns into its defaults.
     */
    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            configureUpdates(0, 0, 0);
        } else {
            configureUpdates(
                intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_update_interval_millis", 0),
                intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_update_fastest_interval_millis", 0),
                intent.getFloatExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_min_distance_meters", 0)
            );
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // A new binder object is returned for each bind.
        return new OverlayBinder(this);
    }

    @Override
    public final void onDestroy() {
        // Listeners are unregistered before the overlay is removed and the ELD status reset.
        stopLocationUpdates();
        removeOverlay();
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // Beyond the slow-speed case, the previous bearing is also copied when the new fix has no
        // bearing or no speed. For example, a previous bearing of 90° and a new fix at 1.5 m/s
        // with bearing 200° gives 90°. This changes the caller's Location object.
        if (this.lastLocation != null && isRecentFix(this.lastLocation) && this.lastLocation.hasBearing() && (!location.hasBearing() || !location.hasSpeed() || location.getSpeed() < 2.23520f)) {
            // Keep the previous bearing when moving slower than 2.23520 m/s (5 mph)
            location.setBearing(this.lastLocation.getBearing());
        }

        // Only non-mock fixes with accuracy, bearing, speed and altitude can be reported as
        // telemetry; the bearing may have been supplied by the step above.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ? !location.isFromMockProvider() : !location.isMock())
            && location.hasAccuracy()
            && location.hasBearing()
            && location.hasSpeed()
            && location.hasAltitude()
        ) {
            // A fix is reported when none was reported before, when the last report is more than
            // 60 s old, or when the vehicle has just stopped (speed 0 after a positive speed);
            // missing extras count as a recent report.
            boolean isNewLocation = true;
            if (this.lastReportedLocation != null) {
                Bundle extras;
                if ((extras = this.lastReportedLocation.getExtras()) == null
                    || System.nanoTime() - extras.getLong("elapsedLastReportedInNanos")
                    <= this.maxLocationAgeNanos) {
                    // When still evaluating, at 20.8333 m/s (75 km/h) or more the fix must be
                    // 1609.34 m (one mile) from the last report, otherwise 402.336 m (a quarter
                    // mile).
                    if (location.getSpeed() != 0f || !(this.lastReportedLocation.getSpeed() > 0f)) {
                        final double d = this.lastReportedLocation.distanceTo(location);
                        isNewLocation = location.getSpeed() >= 20.8333
                            ? d >= 1609.34
                            : d >= 402.336;
                        if (!isNewLocation) {
                            boolean sendLocation;
                            if (this.lastReportedLocation.hasBearing()
                                && location.hasBearing()
                            ) {
                                // Both bearings are shifted by 360 and must differ by more than
                                // 30; 100° to 125° is not sent and 100° to 135° is. There is no
                                // wraparound, so 350° to 10° compares 710 with 370 and is sent.
                                float b = this.lastReportedLocation.getBearing() + 360f;
                                float b0 = location.getBearing() + 360f;
                                sendLocation = b0 < b - 30f
                                    || b0 > b + 30f;
                            } else {
                                sendLocation = false;
                            }
                            isNewLocation = sendLocation;
                        }
                    }
                }
            }
            // The stored copy gets new extras holding the report time, replacing any extras the
            // fix carried. An ELD record is queued only while the overlay exists; telemetry is
            // queued for every reported fix, using a further copy.
            if (isNewLocation) {
                this.lastReportedLocation = new Location(location);
                final Bundle extras = new Bundle();
                extras.putLong("elapsedLastReportedInNanos", System.nanoTime());
                this.lastReportedLocation.setExtras(extras);
                if (overlayView != null) {
                    TripStatsJobIntentService.enqueueInsertEld(this, this.lastReportedLocation.getLatitude(), this.lastReportedLocation.getLongitude(), this.lastReportedLocation.getTime(), SettingsPrefs.getEldStatus(this));
                }
                TripStatsJobIntentService.enqueueInsertTelemetry(this, new Location(this.lastReportedLocation), null, null);
            }
        }

        // Below 2.23520 m/s (5 mph) the search runs unless the parking survey preference is false;
        // a non-boolean stored value keeps the default of true. Between 5 and 45 mph nothing
        // happens here.
        if (executor == null && location.hasSpeed()) {
            float speed = location.getSpeed();
            boolean r = false;
            if (speed < 2.23520f) {
                r = true;
                try {
                    r = GpsUtils.getAppPreferences(this).getBoolean("PREFS_SURVEY_PARTICIPATION_PARKING", true);
                } catch (ClassCastException ignored) {}
            }
            if (r) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // The search runs on its own single thread with the fix's coordinates.
                executor = Executors.newSingleThreadExecutor();
                executor.execute(new NearbyPoiSearch(this, latitude, longitude));
            } else if (speed > 20.1168f) {
                recentLocations.clear();
            }
        }

        // Stored only after filtering, so the checks above compare against the previous fix; the
        // broadcast carries event 18 and another copy, so receivers never hold the service's own
        // object.
        this.lastLocation = new Location(location);
        final Intent resultIntent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service")
                .setPackage(getPackageName())
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 18)
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_location", new Location(this.lastLocation));
        // Broadcast the location locally
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
