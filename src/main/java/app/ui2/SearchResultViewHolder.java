/*
 * Holds one search suggestion row and turns taps on it into results for SearchActivity. If the row
 * holds two places with valid coordinates, a tap saves both as recent places and returns them as a
 * from/to pair. Otherwise a tap returns the row's single valid place and finishes the activity. A
 * long press instead rewrites the search box as "from A to B" or "from A to " so the user can
 * finish a route query. Both handlers find the row in the activity's suggestionAdapter by adapter
 * position, and a null callback turns off the matching gesture.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.map.util.GpsUtils;
import androidx.core.util.Pair;

import java.util.ArrayList;

public final class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final SearchResultCallback clickHandler;
    public final SearchResultCallback longClickHandler;
    public final ImageView fromIcon;
    public final ImageView toIcon;
    public final ImageView swapIcon;
    public final TextView labelView;

    public SearchResultViewHolder(final View itemView, SearchResultCallback clickHandler, SearchResultCallback longClickHandler) {
        super(itemView);
        this.clickHandler = clickHandler;
        this.longClickHandler = longClickHandler;
        // Listeners are set on this one child view, so only taps on it reach onClick and
        // onLongClick.
        View icon = itemView.findViewById(2131427503);
        icon.setOnClickListener(this);
        icon.setOnLongClickListener(this);
        fromIcon = itemView.findViewById(R.id.icon_from);
        toIcon = itemView.findViewById(R.id.icon_to);
        swapIcon = itemView.findViewById(R.id.icon_swap);
        labelView = itemView.findViewById(R.id.label);
    }

    @Override
    public void onClick(View view) {
        SearchResultCallback callback = clickHandler;
        if (callback != null) {
            // getAdapterPosition returns NO_POSITION (-1) while a layout is pending; the range
            // check below then yields no pair.
            int adapterPosition = getAdapterPosition();
            SearchActivity activity = callback.activity;
            PlaceListAdapter2 results = activity.suggestionAdapter;
            ArrayList pairs = results.filteredPlaces;
            Pair pair;
            if (pairs != null && adapterPosition >= 0 && adapterPosition < pairs.size()) {
                pair = (Pair) results.filteredPlaces.get(adapterPosition);
            } else {
                pair = null;
            }
            // a result holding two valid places is returned as a from/to pair
            if (pair != null) {
                Object first = pair.first;
                if (first != null) {
                    GeoPlace firstPlace = (GeoPlace) first;
                    if (firstPlace.latLon.valid) {
                        Object second = pair.second;
                        if (second != null) {
                            GeoPlace secondPlace = (GeoPlace) second;
                            if (secondPlace.latLon.valid) {
                                GpsUtils.hideKeyboard(activity, activity.searchInput);
                                GeoPlacesJobIntentService.saveRecent(activity, firstPlace, null);
                                GeoPlacesJobIntentService.saveRecent(activity, secondPlace, null);
                                // The pair goes back in a bundle under the from and to keys, and
                                // the result code -1 is RESULT_OK.
                                Intent intent = new Intent();
                                intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT",
                                        GpsUtils.createBundleFromPairs(new String[]{"com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT",
                                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT"},
                                        firstPlace, secondPlace));
                                activity.setResult(-1, intent);
                                activity.finish();
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when the row holds no complete pair or either place is invalid; getPlace
            // resolves the single place for this position, and a null or invalid place leaves the
            // activity open.
            GeoPlace place = activity.suggestionAdapter.getPlace(adapterPosition);
            if (place != null && place.latLon.valid) {
                // lastPlace is stored on the activity first, and returnPlace is then given that
                // stored value.
                activity.lastPlace = place;
                GpsUtils.hideKeyboard(activity, activity.searchInput);
                activity.returnPlace(activity.lastPlace, null);
                activity.finish();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        SearchResultCallback callback = longClickHandler;
        if (callback != null) {
            int adapterPosition = getAdapterPosition();
            SearchActivity activity = callback.activity;
            PlaceListAdapter2 results = activity.suggestionAdapter;
            ArrayList pairs = results.filteredPlaces;
            Pair pair;
            if (pairs != null && adapterPosition >= 0 && adapterPosition < pairs.size()) {
                pair = (Pair) results.filteredPlaces.get(adapterPosition);
            } else {
                pair = null;
            }
            if (pair != null) {
                Object first = pair.first;
                if (first != null) {
                    GeoPlace firstPlace = (GeoPlace) first;
                    if (firstPlace.latLon.valid) {
                        Object second = pair.second;
                        if (second != null) {
                            GeoPlace secondPlace = (GeoPlace) second;
                            if (secondPlace.latLon.valid) {
                                // The pair is written in order, first as "from" and second
                                // as "to".
                                String text = "from " + firstPlace.getLabel(true) + " to " + secondPlace.getLabel(true);
                                // The search text is replaced, not added to, so any partial query
                                // the user typed is lost.
                                activity.searchInput.setText(null);
                                activity.searchInput.append(text);
                                return true;
                            }
                        }
                    }
                }
            }
            // A single valid place becomes the start of a route query, leaving the destination for
            // the user to type.
            GeoPlace place = activity.suggestionAdapter.getPlace(adapterPosition);
            if (place != null && place.latLon.valid) {
                String text = "from " + place.getLabel(true) + " to ";
                activity.searchInput.setText(null);
                activity.searchInput.append(text);
                return true;
            }
        }
        // Returning false when nothing was written leaves the long press unconsumed.
        return false;
    }
}
