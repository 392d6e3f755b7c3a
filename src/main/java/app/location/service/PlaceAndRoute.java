/*
 * Pairs a GeoPlace with its PlaceRecord route info in one immutable holder whose two references
 * are final and non-null.
 */
package app.location.service;

import androidx.annotation.NonNull;

import com.albetia.route_lib.model.GeoPlace;

import app.map.util.PlaceRecord;

public final class PlaceAndRoute {

    @NonNull
    public final PlaceRecord routeInfo;

    @NonNull
    public final GeoPlace place;

    public PlaceAndRoute(@NonNull GeoPlace place, @NonNull PlaceRecord routeInfo) {
        this.place = place;
        this.routeInfo = routeInfo;
    }
}
