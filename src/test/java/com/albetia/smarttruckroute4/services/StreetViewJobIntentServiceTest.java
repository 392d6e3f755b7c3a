package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** The Street View preview of a place, looked up once and then served from the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class StreetViewJobIntentServiceTest {
    static final String B = StreetViewJobIntentService.INTENT_BROADCAST;

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void previewIsFetchedThenServedFromTheCache() {
        List<Intent> results = listen(B);
        StreetViewJobIntentService service = Robolectric.buildService(StreetViewJobIntentService.class).create().get();
        for (int i = 0; i < 2; i++) {
            StreetViewJobIntentService.enqueuePreview(app(), place(40.2732, -76.8867), 160, 90, false, true);
            Intent intent = enqueued(B + ".action.query_streetview");
            onWorker(() -> service.onHandleWork(intent));
        }
        Intent first = results.get(0);
        assertEquals("OK", first.getStringExtra(B + ".extra.result_meta_status"));
        assertFalse(first.getBooleanExtra(B + ".extra.result_from_cache", true));
        assertNotNull(StreetViewJobIntentService.loadPreviewBitmap(app(), first.getStringExtra(B + ".extra.result_file_id")));
        assertTrue(results.get(1).getBooleanExtra(B + ".extra.result_from_cache", false));
        assertEquals(first.getStringExtra(B + ".extra.result_meta_pano_id"), results.get(1).getStringExtra(B + ".extra.result_meta_pano_id"));
    }
}
