package app.overlay;

/**
 * Runnable posted on the main looper. It triggers MapShapesLayerFragment.refreshShapes, and for
 * nonzero types it first opens the layer's ready gate.
 */
public final class MapShapesRefreshTask implements Runnable {
    public final int type;
    public final MapShapesLayerFragment owner;

    public MapShapesRefreshTask(final MapShapesLayerFragment owner, final int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 0: plain refresh; any other type first marks the layer as ready
        switch (type) {
            case 0: {
                owner.refreshShapes();
                return;
            }
            default: {
                // Must come before refreshShapes, which returns early while shapesReady is false.
                owner.shapesReady = true;
                owner.refreshShapes();
                return;
            }
        }
    }
}
