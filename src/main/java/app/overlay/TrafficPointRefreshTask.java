package app.overlay;

import androidx.annotation.NonNull;

/**
 * Runnable that runs TrafficPointLayerFragment.queryRoadClosures. Type 0 sets closuresReady first, which
 * that method requires.
 */
public final class TrafficPointRefreshTask implements Runnable {
    public final int type;
    public final TrafficPointLayerFragment owner;

    public TrafficPointRefreshTask(
            @NonNull final TrafficPointLayerFragment owner,
            final int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 0: marks the layer as ready first; any other type is a plain refresh
        switch (type) {
            case 0: {
                // Set before the query, or queryRoadClosures would return immediately.
                owner.closuresReady = true;
                owner.queryRoadClosures();
                return;
            }
            default: {
                owner.queryRoadClosures();
                return;
            }
        }
    }
}
