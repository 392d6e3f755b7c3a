/*
 * Opens the street view screen for a position, preferring a valid report location on the fragment
 * over the one given at construction. That position is wrapped in a freshly built GeoPlace,
 * pinpoint is set true, street view info is attached when the fragment has it, and the intent is
 * launched through the fragment's viaLauncher.
 */
package app.ui2;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.StreetViewActivity;

public final class StreetViewLinkSpan extends ClickableSpan {

    public final InfocardFragment fragment;
    public final LatLon location;

    public StreetViewLinkSpan(InfocardFragment fragment, LatLon latLon) {
        this.fragment = fragment;
        location = latLon;
    }

    @Override
    public final void onClick(View view) {
        // Checked at click time, so a report location set after the span was created still
        // overrides the stored one.
        LatLon effectiveLocation = fragment.reportLatLon != null && fragment.reportLatLon.valid ?
            fragment.reportLatLon : location;
        GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.latLon = effectiveLocation;
        Intent intent = new Intent(view.getContext(), StreetViewActivity.class)
            .putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.geoPlace", builder.build())
            .putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.pinpoint", true);
        if (fragment.streetViewInfo != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.info", fragment.streetViewInfo);
        } /* eof if */
        fragment.viaLauncher.launch(intent);
    }
}
