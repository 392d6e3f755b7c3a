package app.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    @Test
    public void destinationPointFollowsTheGreatCircle() {
        double[] out = new double[2];
        // one degree of arc along the equator
        float degree = (float) (Math.PI * GeoUtils.EARTH_RADIUS_METERS / 180.0);
        GeoUtils.destinationPoint(0.0, 0.0, 90.0f, degree, out);
        assertEquals(0.0, out[0], 1e-6);
        assertEquals(1.0, out[1], 1e-6);
        // north along a meridian: latitude grows by the same arc
        GeoUtils.destinationPoint(40.0, -80.0, 0.0f, degree, out);
        assertEquals(41.0, out[0], 1e-6);
        assertEquals(-80.0, out[1], 1e-6);
        // across the antimeridian the longitude wraps into [-180, 180)
        GeoUtils.destinationPoint(0.0, 179.5, 90.0f, degree, out);
        // 179.5 + 1.0 = 180.5, which wraps to -179.5.
        assertEquals(-179.5, out[1], 1e-6);
        // and back: the distance between the points is the same arc (ellipsoid within 0.5%)
        GeoUtils.destinationPoint(40.0, -80.0, 225.0f, 1000.0f, out);
        assertEquals(1000.0, GeoUtils.distanceBetween(40.0, -80.0, out[0], out[1]), 5.0);
    }

    @Test
    public void distanceAndBearingHelpers() {
        // WGS84 length of one degree of longitude on the equator
        assertEquals(111319.5, GeoUtils.distanceBetween(0, 0, 0, 1), 1.0);
        // Bearings normalize into [0, 360): -90 becomes 270 and 720 becomes 0.
        assertEquals(270.0f, GeoUtils.normalizeBearing(-90.0f), 0.0f);
        assertEquals(0.0f, GeoUtils.normalizeBearing(720.0f), 0.0f);
        // 405 - 360 = 45.
        assertEquals(45.0f, GeoUtils.toCompassPoint(405.0f), 0.0f);
        assertEquals(0.0, GeoUtils.mercatorY(0.0), 0.0);
        assertEquals(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(30) / 2)), GeoUtils.mercatorY(30.0), 1e-12);
        // Arguments are value, lower, upper: 40 is clipped to 33.
        assertEquals(33, GeoUtils.clamp(40, 2, 33));
    }
}
