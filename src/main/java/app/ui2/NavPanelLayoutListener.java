/*
 * Measures a panel view after each global layout, stores its size on the NavPanelFragment and asks
 * MainActivity to recompute the map padding. The count code selects what is stored: the default
 * case records the view's height, and cases 0 and 1 record its width plus horizontal margins into
 * two other fields. The width cases recompute padding only once the height field is nonzero, so
 * padding waits until the height is known, while the height case always recomputes. panel.listener
 * must be a MainActivity.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import app.map.ViewLayoutWatcher;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelLayoutListener extends ViewLayoutWatcher {
    public final int count;
    public final NavPanelFragment panel;

    public NavPanelLayoutListener(NavPanelFragment panel, View view, int count) {
        super(view);
        this.count = count;
        this.panel = panel;
    }

    @Override
    public final void onGlobalLayout() {
        final int count = this.count;
        final NavPanelFragment panel = this.panel;
        switch (count) {
            default: {
                // A null anchorView skips the update entirely, and the stored size keeps its last
                // value.
                if (super.anchorView != null) {
                    panel.lastSpeedColor = super.anchorView.getHeight();
                    ((MainActivity) panel.listener).updateMapPadding();
                }
                return;
            }
            case 1: {
                if (super.anchorView != null) {
                    final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)anchorView.getLayoutParams();
                    // The stored width includes the margins: a 200px wide view with 8px left and
                    // right margins stores 216. The layout params must be MarginLayoutParams, or
                    // the cast throws.
                    panel.lastDirection = (anchorView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin);
                    if (panel.lastSpeedColor != 0) {
                        ((MainActivity) panel.listener).updateMapPadding();
                    }
                }
                return;
            }
            case 0: {
                if (super.anchorView != null) {
                    final ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams)anchorView.getLayoutParams();
                    // Same measurement as case 1, stored in a different field of the panel.
                    panel.lastZoomLevel = (anchorView.getWidth() + marginLayoutParams2.leftMargin + marginLayoutParams2.rightMargin);
                    if (panel.lastSpeedColor != 0) {
                        ((MainActivity) panel.listener).updateMapPadding();
                    }
                }
                return;
            }
        }
    }
}
