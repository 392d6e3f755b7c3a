package app.location.service;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

/**
 * Small main-thread action chosen by kind; only kind 0 changes state, by clearing the shared
 * executor.
 */
public final class DeferredAction implements Runnable {
    public final int kind;

    public DeferredAction(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LocationUpdateService.executor = null;
                break;
            default:
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
        }
    }
}
