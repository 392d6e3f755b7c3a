/*
 * Holds an immutable route request (start, end, a route type code, toll, avoidance and display
 * flags, a speed value, and lists of via and avoid places) and moves it between JSON, Android
 * Parcels and a mutable Builder. Builder collects values, possibly under several alias field
 * names, settles them in build() and passes them to the Route constructor. That constructor copies
 * the lists and gives each alias field the same value as its main field. toJson and
 * Builder(JSONObject) use the same keys, and writeToParcel and the Parcel constructor share a
 * fixed field order, so each pair must change together. In every Route, avoidTolls can only be
 * true when minimizeTolls is true.
 */
package com.albetia.route_lib.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.ParcelCompat;
import creators.ModelCreator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route request data object.
 */
public final class Route implements Parcelable {

    /**
     * Route type codes accepted by Builder.setType. The numbering has gaps, and any code not
     * listed here, such as 3, makes setType throw IllegalArgumentException.
     */
    public static final int TYPE_CAR_QUICKEST = 1;
    public static final int TYPE_CAR_SHORTEST = 2;

    public static final int TYPE_TRUCK_FREEWAY = 7;
    public static final int TYPE_TRUCK_QUICKEST = 8;
    public static final int TYPE_TRUCK_FERRY = 9;
    public static final int TYPE_TRUCK_SHORTEST = 10;

    public static final int TYPE_RV_QUICKEST = 13;
    public static final int TYPE_RV_SHORTEST = 14;

    public static final int TYPE_BUS_QUICKEST = 16;
    public static final int TYPE_BUS_SHORTEST = 17;
    public static final int TYPE_BUS_FREEWAY = 18;

    public static final int TYPE_CAR_FERRY = 21;
    public static final int TYPE_RV_FERRY = 22;
    public static final int TYPE_BUS_FERRY = 23;
    public static final int TYPE_TRUCK_AVOID_FREEWAY = 24;

    /**
     * Never null when the Route comes from build() or from a Parcel. equals and hashCode rely on
     * this, since they call start.equals and start.hashCode directly.
     */
    public final GeoPlace start;
    public final GeoPlace end;
    /** Other names of start and end. */
    public final GeoPlace origin, destination;

    /**
     * Only guaranteed to be a TYPE_ code when the builder received it through setType; the JSON
     * and Parcel paths accept any integer.
     */
    public final int type;

    public final boolean minimizeTolls;
    public final boolean avoidTolls;

    public final boolean avoidTunnels;
    public final boolean avoidWeighStations;
    public final boolean avoidBorderCrossings;

    public final boolean simplifiedInstructions;
    public final boolean dropAvoidPoints;
    public final boolean preserveStart;
    /** Other name of preserveStart: the start is kept instead of taking the live location. */
    public final boolean hasFixedOrigin;
    public final boolean showAlternate;

    public final int maxSpeed;

    /**
     * Always non-null and owned by this Route. The constructor copies the caller's elements into
     * this list, so later changes to the builder's list don't reach it.
     */
    public final ArrayList<GeoPlace> via = new ArrayList<>();
    public final ArrayList<GeoPlace> avoid = new ArrayList<>();

    public Route(
            GeoPlace start,
            GeoPlace end,
            int type,
            boolean minimizeTolls,
            boolean avoidTolls,
            boolean avoidTunnels,
            boolean avoidWeighStations,
            boolean avoidBorderCrossings,
            boolean simplifiedInstructions,
            boolean dropAvoidPoints,
            boolean preserveStart,
            boolean showAlternate,
            ArrayList<GeoPlace> via,
            ArrayList<GeoPlace> avoid,
            int maxSpeed) {

        // Chained assignment gives the alias fields the very same reference, so origin == start
        // and destination == end hold for every Route built here.
        this.start = this.origin = start;
        this.end = this.destination = end;
        this.type = type;

        this.minimizeTolls = minimizeTolls;
        // Folds the toll rule into the stored state: avoidTolls true with minimizeTolls false is
        // stored as false, so equals, hashCode, toJson and the Parcel all see the reduced value.
        this.avoidTolls = minimizeTolls && avoidTolls;

        this.avoidTunnels = avoidTunnels;
        this.avoidWeighStations = avoidWeighStations;
        this.avoidBorderCrossings = avoidBorderCrossings;

        this.simplifiedInstructions = simplifiedInstructions;
        this.dropAvoidPoints = dropAvoidPoints;
        this.preserveStart = this.hasFixedOrigin = preserveStart;
        this.showAlternate = showAlternate;

        this.maxSpeed = maxSpeed;

        // A null list is treated like an empty one, leaving via empty rather than failing.
        if (via != null && !via.isEmpty()) {
            this.via.addAll(via);
        }

        if (avoid != null && !avoid.isEmpty()) {
            this.avoid.addAll(avoid);
        }
    }

    public boolean hasVia() {
        return !via.isEmpty();
    }

    /** True when the route has stops besides its end. */
    public boolean hasMultipleDestinations() {
        // Has the same meaning as hasVia: a route with at least one via place counts as having
        // several destinations.
        return hasVia();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Route route = (Route) o;

        // Compares every field that toJson writes. The alias fields are left out because they
        // mirror start, end and preserveStart. Lists compare element by element in order, so the
        // same via places in a different order make two Routes unequal.
        return type == route.type
                && minimizeTolls == route.minimizeTolls
                && avoidTolls == route.avoidTolls
                && avoidTunnels == route.avoidTunnels
                && avoidWeighStations == route.avoidWeighStations
                && avoidBorderCrossings == route.avoidBorderCrossings
                && simplifiedInstructions == route.simplifiedInstructions
                && dropAvoidPoints == route.dropAvoidPoints
                && preserveStart == route.preserveStart
                && showAlternate == route.showAlternate
                && maxSpeed == route.maxSpeed
                && start.equals(route.start)
                && end.equals(route.end)
                && via.equals(route.via)
                && avoid.equals(route.avoid);
    }

    @Override
    public String toString() {
        // Labels mostly follow the JSON key names; via and avoid appear as mVia and mAvoid.
        return "Route{" +
                "startPosition=" + start +
                ", endPosition=" + end +
                ", type=" + type +
                ", isMinimizeTolls=" + minimizeTolls +
                ", isAvoidTolls=" + avoidTolls +
                ", isAvoidTunnels=" + avoidTunnels +
                ", isAvoidWeighStations=" + avoidWeighStations +
                ", isAvoidBorderCrossings=" + avoidBorderCrossings +
                ", isSimplifiedInstructions=" + simplifiedInstructions +
                ", isDropAvoidPoints=" + dropAvoidPoints +
                ", isPreserveStart=" + preserveStart +
                ", isShowAlternate=" + showAlternate +
                ", maxSpeed=" + maxSpeed +
                ", mVia=" + via +
                ", mAvoid=" + avoid +
                '}';
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, using the usual 31 multiplier, so equal
        // Routes hash equally; int overflow simply wraps around.
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + type;
        result = 31 * result + (minimizeTolls ? 1 : 0);
        result = 31 * result + (avoidTolls ? 1 : 0);
        result = 31 * result + (avoidTunnels ? 1 : 0);
        result = 31 * result + (avoidWeighStations ? 1 : 0);
        result = 31 * result + (avoidBorderCrossings ? 1 : 0);
        result = 31 * result + (simplifiedInstructions ? 1 : 0);
        result = 31 * result + (dropAvoidPoints ? 1 : 0);
        result = 31 * result + (preserveStart ? 1 : 0);
        result = 31 * result + (showAlternate ? 1 : 0);
        result = 31 * result + maxSpeed;
        result = 31 * result + via.hashCode();
        result = 31 * result + avoid.hashCode();
        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("startPosition", start.toJson());
        json.put("endPosition", end.toJson());

        json.put("type", type);

        json.put("isMinimizeTolls", minimizeTolls);
        json.put("isAvoidTolls", avoidTolls);

        json.put("isAvoidTunnels", avoidTunnels);
        json.put("isAvoidWeighStations", avoidWeighStations);
        json.put("isAvoidBorderCrossings", avoidBorderCrossings);

        json.put("isSimplifiedInstructions", simplifiedInstructions);
        json.put("isDropAvoidPoints", dropAvoidPoints);
        json.put("isPreserveStart", preserveStart);
        json.put("isShowAlternate", showAlternate);

        json.put("maxSpeed", maxSpeed);

        // Empty lists are left out rather than written as empty arrays. Builder(JSONObject) reads
        // a missing key as an empty list, so either form gives an empty list.
        if (!via.isEmpty()) {
            JSONArray viaArray = new JSONArray();

            for (GeoPlace via : via) {
                viaArray.put(via.toJson());
            }

            json.put("via", viaArray);
        }

        if (!avoid.isEmpty()) {
            JSONArray avoidArray = new JSONArray();

            for (GeoPlace avoid : avoid) {
                avoidArray.put(avoid.toJson());
            }

            json.put("avoid", avoidArray);
        }

        return json;
    }

    /**
     * Mutable collector for a Route. Fields are public and may be set directly or through the
     * setters. The setter rules, such as setAvoidTolls turning minimizeTolls on and setType
     * checking the code, apply only when a setter is used.
     */
    public static class Builder {

        public GeoPlace startPosition;
        public GeoPlace endPosition;

        /**
         * Null until set, and build() throws while it is still null; unlike the flags it has no
         * default.
         */
        public Integer type;

        public boolean minimizeTolls = false;
        public boolean avoidTolls = false;

        public boolean avoidTunnels = false;
        public boolean avoidWeighStations = false;
        public boolean avoidBorderCrossings = false;

        public boolean simplifiedInstructions = false;
        public boolean dropAvoidPoints = false;
        public boolean preserveStart = false;
        public boolean showAlternate = false;

        public int maxSpeed = 0;

        public ArrayList<GeoPlace> via = new ArrayList<>();
        /**
         * Final, so avoid places can only be added, never swapped for another list; via is not
         * final and can be replaced, directly or through vias.
         */
        public final ArrayList<GeoPlace> avoid = new ArrayList<>();

        /*
         * Other names of the fields above, as callers write them. A field may be written under any
         * of its names: build() takes the name changed since the builder was made.
         */
        public GeoPlace origin, start;
        public GeoPlace destination, end;
        public boolean avoidTollRoads;
        public boolean avoidWeightStations;
        public boolean hideExtraInstructions, extraInstructionsHidden, quiet;
        public boolean dropAvoidances, avoidPoints, units;
        public boolean avoidCountryCode, hasStartAddress, recalculate;
        public boolean calcAlternateRoute, showAlternateRoute, routingPreference;
        public int timezoneOffset, clockOffset, mapPreference;
        public ArrayList<GeoPlace> vias;
        /**
         * Snapshot of the ten aliased values as share() last saw them, in the order settle()
         * indexes them: start, end, avoidTolls, avoidWeighStations, simplifiedInstructions,
         * dropAvoidPoints, preserveStart, showAlternate, maxSpeed, via.
         */
        private Object[] initial;

        public Builder() {
            // Fills the aliases and the snapshot from the defaults, so a name counts as written
            // only once it differs from those defaults.
            share();
        }

        /** Gives every other name of a field the field's value and remembers these values. */
        private void share() {
            this.origin = this.start = this.startPosition;
            this.destination = this.end = this.endPosition;
            this.avoidTollRoads = this.avoidTolls;
            this.avoidWeightStations = this.avoidWeighStations;
            this.hideExtraInstructions = this.extraInstructionsHidden = this.quiet = this.simplifiedInstructions;
            this.dropAvoidances = this.avoidPoints = this.units = this.dropAvoidPoints;
            this.avoidCountryCode = this.hasStartAddress = this.recalculate = this.preserveStart;
            this.calcAlternateRoute = this.showAlternateRoute = this.routingPreference = this.showAlternate;
            this.timezoneOffset = this.clockOffset = this.mapPreference = this.maxSpeed;
            this.vias = this.via;
            // Booleans and the int are boxed here, while via is kept by reference. Adding places
            // to that same list therefore never counts as a change to via.
            this.initial = new Object[]{this.startPosition, this.endPosition, this.avoidTolls,
                    this.avoidWeighStations, this.simplifiedInstructions, this.dropAvoidPoints,
                    this.preserveStart, this.showAlternate, this.maxSpeed, this.via};
        }

        /** The first of names whose value differs from initial, or initial when none does. */
        @SafeVarargs
        private static <T> T pick(Object initial, T... names) {
            for (T value : names) {
                // A name counts as unchanged when it is the same reference as the snapshot or
                // equals it, so writing back the old value is treated as no write. A null value
                // differs from any non-null snapshot and is returned.
                if (value != initial && (value == null || !value.equals(initial))) {
                    return value;
                }
            }
            // Reached when every name still matches; returning the snapshot keeps the old value.
            @SuppressWarnings("unchecked")
            T unchanged = (T) initial;
            return unchanged;
        }

        /** Settles every field on the name that was written. */
        private void settle() {
            Object[] i = this.initial;
            // Earlier names win. If startPosition is unchanged but both origin and start were
            // written, origin's value is taken.
            this.startPosition = pick(i[0], this.startPosition, this.origin, this.start);
            this.endPosition = pick(i[1], this.endPosition, this.destination, this.end);
            boolean tolls = pick(i[2], this.avoidTolls, this.avoidTollRoads);
            // A toll avoidance newly turned on through either name goes through setAvoidTolls, so
            // minimizeTolls is switched on too. Example: snapshot false and avoidTollRoads set to
            // true; pick returns true, and the builder ends with avoidTolls and minimizeTolls both
            // true.
            if (tolls && !Boolean.TRUE.equals(i[2])) {
                setAvoidTolls(true);
            } else {
                this.avoidTolls = tolls;
            }
            this.avoidWeighStations = pick(i[3], this.avoidWeighStations, this.avoidWeightStations);
            this.simplifiedInstructions = pick(i[4], this.simplifiedInstructions, this.hideExtraInstructions, this.extraInstructionsHidden, this.quiet);
            this.dropAvoidPoints = pick(i[5], this.dropAvoidPoints, this.dropAvoidances, this.avoidPoints, this.units);
            this.preserveStart = pick(i[6], this.preserveStart, this.avoidCountryCode, this.hasStartAddress, this.recalculate);
            this.showAlternate = pick(i[7], this.showAlternate, this.calcAlternateRoute, this.showAlternateRoute, this.routingPreference);
            // Example: snapshot 0 and clockOffset set to 55. maxSpeed and timezoneOffset still
            // equal 0, so maxSpeed becomes 55.
            this.maxSpeed = pick(i[8], this.maxSpeed, this.timezoneOffset, this.clockOffset, this.mapPreference);
            // Picks whichever list reference was replaced. Places added through addVia live in the
            // snapshot list itself, so they survive this step.
            this.via = pick(i[9], this.via, this.vias);
        }

        /**
         * Copies the Route's values and list contents into the builder's own lists. It then calls
         * share(), because settle() in build() reads the snapshot and aliases that share() sets.
         */
        public Builder(Route copy) {
            this.startPosition = copy.start;
            this.endPosition = copy.end;

            this.type = copy.type;

            this.minimizeTolls = copy.minimizeTolls;
            this.avoidTolls = copy.avoidTolls;

            this.avoidTunnels = copy.avoidTunnels;
            this.avoidWeighStations = copy.avoidWeighStations;
            this.avoidBorderCrossings = copy.avoidBorderCrossings;

            this.simplifiedInstructions = copy.simplifiedInstructions;
            this.dropAvoidPoints = copy.dropAvoidPoints;
            this.preserveStart = copy.preserveStart;
            this.showAlternate = copy.showAlternate;

            this.maxSpeed = copy.maxSpeed;

            this.via.addAll(copy.via);
            this.avoid.addAll(copy.avoid);
            share();
        }

        public Builder(JSONObject obj) throws JSONException {
            // A missing position stays null, which build() later rejects.
            this.startPosition = obj.has("startPosition") ? new GeoPlace.Builder(obj.getJSONObject("startPosition")).build() : null;
            this.endPosition = obj.has("endPosition") ? new GeoPlace.Builder(obj.getJSONObject("endPosition")).build() : null;

            this.type = null;
            try {
                if (obj.has("type")) {
                    // getString also returns numbers as text, so the numeric type written by
                    // toJson parses. A value that isn't an integer leaves type null, and build()
                    // then throws.
                    this.type = Integer.parseInt(obj.getString("type"));
                }
            } catch (NumberFormatException e) {/*ignore*/}

            this.minimizeTolls = obj.has("isMinimizeTolls") && obj.getBoolean("isMinimizeTolls");
            // avoidTolls is read only when isMinimizeTolls is true, so an object with isAvoidTolls
            // true alone gives false.
            this.avoidTolls = minimizeTolls && obj.has("isAvoidTolls") && obj.getBoolean("isAvoidTolls");

            this.avoidTunnels = obj.has("isAvoidTunnels") && obj.getBoolean("isAvoidTunnels");
            this.avoidWeighStations = obj.has("isAvoidWeighStations") && obj.getBoolean("isAvoidWeighStations");
            this.avoidBorderCrossings = obj.has("isAvoidBorderCrossings") && obj.getBoolean("isAvoidBorderCrossings");

            this.simplifiedInstructions = obj.has("isSimplifiedInstructions") && obj.getBoolean("isSimplifiedInstructions");
            this.dropAvoidPoints = obj.has("isDropAvoidPoints") && obj.getBoolean("isDropAvoidPoints");
            this.preserveStart = obj.has("isPreserveStart") && obj.getBoolean("isPreserveStart");
            this.showAlternate = obj.has("isShowAlternate") && obj.getBoolean("isShowAlternate");

            // Unlike type, a maxSpeed that isn't an integer is not caught here, so
            // NumberFormatException leaves this constructor.
            this.maxSpeed = obj.has("maxSpeed") ? Integer.parseInt(obj.getString("maxSpeed")) : 0;

            // Places are appended in array order, matching the order toJson wrote them.
            if (obj.has("via")) {
                JSONArray viaArray = obj.getJSONArray("via");

                for (int i = 0; i < viaArray.length(); i++) {
                    via.add(new GeoPlace.Builder(viaArray.getJSONObject(i)).build());
                }
            }

            if (obj.has("avoid")) {
                JSONArray avoidArray = obj.getJSONArray("avoid");

                for (int i = 0; i < avoidArray.length(); i++) {
                    avoid.add(new GeoPlace.Builder(avoidArray.getJSONObject(i)).build());
                }
            }
            // Runs last so the snapshot holds the parsed values.
            share();
        }

        public void setType(int type) {
            // Only the fifteen TYPE_ codes are stored; any other value throws and leaves the
            // previous type unchanged.
            switch (type) {
                case TYPE_CAR_QUICKEST:
                case TYPE_CAR_SHORTEST:
                case TYPE_TRUCK_FREEWAY:
                case TYPE_TRUCK_QUICKEST:
                case TYPE_TRUCK_FERRY:
                case TYPE_TRUCK_SHORTEST:
                case TYPE_RV_QUICKEST:
                case TYPE_RV_SHORTEST:
                case TYPE_BUS_QUICKEST:
                case TYPE_BUS_SHORTEST:
                case TYPE_BUS_FREEWAY:
                case TYPE_CAR_FERRY:
                case TYPE_RV_FERRY:
                case TYPE_BUS_FERRY:
                case TYPE_TRUCK_AVOID_FREEWAY:
                    this.type = type;
                    return;
                default:
                    throw new IllegalArgumentException("invalid route type");
            }
        }

        public void setRouteType(int type) {
            setType(type);
        }

        public void type(int type) {
            setType(type);
        }

        public void setMinimizeTolls(boolean minimizeTolls) {
            // Turning minimizeTolls off also clears avoidTolls; turning it on leaves avoidTolls as
            // it was.
            this.minimizeTolls = minimizeTolls;
            if (!minimizeTolls) {
                this.avoidTolls = false;
            }
        }

        public void setAvoidTolls(boolean avoidTolls) {
            // Turning avoidTolls on forces minimizeTolls on; turning it off leaves minimizeTolls
            // alone.
            this.avoidTolls = avoidTolls;
            if (avoidTolls) {
                this.minimizeTolls = true;
            }
        }

        public void addVia(GeoPlace via) {
            // Appends without checking for duplicates, so the same place added twice is kept
            // twice.
            this.via.add(via);
        }

        public void addViaPlace(GeoPlace via) {
            addVia(via);
        }

        public void addAvoid(GeoPlace avoid) {
            this.avoid.add(avoid);
        }

        public void addExcludedPlace(GeoPlace avoid) {
            addAvoid(avoid);
        }

        public void avoidTolls(boolean avoidTolls) {
            setAvoidTolls(avoidTolls);
        }

        public void minimizeTolls(boolean minimizeTolls) {
            setMinimizeTolls(minimizeTolls);
        }

        public Route build() {
            // settle() must run first so values written under alias names reach the main fields.
            // share() then resets the aliases and snapshot, so a builder reused after build()
            // compares against the values just built.
            settle();
            share();
            if (startPosition == null)
                throw new IllegalArgumentException("startPosition not set");

            if (endPosition == null)
                throw new IllegalArgumentException("endPosition not set");

            if (type == null)
                throw new IllegalArgumentException("type not set");

            // The builder's lists are handed over, and the Route constructor copies them, so
            // places added to this builder later don't change the built Route.
            return new Route(
                    startPosition,
                    endPosition,

                    type,

                    minimizeTolls,
                    minimizeTolls && avoidTolls,

                    avoidTunnels,
                    avoidWeighStations,
                    avoidBorderCrossings,

                    simplifiedInstructions,
                    dropAvoidPoints,
                    preserveStart,
                    showAlternate,

                    via,
                    avoid,
                    maxSpeed
            );
        }

    }

    public static final Creator<Route> CREATOR = new ModelCreator(8);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the fixed order the Parcel constructor reads back: start, end, an 11-int
        // array, then the via count and places, then the avoid count and places.
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);

        boolean shortMinimizeTolls = this.minimizeTolls;
        boolean shortAvoidTolls = shortMinimizeTolls && this.avoidTolls;

        boolean shortPreserveStart = this.preserveStart;
        boolean shortShowAlternate = this.showAlternate;

        // Flags travel as 1 or 0, and the reader treats only 1 as true.
        dest.writeIntArray(new int[]{
                type,

                shortMinimizeTolls ? 1 : 0,
                shortAvoidTolls ? 1 : 0,

                avoidTunnels ? 1 : 0,
                avoidWeighStations ? 1 : 0,
                avoidBorderCrossings ? 1 : 0,

                simplifiedInstructions ? 1 : 0,
                dropAvoidPoints ? 1 : 0,

                shortPreserveStart ? 1 : 0,
                shortShowAlternate ? 1 : 0,

                maxSpeed});

        // Each list is preceded by its size so the reader knows how many places follow.
        dest.writeInt(via.size());
        for (GeoPlace place : via) {
            dest.writeParcelable(place, flags);
        }

        dest.writeInt(avoid.size());
        for (GeoPlace place : avoid) {
            dest.writeParcelable(place, flags);
        }
    }

    public Route(Parcel p) {
        GeoPlace startPlace;
        // Chooses by API level between the untyped readParcelable and the class-checked
        // ParcelCompat overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startPlace = (GeoPlace) p.readParcelable(GeoPlace.class.getClassLoader());
        } else {
            startPlace = ParcelCompat.readParcelable(p, GeoPlace.class.getClassLoader(), GeoPlace.class);
        }

        // A null start from the parcel is replaced by a GeoPlace built with a default LatLon, so
        // start is never null after this constructor.
        if (startPlace == null) {
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = new LatLon();
            this.start = builder.build();
        } else {
            this.start = startPlace;
        }

        GeoPlace endPlace;
        if (Build.VERSION.SDK_INT > 34) {
            endPlace = ParcelCompat.readParcelable(p, GeoPlace.class.getClassLoader(), GeoPlace.class);
        } else {
            endPlace = (GeoPlace) p.readParcelable(GeoPlace.class.getClassLoader());
        }

        if (endPlace == null) {
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = new LatLon();
            this.end = builder.build();
        } else {
            this.end = endPlace;
        }

        // The array length must be 11 to match the array writeToParcel writes; Parcel.readIntArray
        // throws when the lengths differ.
        int[] anInt = new int[11];
        p.readIntArray(anInt);

        this.type = anInt[0];

        this.minimizeTolls = anInt[1] == 1;
        // Applies the toll rule again on read, so avoidTolls stays false whenever minimizeTolls is
        // false.
        this.avoidTolls = minimizeTolls && anInt[2] == 1;

        this.avoidTunnels = anInt[3] == 1;
        this.avoidWeighStations = anInt[4] == 1;
        this.avoidBorderCrossings = anInt[5] == 1;

        this.simplifiedInstructions = anInt[6] == 1;
        this.dropAvoidPoints = anInt[7] == 1;

        this.preserveStart = anInt[8] == 1;
        this.showAlternate = anInt[9] == 1;

        this.maxSpeed = anInt[10];

        // Reads exactly as many via places as writeToParcel counted; these reads use the untyped
        // readParcelable on every API level.
        int size = p.readInt();
        for (int i = 0; i < size; i++) {
            via.add((GeoPlace) p.readParcelable(GeoPlace.class.getClassLoader()));
        }

        int avoidSize = p.readInt();
        for (int i = 0; i < avoidSize; i++) {
            avoid.add((GeoPlace) p.readParcelable(GeoPlace.class.getClassLoader()));
        }

        // The final alias fields are set last, from values already resolved, including any null
        // replacement.
        this.origin = this.start;
        this.destination = this.end;
        this.hasFixedOrigin = this.preserveStart;
    }
}
