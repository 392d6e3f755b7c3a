/*
 * RecyclerView adapter for the history list that reads every row straight from the cursor held on
 * MoreHistoryFragment. Its item count follows whatever cursor the loader last set, and is zero
 * when none is set. Binding asks the fragment for the place at the position to build a label
 * highlighted with the fragment's bold style. It then separately reads a PlaceRecord from the
 * cursor to pick the icon.
 */
package app.ui2;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

public final class CursorPlaceAdapter extends RecyclerView.Adapter {
    public final MoreHistoryFragment host;

    public CursorPlaceAdapter(final MoreHistoryFragment host) {
        this.host = host;
    }

    @Override
    public int getItemCount() {
        final Cursor cursor = host.cursor;
        return (cursor == null)? 0: cursor.getCount();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        PlaceRecord record = null;

        final HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        final MoreHistoryFragment host = this.host;
        final GeoPlace geoPlace = MoreHistoryFragment.placeAt(host, position);
        // A null place clears the label so a recycled row does not keep the previous item's text.
        if (geoPlace == null) {
            holder.label.setText(null);
        } else {
            final String name = geoPlace.formatLabel(true);
            final String query = geoPlace.displayName();
            final CharSequence styledText = GpsUtils.highlightText(name, query, host.boldStyle);
            holder.label.setText(styledText);
        }

        final Cursor cursor = host.cursor;
        // The bounds check and the moveToPosition result both guard the read; if either fails,
        // record stays null and the row shows the location icon instead of the history icon.
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            if (cursor.moveToPosition(position)) {
                record = PlaceRecord.fromCursor(cursor);
            }
        }

        if (record == null) {
            holder.icon.setImageResource(R.drawable.ic_location_grey);
        } else {
            holder.icon.setImageResource(R.drawable.ic_history_grey);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.row_place, parent, false);
        return new HistoryViewHolder(host, view);
    }
}
