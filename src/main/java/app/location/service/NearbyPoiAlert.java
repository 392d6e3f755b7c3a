/*
 * Nearby place found by NearbyPoiSearch, with its category, a chain id (-1 when absent) and the
 * time it was first seen. Equality uses the place alone, so list merges keep the older instance
 * together with its createdAt and handled flag.
 */
package app.location.service;

import com.albetia.route_lib.model.GeoPlace;

public final class NearbyPoiAlert implements Comparable {
    public final int category;
    public final int chainId;
    public final GeoPlace place;
    public final long createdAt;
    public boolean handled;

    public NearbyPoiAlert(GeoPlace geoPlace, int i, int i2) {
        this.handled = false;
        this.place = geoPlace;
        this.category = i;
        this.chainId = i2;
        this.createdAt = System.currentTimeMillis();
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        NearbyPoiAlert nearbyPoiAlert = (NearbyPoiAlert) obj;
        if (equals(nearbyPoiAlert)) {
            return 0;
        }
        // Different places with equal createdAt return 1.
        return this.createdAt < nearbyPoiAlert.createdAt ? -1 : 1;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof NearbyPoiAlert) {
            return this.place.equals(((NearbyPoiAlert) obj).place);
        }
        return false;
    }
}
