/*
 * Binder handed to clients of the location service to show or hide the floating ELD overlay and to
 * request location updates. Showing the overlay builds it once, puts it at its stored position,
 * wires its listeners and restarts the service's ELD timers, so the display and the driving-time
 * reminder count from the same start time. Hiding delegates to the service's removeOverlay.
 */
package app.location.service;

import android.content.Context;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.map.DelayedUpdate;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;

public final class OverlayBinder extends Binder {
    public final LocationUpdateService service;

    public OverlayBinder(LocationUpdateService service) {
        this.service = service;
    }

    public final void setOverlayVisible(boolean z) {
        WindowManager windowManager;
        LocationUpdateService locationUpdateService = this.service;
        if (!z) {
            boolean z2 = LocationUpdateService.isRunning;
            locationUpdateService.removeOverlay();
            return;
        }
        // Already shown: only the colours are refreshed, and the timers keep running.
        if (locationUpdateService.overlayView != null) {
            locationUpdateService.applyEldColors(locationUpdateService);
            return;
        }
        if (locationUpdateService.overlayContext == null) {
            // The overlay context is created once and reused; without it or its WindowManager
            // nothing is shown.
            locationUpdateService.overlayContext = GpsUtils.createOverlayContext(locationUpdateService);
        }
        Context context2 = locationUpdateService.overlayContext;
        if (context2 == null || (windowManager = context2.getSystemService(WindowManager.class)) == null) {
            return;
        }
        // The TableRow only supplies layout parameters; the inflated view is not attached to it.
        locationUpdateService.overlayView = LayoutInflater.from(locationUpdateService.overlayContext).inflate(R.layout.eld_overlay, new TableRow(locationUpdateService.overlayContext), false);
        Float displayScale = GpsUtils.savedZoom;
        int i = Build.VERSION.SDK_INT >= 26 ? 2038 : 2003;
        // Wrap-content size, with a window type chosen by whether the SDK level is at least 26.
        locationUpdateService.overlayLayoutParams = new WindowManager.LayoutParams(-2, -2, i, 8, -3);
        Point storedPoint = SettingsPrefs.getStoredPoint(locationUpdateService.overlayContext, "ELD_OVERLAY_KEY");
        // A stored coordinate of -1 means there is no saved position, so the window keeps its
        // default placement.
        if (storedPoint.x != -1 && storedPoint.y != -1) {
            locationUpdateService.overlayLayoutParams.x = storedPoint.x;
            locationUpdateService.overlayLayoutParams.y = storedPoint.y;
        }
        windowManager.addView(locationUpdateService.overlayView, locationUpdateService.overlayLayoutParams);
        locationUpdateService.applyEldColors(locationUpdateService.overlayContext);
        TableRow tableRow = (TableRow) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_detail);
        tableRow.setBackground(locationUpdateService.eldBackground1);
        // Dragging the detail row moves the window; kind 0 saves the position under
        // ELD_OVERLAY_KEY.
        tableRow.setOnTouchListener(new OverlayDragListener(locationUpdateService, windowManager, 0));
        ImageView imageView = (ImageView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_close);
        imageView.setBackground(locationUpdateService.eldBackground2);
        // The close image and the first four labels share one click listener type, told apart by
        // kinds 0 to 4; the fifth label only gets a background.
        imageView.setOnClickListener(new RouteSwitchClickListener(locationUpdateService, 0));
        // eldLabelViews needs at least five slots.
        TextView[] textViewArr = locationUpdateService.eldLabelViews;
        textViewArr[0] = (TextView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_label_1);
        locationUpdateService.eldLabelViews[1] = (TextView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_label_2);
        locationUpdateService.eldLabelViews[2] = (TextView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_label_3);
        locationUpdateService.eldLabelViews[3] = (TextView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_label_4);
        locationUpdateService.eldLabelViews[4] = (TextView) locationUpdateService.overlayView.findViewById(R.id.eld_overlay_label_5);
        locationUpdateService.eldLabelViews[4].setBackground(locationUpdateService.eldBackground3);
        locationUpdateService.eldLabelViews[0].setOnClickListener(new RouteSwitchClickListener(locationUpdateService, 1));
        locationUpdateService.eldLabelViews[1].setOnClickListener(new RouteSwitchClickListener(locationUpdateService, 2));
        locationUpdateService.eldLabelViews[2].setOnClickListener(new RouteSwitchClickListener(locationUpdateService, 3));
        locationUpdateService.eldLabelViews[3].setOnClickListener(new RouteSwitchClickListener(locationUpdateService, 4));
        Handler handler = locationUpdateService.handler;
        DelayedUpdate delayedUpdate = locationUpdateService.recentLocationRunnable;
        // Removing pending runs first keeps a reopened overlay from scheduling each timer twice.
        handler.removeCallbacks(delayedUpdate);
        ElapsedTimeReminder elapsedTimeReminder = locationUpdateService.tripStatsRunnable;
        handler.removeCallbacks(elapsedTimeReminder);
        int eldStatus = SettingsPrefs.getEldStatus(locationUpdateService.overlayContext);
        // Status 2 restarts the clock now and saves the time; other statuses resume from the saved
        // ELD_STATUS_TIME, or from now if none was saved.
        if (eldStatus == 2) {
            long currentTimeMillis = System.currentTimeMillis();
            delayedUpdate.startTime = currentTimeMillis;
            SettingsPrefs.setEldStatusTime(locationUpdateService.overlayContext, currentTimeMillis);
        } else {
            delayedUpdate.startTime = GpsUtils.getAppPreferences(locationUpdateService.overlayContext).getLong("ELD_STATUS_TIME", System.currentTimeMillis());
        }
        // The reminder counts from the same start, so its first announcement falls a full 60
        // minutes after it.
        elapsedTimeReminder.lastSpokenAt = delayedUpdate.startTime;
        handler.post(delayedUpdate);
        handler.post(elapsedTimeReminder);
        // Records the start time and status, passing null for the two other arguments.
        TripStatsJobIntentService.enqueueInsertEld(locationUpdateService.overlayContext, null, null, delayedUpdate.startTime, eldStatus);
        // retryRunnable is posted after both timers.
        handler.post(locationUpdateService.retryRunnable);
    }

    public final void requestImmediateLocation() {
        boolean z = LocationUpdateService.isRunning;
        // Asks the service for updates with both intervals and the minimum distance set to zero.
        this.service.configureUpdates(0L, 0L, 0.0f);
    }
}
