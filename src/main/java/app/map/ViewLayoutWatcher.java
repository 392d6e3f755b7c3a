/*
 * Watches global layout of an anchor view and registers itself on construction; subclasses supply
 * onGlobalLayout. removeListener unregisters and clears the anchor, so any later call does
 * nothing.
 */
package app.map;

import android.view.View;
import android.view.ViewTreeObserver;

public abstract class ViewLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public View anchorView;

    public ViewLayoutWatcher(View anchor) {
        final ViewTreeObserver ob = anchor.getViewTreeObserver();
        ob.addOnGlobalLayoutListener(this);
        anchorView = anchor;
    }

    public final void removeListener() {
        if (anchorView != null) {
            try {
                final ViewTreeObserver ob = anchorView.getViewTreeObserver();
                // Any IllegalStateException the observer throws on removal is ignored, so the
                // anchor is still cleared.
                ob.removeOnGlobalLayoutListener(this);
            } catch (IllegalStateException ignored) {
            }

            anchorView = null;
        }
    }

    /** The same as removeListener(). */
    public final void release() {
        removeListener();
    }
}
