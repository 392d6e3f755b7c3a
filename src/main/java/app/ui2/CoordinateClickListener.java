/*
 * Reacts to a tap on a via-list row whose text is a latitude/longitude pair by starting a
 * reverse-geocode lookup in the background. The text is the row's GeoPlace description, or its
 * position string when the description is empty. That text is matched against
 * ViaFragment.COORDINATE_PATTERN. On a match, group 1 is parsed as the latitude and group 2 as the
 * longitude, and a GeocodeTask runs on a new single-thread executor. The task is given this
 * listener, which AddressLabelTask later casts back to reach the adapter and its items.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.route.RouteRepository;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.ViaFragment;

import java.util.Objects;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public final class CoordinateClickListener extends BaseClickListener {

    public final ViaAdapter adapter;

    public CoordinateClickListener(@NonNull ViaAdapter adapter, @NonNull PoiViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(@NonNull View anchor) {
        PoiViewHolder2 holder = (PoiViewHolder2) super.holder;
        // The position is NO_POSITION while the row is being removed or rebound, and the tap is
        // then ignored.
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            final GeoPlace item = (GeoPlace) adapter.items.get(position);
            // A null item in the adapter list is skipped silently.
            if (item != null) {
                String position_description = item.getDescription(true);
                if (TextUtils.isEmpty(position_description)) {
                    position_description = item.getPositionString();
                }
                // When the text holds coordinates, resolve them on a background thread.
                Matcher matcher = ViaFragment.COORDINATE_PATTERN.matcher(position_description);
                // matches() requires the whole text to fit the pattern, so text that only contains
                // coordinates somewhere inside it does not trigger a lookup.
                if (matcher.matches()) {
                    final String latitude_match = matcher.group(1);
                    Objects.requireNonNull(latitude_match);
                    final double latitude = Double.parseDouble(latitude_match);
                    final String longitude_match = matcher.group(2);
                    Objects.requireNonNull(longitude_match);
                    final double longitude = Double.parseDouble(longitude_match);

                    // Each tap creates its own executor, so repeated taps start separate lookups.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    GeocodeTask geocodeTask = new GeocodeTask(this, item, latitude, longitude, RouteRepository.getInstance2().getHashedSerial("ttt"), 1);
                    executor.execute(geocodeTask);
                }
            }
        }
    }
}
