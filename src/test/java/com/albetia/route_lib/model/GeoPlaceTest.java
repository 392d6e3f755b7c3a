/*
 * Round-trips GeoPlace through Parcel and through JSON and compares each result with equals.
 * fullPlace fills every builder field set here, and RouteTest reuses it. Both RouteTest and
 * VehicleTest reuse the generic parcelRoundTrip helper.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoPlaceTest {

    /**
     * Public and static so that other model tests can build the same populated place; the position
     * goes through setLatLon, while every other value is a plain builder field.
     */
    public static GeoPlace fullPlace() {
        GeoPlace.Builder b = new GeoPlace.Builder();
        b.setLatLon(39.739236, -104.990251);
        b.secondaryLatLon = new LatLon(39.74, -104.99);
        b.entrance = new LatLon(39.7391, -104.9905);
        b.label = "Warehouse";
        b.address = "200 Colfax Ave, Denver, CO 80202";
        b.buildingNumber = "200";
        b.street = "Colfax Ave";
        b.city = "Denver";
        b.postalBox = "PO 9";
        b.neighborhood = "Civic Center";
        b.region = "CO";
        b.postalCode = "80202";
        b.phone = "+1 303 555 0100";
        b.tag = GeoPlace.TAG_PREVIOUS_START;
        b.country = "US";
        b.placeId = "place-2";
        b.poiId = "9001";
        b.attributions = "attr";
        b.bounds = new LatLonBounds(new LatLon(39.7, -105.0), new LatLon(39.8, -104.9));
        b.setUrl("https://warehouse.example/");
        b.extras = "{\"layoverMins\":30}";
        b.timeOffsets = "12|3";
        return b.build();
    }

    /**
     * Writes the value into a fresh Parcel and rewinds to position 0 so the read starts at the
     * written data, then reads it back with the type's class loader. The finally block recycles
     * the Parcel even if the read throws.
     */
    static <T extends android.os.Parcelable> T parcelRoundTrip(T value, Class<T> type) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(type.getClassLoader(), type);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void parcelKeepsEveryField() {
        GeoPlace place = fullPlace();
        GeoPlace read = parcelRoundTrip(place, GeoPlace.class);
        assertEquals(place, read);
        // timeOffsets, rowId and the key are asserted on their own, in addition to the equals
        // check.
        assertEquals("12|3", read.timeOffsets);
        assertEquals(place.rowId, read.rowId);
        assertEquals(place.getKey(), read.getKey());
    }

    @Test
    public void jsonKeepsStoredFieldsAndAMissingPosition() throws Exception {
        GeoPlace place = fullPlace();
        // The JSON is turned into a string and parsed again, so only what survives the text form
        // is compared.
        GeoPlace read = new GeoPlace.Builder(new JSONObject(place.toJson().toString())).build();
        assertEquals(place, read);

        GeoPlace.Builder b = new GeoPlace.Builder();
        b.label = "Somewhere";
        GeoPlace unplaced = b.build();
        GeoPlace back = new GeoPlace.Builder(unplaced.toJson()).build();
        // A builder that never calls setLatLon gives latLon.valid false, and the JSON round trip
        // keeps the position invalid.
        assertFalse(back.latLon.valid);
        assertEquals(unplaced, back);
        // the key follows position and identity
        assertNotEquals(place.getKey(), back.getKey());
    }
}
