/*
 * Parcelable value holding a text, a LatLng and a float. Each is also exposed under a second field
 * name (panoramaId, position, bearing) that holds the same value. Only the three primary fields
 * are written; the Parcel constructor reads them in the same order and rebuilds the aliases, so
 * writing and reading must change together.
 */
package app.location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import creators.ModelCreator;

public final class StreetViewInfo implements Parcelable {
    public static final Parcelable.Creator<StreetViewInfo> CREATOR = new ModelCreator(11);
    public final LatLng location;
    public final String text;
    public final float speed;
    // The same values under the names the street view screen reads: panorama id, position, bearing.
    public final String panoramaId;
    public final LatLng position;
    public final float bearing;

    @Override
    public final int describeContents() {
        return 0;
    }

    public StreetViewInfo(String text, LatLng location, float speed) {
        this.text = text;
        this.location = location;
        this.speed = speed;
        this.panoramaId = text;
        this.position = location;
        this.bearing = speed;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.text);
        parcel.writeParcelable(this.location, flags);
        parcel.writeFloat(this.speed);
    }

    public StreetViewInfo(Parcel parcel) {
        this.text = parcel.readString();
        // LatLng's class loader is passed so the nested parcelable can be unmarshalled.
        this.location = (LatLng) parcel.readParcelable(LatLng.class.getClassLoader());
        this.speed = parcel.readFloat();
        this.panoramaId = this.text;
        this.position = this.location;
        this.bearing = this.speed;
    }
}
