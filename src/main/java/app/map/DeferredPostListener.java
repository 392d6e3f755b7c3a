// Waits for the next layout pass of a scroll view, then posts its ScrollRunnable once.
package app.map;

import android.view.ViewTreeObserver;

public final class DeferredPostListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity host;
    public final ScrollRunnable scroll;

    public DeferredPostListener(BaseActivity host, ScrollRunnable scroll) {
        this.host = host;
        this.scroll = scroll;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first, so the scroll is posted only once while layout passes keep coming.
        scroll.scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Nothing is posted for a finishing or destroyed activity.
        if (!host.isFinishedOrDestroyed()) {
            host.mainHandler.postDelayed(scroll, scroll.delayMillis);
        }
    }
}
