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

/** J18: the elevation profile of the route, one average altitude per mile, in the chart page. */
@RunWith(RobolectricTestRunner.class)
public class ElevationsActivityTest extends HostTest {

    @Test
    public void chartPageHasOneRowPerMile() throws Exception {
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Carlisle", 40.2015, -77.2003));
        ElevationsActivity activity = Robolectric.buildActivity(ElevationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ElevationsActivity.class)).setup().visible().get();
        activity.webView.measure(0, 0);
        activity.webView.layout(0, 0, 480, 300);
        activity.webView.getViewTreeObserver().dispatchOnGlobalLayout();

        File page = new File(activity.getFilesDir(), "elevation_profile.html");
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(activity.webView).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        Matcher rows = Pattern.compile("\\[(\\d+), (\\d+), ").matcher(html);
        int miles = 0;
        while (rows.find()) {
            assertEquals(miles++, Integer.parseInt(rows.group(1)));
        }
        // Harrisburg to Carlisle is some 18 miles by road.
        assertTrue("rows: " + miles, miles > 10 && miles < 40);
    }
}
