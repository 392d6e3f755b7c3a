/*
 * Tests Vehicle.fromJson and the SAEVehicle and MetricVehicle it builds. The cases cover default
 * gross weights per unit system and trailer count, the hazmat class description, and JSON and
 * Parcel round trips. They also cover clamping of the axle count and refusal of a wrong unit
 * system or a missing weight.
 */
package com.albetia.route_lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleTest {

    /**
     * Base JSON with fixed dimensions, five axles and have5thWheel true, but no grossWeight; each
     * caller adds the weight and hazmat keys its case needs.
     */
    private static JSONObject json(int unitSystem, int trailers) throws Exception {
        return new JSONObject().put("unitSystem", unitSystem).put("height", 400).put("length", 1650).put("width", 255)
                .put("axleCount", 5).put("trailerCount", trailers).put("have5thWheel", true);
    }

    @Test
    public void missingWeightsGetTheDefaultsOfTheUnitSystem() throws Exception {
        Vehicle sae = Vehicle.fromJson(json(Vehicle.TYPE_SAE, 1)).build();
        Vehicle metric = Vehicle.fromJson(json(Vehicle.TYPE_METRIC, 1)).build();
        assertTrue(sae instanceof SAEVehicle);
        assertTrue(metric instanceof MetricVehicle);
        // With one trailer and no grossWeight, an SAE vehicle gets 80000 and a metric one gets
        // 39500.
        assertEquals(80000, sae.grossWeight);    // lb
        assertEquals(39500, metric.grossWeight); // kg

        JSONObject twoTrailers = json(Vehicle.TYPE_METRIC, 2).put("grossWeight", 40000);
        // A metric vehicle with two trailers and grossWeight 40000 gets 15400 in grossWeight2; the
        // SAE case below, with three trailers and 80000, gets 34000 in both grossWeight2 and
        // grossWeight3.
        assertEquals(15400, Vehicle.fromJson(twoTrailers).build().grossWeight2);
        JSONObject threeSae = json(Vehicle.TYPE_SAE, 3).put("grossWeight", 80000);
        Vehicle triple = Vehicle.fromJson(threeSae).build();
        assertEquals(34000, triple.grossWeight2);
        assertEquals(34000, triple.grossWeight3);
    }

    @Test
    public void jsonAndParcelKeepTheVehicleAndItsHazmatClasses() throws Exception {
        JSONObject json = json(Vehicle.TYPE_SAE, 1).put("grossWeight", 70000).put("hazMatClass", 3)
                .put("hazMatClassFlag", Vehicle.HAZMAT_CLASS8_FLAG);
        Vehicle vehicle = Vehicle.fromJson(json).build();
        // Class 3 from hazMatClass and class 8 from hazMatClassFlag are joined with a pipe.
        assertEquals("3|8", vehicle.describeHazMatClasses());
        assertEquals(vehicle, Vehicle.fromJson(vehicle.toJson()).build());
        // The cast is needed because parcelRoundTrip is typed by the concrete Parcelable class
        // passed in.
        assertEquals(vehicle, GeoPlaceTest.parcelRoundTrip((SAEVehicle) vehicle, SAEVehicle.class));
        // out-of-range counts are pulled into bounds
        assertEquals(Vehicle.AXLES_MAX, new SAEVehicle(0, 0, 0, 0, 0, 0, 40, -1, 0, false).axleCount);
    }

    @Test
    public void wrongUnitSystemAndMissingValuesAreRefused() throws Exception {
        // json(7, 0) fails on the unit system; json(TYPE_SAE, 0) has zero trailers and no
        // grossWeight, and no default fills it, so build refuses it too.
        for (JSONObject bad : new JSONObject[]{json(7, 0), json(Vehicle.TYPE_SAE, 0)}) {
            try {
                Vehicle.fromJson(bad).build();
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
                // "wrong unit system" or "grossWeight not set"
            }
        }
    }
}
