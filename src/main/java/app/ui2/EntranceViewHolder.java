/*
 * Caches the views of one entrance row so EntranceAdapter can bind them without repeated lookups.
 * The row has a title, an optional subtitle, an icon inside a container whose minimum height the
 * adapter adjusts, and four radio buttons for the entrance type choices. All lookups happen once
 * in the constructor into final fields, so the inflated layout must contain every id used here.
 */
package app.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class EntranceViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView titleView;
    public final TextView subtitleView;
    public final FrameLayout container;
    public final RadioButton entranceRadio;
    public final RadioButton roadRadio;
    public final RadioButton weighRadio;
    public final RadioButton yardRadio;

    public EntranceViewHolder(View itemView){
        super(itemView);
        container = itemView.findViewById(R.id.icon_container);
        icon = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        entranceRadio = itemView.findViewById(R.id.rb_entrance);
        roadRadio = itemView.findViewById(R.id.rb_road);
        weighRadio = itemView.findViewById(R.id.rb_weigh);
        yardRadio = itemView.findViewById(R.id.rb_yard);
    }
}
