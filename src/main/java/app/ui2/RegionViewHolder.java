/*
 * Holds the four views of a row_region_distance row (the label, distance and percent texts and the
 * map icon) so RegionDistanceAdapter can bind a region or total line without looking them up
 * again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class RegionViewHolder extends RecyclerView.ViewHolder {
    public final TextView distanceView;
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView percentView;

    public RegionViewHolder(View view) {
        super(view);
        this.labelView = (TextView) view.findViewById(R.id.txt_label);
        this.distanceView = (TextView) view.findViewById(R.id.txt_distance);
        this.percentView = (TextView) view.findViewById(R.id.txt_percent);
        this.iconView = (ImageView) view.findViewById(R.id.ico_map);
    }
}
