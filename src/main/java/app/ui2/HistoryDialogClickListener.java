/*
 * Handles a dialog button click for several history and favourite dialogs, choosing the action by
 * kind and casting target to the object that action needs. Kind 0 shows a loading state on an info
 * card and enqueues a favourite update with a record built from the star-outline drawable name and
 * the default category color. Kinds 1 and 2 delete a history entry by POI id, and any other kind
 * deletes one by geo-place id. Each path ends by handing a record or an Intent to
 * GeoPlacesJobIntentService.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchHistoryFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

public final class HistoryDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick and fixes what target must be: 0 an InfocardFragment, 1 an
     * AccountIntentReceiver, 2 a Context, anything else a SearchHistoryFragment; a mismatch fails
     * with ClassCastException at click time.
     */
    public final int kind;
    /**
     * Id sent with the request; the default branch sends it as a geo-place id rather than a POI
     * id.
     */
    public final long poiId;
    public final Object target;

    /**
     * Shortcut for kind 2, deleting by POI id through the given context.
     */
    public HistoryDialogClickListener(long j, Context context) {
        this.kind = 2;
        this.poiId = j;
        this.target = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        long poiId = this.poiId;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                InfocardFragment fragment = (InfocardFragment) target;
                FragmentActivity activity = fragment.getActivity();
                // Bails out before touching the fragment's views once its activity is gone.
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                // Shows progress and hides the edit button while the update is queued.
                fragment.loadingBar.setVisibility(View.VISIBLE);
                fragment.editButton.setVisibility(View.GONE);
                // The record stores the drawable's resource name string, not its int id.
                String resourceName = activity.getResources().getResourceName(R.drawable.flag_star_outline);
                int color = ContextCompat.getColor(activity, R.color.map_poi_category_default);
                // The same timestamp fills both time fields of the new record.
                long currentTime = System.currentTimeMillis();
                GeoPlacesJobIntentService.enqueueUpdateFavorite(activity, this.poiId, new PlaceRecord(this.poiId, resourceName, color, currentTime, currentTime, null, false, -1.0d, -1.0d, ""));
                return;
            }
            case 1: {
                MainActivity activity = ((AccountIntentReceiver) target).activity;
                // The info card is closed before the delete is queued.
                activity.closeInfocard();
                Object lock = GeoPlacesJobIntentService.lock;
                Context applicationContext = activity.getApplicationContext();
                Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_poi_id", poiId);
                // Every branch enqueues with the same job id, so JobIntentService treats these
                // requests as work for one job.
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                return;
            }
            case 2:
                // A POI id of -1 means there is nothing to delete, so no work is enqueued.
                if (poiId != -1L) {
                    Object lock = GeoPlacesJobIntentService.lock;
                    Context applicationContext = ((Context) target).getApplicationContext();
                    Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_poi_id", poiId);
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                }
                return;
            default: {
                Context context = ((SearchHistoryFragment) target).getContext();
                // A detached fragment has no context, so the delete is skipped.
                if (context == null) {
                    return;
                }
                Object lock2 = GeoPlacesJobIntentService.lock;
                Context applicationContext = context.getApplicationContext();
                // Uses the delete_history_item action with the param_geoplace_id extra, unlike the
                // by-POI-id action used by kinds 1 and 2.
                Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", poiId);
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
            }
        }
    }

    /**
     * General constructor; the caller must pair i with a target of the matching type.
     */
    public HistoryDialogClickListener(Object obj, long j, int i) {
        this.kind = i;
        this.target = obj;
        this.poiId = j;
    }
}
