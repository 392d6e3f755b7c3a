/*
 * Shows search results in a RecyclerView in one of two modes. With filteredPlaces null it binds
 * single places from places, picking the from, to or swap icon from the place's location validity
 * and the favoriteId in its JSON extras. With filteredPlaces set it binds start/end pairs as a
 * two-line "from: / to:" label. setPlaces replaces the list, clears the filter and highlight
 * words, splits the new query into words and refreshes everything. Each created holder receives
 * both result callbacks.
 */
package app.ui2;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceListAdapter2 extends RecyclerView.Adapter {
    /**
     * Unfiltered results; used for counting and binding only while filteredPlaces is null.
     */
    public List places;
    /**
     * Start/end place pairs; when non-null this list replaces places as the source for both count
     * and binding.
     */
    public ArrayList filteredPlaces;
    /**
     * A one-element array holding the constructor query, used to highlight places that have no
     * valid location.
     */
    public final String[] defaultWords;
    public final StyleSpan boldItalicSpan;
    public final StyleSpan italicSpan;
    public final RelativeSizeSpan smallSizeSpan;
    public final SearchResultCallback primaryListener;
    public final SearchResultCallback secondaryListener;
    /**
     * Whitespace-split words of the last setPlaces query, highlighted in single places and in pair
     * starts.
     */
    public String[] queryWords;
    /**
     * Words highlighted in a pair's end label; setPlaces resets them to null.
     */
    public String[] highlightWords;

    public PlaceListAdapter2(final String query, final SearchResultCallback primaryListener, final SearchResultCallback secondaryListener) {
        defaultWords = new String[]{ query };
        // Spans are created once here and reused by every bound row.
        this.boldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);
        this.italicSpan = new StyleSpan(Typeface.ITALIC);
        this.smallSizeSpan = new RelativeSizeSpan(0.9f);
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing; it reads
     * places even while a filter is active.
     */
    public GeoPlace getPlace(final int position) {
        if (places != null && position >= 0 && position < places.size())
            return (GeoPlace) places.get(position);
        else
            return null;
    }

    public void setPlaces(final String queryStr, final List geoPlaces) {
        places = geoPlaces;
        filteredPlaces = null;
        if (queryStr != null) {
            // Trimming before the split stops a leading space from producing an empty first word:
            // "  main st " gives ["main", "st"].
            queryWords = queryStr.trim().split("\\s+");
        } else {
            queryWords = null;
        }
        highlightWords = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count comes from the same list that onBindViewHolder reads, so the two modes are
        // never mixed.
        if (filteredPlaces == null) {
            return (places == null)? 0 : places.size();
        } else {
            return filteredPlaces.size();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final SearchResultViewHolder holder = (SearchResultViewHolder) viewHolder;
        final StyleSpan boldItalicSpan = this.boldItalicSpan;

        if (filteredPlaces != null) {
            final Pair placePair = (Pair) filteredPlaces.get(position);
            final GeoPlace start = (GeoPlace) placePair.first;
            final GeoPlace end = (GeoPlace) placePair.second;

            // A pair missing either end returns without touching the holder, so it keeps whatever
            // it showed before.
            if (start == null || end == null)
                return;

            final String startStr = start.formatLabel(true);
            final String endStr = end.formatLabel(true);

            // All three icons are set on every bind because recycled holders keep the visibility
            // from their previous row.
            holder.fromIcon.setVisibility(View.VISIBLE);
            holder.toIcon.setVisibility(View.GONE);
            holder.swapIcon.setVisibility(View.GONE);

            final int start_len = startStr.length();
            // The start line uses queryWords while the end line uses highlightWords, so the two
            // lines can mark different terms.
            final CharSequence startOut = GpsUtils.highlightIgnoreCase(startStr, queryWords, start_len, boldItalicSpan);
            final int end_len = endStr.length();
            final CharSequence endOut = GpsUtils.highlightIgnoreCase(endStr, highlightWords, end_len, boldItalicSpan);

            final String[] FROM_TO = new String[] { "from: ", "to: " };

            final String[] fromArray = new String[1];
            fromArray[0] = FROM_TO[0];
            final int from_len = FROM_TO[0].length();
            // Passing each prefix as its own only word applies the italic and small-size spans to
            // the prefix text.
            final CharSequence fromOut = GpsUtils.highlightIgnoreCase(FROM_TO[0], fromArray, from_len, italicSpan, smallSizeSpan);

            final String[] toArray = new String[1];
            toArray[0] = FROM_TO[1];
            final int to_len = FROM_TO[1].length();
            final CharSequence toOut = GpsUtils.highlightIgnoreCase(FROM_TO[1], toArray, to_len, italicSpan, smallSizeSpan);

            // Produces two lines, for example "from: Home" on the first and "to: Depot" on the
            // second, each with its styled prefix.
            final CharSequence out = TextUtils.concat(fromOut, startOut, "\n", toOut, endOut);
            holder.labelView.setText(out);
        } else if (places != null) {
            final GeoPlace place = (GeoPlace) places.get(position);
            if (place == null)
                return;

            final String name = place.formatLabel(true);
            // A valid location shows the from icon, or the swap icon for a favorite; without one,
            // the to icon is shown and the constructor query is highlighted instead of queryWords.
            final boolean hasLocation = place.location.valid;
            final String extras = place.extras;

            CharSequence out;

            if (hasLocation) {
                if (!TextUtils.isEmpty(extras)) {
                    try {
                        final JSONObject json = new JSONObject(extras);
                        // A missing favoriteId defaults to "-1", so only a stored id other than
                        // "-1" marks a favorite.
                        final String favoriteId = json.optString("favoriteId", "-1");
                        if (!"-1".equals(favoriteId)) {
                            holder.fromIcon.setVisibility(View.GONE);
                            holder.toIcon.setVisibility(View.GONE);
                            holder.swapIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.fromIcon.setVisibility(View.VISIBLE);
                            holder.toIcon.setVisibility(View.GONE);
                            holder.swapIcon.setVisibility(View.GONE);
                        }
                    } catch (final JSONException ex) {
                        holder.fromIcon.setVisibility(View.VISIBLE);
                        holder.toIcon.setVisibility(View.GONE);
                        holder.swapIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.fromIcon.setVisibility(View.VISIBLE);
                    holder.toIcon.setVisibility(View.GONE);
                    holder.swapIcon.setVisibility(View.GONE);
                }
                final int text_len = name.length();
                out = GpsUtils.highlightIgnoreCase(name, queryWords, text_len, boldItalicSpan);
            } else {
                holder.fromIcon.setVisibility(View.GONE);
                holder.toIcon.setVisibility(View.VISIBLE);
                holder.swapIcon.setVisibility(View.GONE);
                final String[] defaultWords = this.defaultWords;
                final int text_len = name.length();
                out = GpsUtils.highlightIgnoreCase(name, defaultWords, text_len, boldItalicSpan);
            }

            holder.labelView.setText(out);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.row_place, parent, false);
        final SearchResultViewHolder holder = new SearchResultViewHolder(view, primaryListener, secondaryListener);
        return holder;
    }
}
