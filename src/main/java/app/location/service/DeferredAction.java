/*
 * Runnable whose kind picks the action: kind 0 clears the service's shared executor reference, and
 * any other kind does nothing.
 */
package app.location.service;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class DeferredAction implements Runnable {
    public final int kind;

    public DeferredAction(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // NearbyPoiSearch posts kind 0 to the main looper once a search finishes.
                LocationUpdateService.executor = null;
                break;
            default:
                // The alarm scheduler's upload callback, which does nothing.
                break;
        }
    }
}
