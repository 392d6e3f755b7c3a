/*
 * Waits for the next layout pass, then posts a DelayedUpdate to the activity's main handler,
 * delayed by its interval when non-zero. It unregisters itself if the weakly held scroll view is
 * still alive, and posts nothing once the activity has finished or been destroyed.
 */
package app.map;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public final class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final BaseActivity owner;
	public final DelayedUpdate scrollTask;

	public ScrollLayoutListener(BaseActivity owner, DelayedUpdate scrollTask) {
		this.owner = owner;
		this.scrollTask = scrollTask;
	}

	@Override
	public void onGlobalLayout() {
		DelayedUpdate scrollTask = this.scrollTask;
		View view = (ScrollView) ((WeakReference) scrollTask.payload).get();
		if (view != null) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		BaseActivity owner = this.owner;
		if (!owner.isFinishedOrDestroyed()) {
			long durationMillis = scrollTask.interval;
			if (durationMillis == 0L) {
				owner.mainHandler.post(scrollTask);
			} else {
				owner.mainHandler.postDelayed(scrollTask, durationMillis);
			}
		}
	}
}
