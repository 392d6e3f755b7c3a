/*
 * Animates a view's adjacent margin from a start value down to 0. Each frame writes the margin
 * through the side sheet's SheetCallback, so the margin for that callback's edge is the one
 * changed.
 */
package sidesheet;

import sheet.SheetCallback;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

import com.google.android.material.math.MathUtils;

public final class SideSheetAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final ViewGroup.MarginLayoutParams params;
    public final SideSheetBehavior sheet;
    public final int startMargin;
    public final View view;

    public SideSheetAnimationListener(SideSheetBehavior sideSheetBehavior, ViewGroup.MarginLayoutParams marginLayoutParams, int startMargin, View view) {
        this.sheet = sideSheetBehavior;
        this.params = marginLayoutParams;
        this.startMargin = startMargin;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Read on every frame, so the callback the behavior holds at that moment is used.
        SheetCallback callback = this.sheet.d;
        // Example: startMargin 300 at fraction 0.25 gives 225, and the cast drops any fractional
        // part.
        int lerp = (int) MathUtils.lerp(this.startMargin, 0, valueAnimator.getAnimatedFraction());
        callback.setAdjacentMargin(this.params, lerp);
        // The new margin takes effect only after a layout pass.
        this.view.requestLayout();
    }
}
