/*
 * Turns a click on a recent-places row into an itinerary for the editor. The click reads the JSON
 * stored in the cursor row at the holder's position and rebuilds a list of GeoPlace objects, with
 * the start first. The start falls back to a "Your location" place built from the last known
 * location. The list and the row's name then go to the owning fragment's listener, which must be
 * an ItinerariesActivity. Both a JSON object with start and destinations and a plain array of
 * destinations are read.
 */
package app.ui2;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Row of the recent places list; clicking it opens the stored itinerary, starting from the
 * current location when the stored start has no valid position.
 */
public final class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Title view, filled by PlaceListAdapter.
     */
    public final TextView titleText;
    /**
     * Drag-handle image; PlaceListAdapter attaches a PlaceClickListener to it on each bind.
     */
    public final ImageView icon;
    public final RecentPlacesFragment owner;

    public PlaceViewHolder(RecentPlacesFragment owner, View itemView) {
        super(itemView);
        this.owner = owner;

        View v = itemView.findViewById(R.id.route_button_panel);
        // Only the button panel opens the itinerary; the drag handle gets its own listener from
        // the adapter.
        v.setOnClickListener(this);

        final ImageView close = itemView.findViewById(R.id.route_close_button);
        // SRC_IN tinting keeps the drawable's alpha shape but replaces its colors with the given
        // color.
        close.setImageDrawable(GpsUtils.getTintedDrawable(itemView.getContext(),
                2131231490, ContextCompat.getColor(itemView.getContext(), 2131099761),
                PorterDuff.Mode.SRC_IN));

        this.titleText = itemView.findViewById(R.id.route_text);

        this.icon = itemView.findViewById(R.id.route_drag_handle);
        // The edit button is hidden for every row of this list.
        itemView.findViewById(R.id.route_edit_button).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {

        int position = this.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {

            Selectable caster = owner.listener;
            // The name is looked up even when the cursor checks below fail, and in that case the
            // editor is opened with a null destination list.
            String itineraryName = RecentPlacesFragment.getDataAt(this.owner, position);
            final Cursor cursor = owner.cursor;
            ArrayList<GeoPlace> destinations = null;
            // A null cursor, an out-of-range position or a failed move leaves destinations null; a
            // row that parses to nothing leaves it empty instead.
            if (cursor != null && position >= 0 && position < cursor.getCount()) {

                if (cursor.moveToPosition(position)) {

                    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks
                    // _idata1, and that exception is not caught here.
                    String trip = cursor.getString(cursor.getColumnIndexOrThrow("_idata1"));
                    destinations = new ArrayList<>();
                    try {
                        LatLon startLatLon;
                        // Uses the last known location, or the no-argument LatLon when there is
                        // none; either one becomes the fallback start.
                        Location loc = Application.getLastLocation();
                        if (loc == null) {
                            startLatLon = new LatLon();
                        } else {
                            startLatLon = new LatLon(loc.getLatitude(), loc.getLongitude());
                        }
                        // nextValue returns the first JSON value, so the two formats are told
                        // apart by its type; any other value type adds nothing to the list.
                        final Object obj = new JSONTokener(trip).nextValue();
                        if (obj instanceof JSONObject) {
                            JSONObject jsonItinerary = (JSONObject) obj;

                            JSONArray jsonDestinations = jsonItinerary.optJSONArray("destinations");
                            // An object without a destinations array yields an empty list, with no
                            // start either.
                            if (jsonDestinations != null) {

                                JSONObject jsonStartNode = jsonItinerary.optJSONObject("start");
                                if (jsonStartNode == null) {

                                    GeoPlace.Builder startNode = new GeoPlace.Builder(0);
                                    startNode.latLon = startLatLon;
                                    startNode.id = "!@YOUR_LOCATION@!";
                                    startNode.name = "Your location";

                                    destinations.add(startNode.build());
                                } else {

                                    GeoPlace startNode = new GeoPlace.Builder(jsonStartNode).build();
                                    // A stored start without a valid position is replaced by a
                                    // "Your location" place.
                                    if (!startNode.latLon.valid) {

                                        LatLon startNodeLatLon = startNode.secondaryLatLon;

                                        GeoPlace.Builder startNode1 = new GeoPlace.Builder(0);
                                        // Prefers the current location if it is valid, then the
                                        // stored secondary position if present and valid, and
                                        // otherwise the current location anyway. For example, with
                                        // no valid current fix but a valid secondaryLatLon, the
                                        // secondary position is used.
                                        startNode1.latLon = (startLatLon.valid ? startLatLon : (startNodeLatLon == null || !startNodeLatLon.valid ? startLatLon : startNodeLatLon));
                                        startNode1.id = "!@YOUR_LOCATION@!";
                                        startNode1.name = "Your location";

                                        destinations.add(startNode1.build());
                                    } else {
                                        destinations.add(startNode);
                                    }
                                }
                                // Destinations keep their stored order after the start.
                                // getJSONObject throws on a non-object entry, which ends the loop
                                // and keeps the entries added before it.
                                for (int i = 0; i < jsonDestinations.length(); i++) {

                                    destinations.add(new GeoPlace.Builder(jsonDestinations.getJSONObject(i)).build());
                                }
                            }
                        } else if (obj instanceof JSONArray) { // older format: a plain array of destinations

                            // The array format always starts from the current location.
                            GeoPlace.Builder destination1 = new GeoPlace.Builder(0);
                            destination1.latLon = startLatLon;
                            destination1.id = "!@YOUR_LOCATION@!";
                            destination1.name = "Your location";

                            destinations.add(destination1.build());

                            JSONArray jsonDestinations = (JSONArray) obj;
                            for (int i = 0; i < jsonDestinations.length(); i++) {

                                destinations.add(new GeoPlace.Builder(jsonDestinations.getJSONObject(i)).build());
                            }
                        }
                    } catch (JSONException je) {
                        // keep the places parsed so far
                    }
                }
            }
            ((ItinerariesActivity) caster).showItineraryEditor(itineraryName, destinations);
        }
    }
}
