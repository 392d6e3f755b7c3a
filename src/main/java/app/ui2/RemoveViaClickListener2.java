/*
 * Confirms removal of an entry in the via list. The holder's current position picks one of three
 * confirmation dialogs. Each OK button hands the index and a mode code to ChoiceClickListener. The
 * three cases are: removing a first entry that is the current-location marker, removing any other
 * first entry with a Use current option, or removing a later via. A click on a holder with no
 * position does nothing.
 */
package app.ui2;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

public final class RemoveViaClickListener2 extends BaseClickListener {
    public final ViaAdapter adapter;

    public RemoveViaClickListener2(ViaAdapter adapter, PoiViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        PoiViewHolder2 poiHolder = (PoiViewHolder2) holder;
        final int index = poiHolder.getAdapterPosition();
        if (index != RecyclerView.NO_POSITION) {
            String text = poiHolder.title.getText().toString();
            ViaAdapter adapter = this.adapter;
            // Index 0 is the start point, so its message warns that the next via becomes the
            // start.
            if (index == 0) {
                GeoPlace poi = (GeoPlace) adapter.items.get(index);
                // For the current-location marker the Use current option is left out, and OK
                // passes mode 0.
                if (poi != null && "!@YOUR_LOCATION@!".equals(poi.uid)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
                    // We are removing Start
                    b.setMessage(GpsUtils.highlightText(
                            "Removing " + text + " will make the next Via the new start point.",
                            text, new StyleSpan(Typeface.BOLD)));
                    b.setNegativeButton(android.R.string.cancel, null);
                    b.setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, index, 0));
                    GpsUtils.showDialog(b.create());
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
                    // We are removing Start
                    b.setMessage(GpsUtils.highlightAll(
                            "Removing " + text + " will make the next Via the new start point." +
                                    "\n\nOr choose Use current to use the current position as the new start point.",
                            new String[]{ text, "Use current" },
                            new StyleSpan(Typeface.BOLD)));
                    // Use current goes to its own listener with the view and index, while OK here
                    // passes mode 1.
                    b.setNeutralButton("Use current", new CurrentLocationClickListener(this, v, index));
                    b.setNegativeButton(android.R.string.cancel, null);
                    b.setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, index, 1));
                    GpsUtils.showDialog(b.create());
                }
            } else {
                // Later vias use the confirm_remove_via text with the title in bold, and OK passes
                // mode 2.
                AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
                b.setMessage(GpsUtils.highlightText(adapter.fragment.getString(R.string.confirm_remove_via, text),
                        text, new StyleSpan(Typeface.BOLD)));
                b.setNegativeButton(android.R.string.cancel, null);
                b.setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, index, 2));
                GpsUtils.showDialog(b.create());
            }
        }
    }
}
