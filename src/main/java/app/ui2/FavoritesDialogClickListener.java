/*
 * Carries out a dialog choice on the favorites screen by queuing work on the geo-places background
 * service. The index of the pressed button is ignored. Only the action code given at construction
 * selects the branch, and every branch uses the activity passed in.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;

public final class FavoritesDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final FavoritesActivity activity;

    public FavoritesDialogClickListener(final FavoritesActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final FavoritesActivity activity = this.activity;
        switch (action) {
            case 0:
                // Code 0 turns the sync-favorites setting off first, then updates the action item
                // and queues an upload.
                SettingsPrefs.setUseSyncFavorites(activity, false);
                FavoritesActivity.updateActionItem(true, false, activity.actionItem);
                GeoPlacesJobIntentService.enqueueUpload(activity, 245);
                break;
            // Code 1 builds the sync-down intent by hand so that it can carry the
            // favorites-version extra set to 1, then asks the service to schedule a sync.
            case 1: {
                final Context applicationContext = activity.getApplicationContext();
                final Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_down");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", 1);
                // JobIntentService expects one job id per service class, so this branch and code 2
                // pass the same id for the same service.
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                GeoPlacesJobIntentService.scheduleSync(activity);
                break;
            }
            case 2: {
                final Context applicationContext = activity.getApplicationContext();
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                        UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_remove_favorites"));
                // Unlike code 1, this branch schedules a sync only when sync is enabled in
                // settings.
                if (SettingsPrefs.isSyncEnabled(activity)) {
                    GeoPlacesJobIntentService.scheduleSync(activity);
                }
                break;
            }
            // Every other code updates the action item and queues a download instead of an upload.
            default:
                FavoritesActivity.updateActionItem(true, false, activity.actionItem);
                GeoPlacesJobIntentService.enqueueDownload(activity, 244);
                break;
        }
    }
}
