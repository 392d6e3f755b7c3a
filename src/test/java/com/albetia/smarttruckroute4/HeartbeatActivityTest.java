package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An external app asks for the heartbeat and gets the state bundle back at once. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatActivityTest extends HostTest {

    /**
     * The screen is only created. It must finish during create with RESULT_OK and the state under
     * extra "data".
     */
    private static Bundle heartbeat() {
        HeartbeatActivity activity = Robolectric.buildActivity(HeartbeatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HeartbeatActivity.class)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("data");
    }

    @Test
    public void stateFollowsTheAppsScreensAndNavigation() {
        // As the map screen leaves it when navigation ends (the flag is process-wide).
        Application.setNavigating(false);
        Bundle idle = heartbeat();
        // Matches the service's static flag as it stands in this process, whatever its value.
        assertEquals(LocationUpdateService.isRunning, idle.getBoolean("IsRunning"));
        // No screen of the app has been brought up yet, so the app counts as in the background.
        assertTrue(idle.getBoolean("IsInBackground"));
        assertFalse(idle.getBoolean("IsNavigating"));

        // A screen of the app in front, and navigation on (as the map screen sets it).
        Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        Application.setNavigating(true);
        Bundle navigating = heartbeat();
        assertFalse(navigating.getBoolean("IsInBackground"));
        assertTrue(navigating.getBoolean("IsNavigating"));
    }
}
