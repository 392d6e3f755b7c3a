package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A named vehicle saved in the vehicle store and listed back. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesJobIntentServiceTest {
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service";

    @Test
    public void savedVehicleIsListedWithItsLabel() {
        new ServiceHost();
        List<Intent> results = listen(B);
        VehiclesJobIntentService service = Robolectric.buildService(VehiclesJobIntentService.class).create().get();
        service.onHandleWork(new Intent(app(), VehiclesJobIntentService.class).setAction(B + ".action.insert_vehicle")
                .putExtra(B + ".extra.param_vehicle", truck()).putExtra(B + ".extra.param_label", "Reefer"));
        service.onHandleWork(new Intent(app(), VehiclesJobIntentService.class).setAction(B + ".action.query_vehicles"));
        idle();
        long id = results.get(0).getLongExtra(B + ".extra.result_id", -1);
        assertTrue(id > 0);
        ArrayList<Bundle> listed = results.get(1).getParcelableArrayListExtra(B + ".extra.result_vehicles");
        assertEquals(1, listed.size());
        assertEquals("Reefer", listed.get(0).getString(B + ".extra.result_label"));
        assertEquals(id, listed.get(0).getLong(B + ".extra.result_id"));
        assertEquals(truck(), listed.get(0).getParcelable(B + ".extra.result_vehicle"));
    }
}
