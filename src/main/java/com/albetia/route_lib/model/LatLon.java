package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import creators.ModelCreator;

import java.util.Locale;

/**
 * Immutable coordinate; instances from the double constructor are clamped, wrapped and rounded to
 * six decimals.
 */
public final class LatLon implements Parcelable {
	/**
	 * Sentinel stored in both coordinates when valid is false.
	 */
	public static final double INVALID_POINT = Integer.MAX_VALUE;

	public final double latitude;	// -90 to +90
	public final double longitude;	// -180 to +180
	// Allowed to indicate "there is no lat/lon" (that is used when point is not required but is not yet set - editing it)
	// Can be checked to see if lat/lon have meaningful values
	public final boolean valid;
	/** Other names of latitude and longitude. */
	public final double lat, lon;

	public LatLon() {
		this.latitude = INVALID_POINT;
		this.longitude = INVALID_POINT;
		this.lat = this.latitude;
		this.lon = this.longitude;
		this.valid = false;
	}

	@SuppressWarnings("unused")
	public LatLon(int latitude_e6, int longitude_e6) {
		// Inputs are microdegrees, e.g. 45500000 becomes 45.5.
		this((long)latitude_e6 / 1e6, (long)longitude_e6 / 1e6);
	}

	public LatLon(double latitude, double longitude) {
		if(latitude < -90) {
			latitude = -90;
		}
		else if(latitude > 90) {
			latitude = 90;
		}

		// Longitude is wrapped into [-180, 180): 540 % 360 = 180 maps to -180, and 190 becomes
		// -170.
		longitude %= 360;
		if(longitude == 180.00) {
			longitude = -180.0;
		}
		else if(longitude > 180) {
			longitude -= 360.0;
		}
		else if(longitude < -180) {
			longitude += 360.0;
		}

		// Rounding to six decimals keeps equals and hashCode stable for points that differ only
		// past the sixth decimal.
		this.latitude = Math.round(latitude * 1e6) / 1e6;
		this.longitude = Math.round(longitude * 1e6) / 1e6;
		this.lat = this.latitude;
		this.lon = this.longitude;
		this.valid = true;
	}

	/**
	 * @return String in format "latitude,longitude" with 4 digits of precision
	 */
	public String format(Locale locale) {
		return String.format(locale, "%.4f,%.4f",
			this.latitude, this.longitude);
	}

	/**
	 * @return String in format "latitude,longitude" with 6 digits of precision, for showing as a
	 * place name
	 */
	public String toDisplayString(Locale locale) {
		return String.format(locale, "%.6f,%.6f",
			this.latitude, this.longitude);
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) { return true; }
		if(o == null || getClass() != o.getClass()) { return false; }

		LatLon that = (LatLon)o;
		// The valid flag takes part in equality, so an invalid point never equals a valid one.
		return java.lang.Double.compare(that.latitude, this.latitude) == 0
			       && java.lang.Double.compare(that.longitude, this.longitude) == 0
			       && this.valid == that.valid;
	}

	@Override
	public int hashCode() {
		long latBits = java.lang.Double.doubleToLongBits(this.latitude);
		long lonBits = java.lang.Double.doubleToLongBits(this.longitude);
		int result = (int)(latBits ^ (latBits >>> 32));
		result = 31 * result + (int)(lonBits ^ (lonBits >>> 32));
		result = 31 * result + (this.valid ? 1 : 0);
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		return String.format(Locale.US,
			"%.6f,%.6f", this.latitude, this.longitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		double[] arr = {this.latitude, this.longitude};
		out.writeDoubleArray(arr);
		out.writeInt(this.valid ? 1 : 0);
	}

	public static final Creator<LatLon> CREATOR = new ModelCreator(3);

	/**
	 * Fields are read as written: a two-element double array, then the valid flag as an int.
	 */
	public LatLon(Parcel in) {
		double[] arr = new double[2];
		in.readDoubleArray(arr);
		this.latitude = arr[0];
		this.longitude = arr[1];
		this.lat = this.latitude;
		this.lon = this.longitude;
		this.valid = in.readInt() != 0;
	}
}
