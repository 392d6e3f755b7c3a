package com.albetia.smarttruckroute4;

import app.callback.OnMapReadyCallback2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import app.icon.BitmapIconBuilder;
import app.map.BaseActivity;
import app.map.InfoDialog;
import app.map.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import app.resources.ColorResolver;
import app.route.RouteRepository;

import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.ui2.MainActivityTask;

import app.overlay.MarkerCacheHelper;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import app.settings.SettingsPrefs;
import app.util.GeoUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.location.service.RouteUpdateBinder;

import app.map.util.MapItem;
import app.map.util.MapUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.units.DistanceUtils;

/**
 * Map host activity that draws the route as several polylines (traveled part, remaining part,
 * optional segment after the flagged stop, preview route, off-route connector) and builds marker
 * icons for places and via points.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {

    public GoogleMap googleMap;
    public Polyline routePolyline;
    public Polyline traveledPolyline;
    public Polyline previewPolyline;
    public Polyline connectorPolyline;
    public boolean nightMode;
    public MarkerCacheHelper markerManager;
    public boolean audioEnabled;
    public int routeColor;
    public int altRouteColor;
    public EditText searchField;
    public boolean searchActive;
    public RouteUpdateBinder geoLoader;
    public app.dialog.AppDialog dialog;
    public InfoDialog progressDialog;
    public ActivityResultLauncher dialogLauncher;
    public ActivityResultLauncher alertLauncher;
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher activityLauncher;
    public boolean autoZoom;
    public final SparseArray pendingResults = new SparseArray<>();
    public float lastZoom = -1.0f;
    public final ArrayList polylines = new ArrayList<>();
    public boolean pendingRefresh = false;
    public boolean restoringState = false;
    public boolean resumed = false;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public boolean routeShown = false;
    public final HashMap markerIconCache = new HashMap<>();
    public app.route.RouteLeg currentSnapshot = null;

    public final void updateRoutePolylines(app.route.RouteLeg leg, boolean force) {
        // Only routeId 0 is drawn here; without a map or a main route polyline the whole update,
        // including storing the snapshot, is skipped.
        if (googleMap != null && routePolyline != null && leg.routeId == 0) {
            app.route.Placemark lastTail = leg.tailPlacemark;
            // The connector is hidden unless the tail placemark is the first placemark, the leg
            // duration has reached the tail's shape index minus one, and the leg length exceeds
            // the off-route distance.
            if (!lastTail.equals(leg.firstPlacemark) || leg.duration < lastTail.routeShapeId - 1 || leg.length <= DistanceUtils.getOffRouteDistance(this)) {
                //hide connector
                if (this.connectorPolyline != null) {
                    this.connectorPolyline.remove();
                    this.connectorPolyline = null;
                }
            } else {
                //show connector
                LatLon tailStart = lastTail.position;
                LatLon userPoint = leg.startPoint;
                // The connector is created once with its first pair of points; later calls only
                // move its ends.
                if (this.connectorPolyline == null) {
                    this.connectorPolyline = this.googleMap.addPolyline(
                            new PolylineOptions()
                                    .color(this.routeColor)
                                    .width(getScaledWidth(this.lastZoom))
                                    .geodesic(true)
                                    .zIndex(0.8f)
                                    .add(MapUtils.toLatLng(userPoint), MapUtils.toLatLng(tailStart))
                                    .pattern(getDashedPattern())
                    );
                }
                app.route.RouteLeg lastSnapshot = this.currentSnapshot;
                // The connector's points are refreshed at most once per 5000 ms of leg timestamp,
                // and only when the start point is a different object from the last snapshot's, so
                // an unchanged point is not pushed to the map again.
                if (lastSnapshot != null && lastSnapshot.startPoint != userPoint && leg.timestamp - lastSnapshot.timestamp >= 5000L) {
                    ArrayList<LatLng> points = new ArrayList<>(2);
                    points.add(MapUtils.toLatLng(userPoint));
                    points.add(MapUtils.toLatLng(tailStart));
                    this.connectorPolyline.setPoints(points);
                }
            }
            boolean isTrafficEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
            boolean isLightMode = DistanceUtils.isLightMode(this);
            ArrayList<Polyline> fullList = this.polylines;
            app.route.Placemark leadPoint = leg.leadPlacemark;
            // The path is rebuilt only when forced, on the first snapshot, or when the lead
            // placemark changed; otherwise the polylines keep their last points.
            if (leadPoint != null && (force || this.currentSnapshot == null || !leadPoint.equals(this.currentSnapshot.leadPlacemark))) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> mapPoints = MapUtils.toLatLngList(db.loadRouteLatLons());
                int lastShapeId = leadPoint.routeShapeId;
                // With traffic and light mode both on, the point at the lead index is moved to the
                // lead position and copied to the next index, so the traveled and remaining lines
                // meet exactly at the user. The size check keeps lastShapeId + 1 in range.
                if (isTrafficEnabled && isLightMode && lastShapeId + 1 < mapPoints.size()) {
                    mapPoints.set(lastShapeId, MapUtils.toLatLng(leadPoint.position));
                    mapPoints.set(lastShapeId + 1, mapPoints.get(lastShapeId));
                }
                try {
                    // The traveled segment is points 0 to lastShapeId inclusive; an index past the
                    // list end raises IndexOutOfBoundsException, which is swallowed and leaves the
                    // traveled line as it was.
                    List<LatLng> segment = mapPoints.subList(0, lastShapeId + 1);
                    Polyline altLine = this.traveledPolyline;
                    if (altLine == null) {
                        PolylineOptions highlightOpts = new PolylineOptions()
                                .color(this.routeColor)
                                .width(getScaledWidth(this.lastZoom))
                                .geodesic(true)
                                .zIndex(0.6f)
                                .pattern(getDashPattern(this.lastZoom, false))
                                .addAll(segment);
                        // The texture stamp is added only in light mode with traffic on; the
                        // bitmap copy is mutable so its white pixels can be recolored to the route
                        // color.
                        if (isLightMode && isTrafficEnabled) {
                            Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            MapUtils.replacePixelColor(texture, Color.WHITE, this.routeColor);
                            TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                            StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                            highlightOpts.addSpan(span);
                        }
                        this.traveledPolyline = this.googleMap.addPolyline(highlightOpts);
                    } else {
                        // Width, pattern and spans are reapplied only when forced, for example
                        // after a zoom or style change; otherwise only the points move.
                        if (force) {
                            altLine.setWidth(getScaledWidth(this.lastZoom));
                            this.traveledPolyline.setPattern(getDashPattern(this.lastZoom, false));
                            // Spans are reset only in light mode, so outside light mode the spans
                            // set earlier stay as they are.
                            if (isLightMode) {
                                if (isTrafficEnabled) {
                                    Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                            .copy(Bitmap.Config.ARGB_8888, true);
                                    MapUtils.replacePixelColor(texture, Color.WHITE, this.routeColor);
                                    TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                                    StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                                    ArrayList<StyleSpan> spans = new ArrayList<>(1);
                                    spans.add(span);
                                    this.traveledPolyline.setSpans(spans);
                                } else {
                                    this.traveledPolyline.setSpans(new ArrayList<>(0));
                                }
                            }
                        }
                        this.traveledPolyline.setPoints(segment);
                    }
                } catch (IndexOutOfBoundsException ignored) {}

                try {
                    MapUtils.logDebug("updating RouteVia polyline");
                    Integer viaIndex = db.findFlaggedRouteShapeId();
                    // A flagged index behind the lead point or past the last point is treated as
                    // absent, so the remaining line then runs to the end of the route.
                    if (viaIndex != null && (viaIndex < lastShapeId || viaIndex >= mapPoints.size())) {
                        viaIndex = null;
                    }
                    List<LatLng> fullLine = mapPoints;
                    List<LatLng> flaggedLine;
                    try {
                        // subList's end is exclusive, so viaIndex + 1 keeps the flagged point on
                        // the remaining line. Example: lead 10, via 25 gives points 10 to 25.
                        int lastIndex = viaIndex != null ? viaIndex + 1 : fullLine.size();
                        flaggedLine = fullLine.subList(lastShapeId, lastIndex);
                    } catch (IllegalArgumentException iex) {
                        // subList throws IllegalArgumentException when start exceeds end; it is
                        // rethrown as IndexOutOfBoundsException so the one catch below covers both
                        // cases.
                        throw new IndexOutOfBoundsException(iex.getMessage());
                    }

                    int mainColor = ColorResolver.getColor(this, R.color.routeVia);
                    // While a lead placemark exists, the remaining line is always colored with the
                    // route-via color, not routeColor.
                    this.routePolyline.setColor(mainColor);
                    if (force) {
                        this.routePolyline.setWidth(getScaledWidth(this.lastZoom));
                        this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
                        if (isLightMode) {
                            if (isTrafficEnabled) {
                                Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                        .copy(Bitmap.Config.ARGB_8888, true);
                                MapUtils.replacePixelColor(texture, Color.WHITE, mainColor);
                                TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                                StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(mainColor).stamp(style).build());
                                ArrayList<StyleSpan> spans = new ArrayList<>(1);
                                spans.add(span);
                                this.routePolyline.setSpans(spans);
                            } else {
                                this.routePolyline.setSpans(new ArrayList<>(0));
                            }
                        }
                    }
                    this.routePolyline.setPoints(flaggedLine);
                    if (viaIndex != null) {
                        // The line tagged "stopline" starts at the flagged point, sharing that
                        // point with the remaining line so the two join. Only the first such line
                        // is updated.
                        for (Polyline line : fullList) {
                            if ("stopline".equals(line.getTag())) {
                                line.setPoints(mapPoints.subList(viaIndex, mapPoints.size()));
                                if (force) {
                                    line.setWidth(getScaledWidth(this.lastZoom));
                                    line.setPattern(getDashPattern(this.lastZoom, true));
                                }
                                break;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException ignored) {}
            } else if (force || (this.currentSnapshot != null && this.currentSnapshot.leadPlacemark != null && leadPoint == null)) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> mapPoints = MapUtils.toLatLngList(db.loadRouteLatLons());
                this.routePolyline.setColor(this.routeColor);
                if (force) {
                    this.routePolyline.setWidth(getScaledWidth(this.lastZoom));
                    this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
                    if (isLightMode) {
                        if (isTrafficEnabled) {
                            Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            MapUtils.replacePixelColor(texture, Color.WHITE, this.routeColor);
                            TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                            StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                            ArrayList<StyleSpan> spans = new ArrayList<>(1);
                            spans.add(span);
                            this.routePolyline.setSpans(spans);
                        } else {
                            this.routePolyline.setSpans(new ArrayList<>(0));
                        }
                    }
                }
                Integer flagIndex = db.findFlaggedRouteShapeId();
                if (flagIndex != null) {
                    this.routePolyline.setPoints(mapPoints.subList(0, flagIndex + 1));
                    for (Polyline line : fullList) {
                        if ("stopline".equals(line.getTag())) {
                            line.setPoints(mapPoints.subList(flagIndex, mapPoints.size()));
                            if (force) {
                                line.setWidth(getScaledWidth(this.lastZoom));
                                line.setPattern(getDashPattern(this.lastZoom, true));
                            }
                            break;
                        }
                    }
                } else {
                    this.routePolyline.setPoints(mapPoints);
                }
            }

            // The preview route is restyled and reloaded only on a forced update.
            if (force && this.previewPolyline != null) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> previewPoints = MapUtils.toLatLngList(db.loadSecondRouteLatLons());
                this.previewPolyline.setColor(this.altRouteColor);
                this.previewPolyline.setWidth(getScaledWidth(this.lastZoom));
                this.previewPolyline.setPattern(getDashPattern(this.lastZoom, false));
                if (isLightMode) {
                    if (isTrafficEnabled) {
                        Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                .copy(Bitmap.Config.ARGB_8888, true);
                        MapUtils.replacePixelColor(texture, Color.WHITE, this.altRouteColor);
                        TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                        StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.altRouteColor).stamp(style).build());
                        ArrayList<StyleSpan> spans = new ArrayList<>(1);
                        spans.add(span);
                        this.previewPolyline.setSpans(spans);
                    } else {
                        this.previewPolyline.setSpans(new ArrayList<>(0));
                    }
                }
                Integer previewFlag = db.findFlaggedPreviewShapeId();
                if (previewFlag == null) {
                    this.previewPolyline.setPoints(previewPoints);
                } else {
                    // The preview is cut after its flagged point, inclusive.
                    this.previewPolyline.setPoints(previewPoints.subList(0, previewFlag + 1));
                }
            }

            // Stored even when nothing was redrawn; later calls compare their lead placemark and
            // timestamp against it.
            this.currentSnapshot = leg; //store snapshot
        }
    }

    /**
     * Adds hidden markers for places whose timeOffsets holds two integers split by '|', the route
     * difference and the stop difference. A single marker view is reused, so each place's text is
     * written into it before its icon is made.
     */
    public final void addPlaceMarkers(ArrayList<GeoPlace> places) {
        if (this.googleMap != null && !places.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                LinearLayout layout = new LinearLayout(this);
                View markerView = inflater.inflate(R.layout.marker_layout, layout, false);
                ImageView imageView = markerView.findViewById(R.id.marker_image);
                TextView routeText = markerView.findViewById(R.id.marker_route);
                TextView stopText = markerView.findViewById(R.id.marker_stop);
                BitmapIconBuilder iconBuilder = new BitmapIconBuilder(this);
                iconBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                iconBuilder.setContentView(markerView);
                RelativeSizeSpan largeSpan = new RelativeSizeSpan(2.0f);

                for (GeoPlace place : places) {
                    String info = place.timeOffsets;
                    // TextUtils.isEmpty already covers null, so the null check is redundant but
                    // harmless.
                    if (info != null && !TextUtils.isEmpty(info)) {
                        String delimiter = place.timeOffsets;
                        String[] parts = delimiter.split("\\|");
                        if (parts.length > 1) {
                            try {
                                int routeDiff = Integer.parseInt(parts[0]);
                                if (routeDiff == 0) {
                                    imageView.setVisibility(View.GONE);  //don't show markerImage
                                    routeText.setVisibility(View.GONE);
                                } else {
                                    String routeString = routeDiff > 0
                                            ? this.getString(R.string.marker_late, parts[0])
                                            : this.getString(R.string.marker_early, parts[0] = Integer.toString(Math.abs(routeDiff)));
                                    routeText.setText(MapUtils.highlightText(routeString, parts[0], largeSpan));
                                    imageView.setVisibility(View.VISIBLE); //show markerImage
                                    routeText.setVisibility(View.VISIBLE);
                                }
                                int stopDiff = Integer.parseInt(parts[1]);
                                if (stopDiff == 0) {
                                    // A zero stop difference means no marker for this place; a
                                    // malformed number skips the place through the
                                    // NumberFormatException catch.
                                    continue;
                                }
                                String stopString = stopDiff > 0
                                        ? this.getString(R.string.marker_late, parts[1])
                                        : this.getString(R.string.marker_early, parts[1] = Integer.toString(Math.abs(stopDiff)));
                                stopText.setText(MapUtils.highlightText(stopString, parts[1], largeSpan));
                                // Icons are cached by the full timeOffsets string, because equal
                                // strings render the same view.
                                BitmapDescriptor icon = (BitmapDescriptor) this.markerIconCache.get(delimiter);
                                if (icon == null) {
                                    icon = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                                    this.markerIconCache.put(delimiter, icon);
                                }

                                MarkerOptions options = new MarkerOptions()
                                        .position(MapUtils.toLatLng(place.location))
                                        .icon(icon)
                                        .anchor(0.5f, 1.0f)
                                        .alpha(0.9f)
                                        .flat(false)
                                        .zIndex(24.0f)
                                        .draggable(false)
                                        .visible(false);

                                Marker marker = this.googleMap.addMarker(options);
                                if (marker != null) {
                                    this.markerManager.putMarker(marker.getId(), new MapItem(marker, place));
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Light mode returns 4, 8, 14 or 16 depending on zoom, plus 6 with traffic or 3 without.
     * Example: zoom 16 with traffic gives 8 + 6 = 14. Other modes ignore zoom and return 18 or 14.
     */
    public final float getLineWidthForZoom(float zoom) {
        SharedPreferences prefs = MapUtils.getAppPreferences(this);
        boolean isTrafficEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        if (DistanceUtils.isLightMode(this)) {
            float baseWidth = 4f;
            if (zoom >= 20f) {
                baseWidth = 16f;
            } else if (zoom >= 18f) {
                baseWidth = 14f;
            } else if (zoom >= 15f) {
                baseWidth = 8f;
            }
            return baseWidth + (isTrafficEnabled ? 6.0f : 3.0f);
        }
        float lightWidth = isTrafficEnabled ? 18f : 14f;
        return lightWidth;
    }

    /**
     * Returns null (a solid line) for a partial line unless traffic is on and dashing is enabled
     * for the current day or night mode; a full line (isFull) is always dashed.
     */
    public final ArrayList getDashPattern(float zoom, boolean isFull) {
        boolean isTrafficEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        if (!isFull) {
            if (!isTrafficEnabled) {
                return null;
            }
            boolean isDashed = false;
            try {
                isDashed = MapUtils.getAppPreferences(this).getBoolean(
                        nightMode ? "PREFS_COLOR_DASHED_ROUTE1_NIGHT" : "PREFS_COLOR_DASHED_ROUTE1",
                        false);
            } catch (ClassCastException ignored) {}
            if (!isDashed) {
                return null;
            }
        }
        float lineWidth = getLineWidthForZoom(zoom);
        float dashMultiplier = 1.0f;
        try {
            // Levels are clamped to -3..3; level 0 keeps the dash multiplier at 1.
            int dashLevel = GeoUtils.clamp(
                    MapUtils.getAppPreferences(this).getInt(
                            nightMode ? "PREFS_COLOR_DASH_LINE_LENGTH_NIGHT" : "PREFS_COLOR_DASH_LINE_LENGTH",
                            0),
                    -3,
                    3);
            if (dashLevel == -3) {
                dashMultiplier = 0.25f;
            } else if (dashLevel == -2) {
                dashMultiplier = 0.5f;
            } else if (dashLevel == -1) {
                dashMultiplier = 0.75f;
            } else if (dashLevel == 1) {
                dashMultiplier = 2.0f;
            } else if (dashLevel == 2) {
                dashMultiplier = 3.0f;
            } else if (dashLevel == 3) {
                dashMultiplier = 4.0f;
            } //else unchanged
        } catch (ClassCastException ignored) {}

        float gapMultiplier = 2.0f;
        try {
            // Levels are clamped to -3..3; level 0 keeps the gap multiplier at 2.
            int gapLevel = GeoUtils.clamp(
                    MapUtils.getAppPreferences(this).getInt(
                            nightMode ? "PREFS_COLOR_DASH_GAP_LENGTH_NIGHT" : "PREFS_COLOR_DASH_GAP_LENGTH",
                            0),
                    -3,
                    3);
            if (gapLevel == -3) {
                gapMultiplier = 0.5f;
            } else if (gapLevel == -2) {
                gapMultiplier = 0.75f;
            } else if (gapLevel == -1) {
                gapMultiplier = 1.0f;
            } else if (gapLevel == 1) {
                gapMultiplier = 3.0f;
            } else if (gapLevel == 2) {
                gapMultiplier = 4.0f;
            } else if (gapLevel == 3) {
                gapMultiplier = 5.0f;
            } //else unchanged
        } catch (ClassCastException ignored) {}

        float widthScale = SettingsPrefs.getRouteWidth(this, nightMode);
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        // Lengths are in pixels. Example: width 14, default multipliers, scale 1, density 2 gives
        // a dash of 42 and a gap of 56.
        pattern.add(new Dash(dashMultiplier * 1.5f * lineWidth * widthScale * this.getResources().getDisplayMetrics().density)); //dash length
        pattern.add(new Gap(lineWidth * gapMultiplier * widthScale * this.getResources().getDisplayMetrics().density)); //gap length
        return pattern;
    }

    /**
     * Returns null when destination labels are off, there is no map, the placemark has no place,
     * or there is no inflater. The anchor array must hold at least two elements; it receives the
     * icon anchor.
     */
    public final BitmapDescriptor createViaMarkerIcon(app.route.Placemark placemark, float[] anchor) {
        if (!SettingsPrefs.isShowDestLabel(this) || this.googleMap == null) {
            return null;
        } else {
            GeoPlace geoPlace = placemark.geoPlace;
            if (geoPlace == null) {
                return null;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    return null;
                } else {
                    View markerView = inflater.inflate(R.layout.via_point_marker, new LinearLayout(this), false);
                    TextView labelView = markerView.findViewById(R.id.via_address);
                    labelView.setText(geoPlace.getDisplayName());
                    String info = geoPlace.extras;
                    // Notes come from the "viaNotes" key in the extras JSON; malformed JSON leaves
                    // the notes view unchanged.
                    if (!TextUtils.isEmpty(info)) {
                        try {
                            int padding = Math.round(this.getResources().getDisplayMetrics().density * 4.0f);
                            JSONObject json = new JSONObject(info);
                            String notes = json.optString("viaNotes", "");
                            int length = notes.length();
                            int codePoint;
                            // show the notes only when they hold a non-whitespace character
                            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                                codePoint = notes.codePointAt(i);
                                if (!Character.isWhitespace(codePoint)) {
                                    TextView noteView = markerView.findViewById(R.id.via_notes);
                                    noteView.setText(notes);
                                    noteView.setCompoundDrawablesWithIntrinsicBounds(
                                            MapUtils.getTintedDrawable(
                                                    this,
                                                    R.drawable.baseline_location_pin_black_24,
                                                    Integer.valueOf(ColorResolver.getColor(this, R.color.colorPrimary)),
                                                    PorterDuff.Mode.SRC_IN
                                            ),
                                            null,
                                            null,
                                            null
                                    );
                                    noteView.setCompoundDrawablePadding(padding);
                                    noteView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        } catch (JSONException ignored) {}
                    }
                    BitmapIconBuilder iconBuilder = new BitmapIconBuilder(this);
                    iconBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    iconBuilder.setContentView(markerView);
                    Bitmap bitmap = iconBuilder.makeIcon();
                    float bitmapWidth = bitmap.getWidth();
                    float bitmapHeight = bitmap.getHeight();
                    float iconWidth = this.getResources().getDisplayMetrics().density * 32.0f;
                    float iconHeight = this.getResources().getDisplayMetrics().density * 32.0f;
                    // The pin icon is 32 dp square, centered horizontally and at the bottom of the
                    // bitmap; the anchor targets a point near its left edge and tip, as fractions
                    // of the whole bitmap.
                    anchor[0] = (0.1093750f * iconWidth + (bitmapWidth - iconWidth) * 0.5f) / bitmapWidth;
                    anchor[1] = (0.9685700f * iconHeight + (bitmapHeight - iconHeight)) / bitmapHeight;
                    return BitmapDescriptorFactory.fromBitmap(bitmap);
                }
            }
        }
    }

    public final ArrayList getDashedPattern() {
        // Fixed 24 dp dashes and gaps, independent of zoom, used for the off-route connector.
        float scale = this.getResources().getDisplayMetrics().density * 24.0f;
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        pattern.add(new Dash(scale));
        pattern.add(new Gap(scale));
        return pattern;
    }

    public final ArrayList getDotPattern(float zoom) {
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        pattern.add(new Dot());
        // Gap between dots is three quarters of the zoom line width times the route width setting,
        // converted to pixels.
        float lineWidth = 0.75f * this.getLineWidthForZoom(zoom);
        float radius = lineWidth * SettingsPrefs.getRouteWidth(this, this.nightMode);
        pattern.add(new Gap(radius * this.getResources().getDisplayMetrics().density));
        return pattern;
    }
}
