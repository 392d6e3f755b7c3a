/*
 * Lets the user review entrances for a route's stops. onCreate reads the route, the vehicle and
 * the per-place entrance lists from the arguments. It builds one highlighted EntranceItem per via
 * point and one unhighlighted item for the destination, in route order; places without a matching
 * entrance list are left out. onCreateView shows the items in a vertical list through
 * EntranceAdapter. resolveEntrance turns a route point into a copy that carries the coordinate of
 * the entrance type chosen for it.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class RouteEntrancesFragment extends Fragment {
    public Route route;
    public Vehicle vehicle;
    /**
     * Filled once in onCreate and read by resolveEntrance; stays empty when the arguments are
     * missing or incomplete.
     */
    public final ArrayList<EntranceItem> entrances = new ArrayList<>();

    /**
     * Linear search for the first entrance list whose place equals geoPlace; returns null when
     * none matches.
     */
    public static EntranceItem findEntrance(final ArrayList geoPlacesEntrances, final GeoPlace geoPlace, final boolean highlight) {
        final int entranceCount = geoPlacesEntrances.size();
        for (int i = 0; i < entranceCount; i++) {
            final GeoPlaceEntrances routeEntrances = (GeoPlaceEntrances) geoPlacesEntrances.get(i);
            if (geoPlace.equals(routeEntrances.geoPlace)) {
                final EntranceItem entrance = new EntranceItem();
                entrance.entrances = routeEntrances;
                entrance.highlighted = highlight;
                entrance.title = routeEntrances.geoPlace.displayName();
                entrance.subtitle = entrance.entrances.geoPlace.formatLabel(false);
                // When both the display name and the label are empty, the fallback name becomes
                // the title so the row is not blank.
                if (TextUtils.isEmpty(entrance.title) && TextUtils.isEmpty(entrance.subtitle)) {
                    entrance.title = entrance.entrances.geoPlace.fallbackName();
                }

                // Coordinates and categories are read at the same index, so the two lists must
                // have the same length and order.
                final int categoryCount = entrance.entrances.entrances.size();
                // With one entrance its category is taken directly; with several, the category
                // whose coordinate equals the place's entranceLocation is taken, so locations [A,
                // B] with categories [car, truck] and entranceLocation B give truck; otherwise
                // entranceType keeps the EntranceItem default.
                if (categoryCount == 1) {
                    entrance.entranceType = (String) entrance.entrances.categories.get(0);
                } else if (entrance.entrances.geoPlace.entranceLocation != null) {
                    for (int j = 0; j < categoryCount; j++) {
                        final LatLon location = (LatLon) entrance.entrances.entrances.get(j);
                        if (location.equals(entrance.entrances.geoPlace.entranceLocation)) {
                            entrance.entranceType = (String) entrance.entrances.categories.get(j);
                            break;
                        }
                    }
                }

                return entrance;
            }
        }

        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments, or with any of the three values missing, the entrance list stays
        // empty.
        if (args == null)
            return;

        route = (Route) GpsUtils.getParcelableFromBundle(args, "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route", Route.class);
        vehicle = (Vehicle) GpsUtils.getParcelableFromBundle(args, "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle", Vehicle.class);
        final ArrayList routeEntrances = GpsUtils.getParcelableListFromBundle(args, "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances", GeoPlaceEntrances.class);

        if (route == null || vehicle == null || routeEntrances == null)
            return;

        final Iterator iterator = route.via.iterator();
        while (iterator.hasNext()) {
            final GeoPlace geoPlace = (GeoPlace) iterator.next();
            final EntranceItem entrance = findEntrance(routeEntrances, geoPlace, true);
            if (entrance != null) {
                entrances.add(entrance);
            }
        }

        // The destination is added last and unhighlighted, so it follows the via points in the
        // list.
        final EntranceItem entrance = findEntrance(routeEntrances, route.end, false);
        if (entrance != null) {
            entrances.add(entrance);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_route_entrances, container, false);

        final Context context = rootView.getContext();
        final Resources resources = context.getResources();
        final int dividerHeight = resources.getDimensionPixelOffset(R.dimen.fragment_route_entrances_item_divider);

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.entrances_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The same divider size is used above the first row and below every row.
        recyclerView.addItemDecoration(new OffsetDecoration(dividerHeight, dividerHeight, 0));
        recyclerView.setAdapter(new EntranceAdapter(this, context));

        return rootView;
    }

    /**
     * Returns a copy of point whose entranceLocation is the coordinate paired with the chosen
     * entranceType, or point itself when no item or category matches.
     */
    public GeoPlace resolveEntrance(final GeoPlace point) {
        final ArrayList entrances = this.entrances;
        for (final Object geoPlaceEntrance: entrances) {
            final EntranceItem entrance = (EntranceItem) geoPlaceEntrance;
            if (point.equals(entrance.entrances.geoPlace)) {
                for (int j = 0; j < entrance.entrances.entrances.size(); j++) {
                    final String mode = (String) entrance.entrances.categories.get(j);
                    if (entrance.entranceType.equals(mode)) {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(point);
                        builder.entranceLocation = (LatLon) entrance.entrances.entrances.get(j);
                        return builder.build();
                    }
                }
            }
        }

        return point;
    }
}
