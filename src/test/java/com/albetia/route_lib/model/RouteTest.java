/*
 * Builds a full truck route with GeoPlaceTest.fullPlace as its start, two vias and one avoid
 * point. It then checks that Parcel and JSON round trips give an equal route, and that avoiding
 * tolls forces minimizeTolls on. Finally it checks that setType rejects an unknown type.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    private static GeoPlace at(String label, double lat, double lon) {
        GeoPlace.Builder b = new GeoPlace.Builder();
        b.setLatLon(lat, lon);
        b.label = label;
        return b.build();
    }

    private static Route route() {
        Route.Builder b = new Route.Builder();
        b.startPosition = GeoPlaceTest.fullPlace();
        b.endPosition = at("Harrisburg", 40.2732, -76.8867);
        b.setType(Route.TYPE_TRUCK_QUICKEST);
        // setAvoidTolls(true) also turns minimizeTolls on, as the first test asserts.
        b.setAvoidTolls(true);
        b.avoidTunnels = true;
        b.showAlternate = true;
        b.maxSpeed = 65;
        b.addVia(at("Columbus", 39.9612, -82.9988));
        b.addVia(at("Pittsburgh", 40.4406, -79.9959));
        b.addAvoid(at("Toll plaza", 40.0, -80.0));
        return b.build();
    }

    @Test
    public void parcelAndJsonGiveBackTheSameRoute() throws Exception {
        Route route = route();
        assertTrue(route.minimizeTolls);
        assertEquals(route, GeoPlaceTest.parcelRoundTrip(route, Route.class));
        Route fromJson = new Route.Builder(new JSONObject(route.toJson().toString())).build();
        assertEquals(route, fromJson);
        assertEquals(2, fromJson.via.size());
    }

    @Test
    public void avoidingTollsNeedsMinimizingThem() throws Exception {
        JSONObject json = route().toJson();
        // With isMinimizeTolls false in the JSON, the route read back has avoidTolls false,
        // although the route it came from avoided tolls.
        json.put("isMinimizeTolls", false);
        Route read = new Route.Builder(json).build();
        assertFalse(read.avoidTolls);

        Route.Builder b = new Route.Builder(read);
        // Setting the field directly instead of through setAvoidTolls still gives minimizeTolls
        // true after build.
        b.avoidTollRoads = true;
        assertTrue(b.build().minimizeTolls);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRouteTypeIsRefused() {
        // Type 3 makes setType throw before build is ever reached.
        new Route.Builder().setType(3);
    }
}
