/*
 * Rescales the elevation chart when a zoom button is clicked. Kind 0 doubles the activity's shared
 * scale and any other kind halves it, clamping the result between 1 and 16, then asks the activity
 * to rebuild the chart page at the new width. The scale lives on the activity, so every listener
 * instance reads and writes the same value.
 */
package app.ui2;

import android.view.View;

import com.albetia.smarttruckroute4.ElevationsActivity;

/**
 * A listener responsible for scaling the graph in {@link ElevationsActivity}:
 * kind 0 zooms in (up to 16x), any other kind zooms out (down to 1x).
 */
public final class ElevationZoomListener implements View.OnClickListener {

    /**
     * Picks the branch in onClick: 0 zooms in, and every other value zooms out.
     */
    public final int kind;
    public final ElevationsActivity activity;

    public ElevationZoomListener(ElevationsActivity activity, int kind) {

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        ElevationsActivity mActivity = this.activity;
        switch (kind) {
            case 0: {
                // With no web view yet, the click is ignored and the scale is left unchanged.
                if (mActivity.webView != null) {
                    mActivity.scale = mActivity.scale * 2;
                    if (mActivity.scale > 16) {
                        mActivity.scale = 16;
                    }
                    // Only the width grows with scale. For example, if screenSize.x / density
                    // floors to 432 and scale is now 4, the width is 1728 - 15 = 1713, while the
                    // height stays the unscaled screen height minus 15.
                    mActivity.buildChartPage(Double.valueOf(Math.floor(mActivity.screenSize.x / mActivity.density) * mActivity.scale).intValue() - 15,
                            Double.valueOf(Math.floor(mActivity.screenSize.y / mActivity.density)).intValue() - 15);
                }
                break;
            }
            default: {
                if (mActivity.webView != null) {
                    // For example, 16 becomes 8, and halving 1 drops below 1 and is clamped back
                    // to 1, so repeated zoom-out clicks stop at scale 1.
                    mActivity.scale = mActivity.scale / 2;
                    if (mActivity.scale < 1) {
                        mActivity.scale = 1;
                    }
                    mActivity.buildChartPage(Double.valueOf(Math.floor(mActivity.screenSize.x / mActivity.density) * mActivity.scale).intValue() - 15,
                            Double.valueOf(Math.floor(mActivity.screenSize.y / mActivity.density)).intValue() - 15);
                }
                break;
            }
        }
    }
}
