/*
 * Checks the GpsUtils parsers and text helpers: places written as an optional label, an at sign
 * and a latitude,longitude pair; vehicles written as a comma-separated short form; and small
 * formatting routines.
 */
package app.map.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsUtilsTest {

    @Test
    public void placesAreParsedFromNameAtCoordinates() {
        GeoPlace named = GpsUtils.parseGeoPlace("Yard 4@40.5,-80.25");
        assertEquals("Yard 4", named.label);
        assertEquals(new LatLon(40.5, -80.25), named.latLon);
        // With no label, the label is the pair written with six decimals; latitude 91 is out of
        // range and a bare name has no coordinates, so both give null.
        assertEquals("40.500000,-80.250000", GpsUtils.parseGeoPlace("40.5,-80.25").label);
        assertNull(GpsUtils.parseGeoPlace("91,0"));
        assertNull(GpsUtils.parseGeoPlace("Depot"));
    }

    @Test
    public void vehiclesAreParsedFromTheirShortForm() {
        // Fields in order: unit system (us or m), height, width, length, gross weight, hazmat
        // classes, axle count, trailer count, fifth wheel flag.
        Vehicle us = GpsUtils.parseVehicle("us,162,102,840,80000,0,5,1,1");
        assertTrue(us instanceof SAEVehicle);
        assertEquals(162, us.height);
        assertEquals(102, us.width);
        assertEquals(840, us.length);
        assertEquals(80000, us.grossWeight);
        assertEquals(1, us.trailerCount);
        assertTrue(us.have5thWheel);

        // Multi-valued fields split on a bar: the two weights fill grossWeight and grossWeight2,
        // and classes 1 and 3 are ORed into one flag set.
        Vehicle eu = GpsUtils.parseVehicle("m,400,255,1650,26000|14000,1|3,6,2,0");
        assertTrue(eu instanceof MetricVehicle);
        assertEquals(26000, eu.grossWeight);
        assertEquals(14000, eu.grossWeight2);
        assertEquals(Vehicle.HAZMAT_CLASS1_FLAG | Vehicle.HAZMAT_CLASS3_FLAG, eu.hazMatClassFlag);
        assertEquals(6, eu.axleCount);
        assertFalse(eu.have5thWheel);
        // two trailers need two weights
        assertNull(GpsUtils.parseVehicle("us,162,102,840,80000,0,5,2,1"));
        // An axle count of 1 is rejected as well.
        assertNull(GpsUtils.parseVehicle("us,162,102,840,80000,0,1,1,1"));
    }

    @Test
    public void textHelpers() {
        // Matching ignores case and accepts the short form pk for Pike.
        assertTrue(GpsUtils.isSimilarText("Harrisburg Pike", "harrisburg pk"));
        assertFalse(GpsUtils.isSimilarText("Harrisburg", "Hershey Road"));
        assertFalse(GpsUtils.isSimilarText("a", null));
        assertEquals("512 B", GpsUtils.formatFileSize(512));
        // Sizes step by 1024 with one decimal: 1536 / 1024 gives 1.5 kB and 1048576 / 1024² gives
        // 1.0 MB.
        assertEquals("1.5 kB", GpsUtils.formatFileSize(1536));
        assertEquals("1.0 MB", GpsUtils.formatFileSize(1048576));
        assertEquals("I-5", GpsUtils.getPrimaryPart("I-5 / Main St"));
        assertEquals("Sunday", GpsUtils.getDayName(0));
        // Day 7 wraps round to Sunday like day 0.
        assertEquals("Sunday", GpsUtils.getDayName(7));
        assertEquals("Monday", GpsUtils.getDayName(1));
    }
}
