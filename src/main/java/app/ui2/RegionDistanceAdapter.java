/*
 * Shows one row per region from the cursor held by TripStatsFragment, treating the cursor's last
 * row as the total. A region row shows its name, distance and share of the total. The total row
 * shows a bold label, the distance, 100% and the map icon. The total is cached in the fragment's
 * lastLevel, so it must be reset whenever the cursor changes, as OdometerLoaderCallbacks does.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;

public final class RegionDistanceAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final TripStatsFragment fragment;

    public RegionDistanceAdapter(TripStatsFragment tripStatsFragment, Context context) {
        this.fragment = tripStatsFragment;
        this.context = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // The count comes straight from the cursor and so includes the total row; with no cursor
        // the list is empty.
        Cursor cursor = this.fragment.cursor;
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RegionViewHolder regionViewHolder = (RegionViewHolder) viewHolder;
        TripStatsFragment tripStatsFragment = this.fragment;
        Cursor cursor = tripStatsFragment.cursor;
        // A position outside the cursor, or a failed move, returns early and leaves whatever the
        // recycled view last showed.
        if (cursor == null || i < 0 || i >= cursor.getCount() || !tripStatsFragment.cursor.moveToPosition(i)) {
            return;
        }
        Cursor cursor2 = tripStatsFragment.cursor;
        // _data7 holds the distance for region rows and the sum for the total row.
        double d = cursor2.getDouble(cursor2.getColumnIndexOrThrow("_data7"));
        // the last row holds the total
        if (i == tripStatsFragment.cursor.getCount() - 1) {
            // Binding the total row also refreshes the cached total used for the percentages.
            tripStatsFragment.lastLevel = Double.valueOf(d);
            // A total of zero or less hides the whole row, icon included.
            if (d <= 0.0d) {
                regionViewHolder.labelView.setVisibility(View.GONE);
                regionViewHolder.distanceView.setVisibility(View.GONE);
                regionViewHolder.percentView.setVisibility(View.GONE);
                regionViewHolder.iconView.setVisibility(View.GONE);
                return;
            }
            String string = tripStatsFragment.getString(R.string.total_dots);
            regionViewHolder.labelView.setText(GpsUtils.highlightText(string, string, tripStatsFragment.boldSpan));
            // The total row passes both the bold and the enlarged span; region rows pass only the
            // enlarged one.
            regionViewHolder.distanceView.setText(GpsUtils.formatDistance(this.context, d, tripStatsFragment.enabledState, true, true, tripStatsFragment.boldSpan, tripStatsFragment.enlargedSpan));
            regionViewHolder.percentView.setText(GpsUtils.highlightText("100%", "100%", tripStatsFragment.boldSpan));
            regionViewHolder.labelView.setVisibility(View.VISIBLE);
            regionViewHolder.distanceView.setVisibility(View.VISIBLE);
            regionViewHolder.percentView.setVisibility(View.VISIBLE);
            regionViewHolder.iconView.setVisibility(View.VISIBLE);
            return;
        }
        Cursor cursor3 = tripStatsFragment.cursor;
        String string2 = cursor3.getString(cursor3.getColumnIndexOrThrow("_data10"));
        // A null or empty region name falls back to the unnamed-zone string.
        if (TextUtils.isEmpty(string2)) {
            String string3 = tripStatsFragment.getString(R.string.unnamed_zone);
            regionViewHolder.labelView.setText(GpsUtils.highlightText(string3, string3, tripStatsFragment.italicSpan));
        } else {
            regionViewHolder.labelView.setText(GpsUtils.highlightText(string2, string2, tripStatsFragment.italicSpan));
        }
        regionViewHolder.distanceView.setText(GpsUtils.formatDistance(this.context, d, tripStatsFragment.enabledState, true, true, tripStatsFragment.enlargedSpan));
        // If no total is cached yet, the cursor moves to the last row to read it; this region's
        // value was already read into d, so moving away is safe.
        if (tripStatsFragment.lastLevel == null && tripStatsFragment.cursor.moveToLast()) {
            Cursor cursor4 = tripStatsFragment.cursor;
            tripStatsFragment.lastLevel = Double.valueOf(cursor4.getDouble(cursor4.getColumnIndexOrThrow("_data7")));
        }
        Double d2 = tripStatsFragment.lastLevel;
        // With no total, or a total of 0 or less, the percent is blanked, which also avoids
        // dividing by zero.
        if (d2 == null || d2.doubleValue() <= 0.0d) {
            regionViewHolder.percentView.setText((CharSequence) null);
        } else {
            TextView textView = regionViewHolder.percentView;
            // For example, a region of 25.0 against a total of 200.0 gives (25 / 200) * 100 =
            // 12.5, which is formatted by the perc_value string.
            String string4 = tripStatsFragment.getString(R.string.perc_value, Double.valueOf((d / tripStatsFragment.lastLevel.doubleValue()) * 100.0d));
            textView.setText(GpsUtils.highlightText(string4, string4, tripStatsFragment.italicSpan));
        }
        regionViewHolder.labelView.setVisibility(View.VISIBLE);
        regionViewHolder.distanceView.setVisibility(View.VISIBLE);
        regionViewHolder.percentView.setVisibility(View.VISIBLE);
        // Region rows hide the icon explicitly, so a recycled view that last showed the total does
        // not keep it.
        regionViewHolder.iconView.setVisibility(View.GONE);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new RegionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_region_distance, viewGroup, false));
    }
}
