/*
 * Reacts to EldActivity's service binding. On connection, an OverlayBinder is kept, its overlay is
 * hidden, and a delete_eld job is queued on TripStatsJobIntentService. Any other binder makes the
 * activity unbind its statusListener. The brake flag records whether a connection callback has
 * arrived since the last disconnect.
 */
package app.ui2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

import app.common.UiHelpers;
import app.location.service.OverlayBinder;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public final class TripStatsServiceConnection implements ServiceConnection {

    /**
     * Set only when the binder is an OverlayBinder; it is null before that and after a disconnect.
     */
    public OverlayBinder service;
    public final EldActivity activity;
    /**
     * True after any onServiceConnected, even when the binder is rejected, and false again after a
     * disconnect.
     */
    public boolean brake;

    public TripStatsServiceConnection(EldActivity activity) {
        this.activity = activity;
        this.brake = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        this.brake = true;
        if (!(serviceBinder instanceof OverlayBinder)) {
            this.activity.unbindService(this.activity.statusListener);
        } else {
            service = (OverlayBinder) serviceBinder;
            service.setOverlayVisible(false);
            Object lock = TripStatsJobIntentService.telemetryLock;
            Context context = activity.getApplicationContext();
            // JobIntentService expects the same job id on every enqueue for a given service class;
            // this call uses 2147482647.
            JobIntentService.enqueueWork(
                    context,
                    TripStatsJobIntentService.class,
                    2147482647,
                    UiHelpers.createIntent(
                            context, TripStatsJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_eld"
                    )
            );
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clears the binder, so no stale reference remains after the service goes away.
        this.brake = false;
        this.service = null;
    }
}
