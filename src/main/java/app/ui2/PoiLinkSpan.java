package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.route.Placemark;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

/**
 * A {@link ClickableSpan} implementation for the place info panel on the map.
 * <p>
 * After the click occurs the app runs a POI query in a circle around the place.
 */
public final class PoiLinkSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public PoiLinkSpan(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View widget) {
        InfocardFragment fragment = this.fragment;
        // A selected placemark takes precedence over the selected place. A placemark without a
        // GeoPlace gets a minimal place built only from its coordinates.
        Placemark placemark = fragment.placemark;
        GeoPlace place;
        if (placemark != null) {
            place = placemark.geoPlace;
            if (place == null) {
                GeoPlace.Builder builder = new GeoPlace.Builder(0);
                builder.latLon = placemark.latLon;
                place = builder.build();
            }
        } else {
            place = fragment.geoPlace;
        }
        // With neither a placemark nor a place there is nothing to search around, and the click
        // does nothing.
        if (place != null) {
            try {
                float radius = Double.valueOf(48280.2).floatValue();
                PoiJobIntentService.startUpdateAndMarkPoisInCircle(widget.getContext(), place.latLon, radius);
            } catch (NumberFormatException ignored) {}
        }
    }
}
