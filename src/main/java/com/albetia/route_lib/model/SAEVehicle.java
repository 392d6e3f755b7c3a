/*
 * Vehicle whose unit system code is 2. Its builder accepts JSON only when it carries that same
 * code, fills default gross weights according to the trailer count, and builds the vehicle after
 * the inherited validate() check. Fields, parceling and validation otherwise come from Vehicle.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ModelCreator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SAEVehicle extends Vehicle {

    @Override
    public int getUnitSystem() {
        // Builder(JSONObject) checks the JSON against this same code.
        return 2;
    }

    /* Constructor */
    public SAEVehicle(
            int height,
            int length,
            int width,
            int grossWeight,
            int grossWeight2,
            int grossWeight3,
            int axleCount,
            int trailerCount,
            int hazMatClassFlag,
            boolean have5thWheel) {

        super(
                height,
                length,
                width,
                grossWeight,
                grossWeight2,
                grossWeight3,
                axleCount,
                trailerCount,
                hazMatClassFlag,
                have5thWheel);
    }


    /* Builder */
    public static final class Builder extends Vehicle.Builder {

        /* Builder constructor */
        public Builder() {
            super();
        }

        public Builder(int hazMatFlag) {
            super(hazMatFlag);
        }

        public Builder(Vehicle copy) {
            super(copy);
        }

        /**
         * @throws IllegalArgumentException If wrong unit system
         */
        public Builder(JSONObject obj) throws JSONException {
            super(obj);

            try {
                // A missing unitSystem, a different number or text that isn't an integer all end
                // in IllegalArgumentException. The parent constructor has already read the object
                // by then.
                if (!(obj.has("unitSystem") && Integer.parseInt(obj.getString("unitSystem")) == 2)) {
                    throw new IllegalArgumentException("wrong unit system");
                }

            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("wrong unit system");
            }

            // Without a trailer count, no gross weight defaults are filled in.
            if (trailerCount == null) return;

            // A negative count is treated as 0. Trace: 1 fills grossWeight with 80000 if unset,
            // then falls through to case 0's return; 2 fills only grossWeight2 with 34000; 3 or
            // more matches no case and falls past the switch to fill grossWeight2 and grossWeight3
            // with 34000.
            if (this.trailerCount < 0) this.trailerCount = 0;
            switch (this.trailerCount) {
                case 2:
                    if (this.grossWeight2 == null) this.grossWeight2 = 34000;
                    return;
                case 1:
                    if (this.grossWeight == null) this.grossWeight = 80000;
                case 0:
                    return;
            }
            if (this.grossWeight2 == null) this.grossWeight2 = 34000;
            if (this.grossWeight3 == null) this.grossWeight3 = 34000;
        }

        @Override
        public SAEVehicle build() {
            // validate() runs before construction. A grossWeight2 or grossWeight3 still null is
            // passed as 0.
            validate();

            return new SAEVehicle(
                    height,
                    length,
                    width,
                    grossWeight,
                    this.grossWeight2 == null ? 0 : this.grossWeight2,
                    this.grossWeight3 == null ? 0 : this.grossWeight3,
                    axleCount,
                    trailerCount,
                    hazMatClassFlag,
                    have5thWheel);
        }
    }

    /* Parcelable */
    public static final Parcelable.Creator<SAEVehicle> CREATOR = new ModelCreator(10);

    public SAEVehicle(Parcel p) {
        super(p);
    }
}
