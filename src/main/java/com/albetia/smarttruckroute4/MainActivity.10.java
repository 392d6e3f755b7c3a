package com.albetia.smarttruckroute4;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import callbacks.OnMapReadyCallback2;
import app.map.BaseActivity;
import map.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.LatLon;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;

import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import java.util.HashMap;
import java.util.Locale;
import app.location.service.RouteUpdateBinder;
import app.map.util.MapUtils;
import app.common.UiHelpers;
import app.route.Placemark;
import icons.BitmapIconBuilder;

public class MainActivity extends BaseActivity
        implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2
{

    public GoogleMap mMap;
    public Marker mapMarker;
    public Polyline routePolyline;
    public boolean modeFlag;
    public int stateValue;
    public boolean optionFlag;
    public ActivityResultLauncher activityLauncher;
    public RouteUpdateBinder routeUpdateBinder;
    public ActivityResultLauncher requestLauncher;
    public ActivityResultLauncher resultLauncher;
    public ActivityResultLauncher pickerLauncher;
    public ActivityResultLauncher intentLauncher;
    public boolean stateFlag;
    public final SparseArray sparseItems = new SparseArray<>();
    public boolean pendingFlag = false;

    // marker icons, cached by their text plus marker kind
    public final HashMap<String, BitmapDescriptor> markerIcons = new HashMap<>();

    // Adds a sign marker for the placemark to the map; returns null when the type has no sign
    public final Marker addSignMarker(MainActivity activity, Placemark placemark) {
        HashMap<String, BitmapDescriptor> cache = markerIcons;
        int type = placemark.type;
        LatLon location = placemark.location;

        // traffic circles
        if (type == 100 || type == 101) {
            // Without a map there is nowhere to place the marker, so nothing is built.
            if (this.mMap == null) {
                return null;
            }
            Integer exitDirection = placemark.exitDirection;
            String label;
            if (exitDirection == null) {
                label = null;
            } else {
                try {
                    // The exit direction is used directly as an index into the string array; a
                    // negative value also lands in the catch.
                    label = activity.getResources().getStringArray(2130903056)[exitDirection.intValue()]
                            .toUpperCase(Locale.getDefault());
                } catch (IndexOutOfBoundsException e) {
                    // An exit direction outside the string array falls back to a single generic
                    // label rather than failing the marker.
                    label = activity.getString(2132017812).toUpperCase(Locale.getDefault());
                }
            }
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable no view can be drawn and the sign is skipped.
            if (layoutInflater == null) {
                return null;
            }
            View view = layoutInflater.inflate(2131624171, new LinearLayout(activity), false);
            ImageView imageView = (ImageView) view.findViewById(2131427858);
            TextView textView = (TextView) view.findViewById(2131427859);
            textView.setText(label);
            // An empty label keys on the bare suffix, so every traffic circle with no exit
            // direction shares one icon per side.
            String key = "";
            if (label == null) {
                // Without a label the gap beside the arrow drawable is removed so the icon does
                // not carry empty padding.
                textView.setCompoundDrawablePadding(0);
            } else {
                key = label;
            }
            // Type 100 puts its arrow to the left of the label and 101 to the right; the key
            // suffix keeps the two sides apart in the cache.
            if (type == 100) {
                key = UiHelpers.concatStrings(key, "_traffic_circle_left_marker");
                imageView.setImageDrawable(MapUtils.getTintedDrawable(this, 2131231297, null, PorterDuff.Mode.SRC_IN));
                Drawable drawable = MapUtils.getTintedDrawable(this, 2131231286, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            } else {
                key = UiHelpers.concatStrings(key, "_traffic_circle_right_marker");
                imageView.setImageDrawable(MapUtils.getTintedDrawable(this, 2131231298, null, PorterDuff.Mode.SRC_IN));
                Drawable drawable = MapUtils.getTintedDrawable(this, 2131231287, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
            BitmapIconBuilder iconBuilder = new BitmapIconBuilder(activity);
            iconBuilder.setBackground(new ColorDrawable(0));
            iconBuilder.setContentView(view);
            // The key is only looked up after the view is built, so a cache hit still pays for
            // inflating and filling the view; only the bitmap rendering is skipped.
            BitmapDescriptor bitmapDescriptor = cache.get(key);
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                cache.put(key, bitmapDescriptor);
            }
            // Every sign uses the same options: anchored at bottom centre so the sign's base sits
            // on the point, upright, slightly transparent, fixed in place, and drawn above the
            // lower z layers.
            return this.mMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
        }

        // exits
        if (type == 5 || type == 32 || type == 33) {
            if (this.mMap == null) {
                return null;
            }
            String exitName = placemark.exitName;
            // An exit without a name yields no marker, so no empty sign is drawn.
            if (TextUtils.isEmpty(exitName)) {
                return null;
            }
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater == null) {
                return null;
            }
            // The cache key is the exit text with "EXIT" removed and trimmed, plus a kind suffix,
            // so "EXIT 12A" and "12A" share one icon for the same kind.
            String key = exitName.replace("EXIT", "").trim();
            View view = layoutInflater.inflate(2131624170, new LinearLayout(activity), false);
            TextView textView = (TextView) view.findViewById(2131427859);
            textView.setText(key);
            // Only type 32 draws the ramp arrow on the left; types 5 and 33 share the right-hand
            // version and its key.
            if (type == 32) {
                key = UiHelpers.concatStrings(key, "_exit_marker_l");
                Drawable drawable = MapUtils.getTintedDrawable(this, 2131231286, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            } else {
                key = UiHelpers.concatStrings(key, "_exit_marker");
                Drawable drawable = MapUtils.getTintedDrawable(this, 2131231287, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
            BitmapIconBuilder iconBuilder = new BitmapIconBuilder(activity);
            iconBuilder.setBackground(new ColorDrawable(0));
            iconBuilder.setContentView(view);
            BitmapDescriptor bitmapDescriptor = cache.get(key);
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                cache.put(key, bitmapDescriptor);
            }
            return this.mMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
        }

        // road signs: only some of the kinds carry a road name
        boolean showsName;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
            case 17:
            case 24:
            case 25:
            case 26:
            case 27:
            case 36:
            case 37:
            case 104:
            case 105:
            case 106:
            case 107:
            case 120:
            case 121:
            case 10000:
            case 30000:
            case 240000:
            case 260000:
                showsName = true;
                break;
            case 18:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 500:
            case 501:
            case 1000:
            case 280000:
            case 300000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                showsName = false;
                break;
            // Any type not listed in either group gets no marker at all, before the map or
            // inflater is touched.
            default:
                return null;
        }
        if (this.mMap == null) {
            return null;
        }
        // Only the kinds in the first group of the switch above look up a road name; the rest
        // always render without text.
        String primary = showsName ? MapUtils.getPrimary(placemark.roadInfo) : null;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }
        View view = layoutInflater.inflate(2131624169, new LinearLayout(activity), false);
        TextView textView = (TextView) view.findViewById(2131427859);
        if (primary != null) {
            // The road shield is scaled to twice the text line height so it fits the label row.
            textView.setText(MapUtils.buildRoadSigns(this, primary, new CharSequence[]{primary}, placemark, false, Integer.valueOf(textView.getLineHeight() * 2)));
        } else {
            textView.setText(null);
        }
        String key;
        if (primary == null) {
            // A sign without a road name keeps only its arrow, so the padding next to it is
            // dropped.
            textView.setCompoundDrawablePadding(0);
            key = "";
        } else {
            key = primary;
        }

        String suffix;
        int iconRes;
        boolean iconOnRight = false;
        switch (type) {
            case 1:
            case 24:
            case 28:
            case 105:
            case 240000:
                suffix = "_turn_left_marker";
                iconRes = 2131231300;
                break;
            case 2:
            case 25:
            case 29:
            case 120:
                suffix = "_slight_left_marker";
                iconRes = 2131231294;
                break;
            case 3:
            case 26:
            case 30:
            case 104:
            case 260000:
                suffix = "_turn_right_marker";
                iconRes = 2131231302;
                iconOnRight = true;
                break;
            case 4:
            case 27:
            case 31:
            case 121:
                suffix = "_slight_right_marker";
                iconRes = 2131231295;
                iconOnRight = true;
                break;
            case 6:
                suffix = "_merge_marker";
                iconRes = 2131231291;
                break;
            case 36:
                suffix = "_merge_left_marker";
                iconRes = 2131231290;
                break;
            case 37:
                suffix = "_merge_right_marker";
                // Merge right reuses the merge drawable and only moves it to the right side of the
                // text.
                iconRes = 2131231291;
                iconOnRight = true;
                break;
            case 500:
                suffix = "_tunnel_marker";
                iconRes = 2131231299;
                break;
            case 501:
                suffix = "_toll_marker";
                iconRes = 2131231296;
                break;
            case 16:
                suffix = "_ramp_left_marker";
                iconRes = 2131231286;
                break;
            case 17:
                suffix = "_ramp_right_marker";
                iconRes = 2131231287;
                iconOnRight = true;
                break;
            case 1000:
                suffix = "_continue_low_height_marker";
                iconRes = 2131231289;
                break;
            case 10000:
            // Sharp turns keep the arrow on the left whichever way they turn, since iconOnRight
            // stays false here.
            case 280000:
                suffix = "_turn_left_sharp_marker";
                iconRes = 2131231301;
                break;
            case 30000:
            case 300000:
                suffix = "_turn_right_sharp_marker";
                iconRes = 2131231303;
                break;
            case 1003:
                suffix = "_continue_rr_xing_marker";
                iconRes = 2131231293;
                break;
            case 1004:
                suffix = "_continue_narrow_marker";
                iconRes = 2131231292;
                break;
            case 1005:
            case 1007:
                suffix = "_continue_incline_marker";
                iconRes = 2131231288;
                break;
            case 1006:
            case 1008:
                suffix = "_continue_decline_marker";
                iconRes = 2131231285;
                break;
            // Reached only by types that passed the first switch yet have no case here: 7, 15, 18,
            // 23, 106 and 107.
            default:
                // 7, 15, 18, 23, 106 and 107
                suffix = "_continue_marker";
                iconRes = 2131231284;
                break;
        }
        // The key is the road name, or "" when there is none, plus the kind suffix, so e.g.
        // "I-80_turn_left_marker" is rendered once and reused for every later sign with the same
        // name and turn.
        key = UiHelpers.concatStrings(key, suffix);
        Drawable drawable = MapUtils.getTintedDrawable(this, iconRes, null, PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            if (iconOnRight) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
        BitmapIconBuilder iconBuilder = new BitmapIconBuilder(activity);
        iconBuilder.setBackground(new ColorDrawable(0));
        iconBuilder.setContentView(view);
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
            cache.put(key, bitmapDescriptor);
        }
        return this.mMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
    }
}
