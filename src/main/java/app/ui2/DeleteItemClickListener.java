/*
 * Handles a confirm-dialog button by deleting one list row through a background job. onClick reads
 * the row's _id from a cursor held by the list's host and queues a delete intent to
 * GeoPlacesJobIntentService. Type 0 expects a PlaceClickListener whose adapter's
 * RecentPlacesFragment holds an itinerary cursor. Any other type expects a HistoryViewHolder whose
 * adapter field is a MoreHistoryFragment holding a history cursor. The cursor is read at click
 * time, so position must still match the row that was shown when the dialog opened.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import androidx.core.app.JobIntentService;

public final class DeleteItemClickListener implements DialogInterface.OnClickListener {

    public final View.OnClickListener listener;
    public final int position;
    /**
     * Chooses the branch in onClick, and so which cast of listener must succeed; a mismatch throws
     * ClassCastException.
     */
    public final int type;

    public DeleteItemClickListener(View.OnClickListener listener, int position, int type)
    {
        super();
        this.type = type;
        this.listener = listener;
        this.position = position;
    }


    @Override
    public void onClick(DialogInterface dialog, int button_id)
    {
        final int position = this.position;

        switch (type)
        {
            case 0:
            {
                final PlaceClickListener view = (PlaceClickListener)listener;
                final PlaceListAdapter adapter = view.adapter;
                final RecentPlacesFragment host = adapter.model;
                final Long toRemove;
                // The bounds check guards moveToPosition: a null cursor or a position outside
                // 0..count-1 yields null, and nothing is queued. getColumnIndexOrThrow throws if
                // the cursor has no _id column.
                toRemove = host.cursor != null && position >= 0 && position < host.cursor.getCount() && host.cursor.moveToPosition(position) ? host.cursor.getLong(host.cursor.getColumnIndexOrThrow("_id")) : null;
                if (toRemove != null) {
                    final Context context = adapter.context;
                    final Context applicationContext = context.getApplicationContext();
                    final Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class)
                            .setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id",
                            toRemove.longValue());
                    // JobIntentService needs one job id per service class, so both branches pass
                    // the same id.
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                    // The sync-up job is queued only when itinerary sync is on, and only after the
                    // delete has been enqueued.
                    if (SettingsPrefs.isUseSyncItineraries(context)) {
                        GeoPlacesJobIntentService.enqueueSyncUpItineraries(context);
                    }
                }
                break;
            }
            default:
            {
                final HistoryViewHolder holder = (HistoryViewHolder)listener;
                final MoreHistoryFragment host = holder.adapter;
                final Context context = host.getContext();
                // A fragment with no context skips the delete entirely.
                if (context != null) {
                    // This value is sent as the id when the position is out of range or no
                    // non-null _id column exists, and the delete is still queued in that case.
                    long toRemove = -1L;
                    if (host.cursor != null && position >= 0 && position < host.cursor.getCount() && host.cursor.moveToPosition(position)) {
                        // Find the first non-null "_id" column of the row
                        String[] columnNames = host.cursor.getColumnNames();
                        for (int column = 0; column < columnNames.length; column++) {
                            if (!host.cursor.isNull(column) && "_id".equals(columnNames[column])) {
                                toRemove = host.cursor.getLong(column);
                                break;
                            }
                        }
                    }
                    final Context applicationContext = context.getApplicationContext();
                    final Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class)
                            .setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id",
                            toRemove);
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                }
                break;
            }
        }
    }
}
