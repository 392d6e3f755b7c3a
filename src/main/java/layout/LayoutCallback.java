// One-shot layout listener: once its view has been laid out it removes itself and runs the action the kind picks.
package layout;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import app.map.TruckMapFragment;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.ElevationsActivity;

public final class LayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object owner;
    public final int kind;

    public LayoutCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 2: {
                // The map view has its size: the screen corners used for the visible bounds follow it.
                TruckMapFragment fragment = (TruckMapFragment) owner;
                fragment.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fragment.updateScreenCorners();
                return;
            }
            case 3: {
                // The saved time range is selected again; the spinner's listener then queries it.
                EldActivity activity = (EldActivity) owner;
                activity.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!activity.isFinishedOrDestroyed()) {
                    activity.rangeSpinner.setSelection(GpsUtils.getAppPreferences(activity).getInt("PREFS_ELD_HOUR_POSITION", 0));
                }
                return;
            }
            case 4: {
                // The chart page is built for the web view's laid-out size (in the page's units, less 15, as the
                // zoom buttons build it at their scale).
                ElevationsActivity activity = (ElevationsActivity) owner;
                activity.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.screenSize = new Point(activity.webView.getWidth(), activity.webView.getHeight());
                if (!activity.isFinishedOrDestroyed()) {
                    activity.buildChartPage((int) Math.floor(activity.screenSize.x / activity.density) - 15, (int) Math.floor(activity.screenSize.y / activity.density) - 15);
                }
                return;
            }
            default:
                ((View) owner).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
        }
    }
}
