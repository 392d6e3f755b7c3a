/*
 * Pins down the geometry of LatLonBounds and LatLon. It covers containment for plain boxes and for
 * boxes whose west edge lies east of their east edge, and a builder growing across 180 degrees. It
 * also covers the pipe-separated text form and how the LatLon constructors normalise their input.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatLonBoundsTest {

    @Test
    public void containsAlsoAcrossTheAntimeridian() {
        LatLonBounds plain = new LatLonBounds(new LatLon(40.0, -80.0), new LatLon(41.0, -79.0));
        assertTrue(plain.contains(new LatLon(40.5, -79.5)));
        // The north-east corner itself counts as inside, so the edges are inclusive for contains.
        assertTrue(plain.contains(new LatLon(41.0, -79.0)));
        assertFalse(plain.contains(new LatLon(41.1, -79.5)));

        // West 170 and east -170 span 20 degrees across the antimeridian, and the center longitude
        // of 180 is expected as -180.
        LatLonBounds wrapped = new LatLonBounds(new LatLon(-20.0, 170.0), new LatLon(-10.0, -170.0));
        assertTrue(wrapped.contains(new LatLon(-15.0, 179.0)));
        assertTrue(wrapped.contains(new LatLon(-15.0, -175.0)));
        assertFalse(wrapped.contains(new LatLon(-15.0, 0.0)));
        assertEquals(new LatLon(-15.0, -180.0), wrapped.center());
    }

    @Test
    public void builderExtendsTowardTheNearerSide() {
        LatLonBounds.Builder b = new LatLonBounds.Builder();
        b.include(10.0, 170.0);
        b.include(12.0, -175.0);   // 15 degrees east across 180 rather than 345 west
        LatLonBounds bounds = b.build();
        assertEquals(new LatLon(10.0, 170.0), bounds.southWest);
        assertEquals(new LatLon(12.0, -175.0), bounds.northEast);
        assertTrue(bounds.contains(new LatLon(11.0, 180.0)));
    }

    @Test
    public void textFormRoundTripsAndCoordinatesAreNormalized() {
        LatLonBounds bounds = new LatLonBounds(new LatLon(39.7, -105.0), new LatLon(39.8, -104.9));
        // Each coordinate is printed with six decimals, south-west before the pipe and north-east
        // after it.
        assertEquals("39.700000,-105.000000|39.800000,-104.900000", bounds.toString());
        assertEquals(bounds, LatLonBounds.fromString(bounds.toString()));
        // Input with no pipe, or with non-numeric parts, gives null instead of throwing.
        assertNull(LatLonBounds.fromString("39.7,-105.0"));
        assertNull(LatLonBounds.fromString("a,b|c,d"));

        // Latitude 95 is clamped to 90 while longitude 190 wraps to -170; 540 wraps to -180.
        assertEquals(new LatLon(90.0, -170.0), new LatLon(95.0, 190.0));
        assertEquals(-180.0, new LatLon(0.0, 540.0).longitude, 0.0);
        // The integer constructor reads millionths of a degree, so 45500000 becomes 45.5 and
        // 7250000 becomes 7.25.
        assertEquals(new LatLon(45.5, 7.25), new LatLon(45500000, 7250000));
    }
}
