/*
 * Binds one row of the history list to the cursor and places held by MoreHistoryFragment. A tap
 * sends the row's place and stored record back to the calling screen as a success result and
 * closes MoreHistoryActivity. A long press asks for confirmation and passes the row position to
 * DeleteItemClickListener to remove the record. Both handlers read the position when the event
 * happens.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MoreHistoryActivity;
import com.albetia.smarttruckroute4.R;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

public final class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final ImageView icon;
    public final TextView label;
    public final MoreHistoryFragment adapter;

    public HistoryViewHolder(final MoreHistoryFragment adapter, final View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Both listeners are attached to the view with id container inside the row, not to the
        // item view itself.
        final View viewById = itemView.findViewById(R.id.container);
        viewById.setOnClickListener((View.OnClickListener)this);
        viewById.setOnLongClickListener((View.OnLongClickListener)this);
        this.icon = itemView.findViewById(R.id.icon);
        this.icon.setImageResource(R.drawable.ic_history_24dp);
        this.label = itemView.findViewById(R.id.label);
    }

    @Override
    public final void onClick(final View view) {
        final int adapterPosition = this.getAdapterPosition();
        final MoreHistoryFragment adapter = this.adapter;
        final Cursor cursor = adapter.cursor;
        PlaceRecord fromCursor;
        // The record is read only when the cursor exists, the position is in range and the move
        // succeeds. A -1 position or a cursor that has shrunk gives a null record, which is still
        // passed on.
        if (cursor != null && adapterPosition >= 0 && adapterPosition < cursor.getCount() && adapter.cursor.moveToPosition(adapterPosition)) {
            fromCursor = PlaceRecord.fromCursor(adapter.cursor);
        } else {
            fromCursor = null;
        }
        final GeoPlace placeAt = MoreHistoryFragment.placeAt(adapter, adapterPosition);
        // The cast assumes the fragment's listener is a MoreHistoryActivity, and any other
        // listener throws ClassCastException.
        final Activity activity = (MoreHistoryActivity) adapter.listener;
        final Intent intent = new Intent();
        // The two keys are listed in the same order as the place and the record that follow them,
        // and either value may be null.
        intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", GpsUtils.createBundleFromPairs(new String[] { "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT" }, placeAt, fromCursor));
        // -1 is Activity.RESULT_OK, so the caller receives a success result with this bundle as
        // the activity closes.
        activity.setResult(-1, intent);
        activity.finish();
    }

    @Override
    public final boolean onLongClick(final View view) {
        final int adapterPosition = this.getAdapterPosition();
        final MoreHistoryFragment adapter = this.adapter;
        final GeoPlace placeAt = MoreHistoryFragment.placeAt(adapter, adapterPosition);
        // No dialog opens when there is no place at the position. Returning true still marks the
        // long press as handled, so no tap follows it.
        if (placeAt != null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
            alertDialogBuilder.setTitle(R.string.remove_record);
            alertDialogBuilder.setMessage(GpsUtils.highlightText(placeAt.getName(true), placeAt.getSubtitle(), adapter.boldStyle));
            // OK passes this holder and the position read at the long press to the delete
            // listener, and cancel only dismisses the dialog.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DeleteItemClickListener(this, adapterPosition, 1));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            GpsUtils.showDialog(alertDialogBuilder.create());
        }
        return true;
    }
}
