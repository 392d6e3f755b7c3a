/*
 * Immutable record of a category string with two coordinates, a roof-top point and an entrance
 * point, that can be compared, printed and sent through an Android Parcel. In both constructors,
 * name, placeLatLon and entranceLatLon are given the same references as category, roofTop and
 * entrance. Reading from a Parcel replaces null values with empty ones, so such objects can always
 * be compared and hashed.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ModelCreator;

public final class RouteEntrance implements Parcelable {

    public final String category;
    public final LatLon roofTop;
    public final LatLon entrance;
    /** Other names of category, roofTop and entrance. */
    public final String name;
    public final LatLon placeLatLon, entranceLatLon;


    public RouteEntrance(String category, LatLon roofTop, LatLon entrance) {
        this.category = category;
        this.roofTop = roofTop;
        this.entrance = entrance;
        this.name = category;
        this.placeLatLon = roofTop;
        this.entranceLatLon = entrance;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteEntrance that = (RouteEntrance) o;

        // Compares only the three main fields; the aliases hold the same references.
        if (!category.equals(that.category)) return false;
        if (!roofTop.equals(that.roofTop)) return false;
        return entrance.equals(that.entrance);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entrances hash equally.
        int result = category.hashCode();
        result = 31 * result + roofTop.hashCode();
        result = 31 * result + entrance.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RouteEntrance{" +
                "category='" + category + '\'' +
                ", roof_top=" + roofTop +
                ", entrance=" + entrance +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /* Parcelable */
    public static final Creator<RouteEntrance> CREATOR = new ModelCreator(9);

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Order must match the Parcel constructor: category, roof top, entrance.
        p.writeString(category);
        p.writeParcelable(roofTop, flags);
        p.writeParcelable(entrance, flags);
    }

    public RouteEntrance(Parcel p) {
        final String category = p.readString();
        // Null values read back become an empty string or a default LatLon, so equals and hashCode
        // never meet null for objects made from a Parcel.
        this.category = category == null ? "" : category;
        final LatLon roofTop = (LatLon) p.readParcelable(LatLon.class.getClassLoader());
        this.roofTop = roofTop == null ? new LatLon() : roofTop;
        final LatLon entrance = (LatLon) p.readParcelable(LatLon.class.getClassLoader());
        this.entrance = entrance == null ? new LatLon() : entrance;
        this.name = this.category;
        this.placeLatLon = this.roofTop;
        this.entranceLatLon = this.entrance;
    }
}
