/*
 * Shows one row for each row of the fragment's cursor. Each row's name is read through
 * RecentPlacesFragment.getDataAt and highlighted with the fragment's boldSpan. The fragment owns
 * the cursor and the search phrases, and the adapter reads them on every count and bind, so the
 * list reflects whatever the fragment holds at that moment.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;

/**
 * Adapter over the cursor rows of {@link RecentPlacesFragment}; names are shown with the
 * current search phrases highlighted.
 */
public final class PlaceListAdapter extends RecyclerView.Adapter {

    /**
     * Source of the cursor, search phrases and bold span; it is also passed to each
     * PlaceViewHolder.
     */
    public final RecentPlacesFragment model;
    public final Context context;

    public PlaceListAdapter(RecentPlacesFragment model, Context context) {

        this.model = model;
        this.context = context;
    }

    @Override
    public int getItemCount() {

        // A null cursor counts as an empty list rather than failing.
        int count = 0;
        final Cursor cursor = this.model.cursor;
        if (cursor != null) {
            count = cursor.getCount();
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(2131623991, parent, false);

        return new PlaceViewHolder(model, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        PlaceViewHolder holder = (PlaceViewHolder) viewHolder;
        // A null name clears the text, so a recycled row shows no stale title.
        String name = RecentPlacesFragment.getDataAt(model, position);

        if (name == null) {
            holder.titleText.setText(null);
        } else {

            final String[] phrases = model.searchPhrases;

            // searchPhrases must be non-null with at least one element. A null first element means
            // there is no search, and then the whole name is highlighted.
            if (phrases[0] == null) {

                CharSequence highlighted = GpsUtils.highlightText(name, name, model.boldSpan);
                holder.titleText.setText(highlighted);
            } else {

                // When phrases are present, matching ignores case and covers the full name length.
                CharSequence highlighted = GpsUtils.highlightIgnoreCase(name, phrases, name.length(), model.boldSpan);
                holder.titleText.setText(highlighted);
            }
        }
        // A new listener is attached on every bind, replacing the one from the row's previous use.
        holder.icon.setOnClickListener(new PlaceClickListener(this, holder));
    }
}
