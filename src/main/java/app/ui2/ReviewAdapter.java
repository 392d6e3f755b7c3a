/*
 * Shows the reviews held in ReviewsFragment.reviews as rows. The adapter keeps no list of its own,
 * so counting and binding both read the fragment's current list. The user's own review gets an
 * italic, smaller, tertiary-colored "(My review)" suffix and a different background. Each row also
 * shows a relative date, the comment text and the star rating.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.location.service.Review;
import app.map.util.GpsUtils;
import androidx.core.content.ContextCompat;

import com.albetia.smarttruckroute4.R;

public final class ReviewAdapter extends RecyclerView.Adapter {

    public final ReviewsFragment reviewsFragment;

    public ReviewAdapter(ReviewsFragment reviewsFragment) {
        this.reviewsFragment = reviewsFragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View rowView = LayoutInflater.from(context)
                .inflate(R.layout.row_review, parent, false);
        return new ReviewViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int index) {
        ReviewViewHolder holder = (ReviewViewHolder) viewHolder;

        ReviewsFragment reviewsFragment = this.reviewsFragment;

        FragmentActivity activity = reviewsFragment.getActivity();
        // Returns without binding once the activity is gone, leaving whatever the recycled row
        // showed before.
        if (GpsUtils.isActivityGone(activity)) return;

        // An index past the end of the list is swallowed, and the row keeps its old content.
        try {
            Review review = (Review) reviewsFragment.reviews.get(index);
            boolean isOwner = review.isOwner;
            String from = review.from;
            if (isOwner) {
                StyleSpan ss = new StyleSpan(Typeface.ITALIC);
                RelativeSizeSpan rsp = new RelativeSizeSpan(0.8f);
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.textColorTertiary));

                // Only the suffix is styled, so the author name keeps its normal look.
                CharSequence str = GpsUtils.highlightText(from + " (My review)", "(My review)", ss, fcs, rsp);

                holder.titleView.setText(str);
                holder.container.setBackgroundResource(R.drawable.bg_row_secondary);
            } else {
                holder.titleView.setText(from);
                holder.container.setBackgroundResource(R.drawable.bg_row_primary);
            }
            // timestamp is in seconds and is converted to milliseconds. With one-minute
            // resolution, a review 90 seconds old reads as one minute ago.
            holder.dateView.setText(DateUtils.getRelativeTimeSpanString(review.timestamp * 1000L, System.currentTimeMillis(), 60000L));
            holder.authorView.setText(review.comment);
            holder.ratingBar.setRating(review.rating);

        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same fragment list that onBindViewHolder indexes.
        return reviewsFragment.reviews.size();
    }

}
