package com.albetia.smarttruckroute4;

import app.mapview.OnMapReadyCallback2;

import app.broadcast.ActivityMessageHandler;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import app.alert.AlertDialogBuilder;
import app.compat.ColorResolver;
import app.dialog.AlertParams;
import app.dialog.AppDialog;
import app.geo.GeoUtils;
import app.map.BaseActivity;
import app.map.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import app.ui2.EntranceSurveyTask;
import app.ui2.NavPanelListener;
import app.ui2.DialogClickListener3;
import app.ui2.MainDismissListener;
import app.ui2.MainActivityTask;
import app.ui2.PanelCallback;

import app.overlay.MarkerCacheHelper;
import app.overlay.OverlayHost;
import app.overlay.OverlayListener;
import app.settings.SettingsPrefs;
import app.preference.dialog.SingleViewDialogWrapper;
import app.location.service.OverlayBinder;
import app.location.service.RouteUpdateBinder;
import app.route.Placemark;
import app.route.RouteLeg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.map.util.MapItem;
import app.map.util.MapUtils;

import app.util.DistanceUtils;

public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, OverlayHost, OverlayListener, NavPanelListener, PanelCallback {
    public boolean addressOutOfMap;

    public final ArrayList polylines = new ArrayList<>();
    public boolean firstLayoutDone = false;
    public boolean initialized = false;
    public boolean reportBannerEnabled = false;
    public boolean hasPendingReports = false;

    public GoogleMap googleMap;
    public Cursor activeCursor = null;
    public boolean autoZoom;

    public boolean busy;
    public int altRouteColor;

    public boolean isTerrainMode;

    public float lastZoom = -1.0F;
    public int routeColor;
    public Polyline routePolyline;

    public RouteUpdateBinder geoLoader;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public Handler handler;

    public boolean serviceBound = false;
    public MarkerCacheHelper markerManager;
    public final HashMap markerIconCache = new HashMap<>();
    public SingleViewDialogWrapper loadingDialog = null;
    public View compassView;
    public final EntranceSurveyTask entranceSurveyRunnable = new EntranceSurveyTask(this);
    public RouteLeg currentSnapshot = null;
    public final Messenger messenger = new Messenger(new ActivityMessageHandler(this, Looper.getMainLooper(), 3));
    public OverlayBinder navigationCallback;
    public Polyline altRoutePolyline;
    public Polyline trafficPolyline;
    public Polyline connectorPolyline;
    public int defaultStatusBarColor;

    public TextView poiLabel;

    public View headerView;
    public View panelView;
    public View footerView;
    public AppDialog activeDialog;

    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher searchLauncher;
    public ActivityResultLauncher placePickerLauncher;
    public ActivityResultLauncher routeLauncher;
    public ActivityResultLauncher importLauncher;
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher reportLauncher;
    public ActivityResultLauncher permissionLauncher;

    public final void showRouteMarkers(GeoPlace poi, List placemarks) {
        if (this.googleMap == null) {
            return;
        }
        if (this.navigationCallback != null) {
            showPlaceInfo(poi);
        }
        Placemark previous = null;

        // Each placemark is compared with the one before it: when the preceding point lies within
        // 400 of this one, the preceding point also gets a place marker. So the order of the list
        // matters, and previous must always be the last item that was processed.
        for (Placemark value : (List<Placemark>) placemarks) {
            int placemarkType = value.type;
            LatLon position = value.position;
            Marker marker = null;
            int icon_id;

            switch (placemarkType) {
                // These types get a hidden marker with zIndex 100. It stays invisible until the
                // zoom handling at the end of the method shows it.
                case 8:
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    marker = this.googleMap.addMarker(
                            new MarkerOptions().position(MapUtils.toLatLng(position))
                                    .draggable(false)
                                    .alpha(0.9f)
                                    .visible(false)
                                    .icon(MapUtils.getMarkerIcon(this, 2131231547, 32, 32, null))
                                    .anchor(0.5f, 1.0f)
                                    .zIndex(100.0f)
                                    .flat(false));
                    icon_id = 2131231547;
                    break;
                case 9:
                case 90000:
                case 90001:
                    // This path is taken only when the via point sits at the place's own position.
                    // A via point anywhere else falls through to the shared via-point branch
                    // below.
                    if (poi.position.equals(position)) {
                        if (previous != null && previous.distance <= 400.0) {
                            addPlaceMarker(previous);
                        }
                        addPlaceMarker(value);
                        // The anchor starts at 0,0 so that createViaMarkerIcon can write its own
                        // anchor into the array. If no custom icon comes back, the fixed anchor
                        // for the stock pin is used instead.
                        float[] anchor = new float[]{0.0f, 0.0f};
                        BitmapDescriptor marker_icon = createViaMarkerIcon(value, anchor);
                        if (marker_icon == null) {
                            anchor[0] = 0.109375f;
                            anchor[1] = 0.96857f;
                            marker_icon = MapUtils.getMarkerIcon(this, 2131231541, 32, 32, null);
                        }

                        // This marker is anchored at the placemark's own position, unlike the
                        // fall-through branch, which places its marker at poi.position.
                        marker = this.googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
                                .draggable(false)
                                .alpha(0.9f)
                                .visible(true)
                                .icon(marker_icon)
                                .anchor(anchor[0], anchor[1])
                                .zIndex(100.0f)
                                .flat(false));
                        icon_id = 2131231541;
                        break;
                    }
                    // Away from the place, the point is drawn like the other via points
                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010: {
                    // The 400 threshold here is checked against distance. The case-12 branch
                    // checks matchedDistance instead, so the two branches can disagree about the
                    // same neighbour.
                    if (previous != null && previous.distance <= 400.0) {
                        addPlaceMarker(previous);
                    }

                    addPlaceMarker(value);
                    float[] anchor = new float[]{0.0f, 0.0f};
                    BitmapDescriptor marker_icon = createViaMarkerIcon(value, anchor);
                    if (marker_icon == null) {
                        anchor[0] = 0.109375F;
                        anchor[1] = 0.96857F;
                        icon_id = 2131231541;
                        marker_icon = MapUtils.getMarkerIcon(this, 2131231541, 32, 32, null);
                    } else {
                        icon_id = 2131231541;
                    }

                    // This marker is drawn at the place's position rather than at the via point's
                    // position. The dotted connector added below joins the via point to its next
                    // place.
                    marker = this.googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(poi.position))
                            .draggable(false)
                            .alpha(0.9f)
                            .visible(true)
                            .icon(marker_icon)
                            .anchor(anchor[0], anchor[1])
                            .zIndex(100.0f)
                            .flat(false));
                    GeoPlace nextPlace = value.nextPlace;
                    if (nextPlace != null) {
                        LatLon nextPosition = nextPlace.position;
                        // No dotted connector is drawn when the next place sits at the same
                        // coordinates, because that would produce a zero-length line.
                        if (!nextPosition.equals(position)) {
                            // Connector polylines go into polylines so that drawMainRoute can
                            // remove them on the next redraw. Width and dot pattern follow
                            // lastZoom as it stands at this moment.
                            PolylineOptions circle_site_1 = (new PolylineOptions()).color(ColorResolver.getColor(this, 2131099697)).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.7f).add(MapUtils.toLatLng(position)).add(MapUtils.toLatLng(nextPosition)).pattern(this.getDotPattern(this.lastZoom));
                            Polyline pl_circle_1 = this.googleMap.addPolyline(circle_site_1);
                            this.polylines.add(pl_circle_1);
                        }
                    }
                    break;
                }
                case 12: {
                    BitmapDescriptor marker_icon = createRouteIcon(value);
                    if (marker_icon == null) {
                        marker_icon = MapUtils.getMarkerIcon(this, 2131231552, 40, 40, null);
                    }

                    // This branch uses matchedDistance rather than distance for the 400 proximity
                    // test.
                    if (previous != null && previous.matchedDistance <= 400.0) {
                        addPlaceMarker(previous);
                    }

                    addPlaceMarker(value);
                    GeoPlace nextPlace = value.nextPlace;
                    // When a next place exists, the marker is placed there instead of at the route
                    // point, and a dotted line is drawn back to the route point. Its zIndex of 50
                    // keeps it beneath the via markers.
                    marker = this.googleMap.addMarker(new MarkerOptions().position(nextPlace == null ? MapUtils.toLatLng(position) : MapUtils.toLatLng(nextPlace.position))
                            .draggable(false)
                            .alpha(0.9F)
                            .visible(true)
                            .icon(marker_icon)
                            .anchor(0.5f, 1.0f)
                            .zIndex(50.0f)
                            .flat(false));
                    if (nextPlace != null) {
                        PolylineOptions circle_site = (new PolylineOptions()).color(ColorResolver.getColor(this, 2131099697)).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.7f).add(MapUtils.toLatLng(position)).add(MapUtils.toLatLng(nextPlace.position)).pattern(this.getDotPattern(this.lastZoom));
                        Polyline pl_circle = this.googleMap.addPolyline(circle_site);
                        this.polylines.add(pl_circle);
                    }
                    icon_id = 2131231552;
                    break;
                }
                case 1000:
                case 500:
                case 501:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    marker = createRouteMarker(this, value);
                    icon_id = 2131230912;
                    break;
                default: {
                    // Other points get a route marker plus a flat icon showing both headings
                    Marker route_marker = createRouteMarker(this, value);
                    if (route_marker != null) {
                        this.markerManager.putMarker(route_marker.getId(),
                                new MapItem(route_marker, 2131230912, value));
                    }
                    float angle1 = value.initialHeading;
                    // The cache key is built by concatenating the raw int bits of both headings.
                    // For example, headings 0.0 and 90.0 give "0" followed by the bits of 90.0f.
                    // Without a separator, two different heading pairs could in principle produce
                    // the same string.
                    String initialKey = Integer.toString(Float.floatToIntBits(angle1));
                    float angle2 = value.finalHeading;
                    String key = initialKey + Float.floatToIntBits(angle2);
                    BitmapDescriptor marker_tmp = (BitmapDescriptor) markerIconCache.get(key);
                    if (marker_tmp == null) {
                        int left;
                        int right;
                        // Headings in the east or west quadrants (45–135 and 225–315) are turned
                        // back 90 degrees and drawn with the horizontal artwork. This keeps the
                        // rotation applied to the bitmap within about ±45 degrees. For example, a
                        // heading of 100 becomes 10 with the side icons.
                        if (45.0f < angle1 && angle1 <= 135.0f || 225.0f < angle1 && angle1 <= 315.0f) {
                            angle1 = GeoUtils.normalizeBearing(angle1 - 90.0f);
                            left = 2131231551;
                            right = 2131231550;
                        } else {
                            left = 2131231549;
                            right = 2131231548;
                        }

                        int finalLeft;
                        int finalRight;
                        if (45.0f < angle2 && angle2 <= 135.0f || 225.0f < angle2 && angle2 <= 315.0f) {
                            angle2 = GeoUtils.normalizeBearing(angle2 - 90.0f);
                            finalLeft = 2131231545;
                            finalRight = 2131231544;
                        } else {
                            finalLeft = 2131231543;
                            finalRight = 2131231542;
                        }

                        // The saved zoom value is read here but never used in this method.
                        Float savedZoom = MapUtils.savedZoom;
                        Drawable drawable1 = MapUtils.getTintedDrawable(this, left, null, PorterDuff.Mode.SRC_IN);
                        // If any one of the four drawables fails to load, no icon is built and
                        // nothing is cached. In that case marker_tmp stays null and no heading
                        // marker gets added.
                        if (drawable1 != null) {
                            Drawable drawable2 = MapUtils.getTintedDrawable(this, finalLeft, null, PorterDuff.Mode.SRC_IN);
                            if (drawable2 != null) {
                                Drawable drawable3 = MapUtils.getTintedDrawable(this, right, null, PorterDuff.Mode.SRC_IN);
                                if (drawable3 != null) {
                                    Drawable drawable4 = MapUtils.getTintedDrawable(this, finalRight, null, PorterDuff.Mode.SRC_IN);
                                    if (drawable4 != null) {
                                        // The icon is 56dp converted to pixels and then truncated.
                                        // For example, at a density of 2.75 this gives 154 px,
                                        // with the rotation centre at 77.
                                        int icon_size = Float.valueOf(this.getResources().getDisplayMetrics().density * 56.0f).intValue();
                                        float size = (float) icon_size * 0.5f;
                                        drawable1.setBounds(0, 0, icon_size, icon_size);
                                        drawable2.setBounds(0, 0, icon_size, icon_size);
                                        drawable3.setBounds(0, 0, icon_size, icon_size);
                                        drawable4.setBounds(0, 0, icon_size, icon_size);
                                        Bitmap b = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(b);
                                        // Each layer is rotated about the centre and then
                                        // restored. This way the second heading's rotation does
                                        // not stack on top of the first.
                                        int checkpoint1 = c.save();
                                        c.rotate(angle1, size, size);
                                        drawable1.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle2, size, size);
                                        drawable2.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle1, size, size);
                                        drawable3.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle2, size, size);
                                        drawable4.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        // Icons are cached for the lifetime of the activity. The
                                        // cache is cleared only when drawMainRoute is called with
                                        // clearMarkersAndPoly set.
                                        marker_tmp = BitmapDescriptorFactory.fromBitmap(b);
                                        this.markerIconCache.put(key, marker_tmp);
                                    }
                                }
                            }
                        }
                    }

                    if (marker_tmp != null) {
                        // The flat heading marker starts out hidden and is centre-anchored, so it
                        // rotates with the map around the point itself.
                        marker = this.googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
                                .draggable(false)
                                .alpha(0.8f)
                                .visible(false)
                                .icon(marker_tmp)
                                .anchor(0.5f, 0.5f)
                                .flat(true));
                    }
                    // An icon_id of 0 marks a heading-only marker that has no icon resource.
                    icon_id = 0;
                    break;
                }
            }

            if (marker != null) {
                this.markerManager.putMarker(marker.getId(), new MapItem(marker, icon_id, value));
            }

            previous = value;
        }

        // lastZoom is reset to -1 so that onCameraZoomChanged treats the zoom as new. That call
        // then reapplies visibility and line widths to the markers and lines just added.
        this.lastZoom = -1F;
        this.onCameraZoomChanged(this.googleMap.getCameraPosition());
    }

    public final void updateReportBanner() {
        if (this.reportBannerEnabled) {
            // With no cursor there can be no pending reports, so the flag is cleared before the UI
            // update.
            if (this.activeCursor == null) {
                this.hasPendingReports = false;
            }

            if (!MapUtils.isActivityGone(this)) {
                int result_count = 0;
                if (this.activeCursor == null) {
                    this.poiLabel.setText(null);
                } else {
                    result_count = this.activeCursor.getCount();
                    if (result_count == 0) {
                        this.hasPendingReports = false;
                    } else if (!this.hasPendingReports && !Application.isLocationAccessible()) {
                        this.hasPendingReports = true;
                        RelativeSizeSpan relativeSizeSpan = SettingsPrefs.relativeSizeSpan;
                        SpannableString span;
                        if (!MapUtils.getAppPreferences(this).getBoolean("DoNotShowWarningHavePendingReport", false)) {
                            String pluralsText = this.getResources()
                                    .getQuantityString(2131886105, result_count, "!@PLACEHOLDER@!");
                            int pb_index = TextUtils.indexOf(pluralsText, "!@PLACEHOLDER@!");
                            span = new SpannableString(pluralsText);
                            Drawable icon = MapUtils.getTintedDrawable(this, 2131231500,
                                    ColorResolver.getColor(this, 2131099713),
                                    PorterDuff.Mode.SRC_IN);
                            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                            // The flag value 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                            span.setSpan(new ImageSpan(icon, 0), pb_index, pb_index + 15, 33);
                            AlertDialogBuilder builder2 = new AlertDialogBuilder(this);
                            AlertParams params = (AlertParams) builder2.params;
                            params.message = span;
                            builder2.setPositiveButton("Open first location", new DialogClickListener3(this, 8));
                            builder2.setNegativeButton(2132017356, null);
                            params.onDismissListener = new MainDismissListener(this);
                            AppDialog dialog_pending_report = builder2.create();
                            this.loadingDialog = new SingleViewDialogWrapper(dialog_pending_report);
                            this.loadingDialog.container.setText(2132018957);
                            this.loadingDialog.builder.show();
                        }
                    }

                    TextView poi_label = this.poiLabel;
                    String formatted_string = this.getString(2132017923, Integer.valueOf(result_count));
                    poi_label.setText(formatted_string);
                }

                View instance_view = this.compassView;
                // The values 8 and 0 are View.GONE and View.VISIBLE. The view is shown only when
                // there are results and location access is not available.
                int instance_visibility = 8;
                if (!Application.isLocationAccessible() && result_count != 0) {
                    instance_visibility = 0;
                }

                instance_view.setVisibility(instance_visibility);
            }
        }
    }

    /**
     * Every redraw first removes the main route, alternative route, connector and all tracked
     * polylines, and clears the markers. This ensures nothing from an earlier route is left
     * behind.
     */
    public final void drawMainRoute(List polylinePoints, Integer transitionPointIndex, boolean clearMarkersAndPoly) {
        if (this.googleMap != null) {
            if (this.routePolyline != null) {
                this.routePolyline.remove();
                this.routePolyline = null;
            }

            if (this.altRoutePolyline != null) {
                this.altRoutePolyline.remove();
                this.altRoutePolyline = null;
            }

            if (this.connectorPolyline != null) {
                this.connectorPolyline.remove();
                this.connectorPolyline = null;
            }

            for (Object p : this.polylines) {
                ((Polyline) p).remove();
            }

            this.polylines.clear();
            this.markerManager.clear();
            // The heading icon cache is kept across redraws unless the caller asks for a full
            // clear. Keeping it avoids rebuilding the bitmaps for headings that are unchanged.
            if (clearMarkersAndPoly) {
                this.markerIconCache.clear();
            }

            this.currentSnapshot = null;

            if (polylinePoints != null) {
                boolean traffic = DistanceUtils.isTextureSupported(this);
                SharedPreferences prefs = MapUtils.getAppPreferences(this);
                boolean account_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                ArrayList leg_points = MapUtils.toLatLngList(polylinePoints);
                PolylineOptions pl_options = (new PolylineOptions()).color(this.routeColor).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).pattern(this.getDashPattern(this.lastZoom, false)).zIndex(0.5f);
                // Arrow textures are used only when the device supports textured strokes and the
                // traffic option is enabled. The white pixels (-1) in the arrow bitmap are
                // recoloured to match the route colour.
                if (traffic && account_enabled) {
                    Bitmap bitmap_arrow = BitmapFactory.decodeResource(this.getResources(), 2131231270).copy(Bitmap.Config.ARGB_8888, true);
                    MapUtils.replacePixelColor(bitmap_arrow, -1, this.routeColor);
                    TextureStyle style_texture = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(bitmap_arrow)).build();
                    StrokeStyle style_arrows = StrokeStyle.colorBuilder(this.routeColor).stamp(style_texture).build();
                    pl_options.addSpan(new StyleSpan(style_arrows));
                }

                if (transitionPointIndex != null) {
                    try {
                        // The route is split at the transition index, and the point at that index
                        // is included in both parts so the two lines meet. For example, with 10
                        // points and index 4, points 0–4 are drawn solid and points 4–9 dashed.
                        pl_options.addAll(leg_points.subList(0, transitionPointIndex + 1));
                        PolylineOptions circle_site = (new PolylineOptions()).color(pl_options.getColor()).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(pl_options.isGeodesic()).zIndex(0.7f).addAll(leg_points.subList(transitionPointIndex, leg_points.size())).pattern(this.getDashPattern(this.lastZoom, true));
                        Polyline pl_circle = this.googleMap.addPolyline(circle_site);
                        pl_circle.setTag("stopline");
                        this.polylines.add(pl_circle);
                    } catch (IndexOutOfBoundsException e) {
                        pl_options.addAll(leg_points);
                    }
                } else {
                    pl_options.addAll(leg_points);
                }

                this.routePolyline = this.googleMap.addPolyline(pl_options);
            } else if (this.trafficPolyline != null) {
                this.trafficPolyline.remove();
                this.trafficPolyline = null;
            }
        }

    }

    public final void scheduleEntranceSurvey(GeoPlace poi) {
        EntranceSurveyTask entranceSurvey = this.entranceSurveyRunnable;
        GeoPlace pendingPlace = entranceSurvey.pendingPlace;
        // The same place is not scheduled twice. A different place cancels the pending survey
        // before a new one is scheduled.
        if (pendingPlace == null || !pendingPlace.equals(poi)) {
            MainActivity activity = entranceSurvey.activity;
            // Cancel any pending survey before scheduling one for the new place
            Handler pendingHandler = activity.handler;
            if (pendingHandler != null) {
                pendingHandler.removeCallbacks(entranceSurvey);
            }

            entranceSurvey.pendingPlace = poi;
            RelativeSizeSpan relativeSizeSpan = SettingsPrefs.relativeSizeSpan;
            boolean entranceSurveyEnabled = true;
            // If the preference was stored with a different type, the survey is treated as
            // enabled.
            try {
                entranceSurveyEnabled = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_ENTRANCE", true);
            } catch (ClassCastException ignored) {
            }

            if (entranceSurveyEnabled && poi != null) {
                long lastEntranceSurveyMillis = MapUtils.getAppPreferences(activity).getLong("PREFS_LAST_ENTRANCE_SURVEY", 0L);
                // A survey is posted at most once every 12 hours, measured from the stored time of
                // the last survey. A stored value of 0 means the survey is always due.
                if (System.currentTimeMillis() >= TimeUnit.HOURS.toMillis(12L) + lastEntranceSurveyMillis) {
                    Handler surveyHandler = activity.handler;
                    if (surveyHandler != null) {
                        surveyHandler.postDelayed(entranceSurvey, entranceSurvey.delayMillis);
                    }
                }
            }
        }
    }

    public final void drawAlternativeRoute(Integer transitionPointIndex, List polylinePoints) {
        if (this.googleMap != null) {
            if (this.trafficPolyline != null) {
                this.trafficPolyline.remove();
                this.trafficPolyline = null;
            }
            // An alternative route needs at least two points. The old alternative route has
            // already been removed, so passing null or a single point simply clears it.
            if (polylinePoints != null && polylinePoints.size() > 1) {
                boolean traffic = DistanceUtils.isTextureSupported(this);
                SharedPreferences prefs = MapUtils.getAppPreferences(this);
                boolean account_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                ArrayList leg_points = MapUtils.toLatLngList(polylinePoints);
                // This line is clickable and sits at zIndex 0.4, below the main route at 0.5, so
                // the main route is drawn on top wherever the two overlap.
                PolylineOptions pl_options = new PolylineOptions().color(altRouteColor).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.4f).pattern(this.getDashPattern(this.lastZoom, false)).clickable(true);
                if (traffic && account_enabled) {
                    Bitmap bitmap_arrow = BitmapFactory.decodeResource(this.getResources(), 2131231270).copy(Bitmap.Config.ARGB_8888, true);
                    MapUtils.replacePixelColor(bitmap_arrow, -1, this.altRouteColor);
                    TextureStyle style_texture = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(bitmap_arrow)).build();
                    StrokeStyle style_arrows = StrokeStyle.colorBuilder(this.altRouteColor).stamp(style_texture).build();
                    pl_options.addSpan(new com.google.android.gms.maps.model.StyleSpan(style_arrows));
                }
                if (transitionPointIndex != null) {
                    try {
                        // Only the part up to the transition index is drawn. Unlike the main
                        // route, the remaining part gets no dashed line.
                        pl_options.addAll(leg_points.subList(0, transitionPointIndex + 1));
                    } catch (IndexOutOfBoundsException e) {
                        pl_options.addAll(leg_points);
                    }
                } else {
                    pl_options.addAll(leg_points);
                }
                this.trafficPolyline = this.googleMap.addPolyline(pl_options);
            }
        }
    }

}
