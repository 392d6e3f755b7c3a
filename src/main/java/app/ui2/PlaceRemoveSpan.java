/*
 * When tapped, this span asks MainActivity to route from the infocard's place and closes the
 * infocard if the activity reports success. It uses the fragment's GeoPlace when there is one, or
 * otherwise builds a GeoPlace from the placemark's position. If both are null, the tap does
 * nothing.
 */
package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;

public final class PlaceRemoveSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public PlaceRemoveSpan(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.geoPlace != null) {
            // The listener is cast to MainActivity, so this span assumes the infocard's listener
            // is that activity.
            if (((MainActivity) fragment.listener).routeFromPlace(fragment.geoPlace)) {
                // Both request codes are cleared only when routing succeeded. On failure the
                // infocard stays open with its state unchanged.
                fragment.requestCode = null;
                fragment.requestCodeHistory = null;
                ((MainActivity) fragment.listener).closeInfocard();
            }
        } else if (fragment.placemark != null) {
            // The built place carries only the placemark's position. No other field is set here.
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.position = fragment.placemark.position;
            if (((MainActivity) fragment.listener).routeFromPlace(builder.build())) {
                fragment.requestCode = null;
                fragment.requestCodeHistory = null;
                ((MainActivity) fragment.listener).closeInfocard();
            }
        }
    }
}
