/*
 * Keeps a bound service in the foreground with an ongoing notification that reopens the main
 * screen, and removes an overlay window view when it stops. Both onCreate and onStartCommand try
 * to enter the foreground. Once that succeeds, the foregroundStarted flag turns repeat attempts
 * into no-ops, and it lets onDestroy leave the foreground only if the service had entered it. The
 * overlay view, its context and its layout params are public fields that this class never assigns
 * a view to; it only clears them.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.content.ContextCompat;

import app.broadcast.ServiceResultReceiver;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.InvalidForegroundServiceTypeException;
import android.app.MissingForegroundServiceTypeException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;


import app.location.service.PlatformAudioHelper;
import app.location.service.RouteUpdateBinder;

import app.map.util.GpsUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A bound {@link Service} that runs in the foreground with an ongoing notification
 * and removes its overlay view when destroyed.
 */
public class RouteUpdateService extends Service {

    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Set only after startForeground returns without throwing; it stays false when the permission
     * is missing or the start is refused.
     */
    public boolean foregroundStarted = false;

    public View overlayView;
    public Context overlayContext = null;
    public WindowManager.LayoutParams overlayParams;

    /**
     * updateReceiver and receiver hold the same instance, so unregistering one in onDestroy covers
     * both names.
     */
    public final ServiceResultReceiver updateReceiver;
    // The foreground notification's id, and the receiver under the name the main screen uses.
    public static final int notificationId = 1337;
    public final ServiceResultReceiver receiver;

    public RouteUpdateService() {
        ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(this, 24);
        updateReceiver = serviceResultReceiver;
        receiver = serviceResultReceiver;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind returns a new RouteUpdateBinder wrapping this service.
        RouteUpdateBinder binder = new RouteUpdateBinder(this);
        return binder;
    }

    @Override
    public final void onCreate() {
        startForegroundNotification();
    }

    @Override
    public final void onDestroy() {
        // Unregisters the receiver, leaves the foreground and removes the notification, then
        // removes the overlay before calling super.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        removeOverlayView();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int defaultFlags, int startId) {
        // Every start retries entering the foreground, then returns Service's default start mode.
        startForegroundNotification();
        return super.onStartCommand(intent, defaultFlags, startId);
    }

    public final void startForegroundNotification() {
        // Returns early while the app is in the background; the next start command tries again.
        if (!Application.isInForeground() || foregroundStarted) return;

        // Notification channels exist from API 26; this one has no sound, no vibration and no
        // badge.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = PlatformAudioHelper.createNotificationChannel(getString(2132017399));
            channel.setDescription(getString(2132017398));
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                PlatformAudioHelper.getNotificationChannel(manager);
            }
        }

        // Tapping the notification launches MainActivity the same way the launcher does.
        Intent intent = new Intent(this, MainActivity.class)
                .setAction("android.intent.action.MAIN")
                .addCategory("android.intent.category.LAUNCHER")
                .addFlags(268435456);

        Float localFloat = GpsUtils.savedZoom;
        int flags = 201326592;
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, flags);
        CharSequence text = getString(2132017408);
        String appVersion = GpsUtils.getAppVersion(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.albetia.smarttruckroute4.au.2");
        builder.setContentTitle(text);
        builder.setContentText("v" + appVersion);
        builder.setContentIntent(pi);
        builder.setSmallIcon(2131820548);
        builder.setPriority(0);
        builder.setShowWhen(false);
        builder.setOngoing(true);
        Notification notification = builder.build();

        // From API 29 the service enters the foreground with the location type, and only when fine
        // location permission is granted. Without that permission it does not enter the foreground
        // and foregroundStarted stays false.
        if (Build.VERSION.SDK_INT >= 29) {
            String permission = "android.permission.ACCESS_FINE_LOCATION";
            int permissionStatus = ContextCompat.checkSelfPermission(this, permission);

            if (permissionStatus == 0) {
                try {
                    // The try blocks are nested by API level so each catches only exceptions that
                    // exist on that level: ForegroundServiceStartNotAllowedException from 31 and
                    // the service-type exceptions from 34. Each failure is logged and leaves the
                    // flag false, so a later start can retry.
                    if (Build.VERSION.SDK_INT >= 31) {
                        try {
                            if (Build.VERSION.SDK_INT >= 34) {
                                try {
                                    startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                                    foregroundStarted = true;
                                } catch (InvalidForegroundServiceTypeException | MissingForegroundServiceTypeException | SecurityException exceptions) {
                                    GpsUtils.logDebug("Exception: " + exceptions.getMessage());
                                }
                            } else {
                                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                                foregroundStarted = true;
                            }
                        } catch (ForegroundServiceStartNotAllowedException exception) {
                            String message = exception.getMessage();
                            GpsUtils.logDebug("ForegroundServiceStartNotAllowedException: " + message);
                        }
                    } else {
                        startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                        foregroundStarted = true;
                    }
                } catch (IllegalArgumentException exception) {
                    GpsUtils.logDebug("IllegalArgumentException: " + exception.getMessage());
                }
            }
        } else {
            // Below API 29 no service type is passed and no permission is checked.
            int id = 1337;
            startForeground(id, notification);
            foregroundStarted = true;
        }
    }

    /**
     * What is left to stop once the receiver is gone: the overlay.
     */
    public final void stopUpdates() {
        removeOverlayView();
    }

    /**
     * Removes overlayView from its WindowManager and clears it, creating the overlay context the
     * first time it is needed. If no context or WindowManager can be obtained, it returns before
     * clearing overlayParams, leaving both the view and the params in place.
     */
    public final void removeOverlayView() {
        if (overlayView != null) {
            if (overlayContext == null) {
                Context context = GpsUtils.createOverlayContext(this);
                overlayContext = context;
            }

            Class clazz = WindowManager.class;

            if (overlayContext == null) {
                return;
            }

            WindowManager windowManager = (WindowManager) overlayContext.getSystemService(clazz);
            if (windowManager == null) return;
            View view = overlayView;
            windowManager.removeView(view);
            overlayView = null;
        }
        overlayParams = null;
    }
}
