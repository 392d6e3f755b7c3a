/*
 * Holds the views of one review row, looked up once when the holder is created so that each bind
 * in ReviewAdapter only sets their values. An id missing from the layout leaves its field null.
 */
package app.ui2;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class ReviewViewHolder extends RecyclerView.ViewHolder {

    public final View container;
    public final TextView titleView;
    public final TextView dateView;
    public final TextView authorView;
    public final RatingBar ratingBar;

    public ReviewViewHolder(View rowView) {
        super(rowView);

        // Grab elements for future updating
        container = rowView.findViewById(R.id.container);
        titleView = rowView.findViewById(R.id.title_label);
        dateView = rowView.findViewById(R.id.date_label);
        authorView = rowView.findViewById(R.id.author_label);
        ratingBar = rowView.findViewById(R.id.rating_bar);
    }

}
