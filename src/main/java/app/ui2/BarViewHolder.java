/*
 * Caches the two progress bars and the hour label of one hourly bar item, looked up once when the
 * holder is built; TimeBarAdapter shows one bar or the other and sets the label text.
 */
package app.ui2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class BarViewHolder extends RecyclerView.ViewHolder{

    public final ProgressBar firstBar;

    public final ProgressBar secondBar;

    public final TextView hourLabel;

    public BarViewHolder(View itemView) {

        super(itemView);
        this.firstBar = (ProgressBar)itemView.findViewById(R.id.hourly_bar);
        this.secondBar= (ProgressBar)itemView.findViewById(R.id.hourly_bar_2);
        this.hourLabel= (TextView)itemView.findViewById(R.id.hourly_current);
    }
}
