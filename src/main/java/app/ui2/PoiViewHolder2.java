/*
 * Holds the views of one POI list row, looked up by id once when the holder is created so binding
 * can reuse them. The constructor also forces the icon visible and hides the progress view, which
 * is not kept as a field.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class PoiViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView subtitle;
    public final TextView distance;
    public final ImageView flag;
    /**
     * Typed as a plain View, so the badge id may be any view type.
     */
    public final View badge;
    public final ImageView icon;
    public final ImageView thumbnail;
    public final ImageView action;
    public final ImageView arrow;

    /**
     * Each lookup assumes the row layout contains that id, and the casts require the listed ids to
     * be an ImageView or a TextView.
     */
    public PoiViewHolder2(View v) {
        super(v);
        badge = v.findViewById(R.id.action_badge);
        icon = (ImageView) v.findViewById(R.id.action_icon);
        thumbnail = (ImageView) v.findViewById(R.id.action_thumbnail);
        title = (TextView) v.findViewById(R.id.item_title);
        subtitle = (TextView) v.findViewById(R.id.item_subtitle);
        flag = (ImageView)v.findViewById(R.id.item_flag);
        icon.setVisibility(View.VISIBLE);
        v.findViewById(R.id.progress).setVisibility(View.GONE);
        arrow = (ImageView) v.findViewById(R.id.action_arrow);
        action = (ImageView) v.findViewById(R.id.action_more);
        distance = (TextView) v.findViewById(R.id.item_distance);
    }
}
