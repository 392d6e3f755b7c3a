/*
 * Runnable that defers a single call on a NavPanelFragment until it is run. Mode 0, built with a
 * Configuration, calls applyPipLayout with the enabled flag and that configuration. Mode 1, built
 * with a list, calls updateRouteList with the list and the flag, which then carries the notify
 * argument.
 */
package app.ui2;

import android.content.res.Configuration;

import com.albetia.smarttruckroute4.NavPanelFragment;

import java.util.ArrayList;

public final class PanelDeferredTask implements Runnable {

    // 0: configuration change, 1: list update
    public final int mode;
    public final NavPanelFragment panel;
    public final Object payload;
    public final boolean enabled;

    public PanelDeferredTask(NavPanelFragment panel, boolean enabled, Configuration newConfig) {
        this.mode = 0;
        this.panel = panel;
        this.enabled = enabled;
        this.payload = newConfig;
    }

    /**
     * The notify argument is kept in the enabled field and passed as the second argument of
     * updateRouteList.
     */
    public PanelDeferredTask(NavPanelFragment panel, ArrayList items, boolean notify) {
        this.mode = 1;
        this.panel = panel;
        this.payload = items;
        this.enabled = notify;
    }

    @Override
    public void run() {
        NavPanelFragment panel = this.panel;
        boolean enabled = this.enabled;
        Object payload = this.payload;
        switch (mode) {
            case 0: {
                // payload must be the Configuration given to the mode 0 constructor.
                panel.applyPipLayout(enabled, (Configuration) payload);
            }
            break;

            // Any mode other than 0 is treated as a list update, and payload is then cast to
            // ArrayList.
            default: {
                panel.updateRouteList((ArrayList) payload, enabled);
            }
            break;
        }
    }
}
