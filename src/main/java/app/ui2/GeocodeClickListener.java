/*
 * Handles a click on an itinerary row whose text is a coordinate pair. It looks up the row's place
 * in the adapter and picks the place's name or address as text. It matches that text against the
 * coordinate pattern and starts a geocode lookup in the background for the parsed latitude and
 * longitude. Rows with any other text are ignored.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Objects;

import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import app.route.RouteRepository;
import ui.ItineraryFragment;

public final class GeocodeClickListener extends BaseClickListener {
    public final ItineraryAdapter adapter;

    public GeocodeClickListener(final ItineraryAdapter adapter, final PlaceViewHolder2 placeViewHolder2) {
        super(placeViewHolder2);
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the row has no current
        // position, and such clicks are dropped.
        final int adapterPosition = ((PlaceViewHolder2)super.holder).getAdapterPosition();
        if (adapterPosition != -1) {
            final GeoPlace geoPlace = (GeoPlace)this.adapter.items.get(adapterPosition);
            if (geoPlace != null) {
                // The name is preferred, and the address is used only when TextUtils.isEmpty finds
                // the name null or empty.
                final String name = geoPlace.getName(true);
                String s;
                if (TextUtils.isEmpty(name)) {
                    s = geoPlace.getAddress();
                } else {
                    s = name;
                }
                // Only places whose text is a coordinate pair are looked up
                final Matcher matcher = ItineraryFragment.COORDINATE_PATTERN.matcher(s);
                if (matcher.matches()) {
                    // Group 1 is read as the latitude and group 2 as the longitude. requireNonNull
                    // throws if a group took no part in the match, and parseDouble throws on text
                    // that is not a number.
                    final String latitudeText = matcher.group(1);
                    Objects.requireNonNull(latitudeText);
                    final double latitude = Double.parseDouble(latitudeText);
                    final String longitudeText = matcher.group(2);
                    Objects.requireNonNull(longitudeText);
                    final double longitude = Double.parseDouble(longitudeText);
                    // Each click creates a new single-thread executor and hands the lookup to it,
                    // so the click handler returns without waiting for the result.
                    Executors.newSingleThreadExecutor().execute(new GeocodeTask(this, geoPlace, latitude, longitude, RouteRepository.getInstance().getHashedSerial("ttt"), 0));
                }
            }
        }
    }
}
