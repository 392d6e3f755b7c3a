/*
 * Sends ReportJobIntentService one request at a time through onHandleWork on a worker and checks
 * the answer it broadcasts under the prefix B. Requests name their action as B + ".action." plus a
 * name and carry parameters as B + ".extra.param_…" extras. Answers use keys such as B +
 * ".extra_report_result", with no dot between the prefix and "extra". The -9 defaults keep a
 * missing result from passing as the success code 0.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Driver reports, the parking survey and spoken reports sent to their hosts. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobIntentServiceTest {
    /**
     * The prefix is written out in full here, so it must be kept in step with the service by hand.
     */
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final List<Intent> results = listen(B);
    private final ReportJobIntentService service = Robolectric.buildService(ReportJobIntentService.class).create().get();

    /**
     * Returns the newest intent that listen(B) has gathered, which is this call's answer when the
     * call produced one. An empty list throws IndexOutOfBoundsException.
     */
    private Intent handle(Intent intent) {
        onWorker(() -> service.onHandleWork(intent));
        return results.get(results.size() - 1);
    }

    private static Intent request(String action) {
        return new Intent(app(), ReportJobIntentService.class).setAction(B + ".action." + action);
    }

    @Test
    public void reportIsSentAndAFailedOneComesBackForResending() {
        // as the info card's report form sends it
        Intent report = request("report").putExtra(B + ".extra.param_position", new LatLon(40.2171, -76.9090))
                .putExtra(B + ".extra.param_pending_report_id", -1L).putExtra(B + ".extra.param_subject_pos", 2)
                .putExtra(B + ".extra.param_subject", "Closed road").putExtra(B + ".extra.param_body", "Bridge closed")
                .putExtra(B + ".extra.param_timestamp", System.currentTimeMillis());
        // The same intent is sent twice. With the host up, the result is 0 and no report bundle is
        // attached.
        Intent sent = handle(report);
        assertEquals(0, sent.getIntExtra(B + ".extra_report_result", -9));
        assertFalse(sent.hasExtra(B + ".extra_report_bundle"));
        // Stopping the server makes the second send fail. The answer then has code 4 and hands the
        // report back as a bundle whose "body" is the text that was sent, so it can be sent again.
        host.server.stop();
        Intent failed = handle(report);
        assertEquals(4, failed.getIntExtra(B + ".extra_report_result", -9));
        assertEquals("Bridge closed", failed.getBundleExtra(B + ".extra_report_bundle").getString("body"));
    }

    @Test
    public void parkingSurveyIsAccepted() {
        // the truck stop as the nearby POI search (NearbyPoiSearch) hands it to the survey
        GeoPlace.Builder stop = new GeoPlace.Builder(0);
        stop.setPosition(40.2255, -77.1500);
        // The builder's id is a string, so the POI number 1001 is converted before it is set.
        stop.id = Long.toString(1001L);
        stop.name = "Cumberland Valley Travel Plaza";
        Intent survey = request("survey_parking_availability").putExtra(B + ".extra.param_geoplace", stop.build())
                .putExtra(B + ".extra.param_question_option_id", "2");
        assertEquals(0, handle(survey).getIntExtra(B + ".extra_survey_parking_availability_result", -9));
    }

    @Test
    public void spokenReportIsTranscribedAndSent() throws Exception {
        // The outcome of a spoken report is broadcast under the speech service's prefix rather
        // than B, so a second listener is needed.
        List<Intent> spoken = listen("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service");
        String name = "incidentReport_" + System.currentTimeMillis() + "_40.2171_-76.909_20.0_90.0.awb";
        File recording = new File(app().getCacheDir(), name);
        Files.write(recording.toPath(), "accident in the right lane".getBytes(StandardCharsets.UTF_8));
        // Only the file name goes in param_body. The file itself was written to the app's cache
        // directory just before.
        Intent upload = request("upload_voice_recording").putExtra(B + ".extra.param_body", name);
        onWorker(() -> service.onHandleWork(upload));
        // This key is the speech prefix with "event_voice_report_error" appended directly, with no
        // separator. A value of 0 here, against the -9 default, means no error was reported.
        assertEquals(0, spoken.get(0).getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error", -9));
        // The recording must be gone from the cache once it has been handled.
        assertFalse(recording.exists());
    }
}
