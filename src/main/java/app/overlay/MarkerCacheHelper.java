// Cache of the map items a layer has drawn, keyed by the id of their marker (or circle/polyline).
package app.overlay;

import java.util.HashMap;
import java.util.Iterator;

import app.map.MapPoint;
import app.map.util.MapItem;
import app.route.Placemark;

public final class MarkerCacheHelper {
    public final HashMap<String, MapItem> markers = new HashMap<>();

    public final void putMarker(String id, MapItem item) {
        MapItem old = markers.put(id, item);
        // Replacing an id takes the old item off the map; putting the same item again leaves it
        // drawn.
        if (old != null && old != item) {
            old.removeFromMap();
        }
    }

    public final MapItem getMarker(String id) {
        // A null id returns null without a lookup.
        return id == null ? null : markers.get(id);
    }

    public final MapItem findItem(String id) {
        return getMarker(id);
    }

    /** The waypoint item drawn for the placemark with the same index. */
    public final MapItem findMapItem(Placemark placemark) {
        for (MapItem item : markers.values()) {
            Placemark waypoint = item.asWaypoint();
            // Matched by index, not identity; the first match in hash order wins.
            if (waypoint != null && waypoint.index == placemark.index) {
                return item;
            }
        }
        return null;
    }

    /** Takes the item off the map and out of the cache. */
    public final void removeMarker(MapItem item) {
        item.removeFromMap();
        // values().remove drops only one entry holding this item; another id mapped to it stays
        // cached.
        markers.values().remove(item);
    }

    /** Takes every item whose map point has this kind and zone off the map and out of the cache. */
    public final void removeByType(int kind, int zone) {
        Iterator<MapItem> it = markers.values().iterator();
        while (it.hasNext()) {
            MapItem item = it.next();
            MapPoint point = item.asPlace();
            if (point != null && point.kind == kind && point.zone == zone) {
                item.removeFromMap();
                // Removed through the iterator; removing from the map here would throw
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /** Takes every item off the map and empties the cache. */
    public final void clear() {
        for (MapItem item : markers.values()) {
            item.removeFromMap();
        }
        markers.clear();
    }
}
