// A place: position, address parts and app data, as kept in the places database, itineraries and routes.
package com.albetia.route_lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.map.util.PlaceRecord;
import app.util.Checksums;

import creators.ModelCreator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable place. Columns of the places table: _data1/_data2 position, _data1b/_data2b secondary
 * position, _data1c/_data2c entrance, _data3 label, _data4 address, _data5 building number,
 * _data6 street, _data7 postal box, _data8 neighborhood, _data9 city, _data10 region, _data11
 * postal code, _data12 country, _data13 phone, _data37 tag, _data14 place id, _data15 POI id,
 * _data16 attributions, _data17 bounds, _data18 url, _data29 extras (JSON text).
 * <p>
 * Several fields are also reachable under other names that callers use; each such name holds the
 * same value as the field it is listed with.
 */
public final class GeoPlace implements Parcelable {
    /** Tag values that mark the live device location and the previous route start. */
    public static final String TAG_YOUR_LOCATION = "!@YOUR_LOCATION@!";
    public static final String TAG_PREVIOUS_START = "!@YOUR_PREVIOUS_START_LOCATION@!";

    /** Position; an invalid LatLon when the place has none. Never null. */
    public final LatLon latLon;
    /**
     * Assigned in one chain with latLon in the constructor, so these names are never null and
     * never differ from it.
     */
    public final LatLon location, position, latLng, point, coordinates;
    /** Secondary position, e.g. the last fix of a "your location" entry; may be null. */
    public final LatLon secondaryLatLon;
    /**
     * Same value as secondaryLatLon, so null whenever it is.
     */
    public final LatLon location2;
    /** Entrance chosen for routing to the place; may be null. */
    public final LatLon entrance;
    /**
     * Same value as entrance, so null whenever it is.
     */
    public final LatLon entranceLocation, destinationCoordinates;

    public final String label;
    public final String name, title;
    public final String address;
    public final String details;
    /** A line shown above the address on the place card (e.g. a wind alert's hint); not stored in the places table. */
    public final String subtitle;
    public final String buildingNumber;
    public final String street;
    public final String city;
    public final String locality;
    public final String postalBox;
    public final String neighborhood;
    public final String subLocality;
    public final String region;
    public final String state, adminArea;
    public final String postalCode;
    /** The postal code, as the place card's traffic camera page takes it. */
    public final String trafficCamId;
    public final String phone;
    /** Marker of special entries ({@link #TAG_YOUR_LOCATION}, {@link #TAG_PREVIOUS_START}). */
    public final String tag;
    public final String id, uid;
    public final String country;
    public final String countryName;
    public final String placeId;
    public final String poiId;
    public final String locationId;
    public final String attributions;
    public final String summary;
    public final LatLonBounds bounds;
    public final Uri url;
    public final Uri website, websiteUri;
    /** App data as JSON text (favoriteId, viaNotes, layoverMins, notes, reviews ...). */
    public final String extras;
    public final String extraJson, extraData, additionalData, appData, providerAttributes;
    /** Row id in the places table, or -1 when the place was not read from it. */
    public final long rowId;
    /** "route difference|stop difference" of a turn point; not stored in the places table. */
    public final String timeOffsets;

    /**
     * Reads only the builder's canonical fields. build() settles the other names onto them first;
     * the parcel constructor fills them by canonical name alone.
     */
    GeoPlace(Builder b) {
        // Keeps latLon non-null: a builder with no position, such as new Builder(), yields a place
        // with an invalid LatLon.
        this.latLon = b.latLon == null ? new LatLon() : b.latLon;
        this.location = this.position = this.latLng = this.point = this.coordinates = this.latLon;
        this.secondaryLatLon = this.location2 = b.secondaryLatLon;
        this.entrance = this.entranceLocation = this.destinationCoordinates = b.entrance;
        this.label = this.name = this.title = b.label;
        this.address = this.details = b.address;
        this.subtitle = b.subtitle;
        this.buildingNumber = b.buildingNumber;
        this.street = b.street;
        this.city = this.locality = b.city;
        this.postalBox = b.postalBox;
        this.neighborhood = this.subLocality = b.neighborhood;
        this.region = this.state = this.adminArea = b.region;
        this.postalCode = this.trafficCamId = b.postalCode;
        this.phone = b.phone;
        // Here id and uid are the tag. In the Builder, an id written as all digits goes to poiId
        // instead.
        this.tag = this.id = this.uid = b.tag;
        this.country = this.countryName = b.country;
        this.placeId = b.placeId;
        this.poiId = this.locationId = b.poiId;
        this.attributions = this.summary = b.attributions;
        this.bounds = b.bounds;
        this.url = this.website = this.websiteUri = b.url;
        // Six names for the one extras JSON text; none of them is parsed here.
        this.extras = this.extraJson = this.extraData = this.additionalData = this.appData = this.providerAttributes = b.extras;
        this.rowId = b.rowId;
        this.timeOffsets = b.timeOffsets;
    }

    /**
     * Null, "" and "   " all count as no text, because the value is trimmed first.
     */
    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public long getRowId() {
        return this.rowId;
    }

    /** The position as "latitude,longitude" with six decimals. */
    public String getPositionString() {
        return this.latLon.toString();
    }

    public String getLocationText() {
        return getPositionString();
    }

    public String fallbackName() {
        return getPositionString();
    }

    /** The label, or with withAddress the address when there is no label; "" when neither. */
    public String getName(boolean withAddress) {
        // Blank labels fall through: label "  " and address "1 Main St" give "1 Main St" with
        // withAddress and "" without it.
        if (hasText(this.label)) {
            return this.label;
        }
        if (withAddress && hasText(this.address)) {
            return this.address;
        }
        return "";
    }

    public String getName() {
        // Falls back to the address, but never to the position.
        return getName(true);
    }

    public String getLabel(boolean withAddress) {
        return getName(withAddress);
    }

    public String getLabel() {
        return getName(true);
    }

    /** Like getName, with the position text when there is nothing else and withPosition is set. */
    public String getTitle(boolean withPosition) {
        String title = getName(true);
        // With label and address both blank, getTitle(true) returns the position text, while
        // getTitle(false) returns "".
        return title.isEmpty() && withPosition ? getPositionString() : title;
    }

    public String getTitle() {
        return getTitle(true);
    }

    public String getDisplayName(boolean withPosition) {
        return getTitle(withPosition);
    }

    public String getDisplayName() {
        // Unlike getDisplayName(boolean), this never falls back to the position; it returns the
        // label, then the address, then "".
        return getName(true);
    }

    public String displayName() {
        // Label only: a place with just an address gives "".
        return getName(false);
    }

    /** The label, or the address with withAddress set; "" when it has neither. */
    public String formatLabel(boolean withAddress) {
        return getName(withAddress);
    }

    public String getDescription(boolean withAddress) {
        return getName(withAddress);
    }

    /** The text matched by a search: the label. */
    public String getMatchText() {
        // Returns the raw label, so it may be null or blank, unlike getName.
        return this.label;
    }

    /** The address, or the address built from its parts when it is not set. */
    public String getAddress() {
        // When the address is blank, formatAddress's own fallback to the address cannot apply, so
        // the result is the joined parts or "".
        return hasText(this.address) ? this.address : formatAddress(false);
    }

    /** The address below the name: the address, or the one built from its parts. */
    public String getSubtitle() {
        return getAddress();
    }

    /**
     * The address built from its parts: building number and street, neighborhood, city, region and
     * postal code, and with withCountry the country. Falls back to the address field.
     */
    public String formatAddress(boolean withCountry) {
        StringBuilder sb = new StringBuilder();
        // Building number and street share one part, joined by a space. For example, "12", "Main
        // St", city "Springfield", region "IL" and postal code "62701" give "12 Main St,
        // Springfield, IL 62701", with ", US" appended when withCountry is set and the country is
        // "US".
        String streetLine = join(" ", this.buildingNumber, this.street);
        append(sb, streetLine);
        append(sb, this.postalBox);
        append(sb, this.neighborhood);
        append(sb, this.city);
        append(sb, join(" ", this.region, this.postalCode));
        if (withCountry) {
            append(sb, this.country);
        }
        // The address field is used only when no part had text, so any single part wins over a
        // full address string.
        if (sb.length() == 0 && hasText(this.address)) {
            return this.address;
        }
        return sb.toString();
    }

    private static String join(String separator, String a, String b) {
        // Blank values are dropped and kept values trimmed: join(" ", "IL", null) gives "IL",
        // join(" ", "  ", " 62701") gives "62701", and two blanks give "".
        if (!hasText(a)) {
            return hasText(b) ? b.trim() : "";
        }
        return hasText(b) ? a.trim() + separator + b.trim() : a.trim();
    }

    private static void append(StringBuilder sb, String part) {
        // Blank parts are skipped, so ", " appears only between two kept parts and never leads or
        // trails.
        if (hasText(part)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part.trim());
        }
    }

    private JSONObject extrasJson() {
        if (hasText(this.extras)) {
            try {
                // Text that is not a JSON object is swallowed and treated like missing extras, so
                // each getter below returns its default.
                return new JSONObject(this.extras);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /** The "notes" text of the extras, or null. */
    public String getAlternateNotes() {
        JSONObject json = extrasJson();
        // isNull is true both for a missing key and for a JSON null, so neither case turns into
        // the text "null".
        return json == null || json.isNull("notes") ? null : json.optString("notes", null);
    }

    /** The "parkingReservationTime" of the extras, or -1 when there is none. */
    public long getParkingReservationTime() {
        JSONObject json = extrasJson();
        // Also -1 when the extras are missing or unreadable, the same as when the key is absent.
        return json == null ? -1L : json.optLong("parkingReservationTime", -1L);
    }

    /** Key identifying the place in the places table (_data19): a digest of position and identity. */
    public String getKey() {
        // Locale.US keeps a decimal point in the coordinates on every device locale, so the same
        // place always gets the same digest. Null strings print as "null": position 12.5,-3.25
        // with label "Home" and nothing else hashes
        // "12.500000,-3.250000|Home|null|null|null|null".
        return Checksums.compute(String.format(Locale.US, "%.6f,%.6f|%s|%s|%s|%s|%s",
                this.latLon.latitude, this.latLon.longitude, this.label, this.address,
                this.placeId, this.poiId, this.tag));
    }

    /**
     * Values of the places table. favorite, when not null, is the favorite record JSON (_data20).
     * _id, _data19 and _data21 are left to the database helper.
     */
    public ContentValues toContentValues(String favorite) {
        ContentValues values = new ContentValues();
        values.put("_data1", this.latLon.latitude);
        values.put("_data2", this.latLon.longitude);
        // A missing secondary position or entrance is stored as two null columns, which
        // Builder(Cursor) reads back as null.
        putLatLon(values, "_data1b", "_data2b", this.secondaryLatLon);
        putLatLon(values, "_data1c", "_data2c", this.entrance);
        values.put("_data3", this.label);
        values.put("_data4", this.address);
        values.put("_data5", this.buildingNumber);
        values.put("_data6", this.street);
        values.put("_data7", this.postalBox);
        values.put("_data8", this.neighborhood);
        values.put("_data9", this.city);
        values.put("_data10", this.region);
        values.put("_data11", this.postalCode);
        values.put("_data12", this.country);
        values.put("_data13", this.phone);
        values.put("_data37", this.tag);
        values.put("_data14", this.placeId);
        values.put("_data15", this.poiId);
        values.put("_data16", this.attributions);
        // Bounds and url are stored as text; Builder(Cursor) turns them back with
        // LatLonBounds.fromString and setUrl.
        values.put("_data17", this.bounds == null ? null : this.bounds.toString());
        values.put("_data18", this.url == null ? null : this.url.toString());
        values.put("_data29", this.extras);
        // Without a favorite, the _data20, _data27 and _data36 keys are absent, so an update with
        // these values leaves those columns as they were.
        if (favorite != null) {
            values.put("_data20", favorite);
            // its min zoom and folder have their own columns too, as GeoPlaceDbHelper.updateFromString keeps them
            PlaceRecord record = new PlaceRecord(favorite);
            // A minZoom of -1.0 in the record means none, and is stored as SQL NULL rather than
            // -1.
            if (record.minZoom == -1.0d) {
                values.putNull("_data27");
            } else {
                values.put("_data27", record.minZoom);
            }
            String folder = record.getFolderOrEmpty();
            // An empty folder is stored as NULL, not as "".
            values.put("_data36", folder.isEmpty() ? null : folder);
        }
        return values;
    }

    private static void putLatLon(ContentValues values, String latKey, String lonKey, LatLon latLon) {
        if (latLon == null) {
            values.putNull(latKey);
            values.putNull(lonKey);
        } else {
            values.put(latKey, latLon.latitude);
            values.put(lonKey, latLon.longitude);
        }
    }

    /** Column names of {@link #toRowValues()}, in the same order. */
    public static ArrayList<String> getColumnNames() {
        // The header row for spreadsheet export; the order must stay in step with toRowValues, or
        // cells land under the wrong heading.
        ArrayList<String> columns = new ArrayList<>();
        columns.add("label");
        columns.add("address");
        columns.add("buildingNumber");
        columns.add("street");
        columns.add("postalBox");
        columns.add("neighborhood");
        columns.add("city");
        columns.add("region");
        columns.add("postalCode");
        columns.add("country");
        columns.add("phone");
        columns.add("placeId");
        columns.add("poiId");
        columns.add("attributions");
        columns.add("latitude");
        columns.add("longitude");
        columns.add("latitude2");
        columns.add("longitude2");
        columns.add("url");
        return columns;
    }

    /** The place as one spreadsheet row; null strings are written as empty. */
    public ArrayList<String> toRowValues() {
        ArrayList<String> values = new ArrayList<>();
        // Fourteen strings, matching the first fourteen column names; tag, entrance, bounds and
        // extras are not exported.
        for (String s : new String[]{this.label, this.address, this.buildingNumber, this.street,
                this.postalBox, this.neighborhood, this.city, this.region, this.postalCode,
                this.country, this.phone, this.placeId, this.poiId, this.attributions}) {
            values.add(s == null ? "" : s);
        }
        // The position is written even when it is invalid, as whatever numbers the LatLon holds.
        values.add(Double.toString(this.latLon.latitude));
        values.add(Double.toString(this.latLon.longitude));
        // Both cells are empty when there is no secondary position, which keeps the row at
        // nineteen cells.
        values.add(this.secondaryLatLon == null ? "" : Double.toString(this.secondaryLatLon.latitude));
        values.add(this.secondaryLatLon == null ? "" : Double.toString(this.secondaryLatLon.longitude));
        values.add(this.url == null ? "" : this.url.toString());
        return values;
    }

    /** JSON form read back by {@link Builder#Builder(JSONObject)}; null fields are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // An invalid position is left out; Builder(JSONObject) then finds no lat/lon and gives the
        // place a new, invalid LatLon.
        putLatLon(json, "lat", "lon", this.latLon.valid ? this.latLon : null);
        putLatLon(json, "lat2", "lon2", this.secondaryLatLon);
        putLatLon(json, "lat3", "lon3", this.entrance);
        // putOpt skips null values, so absent fields have no key at all, which readString reads
        // back as null.
        json.putOpt("label", this.label);
        json.putOpt("address", this.address);
        json.putOpt("buildingNumber", this.buildingNumber);
        json.putOpt("street", this.street);
        json.putOpt("city", this.city);
        json.putOpt("postalBox", this.postalBox);
        json.putOpt("neighborhood", this.neighborhood);
        json.putOpt("region", this.region);
        json.putOpt("postalCode", this.postalCode);
        json.putOpt("phone", this.phone);
        json.putOpt("tag", this.tag);
        json.putOpt("country", this.country);
        json.putOpt("placeId", this.placeId);
        json.putOpt("poiId", this.poiId);
        json.putOpt("attributions", this.attributions);
        json.putOpt("bounds", this.bounds == null ? null : this.bounds.toString());
        json.putOpt("url", this.url == null ? null : this.url.toString());
        // Subtitle, rowId and timeOffsets are not written, so a place read back from this JSON has
        // rowId -1 and none of them.
        json.putOpt("extras", this.extras);
        return json;
    }

    private static void putLatLon(JSONObject json, String latKey, String lonKey, LatLon latLon) throws JSONException {
        // Null and invalid positions both leave their two keys out.
        if (latLon != null && latLon.valid) {
            json.put(latKey, latLon.latitude);
            json.put(lonKey, latLon.longitude);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeoPlace that = (GeoPlace) o;
        // rowId, subtitle and timeOffsets are not compared, so a place read from the table equals
        // the same place built before it was saved.
        return this.latLon.equals(that.latLon)
                && Objects.equals(this.secondaryLatLon, that.secondaryLatLon)
                && Objects.equals(this.entrance, that.entrance)
                && Objects.equals(this.label, that.label)
                && Objects.equals(this.address, that.address)
                && Objects.equals(this.buildingNumber, that.buildingNumber)
                && Objects.equals(this.street, that.street)
                && Objects.equals(this.city, that.city)
                && Objects.equals(this.postalBox, that.postalBox)
                && Objects.equals(this.neighborhood, that.neighborhood)
                && Objects.equals(this.region, that.region)
                && Objects.equals(this.postalCode, that.postalCode)
                && Objects.equals(this.phone, that.phone)
                && Objects.equals(this.tag, that.tag)
                && Objects.equals(this.country, that.country)
                && Objects.equals(this.placeId, that.placeId)
                && Objects.equals(this.poiId, that.poiId)
                && Objects.equals(this.attributions, that.attributions)
                && Objects.equals(this.bounds, that.bounds)
                && Objects.equals(this.url, that.url)
                && Objects.equals(this.extras, that.extras);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal places have equal hashes.
        return Objects.hash(this.latLon, this.secondaryLatLon, this.entrance, this.label,
                this.address, this.buildingNumber, this.street, this.city, this.postalBox,
                this.neighborhood, this.region, this.postalCode, this.phone, this.tag,
                this.country, this.placeId, this.poiId, this.attributions, this.bounds, this.url,
                this.extras);
    }

    @NonNull
    @Override
    public String toString() {
        // A short form: only position, label, address, tag and the two ids are shown.
        return "GeoPlace{latLon=" + this.latLon + ", label='" + this.label + "', address='"
                + this.address + "', tag='" + this.tag + "', placeId='" + this.placeId
                + "', poiId='" + this.poiId + "'}";
    }

    /* Parcelable */
    public static final Creator<GeoPlace> CREATOR = new ModelCreator(1);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order: the three positions, the fifteen strings in field order, bounds, url, extras, row id,
     * time offsets, subtitle.
     * GeoPlace(Parcel) reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The secondary position and entrance may be null; writeParcelable writes a null marker
        // that readParcelable turns back into null.
        dest.writeParcelable(this.latLon, flags);
        dest.writeParcelable(this.secondaryLatLon, flags);
        dest.writeParcelable(this.entrance, flags);
        dest.writeString(this.label);
        dest.writeString(this.address);
        dest.writeString(this.buildingNumber);
        dest.writeString(this.street);
        dest.writeString(this.city);
        dest.writeString(this.postalBox);
        dest.writeString(this.neighborhood);
        dest.writeString(this.region);
        dest.writeString(this.postalCode);
        dest.writeString(this.phone);
        dest.writeString(this.tag);
        dest.writeString(this.country);
        dest.writeString(this.placeId);
        dest.writeString(this.poiId);
        dest.writeString(this.attributions);
        dest.writeParcelable(this.bounds, flags);
        // The url goes as text; on reading, setUrl turns null or "" back into a null url.
        dest.writeString(this.url == null ? null : this.url.toString());
        dest.writeString(this.extras);
        // rowId travels in the parcel, unlike in the JSON form.
        dest.writeLong(this.rowId);
        dest.writeString(this.timeOffsets);
        dest.writeString(this.subtitle);
    }

    public GeoPlace(Parcel in) {
        // Goes straight to GeoPlace(Builder) without settle(); the builder holds only canonical
        // fields, so nothing needs settling.
        this(readBuilder(in));
    }

    private static Builder readBuilder(Parcel in) {
        // readParcelable needs a class loader that can find LatLon's CREATOR; bounds use
        // LatLonBounds's own loader below.
        ClassLoader loader = LatLon.class.getClassLoader();
        Builder b = new Builder();
        b.latLon = in.readParcelable(loader);
        b.secondaryLatLon = in.readParcelable(loader);
        b.entrance = in.readParcelable(loader);
        b.label = in.readString();
        b.address = in.readString();
        b.buildingNumber = in.readString();
        b.street = in.readString();
        b.city = in.readString();
        b.postalBox = in.readString();
        b.neighborhood = in.readString();
        b.region = in.readString();
        b.postalCode = in.readString();
        b.phone = in.readString();
        b.tag = in.readString();
        b.country = in.readString();
        b.placeId = in.readString();
        b.poiId = in.readString();
        b.attributions = in.readString();
        b.bounds = in.readParcelable(LatLonBounds.class.getClassLoader());
        b.setUrl(in.readString());
        b.extras = in.readString();
        b.rowId = in.readLong();
        b.timeOffsets = in.readString();
        b.subtitle = in.readString();
        // Gives the other names their values and records initial, as every constructor of Builder
        // does.
        b.share();
        return b;
    }

    /**
     * Mutable place; fields are written directly. A field reached under several names may be
     * written under any of them: build() takes whichever name was changed since the builder was
     * made.
     */
    public static final class Builder {
        /**
         * Canonical name. The names on the next line are its other names: share() copies the value
         * into them, and settle() takes back whichever one was changed.
         */
        public LatLon latLon;
        public LatLon location, position, latLng, coordinates, geocodedPosition;
        public LatLon secondaryLatLon;
        public LatLon location2, positionB, currentLatLon, displayPoint;
        public LatLon entrance;
        public LatLon entranceLocation, destinationCoordinates, positionC, routingPoint;
        public String label;
        /**
         * The dataN names match the places table columns of the same number; data3 is _data3, the
         * label.
         */
        public String name, title, data3;
        public String address;
        public String formattedAddress, uuid, data4;
        public String subtitle;
        public String buildingNumber;
        public String houseNumber, data5;
        public String street;
        public String data6;
        public String city;
        public String locality, data9;
        public String postalBox;
        public String data7;
        public String neighborhood;
        public String subLocality, data8;
        public String region;
        public String state, adminArea, data10;
        public String postalCode;
        public String zip, data11;
        public String phone;
        public String phoneNumber, data13;
        public String tag;
        public String id, sourceTag, data37;
        public String country;
        public String countryName, data12;
        public String placeId;
        public String data14;
        public String poiId;
        public String data15;
        public String attributions;
        public String data16;
        public LatLonBounds bounds;
        public LatLonBounds viewport;
        public Uri url;
        public Uri websiteUri;
        public String extras;
        public String extrasJson, extraJson, appData, userData;
        public String timeOffsets;
        /**
         * Set only from a table row (_id), a copied place or a parcel; -1 otherwise.
         */
        long rowId = -1L;

        /** Values of the fields when the builder was made, one per field with several names. */
        private Object[] initial;

        public Builder() {
            // Everything starts null, including initial, so any name given a non-null value counts
            // as written.
            share();
        }

        /** The argument is not used; the builder starts empty. */
        public Builder(int unused) {
            this();
        }

        public Builder(GeoPlace place) {
            // Copies the canonical fields only. share() then gives the other names these values
            // and records them as initial, so nothing counts as changed yet.
            this.latLon = place.latLon;
            this.secondaryLatLon = place.secondaryLatLon;
            this.entrance = place.entrance;
            this.label = place.label;
            this.address = place.address;
            this.buildingNumber = place.buildingNumber;
            this.street = place.street;
            this.city = place.city;
            this.postalBox = place.postalBox;
            this.neighborhood = place.neighborhood;
            this.region = place.region;
            this.postalCode = place.postalCode;
            this.phone = place.phone;
            this.tag = place.tag;
            this.country = place.country;
            this.placeId = place.placeId;
            this.poiId = place.poiId;
            this.attributions = place.attributions;
            this.bounds = place.bounds;
            this.url = place.url;
            this.extras = place.extras;
            this.rowId = place.rowId;
            this.timeOffsets = place.timeOffsets;
            this.subtitle = place.subtitle;
            share();
        }

        /** A place at the position of a location fix. */
        public Builder(Location location) {
            // Only the position is set; every other field stays null.
            this.latLon = new LatLon(location.getLatitude(), location.getLongitude());
            share();
        }

        /** Reads the current row; columns missing from the projection are left unset. */
        public Builder(Cursor cursor) {
            // Null cells are skipped, so their fields stay null; columns not listed below are
            // ignored.
            for (int i = 0, count = cursor.getColumnCount(); i < count; i++) {
                if (cursor.isNull(i)) {
                    continue;
                }
                switch (cursor.getColumnName(i)) {
                    // The row id lets the place be matched back to its table row.
                    case "_id": this.rowId = cursor.getLong(i); break;
                    case "_data3": this.label = cursor.getString(i); break;
                    case "_data4": this.address = cursor.getString(i); break;
                    case "_data5": this.buildingNumber = cursor.getString(i); break;
                    case "_data6": this.street = cursor.getString(i); break;
                    case "_data7": this.postalBox = cursor.getString(i); break;
                    case "_data8": this.neighborhood = cursor.getString(i); break;
                    case "_data9": this.city = cursor.getString(i); break;
                    case "_data10": this.region = cursor.getString(i); break;
                    case "_data11": this.postalCode = cursor.getString(i); break;
                    case "_data12": this.country = cursor.getString(i); break;
                    case "_data13": this.phone = cursor.getString(i); break;
                    case "_data37": this.tag = cursor.getString(i); break;
                    case "_data14": this.placeId = cursor.getString(i); break;
                    case "_data15": this.poiId = cursor.getString(i); break;
                    case "_data16": this.attributions = cursor.getString(i); break;
                    // Stored as text by toContentValues and parsed back here.
                    case "_data17": this.bounds = LatLonBounds.fromString(cursor.getString(i)); break;
                    case "_data18": setUrl(cursor.getString(i)); break;
                    case "_data29": this.extras = cursor.getString(i); break;
                    default: break;
                }
            }
            // Positions are looked up by column name after the loop, because each one needs two
            // columns together.
            this.latLon = readLatLon(cursor, "_data1", "_data2");
            this.secondaryLatLon = readLatLon(cursor, "_data1b", "_data2b");
            this.entrance = readLatLon(cursor, "_data1c", "_data2c");
            // A row without _data1/_data2, or with either one null, gets an invalid position, so
            // latLon is never null.
            if (this.latLon == null) {
                this.latLon = new LatLon();
            }
            share();
        }

        private static LatLon readLatLon(Cursor cursor, String latColumn, String lonColumn) {
            int lat = cursor.getColumnIndex(latColumn);
            int lon = cursor.getColumnIndex(lonColumn);
            // The pair counts only when both columns are in the projection and both are non-null;
            // one of the two alone gives null.
            if (lat == -1 || lon == -1 || cursor.isNull(lat) || cursor.isNull(lon)) {
                return null;
            }
            return new LatLon(cursor.getDouble(lat), cursor.getDouble(lon));
        }

        /** Reads the form written by {@link GeoPlace#toJson()}. */
        public Builder(JSONObject json) throws JSONException {
            // Missing or null lat/lon, as toJson writes for an invalid position, gives an invalid
            // LatLon.
            this.latLon = readLatLon(json, "lat", "lon");
            if (this.latLon == null) {
                this.latLon = new LatLon();
            }
            this.secondaryLatLon = readLatLon(json, "lat2", "lon2");
            this.entrance = readLatLon(json, "lat3", "lon3");
            this.label = readString(json, "label");
            this.address = readString(json, "address");
            this.buildingNumber = readString(json, "buildingNumber");
            this.street = readString(json, "street");
            this.city = readString(json, "city");
            this.postalBox = readString(json, "postalBox");
            this.neighborhood = readString(json, "neighborhood");
            this.region = readString(json, "region");
            this.postalCode = readString(json, "postalCode");
            this.phone = readString(json, "phone");
            this.tag = readString(json, "tag");
            this.country = readString(json, "country");
            this.placeId = readString(json, "placeId");
            this.poiId = readString(json, "poiId");
            this.attributions = readString(json, "attributions");
            this.bounds = LatLonBounds.fromString(readString(json, "bounds"));
            setUrl(readString(json, "url"));
            this.extras = readString(json, "extras");
            share();
        }

        private static String readString(JSONObject json, String key) {
            // A missing key and a JSON null both give null; any other value is returned as text by
            // optString.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static LatLon readLatLon(JSONObject json, String latKey, String lonKey) throws JSONException {
            // Both keys must be present and non-null. A value that is not a number makes getDouble
            // throw JSONException, which this constructor passes on.
            if (json.isNull(latKey) || json.isNull(lonKey)) {
                return null;
            }
            // getDouble also accepts a number given as a numeric string.
            return new LatLon(json.getDouble(latKey), json.getDouble(lonKey));
        }

        /** Gives every other name of a field the field's value and remembers these values. */
        private void share() {
            // share() must run before settle(): settle reads initial, and initial stays null until
            // share has run.
            this.location = this.position = this.latLng = this.coordinates = this.geocodedPosition = this.latLon;
            this.location2 = this.positionB = this.currentLatLon = this.displayPoint = this.secondaryLatLon;
            this.entranceLocation = this.destinationCoordinates = this.positionC = this.routingPoint = this.entrance;
            this.name = this.title = this.data3 = this.label;
            this.formattedAddress = this.uuid = this.data4 = this.address;
            this.houseNumber = this.data5 = this.buildingNumber;
            this.data6 = this.street;
            this.locality = this.data9 = this.city;
            this.data7 = this.postalBox;
            this.subLocality = this.data8 = this.neighborhood;
            this.state = this.adminArea = this.data10 = this.region;
            this.zip = this.data11 = this.postalCode;
            this.phoneNumber = this.data13 = this.phone;
            this.id = this.sourceTag = this.data37 = this.tag;
            this.countryName = this.data12 = this.country;
            this.data14 = this.placeId;
            this.data15 = this.poiId;
            this.data16 = this.attributions;
            this.viewport = this.bounds;
            this.websiteUri = this.url;
            this.extrasJson = this.extraJson = this.appData = this.userData = this.extras;
            // settle() reads these slots by index (0 latLon, 13 tag, 16 poiId, 20 extras and so
            // on), so the order here and there must stay the same.
            this.initial = new Object[]{this.latLon, this.secondaryLatLon, this.entrance,
                    this.label, this.address, this.buildingNumber, this.street, this.city,
                    this.postalBox, this.neighborhood, this.region, this.postalCode, this.phone,
                    this.tag, this.country, this.placeId, this.poiId, this.attributions,
                    this.bounds, this.url, this.extras};
        }

        /** The first of names whose value differs from initial, or initial when none does. */
        @SafeVarargs
        private static <T> T pick(Object initial, T... names) {
            // The canonical name comes first in each call, so when it and another name were both
            // changed, the canonical name wins. A name set to a value equal to its initial one
            // counts as unchanged.
            for (T value : names) {
                if (!Objects.equals(value, initial)) {
                    return value;
                }
            }
            // No name changed, so the recorded value stays as it was.
            @SuppressWarnings("unchecked")
            T unchanged = (T) initial;
            return unchanged;
        }

        /** Settles every field reached under several names on the name that was written. */
        private void settle() {
            Object[] i = this.initial;
            // A number written as the id is a POI's server id (the nearby POI search), not a tag.
            if (this.id != null && !this.id.equals(i[13]) && this.id.matches("\\d+")) {
                this.data15 = this.id;
                this.id = (String) i[13];
            }
            // Example: a builder copied from a place with no label has title set to "Depot". label
            // and name still equal the initial null, so title's "Depot" becomes the label.
            this.latLon = pick(i[0], this.latLon, this.location, this.position, this.latLng, this.coordinates, this.geocodedPosition);
            this.secondaryLatLon = pick(i[1], this.secondaryLatLon, this.location2, this.positionB, this.currentLatLon, this.displayPoint);
            this.entrance = pick(i[2], this.entrance, this.entranceLocation, this.destinationCoordinates, this.positionC, this.routingPoint);
            this.label = pick(i[3], this.label, this.name, this.title, this.data3);
            this.address = pick(i[4], this.address, this.formattedAddress, this.uuid, this.data4);
            this.buildingNumber = pick(i[5], this.buildingNumber, this.houseNumber, this.data5);
            this.street = pick(i[6], this.street, this.data6);
            this.city = pick(i[7], this.city, this.locality, this.data9);
            this.postalBox = pick(i[8], this.postalBox, this.data7);
            this.neighborhood = pick(i[9], this.neighborhood, this.subLocality, this.data8);
            this.region = pick(i[10], this.region, this.state, this.adminArea, this.data10);
            this.postalCode = pick(i[11], this.postalCode, this.zip, this.data11);
            this.phone = pick(i[12], this.phone, this.phoneNumber, this.data13);
            // The digit check above has already run, so a numeric id never reaches the tag.
            this.tag = pick(i[13], this.tag, this.id, this.sourceTag, this.data37);
            this.country = pick(i[14], this.country, this.countryName, this.data12);
            this.placeId = pick(i[15], this.placeId, this.data14);
            // poiId is checked before data15, so a poiId written directly beats an id moved over
            // from the tag names.
            this.poiId = pick(i[16], this.poiId, this.data15);
            this.attributions = pick(i[17], this.attributions, this.data16);
            this.bounds = pick(i[18], this.bounds, this.viewport);
            this.url = pick(i[19], this.url, this.websiteUri);
            this.extras = pick(i[20], this.extras, this.extrasJson, this.extraJson, this.appData, this.userData);
        }

        public void setLatLon(double latitude, double longitude) {
            // Writes the canonical name, which pick checks first, so this wins over any other
            // position name that was changed.
            this.latLon = new LatLon(latitude, longitude);
        }

        public void setPosition(double latitude, double longitude) {
            setLatLon(latitude, longitude);
        }

        public void setCoordinates(double latitude, double longitude) {
            setLatLon(latitude, longitude);
        }

        /** Sets the position when both values are given. */
        public void setLocation(Double latitude, Double longitude) {
            // When either value is null, the previous position is kept unchanged.
            if (latitude != null && longitude != null) {
                setLatLon(latitude, longitude);
            }
        }

        public void setLabel(String label) {
            // Like each setter below, this writes the canonical field, so it wins over the field's
            // other names in settle().
            this.label = label;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setBuildingNumber(String buildingNumber) {
            this.buildingNumber = buildingNumber;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public void setPostalBox(String postalBox) {
            this.postalBox = postalBox;
        }

        public void setNeighborhood(String neighborhood) {
            this.neighborhood = neighborhood;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public void setPoiId(String poiId) {
            this.poiId = poiId;
        }

        public void setAttributions(String attributions) {
            this.attributions = attributions;
        }

        /** Sets the url from its text; empty text clears it. */
        public void setUrl(String url) {
            // TextUtils.isEmpty covers both null and "", so either one clears the url.
            this.url = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        }

        /** Sets the url from the _data18 column text. */
        public void setData18(String url) {
            setUrl(url);
        }

        /** Sets the extras JSON text. */
        public void setMetadata(String extras) {
            // Replaces the whole extras text; nothing is merged.
            this.extras = extras;
        }

        /** Sets the extras to the reviews JSON text (totalReviews, avgRating). */
        public void reviewsJson(String reviews) {
            // Overwrites the whole extras, so any notes, favorite id or other keys held there are
            // gone from the built place.
            this.extras = reviews;
        }

        public GeoPlace build() {
            // Steps in order: settle() moves writes under other names onto the canonical fields,
            // the place is made from those fields, and share() then re-syncs all names to the
            // result.
            settle();
            GeoPlace place = new GeoPlace(this);
            // Records the built values as the new initial, so the builder can be changed and built
            // again, and only later changes count as written.
            share();
            return place;
        }
    }
}
