/*
 * Holds a LocalBroadcastManager, two flags, a count and a boolean array, all set once by the
 * constructor; the array is stored by reference, so its elements stay mutable.
 */
package app.location.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class RequestCallback {
    public final boolean[] flags;
    public final boolean active;
    public final int count;
    public final boolean muted;
    public final LocalBroadcastManager source;

    public RequestCallback(LocalBroadcastManager source, boolean active, int count, boolean muted, boolean[] flags) {
        this.source = source;
        this.active = active;
        this.count = count;
        this.muted = muted;
        this.flags = flags;
    }
}
