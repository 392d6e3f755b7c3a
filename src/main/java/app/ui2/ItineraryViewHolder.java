/*
 * Looks up every view of one itinerary row once, when the holder is created, and keeps them in
 * public final fields. The adapter can then fill a recycled row without searching the layout
 * again. findViewById returns null for any id the inflated layout lacks, so a field is null when
 * the row layout omits that view.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

/**
 * Holds the views of one itinerary row.
 */
public final class ItineraryViewHolder extends RecyclerView.ViewHolder {

    /**
     * Icon in the summary header, from itinerary_summary_icon.
     */
    public final ImageView statusIcon;
    /**
     * headerRow is the itinerary_row_summary view, and headerBackground is the
     * itinerary_summary_wrapper view around it.
     */
    public final View headerRow;
    public final View headerBackground;
    public final View statusRow;
    public final LinearLayout container;
    /**
     * Exactly six slots, filled in order from leg_icon to leg_icon5; index 0 has no suffix and
     * index i holds leg_icon + i.
     */
    public final ImageView[] legIcons;

    /**
     * Filled from summary_min_text and summary_max_text respectively.
     */
    public final TextView startTimeText;
    public final TextView endTimeText;

    /**
     * Views for the ETA text and the distance text.
     */
    public final TextView durationText;
    public final TextView distanceText;

    public final TextView stopCountText;

    /**
     * Destination name and address views.
     */
    public final TextView stopNameText;
    public final TextView addressText;

    /**
     * The detail group is made of its text, its icon and the row that contains them.
     */
    public final TextView detailText;
    public final ImageView detailIcon;
    public final View detailRow;

    /**
     * Action row and its icon.
     */
    public final View actionRow;
    public final ImageView actionIcon;

    public ItineraryViewHolder(View itemView) {
        super(itemView);

        this.headerRow = itemView.findViewById(R.id.itinerary_row_summary);
        this.headerBackground = itemView.findViewById(R.id.itinerary_summary_wrapper);

        this.statusIcon = itemView.findViewById(R.id.itinerary_summary_icon);
        this.statusRow = itemView.findViewById(R.id.status_row);

        this.legIcons = new ImageView[6];

        this.legIcons[0] = itemView.findViewById(R.id.leg_icon);
        this.legIcons[1] = itemView.findViewById(R.id.leg_icon1);
        this.legIcons[2] = itemView.findViewById(R.id.leg_icon2);
        this.legIcons[3] = itemView.findViewById(R.id.leg_icon3);
        this.legIcons[4] = itemView.findViewById(R.id.leg_icon4);
        this.legIcons[5] = itemView.findViewById(R.id.leg_icon5);

        this.startTimeText = itemView.findViewById(R.id.summary_min_text);
        this.endTimeText = itemView.findViewById(R.id.summary_max_text);

        this.durationText = itemView.findViewById(R.id.itinerary_eta_text);
        this.distanceText = itemView.findViewById(R.id.itinerary_distance_text);

        this.stopCountText = itemView.findViewById(R.id.itinerary_stop_count_text);

        this.stopNameText = itemView.findViewById(R.id.destination_name_text);
        this.addressText = itemView.findViewById(R.id.destination_address_text);

        this.detailText = itemView.findViewById(R.id.itinerary_detail_text);
        this.detailRow = itemView.findViewById(R.id.itinerary_detail_row);
        this.detailIcon = itemView.findViewById(R.id.itinerary_detail_icon);

        this.actionRow = itemView.findViewById(R.id.itinerary_action_row);
        this.actionIcon = itemView.findViewById(R.id.itinerary_action_icon);

        // Typed as LinearLayout, so the layout's itinerary_controls view must be one or this
        // assignment throws ClassCastException.
        this.container = itemView.findViewById(R.id.itinerary_controls);
    }
}
