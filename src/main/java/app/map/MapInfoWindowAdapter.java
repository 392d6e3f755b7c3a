/*
 * Supplies a custom info window for map markers by inflating one layout from the activity behind
 * the fragment's listener. The contents callback always returns null.
 */
package app.map;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.albetia.smarttruckroute4.MainActivity;

public final class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final TruckMapFragment controller;

    public MapInfoWindowAdapter(TruckMapFragment controller) {
        this.controller = controller;
    }

    @Override
    public final View getInfoContents(Marker marker) {
        // getClass is called only so that a missing listener throws NullPointerException.
        controller.listener.getClass();
        return null;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        Activity activity = (MainActivity) controller.listener;

        activity.getClass();

        try {
            LinearLayout bubble = new LinearLayout(activity);
            // The throwaway LinearLayout only supplies layout parameters. With attachToRoot false,
            // the view is returned unattached.
            View contents = activity.getLayoutInflater().inflate(2131624016, bubble, false);

            return contents;
        } catch (Resources.NotFoundException ignored) {
            // Without the layout no custom info window is shown.
        }

        return null;
    }
}
