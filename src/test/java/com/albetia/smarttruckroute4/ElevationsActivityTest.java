package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The elevation profile of the route, one average altitude per mile, in the chart page. */
@RunWith(RobolectricTestRunner.class)
public class ElevationsActivityTest extends HostTest {

    @Test
    public void chartPageHasOneRowPerMile() throws Exception {
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Carlisle", 40.2015, -77.2003));
        ActivityController<ElevationsActivity> screen = Robolectric.buildActivity(ElevationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ElevationsActivity.class)).create();
        // Robolectric's WebView takes no size from a layout: the size a layout would give it
        screen.get().webView.setRight(480);
        // With left and top at 0, this gives a 480×300 view. The chart widths asserted below come
        // from the 480.
        screen.get().webView.setBottom(300);
        ElevationsActivity activity = screen.start().resume().visible().get();

        File page = new File(activity.getFilesDir(), "elevation_profile.html");
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(activity.webView).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // Each chart row starts "[mile, altitude, ". The mile must count 0, 1, 2 and so on with no
        // gap or repeat.
        Matcher rows = Pattern.compile("\\[(\\d+), (\\d+), ").matcher(html);
        int miles = 0;
        while (rows.find()) {
            assertEquals(miles++, Integer.parseInt(rows.group(1)));
        }
        // Harrisburg to Carlisle is some 18 miles by road.
        assertTrue("rows: " + miles, miles > 10 && miles < 40);

        // the chart fits the view (480 less 15); zoom in doubles its width, zoom out takes it back
        assertTrue(html.contains("width: 465px"));
        activity.findViewById(R.id.elevation_zoom_in).performClick();
        // Zoom in gives 2 × 480 less 15 = 945. The margin is taken after doubling; taking it
        // before would give 930.
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("width: 945px"));
        activity.findViewById(R.id.elevation_zoom_out).performClick();
        // The page file is rewritten on each zoom, so it is read again rather than reusing the
        // earlier html.
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("width: 465px"));
    }
}
