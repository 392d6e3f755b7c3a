/*
 * Represents a latitude/longitude box by its south-west and north-east corners, where a west
 * longitude greater than the east one means the box spans the antimeridian. Builder grows a box
 * point by point through extend, which moves whichever longitude edge gives the narrower box;
 * fromString parses the "sw|ne" text that toString writes. contains and center both branch on
 * whether west <= east to handle the wrapped case.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import creators.ModelCreator;

public final class LatLonBounds implements Parcelable {
	public final LatLon northEast;
	public final LatLon southWest;
	/** Other names of northEast and southWest. */
	public final LatLon northeast, southwest;

	public static final class Builder {
		public LatLonBounds bounds;

		/**
		 * A null box means no point has been added yet.
		 */
		public Builder() {
			this.bounds = null;
		}

		/**
		 * With no points added, the result is a zero-size box at 0,0.
		 */
		public LatLonBounds build() {
			if(this.bounds == null) {
				this.includeLatLon(new LatLon(0, 0));
			}
			return this.bounds;
		}

		public void includePoint(double lat, double lon) {
			this.includeLatLon(new LatLon(lat, lon));
		}

		public void include(double lat, double lon) {
			this.includePoint(lat, lon);
		}

		/**
		 * The first point makes a box with both corners on it; each later point replaces the box
		 * with the new one extend returns.
		 */
		public void includeLatLon(LatLon latLon) {
			if(this.bounds == null) {
				this.bounds = new LatLonBounds(latLon, latLon);
			}
			else {
				this.bounds = this.bounds.extend(latLon);
			}
		}
	}	// Builder

	public LatLonBounds(LatLon southWest, LatLon northEast) {
		// Only latitude order is checked; a west longitude above the east one is allowed and means
		// the box wraps.
		if(northEast.latitude < southWest.latitude) {
			throw new IllegalArgumentException(
				"Latitude of the northeast corner is below the latitude of the southwest corner.");
		}

		this.northEast = this.northeast = northEast;
		this.southWest = this.southwest = southWest;
	}

	public LatLonBounds(Parcel in) {
		// Reads north-east then south-west, as writeToParcel writes them; the LatLon(double,
		// double) constructor clamps and rounds again and marks both corners valid.
		this.northEast = this.northeast = new LatLon(in.readDouble(), in.readDouble());
		this.southWest = this.southwest = new LatLon(in.readDouble(), in.readDouble());
	}

	/**
	 * Returns null for null, empty text, fewer than two '|' parts, fewer than two comma values in
	 * a corner, or unparseable numbers; a first corner north of the second still throws
	 * IllegalArgumentException from the constructor.
	 */
	public static LatLonBounds fromString(@Nullable String bounds) {
		if(bounds == null || bounds.isEmpty()) {
			return null;
		}

		String[] arr = bounds.split("\\|");
		if(arr.length < 2) {
			return null;
		}

		String[] corner = arr[0].split(",");
		if(corner.length < 2) {
			return null;
		}

		String[] corner2 = arr[1].split(",");
		if(corner2.length < 2) {
			return null;
		}

		try {
			double lat1 = Double.parseDouble(corner[0]),
				lon1 = Double.parseDouble(corner[1]),
				lat2 = Double.parseDouble(corner2[0]),
				lon2 = Double.parseDouble(corner2[1]);

			return new LatLonBounds(new LatLon(lat1, lon1), new LatLon(lat2, lon2));
		}
		catch(NumberFormatException ex) {
			return null;
		}
	}

	public boolean contains(LatLon p) {
		if(!(p.latitude <= this.northEast.latitude && p.latitude >= this.southWest.latitude)) {
			return false;
		}

		double west = this.southWest.longitude;
		double east = this.northEast.longitude;
		boolean b;
		// Wrapped example: west 170, east -170; a point at 175 passes the first test, -175 passes
		// the second, and 0 fails both.
		if(west <= east) {
			b = p.longitude >= west && p.longitude <= east;
		}
		else {
			b = (p.longitude >= west && p.longitude < 180) || (p.longitude >= -180 && p.longitude <= east);
		}
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof LatLonBounds)) {
			return false;
		}

		LatLonBounds that = (LatLonBounds)o;

		return this.northEast.equals(that.northEast) &&
			this.southWest.equals(that.southWest);
	}

	@Override
	public int hashCode() {
		int result = this.northEast.hashCode();
		result = 31 * result + this.southWest.hashCode();
		return result;
	}

	public LatLon getCenter() {
		return this.center();
	}

	public LatLon center() {
		double d2 = this.southWest.longitude, d3 = this.northEast.longitude;
		double lng;

		// Wrapped width is (180 - d2) + (d3 + 180) and the centre lies half of it west of the east
		// edge; for 170 and -170 that is -170 - 20 / 2 = -180.
		if(d2 <= d3) {
			lng = (d2 + d3) / 2.0;
		}
		else {
			// Bounds cross the antimeridian
			lng = d3 - (180.00 + d3 + (180.00 - d2)) / 2.0;
		}

		return new LatLon((this.northEast.latitude + this.southWest.latitude) / 2.0, lng);
	}

	/**
	 * Latitude takes plain min and max; longitude moves whichever edge adds less width, possibly
	 * turning the box into a wrapped one.
	 */
	public LatLonBounds extend(LatLon p) {
		double lat1 = Math.min(p.latitude, this.southWest.latitude),
			lng1 = this.southWest.longitude,
			lat2 = Math.max(p.latitude, this.northEast.latitude),
			lng2 = this.northEast.longitude;

		if(lng1 <= lng2) {
			if(p.longitude > lng2) {
				// Compares wrapping westward across 180 with stretching east; for box -170..-160
				// and point 170, wrapping costs 20 against 330, so the west edge becomes 170.
				if(180 + lng1 + (180 - p.longitude) < p.longitude - lng2) {
					lng1 = p.longitude;
				}
				else {
					lng2 = p.longitude;
				}
			}
			else if(p.longitude < lng1) {
				// Point west of the box: stretching west is compared with wrapping the east edge
				// past 180 round to the point.
				if(lng1 - p.longitude < 180 - lng2 + (p.longitude + 180)) {
					lng1 = p.longitude;
				}
				else {
					lng2 = p.longitude;
				}
			}
		}
		else if(p.longitude > lng2 && p.longitude < lng1) {
			if(lng1 - p.longitude < p.longitude - lng2) {
				lng1 = p.longitude;
			}
			else {
				lng2 = p.longitude;
			}
		}

		// min and max keep lat1 <= lat2, so the constructor's latitude check cannot fail here.
		return new LatLonBounds(new LatLon(lat1, lng1), new LatLon(lat2, lng2));
	}

	@NonNull
	@Override
	public String toString() {
		return this.southWest.toString() +
			'|' +
			this.northEast.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the four coordinates are written; valid is not stored and comes back true from the
		// reading constructor.
		out.writeDouble(this.northEast.latitude);
		out.writeDouble(this.northEast.longitude);
		out.writeDouble(this.southWest.latitude);
		out.writeDouble(this.southWest.longitude);
	}

	public static final Creator<LatLonBounds> CREATOR = new ModelCreator(4);
}
