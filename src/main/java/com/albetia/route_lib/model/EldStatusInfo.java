/*
 * Holds one immutable status interval (start and end timestamps, optional region, country and
 * status code, and a distance) that can be made through Builder and passed between Android
 * components as a Parcelable. Both constructors copy the five core values into second-name fields,
 * so startTime, endTime, regionName, regionCode and status always mirror timestampStart,
 * timestampEnd, region, country and type. writeToParcel and the Parcel constructor must keep the
 * same field order, with a presence byte before the optional type.
 */
package com.albetia.route_lib.model;

import app.parcel.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public final class EldStatusInfo implements Parcelable {
	/**
	 * Codes for type and status; 0 to 4 match the codes listed beside type, while -1 has no entry
	 * in that list.
	 */
	public static final int ELD_STATUS_DISABLED = -1;
	public static final int ELD_STATUS_OFF_DUTY = 0;
	public static final int ELD_STATUS_SLEEPER_BERTH = 1;
	public static final int ELD_STATUS_DRIVING = 2;
	public static final int ELD_STATUS_ON_DUTY = 3;
	public static final int ELD_STATUS_TIMER = 4;

	public final long timestampStart;
	public final long timestampEnd;
	@Nullable
	public final String region;
	@Nullable
	public final String country;
	@Nullable
	public final Integer type;	// 0 - off duty, 1 - sleeper berth, 2 - driving, 3 - working (not driving), 4 - timer
	public final double distance;
	/** Other names of timestampStart, timestampEnd, region, country and type. */
	public final long startTime, endTime;
	@Nullable
	public final String regionName, regionCode;
	@Nullable
	public final Integer status;

	/**
	 * Timestamps are boxed so build can tell an unset value from zero; distance stays 0.0 when
	 * never assigned.
	 */
	public static final class Builder {
		@Nullable
		public Long timestampStart;
		@Nullable
		public Long timestampEnd;
		@Nullable
		public String region;
		@Nullable
		public String country;
		@Nullable
		public Integer type;
		public double distance;

		public EldStatusInfo build() {
			// Leaving either timestamp null fails with IllegalArgumentException; region, country
			// and type may stay null.
			if(this.timestampStart == null || this.timestampEnd == null) {
				throw new IllegalArgumentException("timestamp(s) not set");
			}

			return new EldStatusInfo(this.timestampStart, this.timestampEnd,
				this.region, this.country, this.type, this.distance);
		}
	}	// Builder

	public EldStatusInfo(long timestampStart, long timestampEnd, @Nullable String region, @Nullable String country,
	                     @Nullable Integer type, double distance) {
		this.timestampStart = timestampStart;
		this.timestampEnd = timestampEnd;
		this.region = region;
		this.country = country;
		this.type = type;
		this.distance = distance;
		this.startTime = timestampStart;
		this.endTime = timestampEnd;
		this.regionName = region;
		this.regionCode = country;
		this.status = type;
	}

	/**
	 * Only the core fields and distance are compared, because the constructors always set the
	 * second-name fields from them.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		EldStatusInfo that = (EldStatusInfo)o;

		if(this.timestampStart != that.timestampStart) {
			return false;
		}
		if(this.timestampEnd != that.timestampEnd) {
			return false;
		}
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the bit-based hash below.
		if(Double.compare(that.distance, distance) != 0) {
			return false;
		}
		if(!Objects.equals(region, that.region)) {
			return false;
		}
		if(!Objects.equals(country, that.country)) {
			return false;
		}

		return Objects.equals(type, that.type);
	}

	@Override
	public int hashCode() {
		// Each 64-bit value is folded into an int by XORing its high 32 bits onto its low 32 bits.
		int result = (int)(this.timestampStart ^ (this.timestampStart >>> 32));
		result = 31 * result + (int)(this.timestampEnd ^ (this.timestampEnd >>> 32));
		result = 31 * result + (this.region != null ? this.region.hashCode() : 0);
		result = 31 * result + (this.country != null ? this.country.hashCode() : 0);
		result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
		long temp = Double.doubleToLongBits(this.distance);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		return "EldStatusInfo{" +
			"timestamp_start=" + timestampStart +
			", timestamp_end=" + timestampEnd +
			", region='" + region + '\'' +
			", country='" + country + '\'' +
			", type=" + type +
			", dist=" + distance +
			'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.timestampStart);
		out.writeLong(this.timestampEnd);
		out.writeString(this.region);
		out.writeString(this.country);

		// A null Integer can't be written as an int, so a 0 or 1 marker byte records whether type
		// follows; the reader checks it first.
		if(this.type == null) {
			out.writeByte((byte)0);
		}
		else {
			out.writeByte((byte)1);
			out.writeInt(this.type);
		}
		out.writeDouble(this.distance);
	}

	public static final Creator<EldStatusInfo> CREATOR = new ParcelCreator(29);

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	public EldStatusInfo(Parcel in) {
		this.timestampStart = in.readLong();
		this.timestampEnd = in.readLong();
		this.region = in.readString();
		this.country = in.readString();

		// Any nonzero marker means an int follows; 0 means type was null.
		byte has_type = in.readByte();
		this.type = (has_type == 0) ? null : in.readInt();
		this.distance = in.readDouble();
		this.startTime = this.timestampStart;
		this.endTime = this.timestampEnd;
		this.regionName = this.region;
		this.regionCode = this.country;
		this.status = this.type;
	}
}
