package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.route.Placemark;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;

/**
 * A {@link android.text.style.ClickableSpan} implementation for the place info panel on the map.
 * <p>
 * After the click occurs the app runs a map shapes query in vicinity
 * of a place and hides the street view image once the query is started.
 */
public final class ShapesLinkSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public ShapesLinkSpan(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View widget) {
        boolean visibilityChanged = false;
        InfocardFragment fragment = this.fragment;
        Placemark placemark = fragment.placemark;
        GeoPlace place;
        // The place is resolved the same way as in PoiLinkSpan: the placemark first, then the
        // selected place.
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
        try {
            // The short-circuit skips the query when there is no place. The street view image is
            // hidden only when the service reports the query was enqueued.
            visibilityChanged = place != null
                    && MapShapesJobIntentService.enqueueRestrictionsQuery(widget.getContext(), place.latLon);
        } catch (NumberFormatException ignored) {}
        if (visibilityChanged) {
            fragment.streetViewImage.setVisibility(View.GONE);
        }
    }
}
