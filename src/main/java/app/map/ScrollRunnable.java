// Scrolls a screen's scroll view back to its top, unless the hosting activity is already gone.
package app.map;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
    public final BaseActivity host;
    public final ScrollView scrollView;
    /**
     * Always 0, so DeferredPostListener posts the scroll with no delay.
     */
    public final long delayMillis = 0L;

    public ScrollRunnable(BaseActivity host, ScrollView scrollView) {
        this.host = host;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Checked again here because the post can run after the activity ends.
        if (!host.isFinishedOrDestroyed()) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }
}
