/*
 * Touch listener that drags a floating overlay window and remembers where it was dropped. Kind 0
 * serves the location service's ELD overlay and any other kind serves the route service's action
 * panel; the service passed in must be of the matching class, or the cast fails. In each gesture,
 * action 0 records where the window and the finger started, action 2 moves the window by the
 * finger's offset, and action 1 saves the final position.
 */
package app.location.service;

import android.app.Service;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

import app.settings.SettingsPrefs;

public final class OverlayDragListener implements View.OnTouchListener {
    public final int kind;
    public final Service service;
    /**
     * The window position and raw screen touch point when the gesture began; each move reuses
     * them.
     */
    public int startX;
    public int startY;
    public float touchStartX;
    public float touchStartY;
    public final WindowManager windowManager;

    public OverlayDragListener(Service service, WindowManager windowManager, int i) {
        this.kind = i;
        this.service = service;
        this.windowManager = windowManager;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                // The view's context, not the service, is used for saving.
                Context context = view.getContext();
                LocationUpdateService locationUpdateService = (LocationUpdateService) this.service;
                WindowManager.LayoutParams layoutParams = locationUpdateService.overlayLayoutParams;
                if (layoutParams == null) {
                    // With no layout parameters yet, the event is not consumed.
                    return false;
                }
                int action = motionEvent.getAction();
                if (action == 0) {
                    WindowManager.LayoutParams layoutParams2 = locationUpdateService.overlayLayoutParams;
                    this.startX = layoutParams2.x;
                    this.startY = layoutParams2.y;
                    // Raw coordinates are screen based, so they stay stable while the window
                    // itself moves.
                    this.touchStartX = motionEvent.getRawX();
                    this.touchStartY = motionEvent.getRawY();
                    break;
                } else if (action == 1) {
                    WindowManager.LayoutParams layoutParams3 = locationUpdateService.overlayLayoutParams;
                    // Saved under ELD_OVERLAY_KEY, which OverlayBinder reads to restore the
                    // window.
                    SettingsPrefs.setStoredPoint(context, layoutParams3.x, layoutParams3.y, "ELD_OVERLAY_KEY");
                    break;
                } else if (action != 2) {
                    // Other actions are left to the view.
                    return false;
                } else {
                    // Example: window x of 100, touch down at raw x 500 and now at 540 gives x
                    // 140; any fractional offset is truncated.
                    locationUpdateService.overlayLayoutParams.x = this.startX + ((int) (motionEvent.getRawX() - this.touchStartX));
                    locationUpdateService.overlayLayoutParams.y = this.startY + ((int) (motionEvent.getRawY() - this.touchStartY));
                    if (locationUpdateService.overlayView != null) {
                        this.windowManager.updateViewLayout(locationUpdateService.overlayView, locationUpdateService.overlayLayoutParams);
                        break;
                    } else {
                        // If the overlay view is gone, the new position is stored in the
                        // parameters but not applied, and the event is not consumed.
                        return false;
                    }
                }
            default:
                Context context2 = view.getContext();
                RouteUpdateService routeUpdateService = (RouteUpdateService) this.service;
                WindowManager.LayoutParams layoutParams4 = routeUpdateService.overlayParams;
                if (layoutParams4 == null) {
                    return false;
                }
                int action2 = motionEvent.getAction();
                if (action2 == 0) {
                    WindowManager.LayoutParams layoutParams5 = routeUpdateService.overlayParams;
                    this.startX = layoutParams5.x;
                    this.startY = layoutParams5.y;
                    this.touchStartX = motionEvent.getRawX();
                    this.touchStartY = motionEvent.getRawY();
                    break;
                } else if (action2 == 1) {
                    WindowManager.LayoutParams layoutParams6 = routeUpdateService.overlayParams;
                    // Saved under ACTION_PANEL_OVERLAY_KEY, apart from the ELD overlay position.
                    SettingsPrefs.setStoredPoint(context2, layoutParams6.x, layoutParams6.y, "ACTION_PANEL_OVERLAY_KEY");
                    break;
                } else if (action2 != 2) {
                    return false;
                } else {
                    routeUpdateService.overlayParams.x = this.startX + ((int) (motionEvent.getRawX() - this.touchStartX));
                    routeUpdateService.overlayParams.y = this.startY + ((int) (motionEvent.getRawY() - this.touchStartY));
                    this.windowManager.updateViewLayout(routeUpdateService.overlayView, routeUpdateService.overlayParams);
                    break;
                }
        }
        // Handled down, move and up events are consumed.
        return true;
    }
}
