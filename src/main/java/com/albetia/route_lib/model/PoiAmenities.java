/*
 * Holds one immutable set of optional amenity values for a place of interest and carries it across
 * Android parcels. Every value is boxed so that null can mean unknown. Both constructors store
 * eighteen primary values and copy sixteen of them into public alias fields. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, with -1 standing for null in
 * every numeric slot. Builder collects values under several alternative names, and build() takes
 * the first non-null one for each slot before calling the main constructor.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ModelCreator;

import java.util.Objects;

/**
 * Data class representing various amenities available at a place of interest.
 */
public final class PoiAmenities implements Parcelable {
    /**
     * Whether the place of interest has WiFi
     */
    public final Boolean hasWifi;
    /**
     * Whether it has TSE
     */
    public final Boolean hasTse;
    /**
     * Whether it has truck scales
     */
    public final Boolean hasTruckScales;
    /**
     * Whether it has truck repair capabilities
     */
    public final Boolean hasTruckRepairs;
    /**
     * Whether it has truck wash capabilities
     */
    public final Boolean hasTruckWash;
    /**
     * number of shower stalls
     */
    public final Integer showerStalls;
    /**
     * number of parking spaces
     */
    public final Integer parkingSpaces;
    /**
     * number of available parking spaces
     */
    public final Integer parkingSpacesAvailable;
    /**
     * Timestamp of the parkingSpacesAvailable value
     */
    public final Long parkingSpacesTimestamp;

    /**
     * Restaurants at the place of interest
     */
    public final String restaurants;
    /**
     * gas price: unleaded regular
     */
    public final Double gasPriceUnleaded;
    /**
     * gas price: unleaded midgrade
     */
    public final Double gasPriceMidgrade;
    /**
     * gas price: unleaded premium
     */
    public final Double gasPricePremium;
    /**
     * gas price: diesel
     */
    public final Double gasPriceDiesel;
    /**
     * Open status from the survey
     */
    public final Integer surveyIsOpen;
    /**
     * Timestamp of the survey.
     */
    public final Long surveyTimestamp;
    /**
     * Opening periods as a JSON string.
     */
    public final String jsonPeriods;

    /**
     * Previous reports as a JSON string
     */
    public final String jsonPreviousReports;

    /*
     * Other names of the fields above, as the POI lists read them.
     */
    public final Boolean wifi, fuel, parking, showers, food;
    /**
     * Both constructors point each alias at the same object as its primary: restrooms from
     * showerStalls, totalParking from parkingSpaces, parkingAvailability from
     * parkingSpacesAvailable, openStatus from surveyIsOpen, parkingReportTime from
     * parkingSpacesTimestamp, openStatusTime from surveyTimestamp, status from restaurants, and
     * firstPrice to fourthPrice from the unleaded, midgrade, premium and diesel prices.
     * jsonPeriods and jsonPreviousReports have no alias.
     */
    public final Integer restrooms, totalParking, parkingAvailability, openStatus;
    public final Long parkingReportTime, openStatusTime;
    public final String status;
    public final Double firstPrice, secondPrice, thirdPrice, fourthPrice;

    /**
     * Stores every argument as given, with no null checks or range checks, so any value may be
     * null. The alias fields are then filled from the same arguments, which keeps each alias equal
     * to its primary for the life of the object.
     */
    public PoiAmenities(Boolean hasWifi,
                 Boolean hasTse,
                 Boolean hasTruckScales,
                 Boolean hasTruckRepairs,
                 Boolean hasTruckWash,
                 Integer showerStalls,
                 Integer parkingSpaces,
                 Integer parkingSpacesAvailable,
                 Long parkingSpacesTimestamp,
                 String restaurants,
                 Double gasPriceUnleaded,
                 Double gasPriceMidgrade,
                 Double gasPricePremium,
                 Double gasPriceDiesel,
                 Integer surveyIsOpen,
                 Long surveyTimestamp,
                 String jsonPeriods,
                 String jsonPreviousReports) {
        this.hasWifi = hasWifi;
        this.hasTse = hasTse;
        this.hasTruckScales = hasTruckScales;
        this.hasTruckRepairs = hasTruckRepairs;
        this.hasTruckWash = hasTruckWash;
        this.showerStalls = showerStalls;
        this.parkingSpaces = parkingSpaces;
        this.parkingSpacesAvailable = parkingSpacesAvailable;
        this.parkingSpacesTimestamp = parkingSpacesTimestamp;
        this.restaurants = restaurants;
        this.gasPriceUnleaded = gasPriceUnleaded;
        this.gasPriceMidgrade = gasPriceMidgrade;
        this.gasPricePremium = gasPricePremium;
        this.gasPriceDiesel = gasPriceDiesel;
        this.surveyIsOpen = surveyIsOpen;
        this.surveyTimestamp = surveyTimestamp;
        this.jsonPeriods = jsonPeriods;
        this.jsonPreviousReports = jsonPreviousReports;
        // The Boolean aliases follow argument order, not their names: wifi takes hasWifi, fuel
        // takes hasTse, parking takes hasTruckScales, showers takes hasTruckRepairs and food takes
        // hasTruckWash.
        this.wifi = hasWifi;
        this.fuel = hasTse;
        this.parking = hasTruckScales;
        this.showers = hasTruckRepairs;
        this.food = hasTruckWash;
        this.restrooms = showerStalls;
        this.totalParking = parkingSpaces;
        this.parkingAvailability = parkingSpacesAvailable;
        this.parkingReportTime = parkingSpacesTimestamp;
        this.status = restaurants;
        this.firstPrice = gasPriceUnleaded;
        this.secondPrice = gasPriceMidgrade;
        this.thirdPrice = gasPricePremium;
        this.fourthPrice = gasPriceDiesel;
        this.openStatus = surveyIsOpen;
        this.openStatusTime = surveyTimestamp;
    }

    /**
     * Compares only the eighteen primary fields. The aliases need no check because both
     * constructors copy them from those fields. Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so the getClass test accepts the same objects an instanceof test
        // would.
        if (o == null || getClass() != o.getClass()) return false;
        PoiAmenities that = (PoiAmenities) o;
        return Objects.equals(hasWifi, that.hasWifi)
            && Objects.equals(hasTse, that.hasTse)
            && Objects.equals(hasTruckScales, that.hasTruckScales)
            && Objects.equals(hasTruckRepairs, that.hasTruckRepairs)
            && Objects.equals(hasTruckWash, that.hasTruckWash)
            && Objects.equals(showerStalls, that.showerStalls)
            && Objects.equals(parkingSpaces, that.parkingSpaces)
            && Objects.equals(parkingSpacesAvailable, that.parkingSpacesAvailable)
            && Objects.equals(parkingSpacesTimestamp, that.parkingSpacesTimestamp)
            && Objects.equals(restaurants, that.restaurants)
            && Objects.equals(gasPriceUnleaded, that.gasPriceUnleaded)
            && Objects.equals(gasPriceMidgrade, that.gasPriceMidgrade)
            && Objects.equals(gasPricePremium, that.gasPricePremium)
            && Objects.equals(gasPriceDiesel, that.gasPriceDiesel)
            && Objects.equals(surveyIsOpen, that.surveyIsOpen)
            && Objects.equals(surveyTimestamp, that.surveyTimestamp)
            && Objects.equals(jsonPeriods, that.jsonPeriods)
            && Objects.equals(jsonPreviousReports, that.jsonPreviousReports);
    }

    @Override
    public int hashCode() {
        // A null field adds 0. Boolean.hashCode gives 1231 for true and 1237 for false. If only
        // hasWifi is true and everything else is null, the result starts at 1231 and is multiplied
        // by 31 seventeen times with 0 added each time. The int product wraps on overflow.
        int result = hasWifi != null ? hasWifi.hashCode() : 0;
        result = 31 * result + (hasTse != null ? hasTse.hashCode() : 0);
        result = 31 * result + (hasTruckScales != null ? hasTruckScales.hashCode() : 0);
        result = 31 * result + (hasTruckRepairs != null ? hasTruckRepairs.hashCode() : 0);
        result = 31 * result + (hasTruckWash != null ? hasTruckWash.hashCode() : 0);
        result = 31 * result + (showerStalls != null ? showerStalls.hashCode() : 0);
        result = 31 * result + (parkingSpaces != null ? parkingSpaces.hashCode() : 0);
        result = 31 * result + (parkingSpacesAvailable != null ? parkingSpacesAvailable.hashCode() : 0);
        result = 31 * result + (parkingSpacesTimestamp != null ? parkingSpacesTimestamp.hashCode() : 0);
        result = 31 * result + (restaurants != null ? restaurants.hashCode() : 0);
        result = 31 * result + (gasPriceUnleaded != null ? gasPriceUnleaded.hashCode() : 0);
        result = 31 * result + (gasPriceMidgrade != null ? gasPriceMidgrade.hashCode() : 0);
        result = 31 * result + (gasPricePremium != null ? gasPricePremium.hashCode() : 0);
        result = 31 * result + (gasPriceDiesel != null ? gasPriceDiesel.hashCode() : 0);
        result = 31 * result + (surveyIsOpen != null ? surveyIsOpen.hashCode() : 0);
        result = 31 * result + (surveyTimestamp != null ? surveyTimestamp.hashCode() : 0);
        result = 31 * result + (jsonPeriods != null ? jsonPeriods.hashCode() : 0);
        result = 31 * result + (jsonPreviousReports != null ? jsonPreviousReports.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the primary fields. The label for hasTse is spelled "hasTSE", and only
        // restaurants is wrapped in quotes.
        return "PoiAmenities{" +
            "hasWifi=" + hasWifi +
            ", hasTSE=" + hasTse +
            ", hasTruckScales=" + hasTruckScales +
            ", hasTruckRepairs=" + hasTruckRepairs +
            ", hasTruckWash=" + hasTruckWash +
            ", showerStalls=" + showerStalls +
            ", parkingSpaces=" + parkingSpaces +
            ", parkingSpacesAvailable=" + parkingSpacesAvailable +
            ", parkingSpacesTimestamp=" + parkingSpacesTimestamp +
            ", restaurants='" + restaurants + '\'' +
            ", gasPriceUnleaded=" + gasPriceUnleaded +
            ", gasPriceMidgrade=" + gasPriceMidgrade +
            ", gasPricePremium=" + gasPricePremium +
            ", gasPriceDiesel=" + gasPriceDiesel +
            ", surveyIsOpen=" + surveyIsOpen +
            ", surveyTimestamp=" + surveyTimestamp +
            ", jsonPeriods=" + jsonPeriods +
            ", jsonPreviousReports=" + jsonPreviousReports +
            '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a null value
        dest.writeInt(hasWifi == null ? -1 : (hasWifi ? 1 : 0));
        // Booleans become 1 or 0, with -1 for null. The Parcel constructor reads these ints back
        // in exactly this order.
        dest.writeInt(hasTse == null ? -1 : (hasTse ? 1 : 0));
        dest.writeInt(hasTruckScales == null ? -1 : (hasTruckScales ? 1 : 0));
        dest.writeInt(hasTruckRepairs == null ? -1 : (hasTruckRepairs ? 1 : 0));
        dest.writeInt(hasTruckWash == null ? -1 : (hasTruckWash ? 1 : 0));
        // Integer counts are written as they are. A stored count of -1 therefore cannot be told
        // apart from null and comes back as null.
        dest.writeInt(showerStalls == null ? -1 : showerStalls);
        dest.writeInt(parkingSpaces == null ? -1 : parkingSpaces);
        dest.writeInt(parkingSpacesAvailable == null ? -1 : parkingSpacesAvailable);
        // Longs use the same -1 marker. A timestamp of -1 reads back as null.
        dest.writeLong(parkingSpacesTimestamp == null ? -1 : parkingSpacesTimestamp);
        // Parcel.writeString accepts null and writes its own null marker, so strings need no -1
        // handling.
        dest.writeString(restaurants);
        // Doubles use -1 as well, so a price of exactly -1.0 reads back as null. Any other value,
        // including NaN, survives the round trip.
        dest.writeDouble(gasPriceUnleaded == null ? -1 : gasPriceUnleaded);
        dest.writeDouble(gasPriceMidgrade == null ? -1 : gasPriceMidgrade);
        dest.writeDouble(gasPricePremium == null ? -1 : gasPricePremium);
        dest.writeDouble(gasPriceDiesel == null ? -1 : gasPriceDiesel);
        dest.writeInt(surveyIsOpen == null ? -1 : surveyIsOpen);
        dest.writeLong(surveyTimestamp == null ? -1 : surveyTimestamp);
        dest.writeString(jsonPeriods);
        dest.writeString(jsonPreviousReports);
    }

    /**
     * Rebuilds an instance from a parcel filled by writeToParcel. Each read must stay in the same
     * position as its write. Adding, removing or reordering a field on one side only would shift
     * every later value into the wrong slot.
     */
    public PoiAmenities(Parcel in) {
        int tmpHasWifi = in.readInt();
        // Any int other than -1 and 0 also decodes as true.
        this.hasWifi = tmpHasWifi == -1 ? null : tmpHasWifi != 0;
        int tmpHasTSE = in.readInt();
        this.hasTse = tmpHasTSE == -1 ? null : tmpHasTSE != 0;
        int tmpHasTruckScales = in.readInt();
        this.hasTruckScales = tmpHasTruckScales == -1 ? null : tmpHasTruckScales != 0;
        int tmpHasTruckRepairs = in.readInt();
        this.hasTruckRepairs = tmpHasTruckRepairs == -1 ? null : tmpHasTruckRepairs != 0;
        int tmpHasTruckWash = in.readInt();
        this.hasTruckWash = tmpHasTruckWash == -1 ? null : tmpHasTruckWash != 0;
        int tmpShowerStalls = in.readInt();
        this.showerStalls = tmpShowerStalls == -1 ? null : tmpShowerStalls;
        int tmpParkingSpaces = in.readInt();
        this.parkingSpaces = tmpParkingSpaces == -1 ? null : tmpParkingSpaces;
        int tmpParkingSpacesAvailable = in.readInt();
        this.parkingSpacesAvailable = tmpParkingSpacesAvailable == -1 ? null : tmpParkingSpacesAvailable;
        long tmpParkingSpacesTimestamp = in.readLong();
        this.parkingSpacesTimestamp = tmpParkingSpacesTimestamp == -1 ? null : tmpParkingSpacesTimestamp;
        // Parcel.readString returns null where writeToParcel wrote a null string.
        this.restaurants = in.readString();
        double tmpGasPriceUnleaded = in.readDouble();
        this.gasPriceUnleaded = tmpGasPriceUnleaded == -1 ? null : tmpGasPriceUnleaded;
        double tmpGasPriceMidgrade = in.readDouble();
        this.gasPriceMidgrade = tmpGasPriceMidgrade == -1 ? null : tmpGasPriceMidgrade;
        double tmpGasPricePremium = in.readDouble();
        this.gasPricePremium = tmpGasPricePremium == -1 ? null : tmpGasPricePremium;
        double tmpGasPriceDiesel = in.readDouble();
        this.gasPriceDiesel = tmpGasPriceDiesel == -1 ? null : tmpGasPriceDiesel;
        int tmpSurveyIsOpen = in.readInt();
        this.surveyIsOpen = tmpSurveyIsOpen == -1 ? null : tmpSurveyIsOpen;
        long tmpSurveyTimestamp = in.readLong();
        this.surveyTimestamp = tmpSurveyTimestamp == -1 ? null : tmpSurveyTimestamp;
        this.jsonPeriods = in.readString();
        this.jsonPreviousReports = in.readString();
        // The aliases are not parcelled. They are set again here from the decoded primaries, so
        // they match after the round trip just as they do after the main constructor.
        this.wifi = this.hasWifi;
        this.fuel = this.hasTse;
        this.parking = this.hasTruckScales;
        this.showers = this.hasTruckRepairs;
        this.food = this.hasTruckWash;
        this.restrooms = this.showerStalls;
        this.totalParking = this.parkingSpaces;
        this.parkingAvailability = this.parkingSpacesAvailable;
        this.parkingReportTime = this.parkingSpacesTimestamp;
        this.status = this.restaurants;
        this.firstPrice = this.gasPriceUnleaded;
        this.secondPrice = this.gasPriceMidgrade;
        this.thirdPrice = this.gasPricePremium;
        this.fourthPrice = this.gasPriceDiesel;
        this.openStatus = this.surveyIsOpen;
        this.openStatusTime = this.surveyTimestamp;
    }

    /**
     * Android looks for a public static CREATOR field on a Parcelable class and uses it to rebuild
     * instances read from a parcel.
     */
    public static final Parcelable.Creator<PoiAmenities> CREATOR = new ModelCreator(6);

    /**
     * A mutable, reusable collector. Every field starts null and can be set directly. Fields are
     * not cleared after build(), so calling build() twice without changes gives two equal
     * instances.
     */
    public static final class Builder {
        public Boolean hasWifi;
        public Boolean hasTse;
        public Boolean hasTruckScales;
        public Boolean hasTruckRepairs;
        public Boolean hasTruckWash;
        public Integer showerStalls;
        public Integer parkingSpaces;
        public Integer parkingSpacesAvailable;
        public Long parkingSpacesTimestamp;
        public String restaurants;
        public Double gasPriceUnleaded;
        public Double gasPriceMidgrade;
        public Double gasPricePremium;
        public Double gasPriceDiesel;
        public Integer surveyIsOpen;
        public Long surveyTimestamp;
        public String jsonPeriods;
        public String jsonPreviousReports;

        /*
         * Other names of the fields above, as the POI lists write them: by column (_data100 ..
         * _data203) and by what the lists show. build() takes the first one that is set.
         */
        public Boolean amenity100, amenity101, amenity102, amenity103, amenity104;
        public Boolean data100, data101, data102, data103, data104;
        /**
         * By argument position in build(): truckParking feeds showerStalls, totalParking feeds
         * parkingSpaces, openParking feeds parkingSpacesAvailable and showerCap feeds
         * surveyIsOpen. The matching data column is always the last choice.
         */
        public Integer truckParking, totalParking, openParking, showerCap;
        public Integer data105, data106, data106a, data200;
        public Long openParkingLastUpdated, showerLastUpdated, data106b, data201;
        /**
         * totalParkingPriceText feeds restaurants, showerPriceText feeds jsonPeriods and
         * showerPriceFree feeds jsonPreviousReports. The four parking price doubles on the next
         * line feed the unleaded, midgrade, premium and diesel prices in that order.
         */
        public String totalParkingPriceText, showerPriceText, showerPriceFree;
        public String data107, data202, data203;
        public Double totalParkingPriceMin, totalParkingPriceMax, openParkingPriceMin, openParkingPriceMax;
        public Double data108, data109, data110, data111;

        /** The first value that is not null, or null. */
        @SafeVarargs
        private static <T> T first(T... values) {
            // Scans in argument order and stops at the first non-null value. Boolean.FALSE and a
            // zero count are non-null, so they win over later candidates.
            for (T value : values) {
                if (value != null) {
                    return value;
                }
            }
            // Reached when every candidate is null, or when none are passed.
            return null;
        }

        /**
         * Each slot checks the primary name first, then the named alias, then the data column. For
         * example, if showerStalls is null, truckParking is 12 and data105 is 4, the instance gets
         * showerStalls 12. If hasWifi is null, amenity100 is false and data100 is true, it gets
         * false.
         */
        public final PoiAmenities build() {
            return new PoiAmenities(
                first(hasWifi, amenity100, data100),
                first(hasTse, amenity101, data101),
                first(hasTruckScales, amenity102, data102),
                first(hasTruckRepairs, amenity103, data103),
                first(hasTruckWash, amenity104, data104),
                first(showerStalls, truckParking, data105),
                first(parkingSpaces, totalParking, data106),
                first(parkingSpacesAvailable, openParking, data106a),
                first(parkingSpacesTimestamp, openParkingLastUpdated, data106b),
                first(restaurants, totalParkingPriceText, data107),
                first(gasPriceUnleaded, totalParkingPriceMin, data108),
                first(gasPriceMidgrade, totalParkingPriceMax, data109),
                first(gasPricePremium, openParkingPriceMin, data110),
                first(gasPriceDiesel, openParkingPriceMax, data111),
                first(surveyIsOpen, showerCap, data200),
                first(surveyTimestamp, showerLastUpdated, data201),
                first(jsonPeriods, showerPriceText, data202),
                first(jsonPreviousReports, showerPriceFree, data203)
            );
        }
    }
}
