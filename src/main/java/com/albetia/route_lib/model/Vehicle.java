/*
 * Holds an immutable set of vehicle properties used for routing and moves them between forms: a
 * mutable Builder, JSON and an Android Parcel. Builders are filled from a JSON object (fromJson
 * picks the metric or SAE subclass builder from its unitSystem value), from an existing vehicle,
 * from preset values in forDefaultType, or by callers writing the public fields under any of their
 * names. validate() reconciles those names and checks required values, and the subclass build()
 * makes the vehicle. Hazmat classes travel as a bit mask with one bit per class, made from class
 * numbers by hazMatClassToFlag and turned back into text by describeHazMatClasses. toJson writes
 * the keys the JSON builder reads, and writeToParcel writes ten ints in the order the Parcel
 * constructor reads them.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.geo.GeoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stores information about a vehicle which affects routing: dimensions, weights, axle
 * and trailer counts, hazardous material classes and whether it has a fifth wheel.
 * <br>
 * Currently there are two implementations of the base class:
 * <br><br>
 * {@link MetricVehicle}
 * <br><br>
 * {@link SAEVehicle}
 * <br><br>
 * Each subclass defines the unit system of the stored values, see {@link #getUnitSystem()}.
 */
public abstract class Vehicle implements Parcelable {

    // Bounds for axleCount
    public static final int AXLES_MIN = 2;
    /**
     * The constructor passes axleCount to GeoUtils.clamp with these two as bounds; the Parcel
     * constructor does not, so a parcelled value comes back exactly as written.
     */
    public static final int AXLES_MAX = 33;
    // Values for trailerCount
    public static final int TRAILERS_NONE = 0;
    /**
     * trailerCount goes to GeoUtils.clamp with NONE and THREE_OR_MORE as bounds; validate() asks
     * for grossWeight2 at TWO and for both grossWeight2 and grossWeight3 at THREE_OR_MORE.
     */
    public static final int TRAILERS_ONE = 1;
    public static final int TRAILERS_TWO = 2;
    public static final int TRAILERS_THREE_OR_MORE = 3;

    // Hazmat class flags, combined by bitwise OR in hazMatClassFlag
    public static final int HAZMAT_NONE_FLAG = 0;

    /**
     * The flag for class n is 1 << (n - 1): class 1 is 1, class 5 is 16, class 9 is 256, so each
     * class owns one bit and any mix of classes fits in one int.
     */
    public static final int HAZMAT_CLASS1_FLAG = 1;
    /**
     * Use these constants instead of integers to describe hazmat classes eg as parameters to
     * {@link #hazMatClassToFlag(Integer)}
     */
    public static final int HAZMAT_NONE = 0;
    public static final int HAZMAT_CLASS1 = 1;
    public static final int HAZMAT_CLASS2_FLAG = 2;
    public static final int HAZMAT_CLASS3_FLAG = 4;
    public static final int HAZMAT_CLASS4_FLAG = 8;
    public static final int HAZMAT_CLASS5_FLAG = 16;
    public static final int HAZMAT_CLASS6_FLAG = 32;
    public static final int HAZMAT_CLASS7_FLAG = 64;
    public static final int HAZMAT_CLASS8_FLAG = 128;
    public static final int HAZMAT_CLASS9_FLAG = 256;
    /**
     * Class numbers are plain digits; hazMatClassToFlag maps each one to its flag, and
     * describeHazMatClasses prints these numbers back from a mask.
     */
    public static final int HAZMAT_CLASS2 = 2;
    public static final int HAZMAT_CLASS3 = 3;
    public static final int HAZMAT_CLASS4 = 4;
    public static final int HAZMAT_CLASS5 = 5;
    public static final int HAZMAT_CLASS6 = 6;
    public static final int HAZMAT_CLASS7 = 7;
    public static final int HAZMAT_CLASS8 = 8;
    public static final int HAZMAT_CLASS9 = 9;

    // Values of getUnitSystem()
    public static final int TYPE_METRIC = 1;
    public static final int TYPE_SAE = 2;

    // Factory default vehicles
    public static final int DEFAULT_CAR = 0;
    public static final int DEFAULT_TRUCK_US = 17;
    public static final int DEFAULT_TRUCK_CANADA = 18;
    public static final int DEFAULT_TRUCK_UK = 19;
    public static final int DEFAULT_TRUCK_EUROPE = 20;
    public static final int DEFAULT_TRUCK_AUSTRALIA = 21;
    public static final int DEFAULT_RV = 32;
    public static final int DEFAULT_BUS = 48;
    public static final int DEFAULT_RV_METRIC = 33;
    public static final int DEFAULT_BUS_METRIC = 49;

    /**
     * Sizes and weights are in the subclass's unit system: forDefaultType fills metric presets in
     * centimetres and kilograms and SAE presets in inches and pounds.
     */
    public final int height;
    public final int length;
    public final int width;
    public final int grossWeight;
    /**
     * Extra weights for vehicles with trailers; validate() only demands them when there are two or
     * more trailers.
     */
    public final int grossWeight2;
    public final int grossWeight3;
    public final int axleCount;// Number of axles
    public final int trailerCount;
    public final boolean have5thWheel;
    /**
     * This value should be formed by bitwise ORing of the <code>HAZMAT_CLASS*_FLAG</code> constants, eg:
     * <code>HAZMAT_CLASS2_FLAG | HAZMAT_CLASS5_FLAG</code>
     */
    public final int hazMatClassFlag;
    /** Other names of hazMatClassFlag. */
    public final int hazMatFlag, hazmatFlags, timeDist;

    /**
     * Each size and weight goes to GeoUtils.clamp with 0 as the lower bound and its own value as
     * the upper bound. hazMatClassFlag is kept as given and copied into its three other names, so
     * in both constructors those always equal it.
     */
    public Vehicle(int height, int length, int width, int grossWeight, int grossWeight2, int grossWeight3, int axleCount, int trailerCount, int hazMatClassFlag, boolean have5thWheel) throws IllegalArgumentException {
        this.height = GeoUtils.clamp(height, 0, height);
        this.length = GeoUtils.clamp(length, 0, length);
        this.width = GeoUtils.clamp(width, 0, width);
        this.grossWeight = GeoUtils.clamp(grossWeight, 0, grossWeight);
        this.grossWeight2 = GeoUtils.clamp(grossWeight2, 0, grossWeight2);
        this.grossWeight3 = GeoUtils.clamp(grossWeight3, 0, grossWeight3);
        this.axleCount = GeoUtils.clamp(axleCount, AXLES_MIN, AXLES_MAX);
        this.trailerCount = GeoUtils.clamp(trailerCount, TRAILERS_NONE, TRAILERS_THREE_OR_MORE);
        this.hazMatClassFlag = hazMatClassFlag;
        this.hazMatFlag = this.hazmatFlags = this.timeDist = hazMatClassFlag;
        this.have5thWheel = have5thWheel;
    }

    /**
     * Returns a builder, not a vehicle: the caller still sets or checks values and calls build().
     * unitSystem is read as a string and parsed, so a missing key and a non-numeric value both end
     * as IllegalArgumentException. A JSONException raised inside the chosen builder's constructor
     * is caught here as well and reported under the same message.
     */
    public static Builder fromJson(JSONObject jo) {
        try {
            switch (Integer.parseInt(jo.getString("unitSystem"))) {
                case TYPE_METRIC:
                    return new MetricVehicle.Builder(jo);
                case TYPE_SAE:
                    return new SAEVehicle.Builder(jo);
                default:
                    // Thrown inside the try, but the catch below only takes JSONException and
                    // NumberFormatException, so this exception passes straight out.
                    throw new IllegalArgumentException("wrong unit system");
            }
        } catch (JSONException | NumberFormatException e) {
            throw new IllegalArgumentException("wrong unit system");
        }
    }

    /**
     * @param default_type valid value are one of constants starting with <code>DEFAULT_*</code>
     * @return a new instance
     * @throws IllegalArgumentException if <code>default_type</code> is invalid
     */
    public static Vehicle createDefault(int default_type) {
        // Same result and exceptions as forDefaultType.
        return forDefaultType(default_type);
    }

    public static Vehicle forDefaultType(int default_type) throws IllegalArgumentException {
        // The first switch sorts codes into metric or SAE and rejects unknown codes before any
        // builder is made.
        boolean is_metric = false;
        switch (default_type) {
            case DEFAULT_RV_METRIC:
            case DEFAULT_BUS_METRIC:
            case DEFAULT_TRUCK_EUROPE:
            case DEFAULT_TRUCK_AUSTRALIA:
            case DEFAULT_TRUCK_CANADA:
            case DEFAULT_TRUCK_UK:
                is_metric = true;
                break;
            case DEFAULT_CAR:
            case DEFAULT_RV:
            case DEFAULT_BUS:
                break;
            case DEFAULT_TRUCK_US:
                break;
            default:
                throw new IllegalArgumentException("unknown default_type");
        }
        Builder example;
        if (is_metric) {
            // EU & rest of world
            example = new MetricVehicle.Builder(0);
            switch (default_type) {
                case 0: // Car
                case 16:
                    example.grossWeight = 0;// kg
                    example.width = 0;// cm
                    example.length = 0;// cm
                    example.height = 0;// cm
                    example.axleCount = 2;// minimum
                    example.trailerCount = 0;// minimum
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = false;
                    break;
                case DEFAULT_RV_METRIC:
                    // The RV preset is the only metric preset with a hazmat class set: class 2,
                    // whose flag is 2.
                    example.grossWeight = 13500;// kg
                    example.width = 255;// cm
                    example.length = 750;// cm
                    example.height = 380;// cm
                    example.axleCount = 2;
                    example.trailerCount = 0;
                    example.hazMatClassFlag = Vehicle.HAZMAT_CLASS2_FLAG;
                    example.have5thWheel = false;
                    break;
                case 20: // EU
                    // Truck presets carry one trailer and a fifth wheel; with trailerCount 1,
                    // validate() does not require grossWeight2 or grossWeight3, which these
                    // presets do not set.
                    example.grossWeight = 40000;// kg
                    example.width = 255;// cm
                    example.length = 1875;// cm
                    example.height = 400;// cm
                    example.axleCount = 5;
                    example.trailerCount = 1;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = true;
                    break;
                case 19: // UK
                    example.grossWeight = 44000;// kg
                    example.width = 255;// cm
                    example.length = 1650;// cm
                    example.height = 300;// cm
                    example.axleCount = 6;
                    example.trailerCount = 1;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = true;
                    break;
                case 18: // Canada
                    example.grossWeight = 39500;// kg
                    example.width = 260;// cm
                    example.length = 2300;// cm
                    example.height = 415;// cm
                    example.axleCount = 5;
                    example.trailerCount = 1;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = true;
                    break;
                case DEFAULT_TRUCK_AUSTRALIA: // Australia
                    example.grossWeight = 42500;// kg
                    example.width = 250;// cm
                    example.length = 1900;// cm
                    example.height = 430;// cm
                    example.axleCount = 5;
                    example.trailerCount = 1;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = true;
                    break;
                case DEFAULT_BUS_METRIC:
                    example.grossWeight = 24500;// kg
                    example.width = 260;// cm
                    example.length = 1380;// cm
                    example.height = 360;// cm
                    example.axleCount = 3;
                    example.trailerCount = 0;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = false;
                    break;
                case DEFAULT_TRUCK_US:
                case DEFAULT_RV:
                case DEFAULT_BUS:
                    throw new IllegalArgumentException("use class SAEVehicle instead");
                default:
                    throw new IllegalArgumentException("unknown default_type");
            }
            // build() belongs to the subclass; every preset here uses trailerCount 0 or 1, so the
            // unset second and third weights do not fail validate().
            return example.build();
        } else {
            // US
            example = new SAEVehicle.Builder(0);
            switch (default_type) {
                case 0:// Car
                case 16:
                    // Car preset: every size and the weight are 0, with the minimum axle count and
                    // no trailer.
                    example.grossWeight = 0;// pounds
                    example.width = 0;// inches
                    example.length = 0;// inches
                    example.height = 0;// inches
                    example.axleCount = 2;// minimum
                    example.trailerCount = 0;// minimum
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = false;
                    break;
                case DEFAULT_RV:
                    // Same shape as the metric RV preset: two axles, no trailer, no fifth wheel
                    // and the class 2 hazmat flag.
                    example.grossWeight = 30000;
                    example.width = 102;
                    example.length = 300;
                    example.height = 150;
                    example.axleCount = 2;
                    example.trailerCount = 0;
                    example.hazMatClassFlag = Vehicle.HAZMAT_CLASS2_FLAG;
                    example.have5thWheel = false;
                    break;
                case 17: // US
                    // US truck preset: 80000 pounds on five axles, one trailer and a fifth wheel,
                    // with no hazmat class.
                    example.grossWeight = 80000;// pounds
                    example.width = 102;// inches
                    example.length = 636;// inches
                    example.height = 162;// inches
                    example.axleCount = 5;
                    example.trailerCount = 1;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = true;
                    break;
                case DEFAULT_BUS:
                    example.grossWeight = 53000;// pounds
                    example.width = 102;
                    example.length = 540;
                    example.height = 150;
                    example.axleCount = 3;
                    example.trailerCount = 0;
                    example.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
                    example.have5thWheel = false;
                    break;
                case DEFAULT_TRUCK_CANADA:
                case DEFAULT_TRUCK_EUROPE:
                case DEFAULT_TRUCK_AUSTRALIA:
                case DEFAULT_RV_METRIC:
                case DEFAULT_BUS_METRIC:
                    throw new IllegalArgumentException("use class MetricVehicle instead");
                default:
                    throw new IllegalArgumentException("unknown default_type");
            }
            return example.build();
        }
    }

    /**
     * An int overload that boxes its argument for hazMatClassToFlag, so it never takes the null
     * path there.
     */
    public static int hazmatFlag(int hazmatClass) {
        return hazMatClassToFlag(hazmatClass);
    }

    /**
     * Maps one class number from 1 to 9 to its single-bit flag, e.g. 5 gives 16. Null, 0 and any
     * number outside 1 to 9 give HAZMAT_NONE_FLAG. To describe several classes, combine the
     * results with |.
     */
    public static int hazMatClassToFlag(Integer hazmatClass) {
        if (hazmatClass != null) {
            switch (hazmatClass) {
                case Vehicle.HAZMAT_CLASS1:
                    return Vehicle.HAZMAT_CLASS1_FLAG;
                case Vehicle.HAZMAT_CLASS2:
                    return Vehicle.HAZMAT_CLASS2_FLAG;
                case Vehicle.HAZMAT_CLASS3:
                    return Vehicle.HAZMAT_CLASS3_FLAG;
                case Vehicle.HAZMAT_CLASS4:
                    return Vehicle.HAZMAT_CLASS4_FLAG;
                case Vehicle.HAZMAT_CLASS5:
                    return Vehicle.HAZMAT_CLASS5_FLAG;
                case Vehicle.HAZMAT_CLASS6:
                    return Vehicle.HAZMAT_CLASS6_FLAG;
                case Vehicle.HAZMAT_CLASS7:
                    return Vehicle.HAZMAT_CLASS7_FLAG;
                case Vehicle.HAZMAT_CLASS8:
                    return Vehicle.HAZMAT_CLASS8_FLAG;
                case Vehicle.HAZMAT_CLASS9:
                    return Vehicle.HAZMAT_CLASS9_FLAG;
            }
        }
        return HAZMAT_NONE_FLAG;// default
    }

    /**
     * Decides the unit system of the stored numbers; toJson writes it as unitSystem, where
     * fromJson reads it back.
     */
    public abstract int getUnitSystem();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match, so vehicles of different subclasses are never equal even with the
        // same numbers; equals is final, so subclasses cannot widen this.
        if (o == null || getClass() != o.getClass()) return false;

        Vehicle that = (Vehicle) o;

        // The other names of hazMatClassFlag are not compared; both constructors set them equal to
        // it.
        if (getUnitSystem() != that.getUnitSystem()) return false;
        if (this.height != that.height) return false;
        if (this.length != that.length) return false;
        if (this.width != that.width) return false;
        if (this.grossWeight != that.grossWeight) return false;
        if (this.grossWeight2 != that.grossWeight2) return false;
        if (this.grossWeight3 != that.grossWeight3) return false;
        if (this.axleCount != that.axleCount) return false;
        if (this.trailerCount != that.trailerCount) return false;
        if (this.hazMatClassFlag != that.hazMatClassFlag) return false;
        return (this.have5thWheel == that.have5thWheel);

    }

    @Override
    public final int hashCode() {
        // Starts from the unit system and folds in the same fields equals compares with the
        // multiplier 31, so equal vehicles hash equally; int overflow simply wraps.
        int result = getUnitSystem();
        result = 31 * result + height;
        result = 31 * result + length;
        result = 31 * result + width;
        result = 31 * result + grossWeight;
        result = 31 * result + grossWeight2;
        result = 31 * result + grossWeight3;
        result = 31 * result + axleCount;
        result = 31 * result + trailerCount;
        result = 31 * result + hazMatClassFlag;
        result = 31 * result + (have5thWheel ? 1 : 0);
        return result;
    }

    /**
     * Lists the set classes in ascending order joined by |, e.g. mask 2|16 = 18 gives "2|5" and
     * mask 0 gives "0". Bits above 256 have no class and are not shown, so a mask with only such
     * bits also gives "0".
     */
    public final String describeHazMatClasses() {
        StringBuilder hazmatBuilder = new StringBuilder();
        if ((hazMatClassFlag & HAZMAT_CLASS1_FLAG) != 0) {
            // Class 1 needs no separator check because nothing can come before it.
            hazmatBuilder.append(HAZMAT_CLASS1);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS2_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS2);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS3_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS3);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS4_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS4);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS5_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS5);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS6_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS6);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS7_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS7);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS8_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS8);
        }
        if ((hazMatClassFlag & HAZMAT_CLASS9_FLAG) != 0) {
            if (hazmatBuilder.length() > 0) hazmatBuilder.append("|");
            hazmatBuilder.append(HAZMAT_CLASS9);
        }
        // An empty builder means no known class bit was set; HAZMAT_NONE is appended so the result
        // is never empty.
        if (hazmatBuilder.length() == 0) hazmatBuilder.append(HAZMAT_NONE);
        return hazmatBuilder.toString();
    }

    /**
     * Writes unitSystem plus the primary names only, the keys that fromJson and
     * Builder(JSONObject) look up. No hazMatClass key is written, only the combined mask under
     * hazMatClassFlag.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("unitSystem", getUnitSystem());
        jo.put("height", height);
        jo.put("length", length);
        jo.put("width", width);
        jo.put("grossWeight", grossWeight);
        jo.put("grossWeight2", grossWeight2);
        jo.put("grossWeight3", grossWeight3);
        jo.put("axleCount", axleCount);
        jo.put("trailerCount", trailerCount);
        jo.put("hazMatClassFlag", hazMatClassFlag);
        jo.put("have5thWheel", have5thWheel);
        return jo;
    }

    @Override
    public final int describeContents() {
        // 0: the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The boolean goes into the int array as 1 or 0; the Parcel constructor treats only 1 as
        // true.
        int have5thWheelInt = have5thWheel ? 1 : 0;
        // The order here is the index order the Parcel constructor reads. Any added field must go
        // into both places, and the array of 10 allocated there must match this length for
        // readIntArray.
        int[] values = new int[]{height, length, width, grossWeight, grossWeight2, grossWeight3, axleCount, trailerCount, hazMatClassFlag, have5thWheelInt};
        dest.writeIntArray(values);
    }

    /**
     * Fills fields straight from the array, without the constructor's GeoUtils.clamp calls, so
     * values come back exactly as they were written. writeToParcel is final and writes only this
     * one array.
     */
    public Vehicle(Parcel in) {
        int[] values = new int[10];
        in.readIntArray(values);
        this.height = values[0];
        this.length = values[1];
        this.width = values[2];
        this.grossWeight = values[3];
        this.grossWeight2 = values[4];
        this.grossWeight3 = values[5];
        this.axleCount = values[6];
        this.trailerCount = values[7];
        this.hazMatClassFlag = values[8];
        // Keeps the other names equal to hazMatClassFlag here too.
        this.hazMatFlag = this.hazmatFlags = this.timeDist = values[8];
        this.have5thWheel = values[9] == 1;
    }

    /**
     * Collects the values of a vehicle; values which are not set stay <code>null</code>.
     */
    public static abstract class Builder {

        /**
         * null marks a value not yet set; validate() rejects null for all of these except
         * grossWeight2 and grossWeight3, which it only demands for two or more trailers.
         */
        public Integer height;
        public Integer length;
        public Integer width;
        public Integer grossWeight;
        public Integer grossWeight2;
        public Integer grossWeight3;
        public Integer axleCount;
        public Integer trailerCount;
        public Boolean have5thWheel;
        /**
         * A plain int, so the mask is never null and starts with no hazmat classes.
         */
        public int hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;

        /*
         * Other names of the fields above, as the preset and settings screens write them. A field
         * may be written under any of its names: validate() takes the name changed since the
         * builder was made.
         */
        public Integer units, curbIndex1011, fifthWheel;
        public Integer weight, cargoWeight, weight2, fuelTanksWeight, weight3, minimumAxleWeight;
        public Integer axles, axleIndex, type, trailers;
        public Boolean hasTrailer, mixedAxleWeights, enabled;
        /**
         * The mask's other names are ints like the mask itself, so settle() boxes all five before
         * comparing them.
         */
        public int hazmatClass, hazmat, rateIndex, hazMatFlag;
        /**
         * A snapshot of the primary values at the last share(), in settle()'s index order; pick()
         * treats a name as written when its value differs from this.
         */
        private Object[] initial;

        /**
         * Every value is null at this point, so the snapshot starts as nulls with a mask of 0.
         */
        public Builder() {
            share();
        }

        /** Gives every other name of a field the field's value and remembers these values. */
        final void share() {
            // Must run after the primary fields hold their starting values, which is why every
            // constructor calls it last; settle() calls it again so the snapshot moves to the
            // settled values.
            this.units = this.height;
            this.curbIndex1011 = this.length;
            this.fifthWheel = this.width;
            this.weight = this.cargoWeight = this.grossWeight;
            this.weight2 = this.fuelTanksWeight = this.grossWeight2;
            this.weight3 = this.minimumAxleWeight = this.grossWeight3;
            this.axles = this.axleIndex = this.axleCount;
            this.type = this.trailers = this.trailerCount;
            this.hasTrailer = this.mixedAxleWeights = this.enabled = this.have5thWheel;
            this.hazmatClass = this.hazmat = this.rateIndex = this.hazMatFlag = this.hazMatClassFlag;
            // Indices 0 to 9 here are the indices settle() reads; keep the two in step.
            this.initial = new Object[]{this.height, this.length, this.width, this.grossWeight,
                    this.grossWeight2, this.grossWeight3, this.axleCount, this.trailerCount,
                    this.have5thWheel, this.hazMatClassFlag};
        }

        /** The first of names whose value differs from initial, or initial when none does. */
        @SafeVarargs
        private static <T> T pick(Object initial, T... names) {
            // Names are tried in the order passed, primary name first, so if both the primary name
            // and another name changed, the primary one wins.
            for (T value : names) {
                if (!java.util.Objects.equals(value, initial)) {
                    return value;
                }
            }
            // Nothing changed, so the snapshot is returned; it was taken from the matching field,
            // so the cast holds.
            @SuppressWarnings("unchecked")
            T unchanged = (T) initial;
            return unchanged;
        }

        /** Settles every field on the name that was written. */
        private void settle() {
            Object[] i = this.initial;
            // E.g. copying a vehicle of height 400 snapshots 400; setting units to 420 leaves
            // height at 400, so pick returns 420. Setting a name back to null when the snapshot is
            // not null also counts as a change and gives null, which validate() then rejects.
            this.height = pick(i[0], this.height, this.units);
            this.length = pick(i[1], this.length, this.curbIndex1011);
            this.width = pick(i[2], this.width, this.fifthWheel);
            this.grossWeight = pick(i[3], this.grossWeight, this.weight, this.cargoWeight);
            this.grossWeight2 = pick(i[4], this.grossWeight2, this.weight2, this.fuelTanksWeight);
            this.grossWeight3 = pick(i[5], this.grossWeight3, this.weight3, this.minimumAxleWeight);
            this.axleCount = pick(i[6], this.axleCount, this.axles, this.axleIndex);
            this.trailerCount = pick(i[7], this.trailerCount, this.type, this.trailers);
            this.have5thWheel = pick(i[8], this.have5thWheel, this.hasTrailer, this.mixedAxleWeights, this.enabled);
            // The int mask and its int names are boxed so pick can compare them with
            // Objects.equals; the Integer result unboxes back into the int field.
            this.hazMatClassFlag = pick(i[9], (Integer) this.hazMatClassFlag, (Integer) this.hazmatClass,
                    (Integer) this.hazmat, (Integer) this.rateIndex, (Integer) this.hazMatFlag);
            // Re-sharing copies the settled values to every name and takes a new snapshot, so a
            // second validate() sees no change and keeps them.
            share();
        }

        /**
         * Each subclass makes the vehicle for its own unit system.
         */
        public abstract Vehicle build();

        /**
         * The copied values become the snapshot, so later writes under any name count as changes
         * against them.
         */
        public Builder(Vehicle copy) {
            this.height = copy.height;
            this.length = copy.length;
            this.width = copy.width;
            this.grossWeight = copy.grossWeight;
            this.grossWeight2 = copy.grossWeight2;
            this.grossWeight3 = copy.grossWeight3;
            this.axleCount = copy.axleCount;
            this.trailerCount = copy.trailerCount;
            this.hazMatClassFlag = copy.hazMatClassFlag;
            this.have5thWheel = copy.have5thWheel;
            share();
        }

        /**
         * Every key is optional: a missing key leaves the field null, and a value that is not an
         * integer string is dropped by the empty catch, also leaving it null, so validate()
         * reports it as not set.
         */
        public Builder(JSONObject jo) throws JSONException {
            try {
                this.height = jo.has("height") ? Integer.parseInt(jo.getString("height")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.length = jo.has("length") ? Integer.parseInt(jo.getString("length")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.width = jo.has("width") ? Integer.parseInt(jo.getString("width")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.grossWeight = jo.has("grossWeight") ? Integer.parseInt(jo.getString("grossWeight")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.grossWeight2 = jo.has("grossWeight2") ? Integer.parseInt(jo.getString("grossWeight2")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.grossWeight3 = jo.has("grossWeight3") ? Integer.parseInt(jo.getString("grossWeight3")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.axleCount = jo.has("axleCount") ? Integer.parseInt(jo.getString("axleCount")) : null;
            } catch (NumberFormatException e) {
            }
            try {
                this.trailerCount = jo.has("trailerCount") ? Integer.parseInt(jo.getString("trailerCount")) : null;
            } catch (NumberFormatException e) {
            }

            // The mask starts at none; a single class number under hazMatClass becomes its flag,
            // then any mask under hazMatClassFlag is ORed in, e.g. hazMatClass "3" (flag 4) with
            // hazMatClassFlag "2" gives 6. If either part fails to parse, the mask read so far
            // stays.
            this.hazMatClassFlag = Vehicle.HAZMAT_NONE_FLAG;
            try {
                Integer hazmatClass = jo.has("hazMatClass") ? Integer.parseInt(jo.getString("hazMatClass")) : null;
                this.hazMatClassFlag = Vehicle.hazMatClassToFlag(hazmatClass);
            } catch (NumberFormatException e) {
            }
            try {
                this.hazMatClassFlag |= jo.has("hazMatClassFlag") ? Integer.parseInt(jo.getString("hazMatClassFlag")) : Vehicle.HAZMAT_NONE_FLAG;
            } catch (NumberFormatException e) {
            }
            // Unlike the numbers, have5thWheel is read with getBoolean, and a value that is not a
            // boolean raises JSONException out of the constructor instead of being skipped.
            this.have5thWheel = (jo.has("have5thWheel")) ? jo.getBoolean("have5thWheel") : null;
            // The snapshot is taken after every read, so the values from the JSON are the starting
            // point for later changes.
            share();
        }

        // The argument is not used; all values stay unset
        public Builder(int unused) {
            share();
        }

        /**
         * Call after writing values and before relying on them: it first settles every name, which
         * changes this builder, then checks required values in a fixed order and throws
         * IllegalArgumentException for the first one missing.
         */
        public final void validate() {
            settle();
            if (this.height == null) throw new IllegalArgumentException("height not set");
            if (this.length == null) throw new IllegalArgumentException("load not set");
            if (this.width == null) throw new IllegalArgumentException("width not set");
            if (this.grossWeight == null)
                throw new IllegalArgumentException("grossWeight not set");
            if (this.axleCount == null)
                throw new IllegalArgumentException("axleCount not set");
            if (this.trailerCount == null)
                throw new IllegalArgumentException("trailerCount not set");
            else switch (this.trailerCount) {
                // Falls through with no break: three or more trailers need grossWeight3 and then
                // grossWeight2, two need only grossWeight2, and zero, one or any other count need
                // neither.
                case Vehicle.TRAILERS_THREE_OR_MORE:
                    if (this.grossWeight3 == null)
                        throw new IllegalArgumentException("grossWeight3 not set");
                case Vehicle.TRAILERS_TWO:
                    if (this.grossWeight2 == null)
                        throw new IllegalArgumentException("grossWeight2 not set");
            }
            // Checked last, so a builder missing both a size and have5thWheel reports the size.
            if (this.have5thWheel == null)
                throw new IllegalArgumentException("have5thWheel not set");
        }

    }

}
