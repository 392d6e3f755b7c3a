/*
 * Holds the views of one chat row: the title, subtitle and loading animation, used by the adapter
 * for bot messages in the content area, and the detail and date text, used for other messages in
 * the placeholder area. Each holder loads its own animation drawable once, when it is created.
 */
package app.ui2;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Contains the bot-side views. The adapter shows either this or placeholderView, not both.
     */
    public final View contentView;
    public final TextView detailView;
    public final TextView titleView, subtitleView;
    public final TextView dateView;
    /**
     * Contains the non-bot detailView and dateView.
     */
    public final View placeholderView;
    public final AnimationDrawable loadingAnimation;

    public MessageViewHolder(View view) {
        super(view);
        this.contentView = view.findViewById(R.id.content);
        this.titleView = view.findViewById(R.id.mainText);
        this.subtitleView = view.findViewById(R.id.additionalText);

        Resources res = view.getResources();
        // The resource must be an animation-list drawable, or the cast below fails. The adapter
        // sets the drawable as the title's left compound drawable and starts or stops it.
        int anim = 2131231282;
        this.loadingAnimation = (AnimationDrawable)
                ResourcesCompat.getDrawable(res, anim, null);

        this.placeholderView = view.findViewById(R.id.placeholder);
        this.detailView = view.findViewById(R.id.mainText2);
        this.dateView = view.findViewById(R.id.additionalText2);
    }
}
