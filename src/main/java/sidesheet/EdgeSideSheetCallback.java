/*
 * Positions a side sheet against one of two parent edges, chosen by mode, by turning fields of a
 * SideSheetBehavior into offsets, edges, margins and slide fractions. Every method switches on
 * mode. Branch 0 works against the parent's left edge and counts positive velocity in
 * isExpandingOutwards. The default branch works against the right edge with the signs mirrored.
 * The behavior's n, o, p, q and r fields are read at call time, so results follow any later change
 * to them.
 */
package sidesheet;

import sheet.SheetCallback;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class EdgeSideSheetCallback extends SheetCallback {

    // 0 for a sheet on the left edge, any other value for the right edge
    public final int mode;

    public final SideSheetBehavior sheetBehavior;

    public EdgeSideSheetCallback(SideSheetBehavior sideSheetBehavior, int mode) {
        this.mode = mode;
        this.sheetBehavior = sideSheetBehavior;
    }

    @Override
    public final int getHiddenOffset() {
        switch (this.mode) {
            case 0:
                SideSheetBehavior sideSheetBehavior = this.sheetBehavior;
                // Example: o 300 and r 16 give -316.
                return (-sideSheetBehavior.o) - sideSheetBehavior.r;
            default:
                return this.sheetBehavior.p;
        }
    }

    @Override
    public final int getMaxViewPosition() {
        switch (this.mode) {
            case 0:
                return this.sheetBehavior.r;
            default:
                return this.sheetBehavior.p;
        }
    }

    @Override
    public final int getMinViewPosition() {
        switch (this.mode) {
            case 0:
                return -this.sheetBehavior.o;
            default:
                // In the default branch the minimum is the expanded offset, so it shares that
                // offset's floor of 0.
                return getExpandedOffset();
        }
    }

    @Override
    public final int getOuterEdge(View view) {
        switch (this.mode) {
            case 0:
                // The edge reaches r beyond the view: a right edge of 300 with r 16 gives 316,
                // while the default branch subtracts r from the left edge.
                return view.getRight() + this.sheetBehavior.r;
            default:
                return view.getLeft() - this.sheetBehavior.r;
        }
    }

    @Override
    public final int getParentEdge(CoordinatorLayout coordinatorLayout) {
        switch (this.mode) {
            case 0:
                return coordinatorLayout.getLeft();
            default:
                return coordinatorLayout.getRight();
        }
    }

    @Override
    public final int getSheetEdge() {
        switch (this.mode) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public final boolean isExpandingOutwards(float velocity) {
        switch (this.mode) {
            case 0:
                return velocity > 0.0f;
            default:
                return velocity < 0.0f;
        }
    }

    @Override
    public final boolean isReleasedNearHiddenEdge(View view) {
        switch (this.mode) {
            case 0:
                // Example: with an expanded offset of 0 and a hidden offset of -316 the threshold
                // is 158, so a right edge below 158 counts as near.
                return view.getRight() < (getExpandedOffset() - getHiddenOffset()) / 2;
            default:
                int left = view.getLeft();
                SideSheetBehavior sideSheetBehavior = this.sheetBehavior;
                // Example: with an expanded offset of 780 and p 1080 the threshold is 930, so a
                // left edge beyond 930 counts as near.
                return left > (getExpandedOffset() + sideSheetBehavior.p) / 2;
        }
    }

    @Override
    public final boolean isSwipeSignificant(float xVelocity, float yVelocity) {
        switch (this.mode) {
            case 0:
                // A fling counts only when horizontal speed beats vertical speed and exceeds 500,
                // and both branches use this same test; x 800 with y 200 passes, while x 400
                // fails.
                return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > ((float) 500);
            default:
                return Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > ((float) 500);
        }
    }

    @Override
    public final int getAdjacentMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        switch (this.mode) {
            case 0:
                // getInnerMargin and setAdjacentMargin use this same margin for each mode, so
                // reads and writes stay paired.
                return marginLayoutParams.leftMargin;
            default:
                return marginLayoutParams.rightMargin;
        }
    }

    // Fraction of the way from the hidden offset to the expanded offset
    @Override
    public final float getSlideFraction(int position) {
        switch (this.mode) {
            case 0:
                float hidden = getHiddenOffset();
                // Example: a hidden offset of -300, an expanded offset of 0 and position -150 give
                // 0.5.
                return (position - hidden) / (getExpandedOffset() - hidden);
            default:
                float width = this.sheetBehavior.p;
                // Example: p 1080, an expanded offset of 780 and position 930 give (1080 - 930) /
                // (1080 - 780) = 0.5.
                return (width - position) / (width - getExpandedOffset());
        }
    }

    @Override
    public final boolean shouldHide(View view, float velocity) {
        switch (this.mode) {
            case 0:
                float left = view.getLeft();
                SideSheetBehavior sideSheetBehavior = this.sheetBehavior;
                // Example: n 0.1, velocity -1000 and left 90 give |-100 + 90| = 10, which is above
                // 0.5.
                float abs = Math.abs((sideSheetBehavior.n * velocity) + left);
                return abs > 0.5f;
            default:
                float right = view.getRight();
                SideSheetBehavior sideSheetBehavior2 = this.sheetBehavior;
                float abs2 = Math.abs((sideSheetBehavior2.n * velocity) + right);
                return abs2 > 0.5f;
        }
    }

    @Override
    public final void setAdjacentMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        switch (this.mode) {
            case 0:
                marginLayoutParams.leftMargin = margin;
                return;
            default:
                marginLayoutParams.rightMargin = margin;
                return;
        }
    }

    @Override
    public final void updateAdjacentLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams, int sheetLeft, int sheetRight) {
        switch (this.mode) {
            case 0:
                // The left margin is set to sheetRight only while sheetLeft is at most p;
                // otherwise it keeps its old value.
                if (sheetLeft <= this.sheetBehavior.p) {
                    marginLayoutParams.leftMargin = sheetRight;
                    return;
                }
                return;
            default:
                int parentWidth = this.sheetBehavior.p;
                if (sheetLeft <= parentWidth) {
                    // Example: p 1080 and sheetLeft 780 give a right margin of 300.
                    marginLayoutParams.rightMargin = parentWidth - sheetLeft;
                    return;
                }
                return;
        }
    }

    @Override
    public final int getInnerMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        switch (this.mode) {
            case 0:
                return marginLayoutParams.leftMargin;
            default:
                return marginLayoutParams.rightMargin;
        }
    }

    @Override
    public final int getExpandedOffset() {
        switch (this.mode) {
            case 0:
                SideSheetBehavior sideSheetBehavior = this.sheetBehavior;
                // Math.max floors the offset at 0: q -20 with r 0 gives 0 rather than -20.
                return Math.max(0, sideSheetBehavior.q + sideSheetBehavior.r);
            default:
                SideSheetBehavior sideSheetBehavior2 = this.sheetBehavior;
                // Example: p 1080, o 300 and r 0 give 780.
                return Math.max(0, (sideSheetBehavior2.p - sideSheetBehavior2.o) - sideSheetBehavior2.r);
        }
    }
}
