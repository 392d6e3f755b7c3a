package app.overlay;

import androidx.annotation.NonNull;

/**
 * Runnable that runs PoiLayerFragment.queryPois. Type 0 also sets poiReady first, which is needed
 * because queryPois returns while poiReady is false.
 */
public final class PoiRefreshTask implements Runnable {
    public final int type;
    public final PoiLayerFragment owner;

    public PoiRefreshTask(
            @NonNull final PoiLayerFragment owner,
            final int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 0: marks the layer as ready first; any other type is a plain refresh
        switch (type) {
            case 0: {
                // Must precede queryPois, or the query would return at the ready check.
                owner.poiReady = true;
                owner.queryPois();
                return;
            }
            default: {
                owner.queryPois();
                return;
            }
        }
    }
}
