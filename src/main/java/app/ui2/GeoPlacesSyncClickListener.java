/*
 * Handles a dialog button for the recent-places screen by either starting an itinerary sync or
 * switching itinerary sync off. Mode 0 switches it off and any other mode starts a sync. Both
 * branches first update the fragment's search menu item, then hand the actual work to the
 * background geo-places job service.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class GeoPlacesSyncClickListener implements DialogInterface.OnClickListener
{
    /**
     * Picks the branch in onClick: 0 disables sync and every other value queues a sync.
     */
    public final int mode;
    public final RecentPlacesFragment fragment;
    
    public GeoPlacesSyncClickListener(final RecentPlacesFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final int mode = this.mode;
        final RecentPlacesFragment fragment = this.fragment;
        switch (mode) {
            // Any non-zero mode refreshes the menu item, then queues a sync job through the
            // service's own enqueue helper.
            default: {
                RecentPlacesFragment.updateMenuItem(true, false, fragment.searchMenuItem);
                GeoPlacesJobIntentService.enqueueSyncItineraries(fragment.requireContext());
                break;
            }
            case 0: {
                final Context context = fragment.requireContext();
                // The opt-out is saved to settings first, and only then is the matching disable
                // request queued for the service.
                SettingsPrefs.setUseSyncItineraries(context, false);
                RecentPlacesFragment.updateMenuItem(true, false, fragment.searchMenuItem);
                final Object lock = GeoPlacesJobIntentService.lock;
                // The intent is built and enqueued with the application context, so the queued
                // work is not tied to the fragment's context.
                final Context applicationContext = context.getApplicationContext();
                final Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.disable_sync_itineraries");
                // The request code is sent as a string extra, not as an int.
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(242));
                // JobIntentService requires every enqueue for the same service class to use the
                // same job id, so a fixed id is passed here.
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                break;
            }
        }
    }
}
