/*
 * Runs deferred map work once a layout pass has placed its view. Each call removes the listener
 * from the observer it expects: the toolbar's for kind 0 and the content frame's for other kinds.
 * It must therefore be registered on that view's observer to run only once. Kind 0 clears the map
 * padding. Other kinds store the content frame's left and top in the activity's screenSize. If the
 * info card is showing a place and the map exists, they pad the map by that offset, move the
 * markers to the place, style the shown marker and move the camera. Any pending activity result is
 * then processed.
 */
package app.ui2;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import app.map.util.GpsUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

/**
 * One-shot layout listener: kind 0 clears the map padding once the toolbar is laid out; any other
 * kind shows the info card's place on the map once the content frame is laid out.
 */
public final class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 0 selects the toolbar case; any other value selects the content-frame case.
     */
    public final int kind;
    public final MainActivity activity;

    public MapLayoutListener(MainActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }
    @Override
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0: {

                activity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.setMapPadding(0, 0, 0, 0);
                break;
            } default: {

                final View target = activity.findViewById(R.id.content_frame);
                // Removed first, because ViewTreeObserver would otherwise call the listener again
                // on every later layout pass.
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.screenSize = new Point();
                // Holds the frame's left and top offsets, not its size; a fresh Point replaces any
                // earlier one on the activity.
                activity.screenSize.set(target.getLeft(), target.getTop());

                // Marker work needs both a visible info card and a created map; otherwise only the
                // pending result below is processed.
                if (activity.infocardFragment.isVisible() && activity.googleMap != null) {

                    LatLon markerLatlon = activity.infocardFragment.getLatLon();
                    if (markerLatlon != null) {

                        activity.setMapPanelHidden(false);

                        ActionBar ab = activity.getSupportActionBar();
                        if (ab != null) {
                            ab.hide();
                        }
                        // Pads the map on the side the frame is offset from. For example, left 420
                        // and top 0 gives 420 px of left padding, and left 0 and top 600 gives 600
                        // px of top padding. When both are equal, the top branch wins.
                        if (activity.screenSize.x > activity.screenSize.y) {
                            activity.setMapPadding(activity.screenSize.x, 0, 0, 0);
                        } else {
                            activity.setMapPadding(0, activity.screenSize.y, 0, 0);
                        }
                        LatLng latlon = GpsUtils.toLatLng(markerLatlon);
                        // Both markers move to the place, and the branch below decides which one
                        // is shown.
                        activity.startMarker.setPosition(latlon);
                        activity.destinationMarker.setPosition(latlon);
                        GpsUtils.fadeOut(activity.mapOverlayView);
                        activity.infoCardView.setVisibility(View.GONE);
                        int iconResId = activity.infocardFragment.getIconResId();
                        // A start place shows the start marker and its info window; a start place
                        // whose icon is the one id excluded here takes the destination path
                        // instead.
                        if (activity.infocardFragment.isStartPlace()
                                && iconResId != 2131231225) {
                            activity.destinationMarker.setVisible(false);
                            activity.startMarker.setVisible(true);
                            activity.startMarker.showInfoWindow();
                        } else {

                            // With icon id 0, the destination marker is neither restyled nor made
                            // visible.
                            if (iconResId != 0) {

                                // The icon edge in pixels follows the current camera zoom, and the
                                // two ids below get half as much again; for example, 48 becomes
                                // 72.
                                int nIconPixels = activity.mapFragment.getIconSize(activity.googleMap.getCameraPosition().zoom);
                                if (iconResId == 2131231208 || iconResId == 2131231207) {
                                    nIconPixels = Math.round(nIconPixels * 1.5f);
                                }
                                BitmapDescriptor marker = GpsUtils.getMarkerIcon(activity, iconResId, nIconPixels, nIconPixels, null);
                                activity.destinationMarker.setIcon(marker);
                                // Anchors are fractions of the icon's width and height: (0.5, 1.0)
                                // pins the bottom centre to the place, (0.5, 0.5) pins the centre,
                                // and the other branches pin other points inside the icon.
                                if (iconResId == 2131231153 || iconResId == 2131231191 ||
                                        iconResId == 2131231205 || iconResId == 2131231208 ||
                                        iconResId == 2131231207 || iconResId == 2131231210 ||
                                        iconResId == 2131231211 || iconResId == 2131231115 || iconResId == 2131231221 ||
                                        iconResId == 2131231225) {
                                    activity.destinationMarker.setAnchor(0.5f, 1.0f);
                                } else if (iconResId == 2131231121) {
                                    activity.destinationMarker.setAnchor(0.796875f, 1.0f);
                                } else if (iconResId == 2131231123) {
                                    activity.destinationMarker.setAnchor(0.21875f, 1.0f);
                                } else if (iconResId == 2131231129 || iconResId == 2131231131) {
                                    activity.destinationMarker.setAnchor(0.5f, 0.828125f);
                                } else {
                                    activity.destinationMarker.setAnchor(0.5f, 0.5f);
                                }
                                activity.destinationMarker.setVisible(true);
                            }
                        }
                        // Moves the camera to the place whichever marker was shown.
                        GpsUtils.moveCamera(activity.googleMap, markerLatlon.latitude, markerLatlon.longitude,
                                0.0f, 0.0f, -2.0f, true, true);
                    }
                }
                // Runs on every content-frame call, including when the card is hidden or the map
                // is not ready.
                activity.processPendingActivityResult();
                break;
            }
        }
    }
}
