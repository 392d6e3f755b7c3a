/*
 * Follows `GpsUtils.openPrecisionHelp` from a bare Activity to the WebActivity it starts, then
 * checks the title, the loaded page and JavaScript setting. It also checks that the WebView stays
 * hidden right after the page loads and is shown only once the main looper clock has moved on by a
 * second.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.map.WebViewFragment;
import app.map.util.GpsUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void gpsHelpPageShowsItsTitleAndUrl() {
        // the GPS status line's precision link opens this page from the screen that shows it
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GpsUtils.openPrecisionHelp(screen);
        // The intent the helper started is taken from the shadow and reused to build the
        // WebActivity, so the test exercises the real extras.
        Intent intent = shadowOf(screen).getNextStartedActivity();

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = ((WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).webView;
        // Runs the page-load client callbacks; the view is still hidden straight after them.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        assertEquals(View.GONE, web.getVisibility());
        // Moving the looper clock on by one second runs the delayed work that reveals the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("GPS Precision", activity.getSupportActionBar().getTitle().toString());
        assertEquals("https://navapp.example/str-info/index.php?page=LowPrecisionSatellites", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
