/*
 * Runs one of two deferred updates on a navigation panel fragment: kind 0 hides the notice panel
 * and clears its text, and any other kind slides the nearby list out and sets the list button's
 * ripple by whether the list has items. Both skip all work once the fragment's activity is gone,
 * so a late run does not touch the views of a closed screen.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelRefreshTask
        implements Runnable {

    public final int kind;
    public final NavPanelFragment fragment;

    public NavPanelRefreshTask(NavPanelFragment navPanelFragment, int n) {
        this.kind = n;
        this.fragment = navPanelFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NavPanelFragment navPanelFragment = this.fragment;
                if (!GpsUtils.isActivityGone(navPanelFragment.getActivity())) {
                    View view = navPanelFragment.noticePanel;
                    // The panel view can be null when the views are not set up; nothing happens
                    // then.
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        navPanelFragment.noticeText.setText(null);
                    }
                }
                return;
            }
            default: {
                NavPanelFragment navPanelFragment2 = this.fragment;
                if (!GpsUtils.isActivityGone(navPanelFragment2.getActivity())) {
                    RecyclerView recyclerView = navPanelFragment2.nearbyRecycler;
                    if (recyclerView != null) {
                        NavPanelFragment.hideWithSlide(recyclerView, navPanelFragment2.listToggleIcon, navPanelFragment2.listPanel, 4, 500L);
                        // For example, 3 items start the ripple and 0 items stop it.
                        if (navPanelFragment2.nearbyAdapter.getItemCount() > 0) {
                            navPanelFragment2.listRipple.startRippleAnimation();
                        } else {
                            navPanelFragment2.listRipple.stopRippleAnimation();
                        }
                    } else {
                        // Without the recycler the ripple is still stopped.
                        navPanelFragment2.listRipple.stopRippleAnimation();
                    }
                }
                return;
            }
        }
    }
}
