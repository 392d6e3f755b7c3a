/*
 * Wraps the Google Maps objects drawn for one map entry (a marker, circle or polyline) with an
 * integer type tag and the model object behind them. Each constructor fixes the type, which
 * graphics are present, the starting zIndex and the kind of data. The as and get accessors cast
 * data back only when the type matches and return null otherwise. removeFromMap hides and removes
 * whatever graphics exist.
 */
package app.map.util;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import app.map.MapPoint;
import app.route.Placemark;
import base.WindAlert;

public final class MapItem {

    public static final int TYPE_WAYPOINT = 1;
    public static final int TYPE_MARKER_WITH_LABEL = 2;
    public static final int TYPE_MARKER_WITH_LABEL_BEFORE = 3;
    public static final int TYPE_MARKER_WITHOUT_LABEL = 4;
    public static final int TYPE_MARKER_EPHEMERAL = 5;
    public static final int TYPE_MARKER_LOCATION = 6;
    public static final int TYPE_CIRCLE_AVOID = 7;
    public static final int TYPE_LINE_AVOID = 8;
    public static final int TYPE_WIND_ALERT = 9;

    /**
     * One of the TYPE_ constants, set by the constructor and never changed.
     */
    public final int type;
    /**
     * Null for the circle and line avoid types, although it carries no Nullable annotation.
     */
    public final Marker marker;
    public final @Nullable Circle circle;
    public final @Nullable Polyline polyline;
    /**
     * Its class follows the type: Placemark, GeoPlace, LatLon, MapPoint or WindAlert. The
     * accessors rely on the type to cast it.
     */
    public final Object data;
    /**
     * Starts at 3 for waypoint, labelled, ephemeral and location markers and at 5 for the other
     * four types. removeFromMap sets it to 0.
     */
    public int zIndex;
    /**
     * Mutable, while iconRes keeps the value it had at construction.
     */
    public int iconResId;
    /**
     * Set only by the two labelled-marker constructors and null for every other type.
     */
    public final Integer waypointIndex;
    /** The same value as type. */
    public final int kind;
    /** The icon the item was made with (iconResId at construction). */
    public final int iconRes;

    // TYPE_WAYPOINT
    public MapItem(Marker marker, int iconResId, Placemark data) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_WAYPOINT;
        this.zIndex = 3;
        this.iconResId = iconResId;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_MARKER_WITH_LABEL
    public MapItem(Marker marker, int iconResId, Integer waypointIndex, GeoPlace data) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_MARKER_WITH_LABEL;
        this.zIndex = 3;
        this.iconResId = iconResId;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = waypointIndex;
    }

    // TYPE_MARKER_WITH_LABEL_BEFORE
    public MapItem(Marker marker, int iconResId, Integer waypointIndex, @Nullable Circle circle, GeoPlace data) {
        this.marker = marker;
        this.circle = circle;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_MARKER_WITH_LABEL_BEFORE;
        this.zIndex = 3;
        this.iconResId = iconResId;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = waypointIndex;
    }

    // TYPE_MARKER_EPHEMERAL
    public MapItem(Marker marker, GeoPlace data) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_MARKER_EPHEMERAL;
        this.zIndex = 3;
        this.iconResId = 0;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_MARKER_LOCATION
    public MapItem(Marker marker, Circle circle, LatLon data) {
        this.marker = marker;
        this.circle = circle;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_MARKER_LOCATION;
        this.zIndex = 3;
        // A fixed drawable resource id rather than a caller's choice. The other constructors
        // without an icon argument use 0.
        this.iconResId = 2131231511; // drawable resource id
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_MARKER_WITHOUT_LABEL
    public MapItem(Marker marker, int iconResId, MapPoint data) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_MARKER_WITHOUT_LABEL;
        this.zIndex = 5;
        this.iconResId = iconResId;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_CIRCLE_AVOID
    public MapItem(Circle circle, MapPoint data) {
        this.marker = null;
        this.circle = circle;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_CIRCLE_AVOID;
        this.zIndex = 5;
        this.iconResId = 0;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_LINE_AVOID
    public MapItem(Polyline polyline, MapPoint data) {
        this.marker = null;
        this.circle = null;
        this.polyline = polyline;
        this.data = data;
        this.type = TYPE_LINE_AVOID;
        this.zIndex = 5;
        this.iconResId = 0;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    // TYPE_WIND_ALERT
    public MapItem(Marker marker, WindAlert data) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.data = data;
        this.type = TYPE_WIND_ALERT;
        this.zIndex = 5;
        this.iconResId = 0;
        this.kind = this.type;
        this.iconRes = this.iconResId;
        this.waypointIndex = null;
    }

    @Nullable
    public MapPoint asPlace() {
        // Three types carry a MapPoint: markers without a label, avoid circles and avoid lines. An
        // item built from a Circle and a MapPoint has type 7 and returns that point here.
        if (this.type == TYPE_MARKER_WITHOUT_LABEL || this.type == TYPE_CIRCLE_AVOID || this.type == TYPE_LINE_AVOID) {
            return (MapPoint) this.data;
        }
        return null;
    }


    @Nullable
    public Placemark asWaypoint() {
        if (this.type == TYPE_WAYPOINT) {
            return (Placemark) this.data;
        }
        return null;
    }

    /** The same as asWaypoint(). */
    @Nullable
    public Placemark getPlacemark() {
        return asWaypoint();
    }

    @Nullable
    public WindAlert getWindAlert() {
        if (this.type == TYPE_WIND_ALERT) {
            return (WindAlert) this.data;
        }
        return null;
    }

    /**
     * Each graphic is null-checked, so this works for every type. Each one is hidden before it is
     * removed from the map.
     */
    public void removeFromMap() {
        this.zIndex = 0;
        if (this.marker != null) {
            this.marker.setVisible(false);
            this.marker.remove();
        }
        if (this.circle != null) {
            this.circle.setVisible(false);
            this.circle.remove();
        }
        if (this.polyline != null) {
            this.polyline.setVisible(false);
            this.polyline.remove();
        }
    }
}
