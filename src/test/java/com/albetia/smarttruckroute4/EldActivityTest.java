/*
 * Checks that two duty-status changes, stored through the trip-stats job service, reach the ELD
 * screen's timeline page. It inserts status 1 three hours ago and status 0 one hour ago, then
 * opens the screen and picks the 24-hour range. It runs that range's query and reads the HTML file
 * the web view loaded.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The duty-status log of the chosen range is drawn as a timeline. */
@RunWith(RobolectricTestRunner.class)
public class EldActivityTest extends HostTest {
    /**
     * Action and extra keys are built from this prefix, so they match only if it is the service's
     * own prefix.
     */
    private static final String TRIPSTATS = "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.";

    private static Intent work(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), TripStatsJobIntentService.class).setAction(TRIPSTATS + "action." + action);
    }

    @Test
    public void lastDayOfStatusesIsDrawn() throws Exception {
        // Taken once so the inserted timestamps and the expected row share one base; 3 * 3600000
        // is 10,800,000 ms.
        long now = System.currentTimeMillis();
        // The action panel's status changes (TripStatsJobIntentService.enqueueInsertEld).
        Jobs.run(TripStatsJobIntentService.class, work("insert_eld").putExtra(TRIPSTATS + "extra.param_lat", 40.2732)
                .putExtra(TRIPSTATS + "extra.param_lon", -76.8867).putExtra(TRIPSTATS + "extra.param_timestamp", now - 3 * 3600000L)
                .putExtra(TRIPSTATS + "extra.param_eld", 1));
        // This later change closes the status-1 span, so its timestamp becomes the row's end date.
        Jobs.run(TripStatsJobIntentService.class, work("insert_eld").putExtra(TRIPSTATS + "extra.param_timestamp", now - 3600000L)
                .putExtra(TRIPSTATS + "extra.param_eld", 0));

        EldActivity activity = Robolectric.buildActivity(EldActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EldActivity.class)).setup().get();
        // Position 1 selects the second range; the next two lines pin it to 24 hours.
        activity.rangeSpinner.setSelection(1);
        assertEquals("Last 24 hours", activity.rangeSpinner.getSelectedItem());
        assertEquals(24, activity.hourOffsets[1]);
        // The query window is the selected range: from now less 86,400,000 ms up to now, so both
        // changes fall inside.
        Jobs.run(TripStatsJobIntentService.class, work("query_eld").putExtra(TRIPSTATS + "extra.param_timestamp_from", now - 24 * 3600000L)
                .putExtra(TRIPSTATS + "extra.param_timestamp", now));

        File page = new File(activity.getFilesDir(), "eld_timeline.html");
        // The page must be loaded from the app's files directory, not only written there.
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(activity.webView).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // The page is the failure message, so a mismatch prints it; the row spans exactly from the
        // first change to the second.
        assertTrue(html, html.contains("['D', '', null, new Date(" + (now - 3 * 3600000L) + "), new Date(" + (now - 3600000L) + ")]"));
    }
}
