/*
 * Pairs a GeoPlace with two parallel lists, category strings and entrance positions, and carries
 * them across Android components as a Parcelable. Builder collects both lists and copies them into
 * a new instance only when they are non-empty and of equal length; otherwise the result holds the
 * place with empty lists. The Parcel constructor falls back to a placeholder place and empty lists
 * when the parcel yields nulls, so no field is null after unparceling.
 */
package com.albetia.route_lib.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import creators.ModelCreator;

import androidx.core.os.ParcelCompat;

import java.util.ArrayList;

public final class GeoPlaceEntrances implements Parcelable {
	public static class Builder {
		public final ArrayList<String> categories;
		public final ArrayList<LatLon> entrances;
		public final GeoPlace geoPlace;
		/** The categories list under another name. */
		public final ArrayList<String> names;

		public Builder(GeoPlace geoPlace) {
			// categories and names are one list object, so items added through either name show up
			// under the other.
			this.categories = this.names = new ArrayList<>();
			this.entrances = new ArrayList<>();
			this.geoPlace = geoPlace;
		}

		public GeoPlaceEntrances build() {
			GeoPlaceEntrances entry = new GeoPlaceEntrances(this.geoPlace);

			// Example: 2 categories with 1 entrance copies neither list, not just the unmatched
			// item; an empty categories list also leaves both empty.
			if(!this.categories.isEmpty() && this.entrances.size() == this.categories.size()) {
				entry.categories.addAll(this.categories);
				entry.entrances.addAll(this.entrances);
			}

			return entry;
		}
	}	// Builder

	public final GeoPlace geoPlace;
	public final ArrayList<String> categories;
	public final ArrayList<LatLon> entrances;

	/**
	 * Only the list references are final; callers can still add items, and equals and hashCode
	 * follow the current contents.
	 */
	public GeoPlaceEntrances(GeoPlace g) {
		this.geoPlace = g;

		this.categories = new ArrayList<>();
		this.entrances = new ArrayList<>();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		GeoPlaceEntrances that = (GeoPlaceEntrances)o;

		if(!this.geoPlace.equals(that.geoPlace)) {
			return false;
		}
		if(!this.categories.equals(that.categories)) {
			return false;
		}
		return this.entrances.equals(that.entrances);
	}

	@Override
	public int hashCode() {
		int result = this.geoPlace.hashCode();
		result = 31 * result + this.categories.hashCode();
		result = 31 * result + this.entrances.hashCode();
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		return "GeoPlaceEntrances{" +
			"geoPlace=" + this.geoPlace +
			", categories=" + this.categories +
			", entrances=" + this.entrances +
			'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order is place, category strings, then typed entrance list; the Parcel constructor reads
		// in the same order.
		out.writeParcelable(this.geoPlace, flags);
		out.writeStringList(this.categories);
		out.writeTypedList(this.entrances);
	}

	public static final Creator<GeoPlaceEntrances> CREATOR = new ModelCreator(2);

	public GeoPlaceEntrances(Parcel in) {
		GeoPlace g;
		// From API 34 the class-checked ParcelCompat overload is used; older versions use the
		// untyped readParcelable.
		if(Build.VERSION.SDK_INT >= 34) {
			g = ParcelCompat.readParcelable(in, GeoPlace.class.getClassLoader(), GeoPlace.class);
		}
		else {
			g = in.readParcelable(GeoPlace.class.getClassLoader());
		}

		// A null place is replaced by one built from GeoPlace.Builder(0) with an invalid default
		// LatLon, keeping geoPlace non-null for equals and hashCode.
		if(g == null) {
			GeoPlace.Builder builder = new GeoPlace.Builder(0);
			builder.position = new LatLon();
			g = builder.build();
		}
		this.geoPlace = g;

		ArrayList<String> cats = in.createStringArrayList();
		this.categories = (cats == null) ? new ArrayList<>() : cats;

		// Each entrance is recreated through LatLon.CREATOR; a null list becomes an empty one.
		ArrayList<LatLon> et = in.createTypedArrayList(LatLon.CREATOR);
		this.entrances = (et == null) ? new ArrayList<>() : et;
	}
}
