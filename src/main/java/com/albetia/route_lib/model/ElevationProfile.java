/*
 * Describes one point of an elevation profile: an optional placemark id, a position, the distance
 * from the start, an optional altitude and an optional region, passed between components as a
 * Parcelable. Values are fixed by the constructors; the nested Builder only holds mutable fields
 * and has no build method. Serialization writes a 0/1 presence byte before each nullable value,
 * and the Parcel constructor must read the same sequence.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import creators.ModelCreator;

import java.util.Objects;

public final class ElevationProfile implements Parcelable {
	public static final class Builder {
		@Nullable
		public Integer placemarkId;
		@Nullable
		public LatLon position;
		public double distFromStart;
		@Nullable
		public Double altitude;
	}	// Builder

	@Nullable
	public final Integer placemarkId;
	/**
	 * equals and hashCode call methods on position directly, so it is expected to be non-null.
	 */
	public final LatLon position;
	public final double distFromStart;
	@Nullable
	public final Double altitude;
	@Nullable
	public final String region;

	public ElevationProfile(@Nullable Integer placemarkId, LatLon position, double distFromStart,
	                        @Nullable Double altitude, @Nullable String region) {
		this.placemarkId = placemarkId;
		this.position = position;
		this.distFromStart = distFromStart;
		this.altitude = altitude;
		this.region = region;
	}

	@NonNull
	@Override
	public String toString() {
		return "ElevationProfile{" +
			"placemarkId=" + this.placemarkId +
			", position=" + this.position +
			", distFromStart=" + this.distFromStart +
			", altitude=" + this.altitude +
			", region='" + this.region + '\'' +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(o == null || getClass() != o.getClass()) {
			return false;
		}

		ElevationProfile that = (ElevationProfile)o;

		// The primitive distance is compared first; Double.compare treats NaN as equal to itself.
		if(Double.compare(that.distFromStart, this.distFromStart) != 0) {
			return false;
		}
		if(!Objects.equals(this.placemarkId, that.placemarkId)) {
			return false;
		}
		if(!this.position.equals(that.position)) {
			return false;
		}
		if(!Objects.equals(this.altitude, that.altitude)) {
			return false;
		}

		return Objects.equals(this.region, that.region);
	}

	@Override
	public int hashCode() {
		int result = this.placemarkId != null ? this.placemarkId.hashCode() : 0;
		result = 31 * result + this.position.hashCode();
		long temp = Double.doubleToLongBits(this.distFromStart);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + (this.altitude != null ? this.altitude.hashCode() : 0);
		result = 31 * result + (this.region != null ? this.region.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writing a marker byte before the int lets the reader tell a null id apart from any
		// integer value.
		if(this.placemarkId == null) {
			out.writeByte((byte)0);
		}
		else {
			out.writeByte((byte)1);
			out.writeInt(this.placemarkId);
		}
		// The reader recreates this with LatLon's class loader.
		out.writeParcelable(this.position, flags);
		out.writeDouble(this.distFromStart);

		if(this.altitude == null) {
			out.writeByte((byte)0);
		}
		else {
			out.writeByte((byte)1);
			out.writeDouble(this.altitude);
		}

		// Region also gets its own presence byte, so the reader must consume that byte before the
		// string.
		if(this.region == null) {
			out.writeByte((byte)0);
		}
		else {
			out.writeByte((byte)1);
			out.writeString(this.region);
		}
	}

	public static final Creator<ElevationProfile> CREATOR = new ModelCreator(0);

	public ElevationProfile(Parcel in) {
		if(in.readByte() == 0) {
			this.placemarkId = null;
		}
		else {
			this.placemarkId = in.readInt();
		}
		// If a null position was written, readParcelable yields null here and position stays null.
		this.position = in.readParcelable(LatLon.class.getClassLoader());
		this.distFromStart = in.readDouble();
		if(in.readByte() == 0) {
			this.altitude = null;
		}
		else {
			this.altitude = in.readDouble();
		}
		if(in.readByte() == 0) {
			this.region = null;
		}
		else {
			this.region = in.readString();
		}
	}
}
