/*
 * Vehicle variant whose getUnitSystem returns 1, with a Builder that accepts JSON only when its
 * unitSystem field parses to 1. After the base builder reads the JSON, the trailer count fills in
 * default weights for trailer slots left unset, and build validates before constructing the
 * vehicle. Reading from a Parcel is handed entirely to Vehicle's constructor.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;

import creators.ModelCreator;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricVehicle extends Vehicle {
	public final static class Builder extends Vehicle.Builder {
		public Builder() {
			super();
		}

		public Builder(int i) {
			super(i);
		}

		public Builder(Vehicle object) {
			super(object);
		}

		public Builder(JSONObject o) throws JSONException {
			super(o);

			try {
				// A missing key, non-numeric text or any value other than 1 raises
				// IllegalArgumentException.
				if(!o.has("unitSystem") || Integer.parseInt(o.getString("unitSystem")) != 1) {
					throw new IllegalArgumentException("wrong unit system");
				}
			} catch(NumberFormatException ex) {
				throw new IllegalArgumentException("wrong unit system");
			}

			if(this.trailerCount != null) {
				// Negative trailer counts are clamped to 0 before the switch.
				if(this.trailerCount < 0) {
					this.trailerCount = 0;
				}
				// Defaults fill only unset slots: 1 trailer sets grossWeight to 39500, 2 sets
				// grossWeight2 to 15400, and 3 or more set both grossWeight2 and grossWeight3 to
				// 15400.
				switch(this.trailerCount) {
				case 0:	// No trailers towed
					break;
				case 1:		// One trailer
					if(this.grossWeight == null) {
						this.grossWeight = 39500;
					}
					break;
				case 2:	// Two trailers
					if(this.grossWeight2 == null) {
						this.grossWeight2 = 15400;
					}
					break;
				default:	// Three or more trailers
					if(this.grossWeight2 == null) {
						this.grossWeight2 = 15400;
					}
					if(this.grossWeight3 == null) {
						this.grossWeight3 = 15400;
					}
					break;
				}
			}
		}

		@Override
		public MetricVehicle build() {
			// validate runs before construction; second and third weights still null at this point
			// are passed as 0.
			this.validate();
			return new MetricVehicle(this.height, this.length, this.width, this.grossWeight,
				this.grossWeight2 == null ? 0 : this.grossWeight2,
				this.grossWeight3 == null ? 0 : this.grossWeight3,
				this.axleCount, this.trailerCount, this.hazMatClassFlag,
				this.have5thWheel);
		}
	}	// Builder

	@Override
	public int getUnitSystem() {
		return 1;
	}

	public MetricVehicle(int height, int length, int width, int grossWeight, int grossWeight2,
	                     int grossWeight3, int axleCount, int trailerCount, int hazMatClassFlag,
	                     boolean have5thWheel) {
		super(height, length, width, grossWeight, grossWeight2, grossWeight3, axleCount, trailerCount,
			hazMatClassFlag, have5thWheel);
	}

	public static final Creator<MetricVehicle> CREATOR = new ModelCreator(5);

	public MetricVehicle(Parcel in) {
		super(in);
	}
}
