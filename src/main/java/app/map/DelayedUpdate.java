/*
 * Runs one of two repeating jobs, chosen by the constructor through mode. Mode 0 scrolls an
 * activity's ScrollView down through content taller than the view and reposts itself through the
 * activity's handler. Mode 1 refreshes a timer label in LocationUpdateService and reposts the
 * service's own runnable. The fields mean different things per mode: payload is a weak reference
 * to the scroll view or a size span, and startTime is a repost delay or the origin of the timer.
 */
package app.map;

import android.content.ContextWrapper;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import tasks.DelayedAction;
import app.map.util.GpsUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public final class DelayedUpdate implements Runnable {

    public final ContextWrapper target;
    public final Object payload;
    public final long interval;
    public long startTime;
    public final int mode;

    public DelayedUpdate(BaseActivity target, ScrollView scrollView) {
        mode = 0;
        this.target = target;
        // A weak reference, so a pending post does not keep the scroll view alive after it is
        // gone.
        this.payload = new WeakReference<>(scrollView);
        this.interval = 500;
        // In mode 0, startTime is the delay in ms before the next scroll pass.
        this.startTime = 1000;
    }

    public DelayedUpdate(LocationUpdateService service) {
        mode = 1;
        target = service;
        interval = TimeUnit.MINUTES.toMillis(1);
        // In mode 1, startTime is the moment from which elapsed time is measured.
        startTime = 0;
        payload = new RelativeSizeSpan(1.33f);
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final BaseActivity activity = (BaseActivity) target;
                if (!activity.isFinishedOrDestroyed()) {
                    final WeakReference<ScrollView> ref = (WeakReference<ScrollView>) payload;
                    final ScrollView rootScroll = ref.get();
                    if (rootScroll != null) {
                        // The first child is the scrolled content; a ScrollView holds one child.
                        final View group = rootScroll.getChildAt(0);
                        final int changedFullHeight = group.getMeasuredHeight();
                        final int height = rootScroll.getMeasuredHeight();
                        // Scroll through the content once it is taller than the visible area
                        if (changedFullHeight > height) {
                            // Jumping to the top and then animating to the full content height
                            // replays the scroll on each pass, and another pass is scheduled after
                            // startTime ms.
                            rootScroll.scrollTo(0, 0);
                            rootScroll.smoothScrollTo(0, changedFullHeight);
                            activity.mainHandler.postDelayed(new DelayedAction(this, 9), startTime);
                        } else {
                            rootScroll.smoothScrollTo(0, 0);
                        }
                    }
                }
                break;
            }
            default: {
                final LocationUpdateService service = (LocationUpdateService) target;
                final TextView timerView = service.eldLabelViews[4];
                if (timerView != null) {
                    final long elapsed = System.currentTimeMillis() - startTime;
                    // Elapsed ms divided by the interval gives fractional minutes; for example,
                    // 90,000 / 60,000 = 1.5.
                    service.eldLabelViews[4].setText(GpsUtils.formatDurationMinutes(service, (double) elapsed / interval, true, (RelativeSizeSpan) payload));
                }
                // The service's runnable is reposted every interval even when the label is null,
                // so the refresh keeps going.
                service.handler.postDelayed(service.recentLocationRunnable, interval);
                break;
            }
        }
    }
}
