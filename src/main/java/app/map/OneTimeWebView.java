/*
 * WebView that, after its next redraw with a fully loaded page of non-zero height, schedules one
 * scroll of its parent fragment's ScrollView through the host activity's main handler. The
 * listener must be a WebViewFragment, since it is cast to one to reach that fragment. If the
 * ScrollView is mid-layout, posting waits for a global layout pass.
 */
package app.map;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;
import app.ui2.AccountFragment;

public final class OneTimeWebView extends WebView {
	public OneTimeListener oneTimeListener;

	public OneTimeWebView(final Context context) {
		super(context);
	}

	@Override
	public final void invalidate() {
		super.invalidate();
		final OneTimeListener listener = this.oneTimeListener;
		// invalidate fires often, so these checks keep the work for the first redraw after the
		// page finished loading.
		if (listener != null
		&& getProgress() == 100
		&& getContentHeight() > 0) {
			// MainThread
			final AccountFragment fragment = ((WebViewFragment) listener).parentFragment;
			if (fragment != null) {
				final FragmentActivity activity = fragment.getActivity();
				if (!GpsUtils.isActivityGone(activity) && activity instanceof BaseActivity) {
					final ScrollView scrollView = fragment.scrollView;
					if (scrollView != null) {
						final BaseActivity host = (BaseActivity) activity;
						if (!host.isFinishedOrDestroyed()) {
							final ScrollRunnable scroll = new ScrollRunnable(host, scrollView);
							if (scrollView.isLaidOut() && !scrollView.isInLayout()) {
								final long delay = scroll.delayMillis;
								final Handler handler = host.mainHandler;
								if (delay == 0L) {
									handler.post(scroll);
								} else {
									handler.postDelayed(scroll, delay);
								}
							} else {
								// wait for the layout pass before posting the scroll
								scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new DeferredPostListener(host, scroll));
							}
						}
					}
				}
			}
			// Cleared even when nothing was scheduled, so each set listener gets at most one
			// attempt.
			this.oneTimeListener = null;
		}
	}

	public final void setOneTimeListener(final OneTimeListener listener) {
		this.oneTimeListener = listener;
	}
}
