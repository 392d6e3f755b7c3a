/*
 * Applies a stored visibility to a view when its animation ends, then drops the view reference.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    /**
     * Not final because it is cleared after use, so the listener does not keep the view alive.
     */
    public View target;
    public final int visibility;

    public VisibilityAnimatorListener(View target, int visibility, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (mode) {
            case 0:
                target.setVisibility(visibility);
                target = null;
                return;
            default:
                // The adapter's own onAnimationEnd does nothing, so both modes have the same
                // effect.
                super.onAnimationEnd(animator);
                target.setVisibility(visibility);
                target = null;
                return;
        }
    }
}
