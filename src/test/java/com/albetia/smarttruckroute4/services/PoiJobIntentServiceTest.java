/*
 * Exercises PoiJobIntentService by calling onHandleWork directly through onWorker. Each request's
 * action is the broadcast prefix B plus ".action." and a name, and its parameters travel in one
 * Bundle under B + ".extra.bundle". Answers are read from the intents that listen(B) gathers, in
 * arrival order, so tests either index them by position or scan all of them. Work started through
 * the service's static start methods is not handled by those calls in these tests. Instead, the
 * tests fetch each intent with enqueued and pass it to handle themselves, in the order shown.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.common.UiHelpers;
import app.location.service.Review;
import app.map.MapPoint;
import app.map.util.GpsUtils;
import app.route.PoiContract;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** POI categories and reviews: the POI service against the POI hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class PoiJobIntentServiceTest {
    /**
     * Every action, extra and answer key below is built from this one prefix, so a change to
     * BROADCAST_POI_RESULT carries through the whole test.
     */
    static final String B = PoiJobIntentService.BROADCAST_POI_RESULT;

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Field initialisers run in declaration order each time JUnit builds the test instance, which
     * it does once per test method. So each test starts with an empty answer list and a newly
     * created service.
     */
    private final List<Intent> results = listen(B);
    private final PoiJobIntentService service = Robolectric.buildService(PoiJobIntentService.class).create().get();

    /**
     * All service work in these tests goes through this one path, so every action in a test is
     * handled by the same service instance.
     */
    private void handle(Intent intent) {
        onWorker(() -> service.onHandleWork(intent));
    }

    private void handle(String action, Bundle bundle) {
        // For example, "query_categories" with a null bundle gives the action B +
        // ".action.query_categories" and no extras at all.
        Intent intent = UiHelpers.createIntent(app(), PoiJobIntentService.class, B + ".action." + action);
        handle(bundle == null ? intent : intent.putExtra(B + ".extra.bundle", bundle));
    }

    @Test
    public void categoriesAreDownloadedIntoThePoiDatabase() {
        handle("query_categories", null);
        try (Cursor c = app().getContentResolver().query(
                PoiContract.CONTENT_URI.buildUpon().appendPath("poiid").appendPath("1001").build(), null, null, null, null)) {
            // moveToFirst is false on an empty cursor, so this fails if the category download
            // stored no row for POI 1001. The row's _data23 column must then hold 9522.
            assertTrue(c.moveToFirst());
            assertEquals(9522, c.getInt(c.getColumnIndexOrThrow("_data23")));
        }
        // The service may send several progress answers. OR-ing over all of them passes as soon as
        // any one reports 100, and an answer without the extra counts as 0.
        boolean done = false;
        for (Intent result : results) {
            done |= result.getIntExtra(B + ".extra.result_category_update_progress", 0) == 100;
        }
        assertTrue(done);
    }

    @Test
    public void mapLayerShowsThePoisInViewAndTheirDetailsComeFromTheServer() {
        handle("query_categories", null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        // The bounds span latitude 40.0 to 40.5 and longitude -77.5 to -76.5. The 20.0 and true
        // arguments are passed as they stand.
        PoiJobIntentService.startQueryInBounds(activity, new LatLonBounds(new LatLon(40.0, -77.5), new LatLon(40.5, -76.5)), 20.0, true);
        // The two enqueued intents are handled in this order, the stop before the bounds query, as
        // the same pattern is repeated for query_poi below.
        handle(enqueued(B + ".action.stop_running_intents"));
        handle(enqueued(B + ".action.query_in_bounds"));
        boolean shown = false;
        // getPoiResults is static, so the points checked come from the service class rather than
        // from an answer intent.
        for (MapPoint point : PoiJobIntentService.getPoiResults()) {
            shown |= point.id == 1001L;
        }
        assertTrue(shown);

        PoiJobIntentService.startQueryPoi(app(), 1001L, false);
        handle(enqueued(B + ".action.stop_running_intents"));
        handle(enqueued(B + ".action.query_poi"));
        // The place is read from the last answer, the one query_poi produced after all earlier
        // answers in this test.
        GeoPlace place = results.get(results.size() - 1).getParcelableExtra(B + ".extra.result_geoplace");
        assertEquals("Cumberland Valley Travel Plaza", place.name);
        assertEquals("Carlisle", place.city);
        assertEquals("717-555-0142", place.phone);
    }

    @Test
    public void placeDetailsStayBehindThePlaceLevelSubscription() {
        // Keys and values pair up by position: the place id string goes with param_place_id and
        // 11L with param_request_code.
        Bundle ask = GpsUtils.createBundleFromPairs(new String[]{B + ".extra.param_place_id",
                B + ".extra.param_request_code"}, "ChIJstandin-harrisburg", 11L);
        handle("get_place_by_id", ask);
        // An answer still comes back, but it carries no result_place extra. Only that first answer
        // is checked.
        assertFalse(results.get(0).hasExtra(B + ".extra.result_place"));
    }

    @Test
    public void postedReviewComesBackWithTheReviews() {
        handle("upload_poi_comment", GpsUtils.createBundleFromPairs(new String[]{B + ".extra.param_poiid",
                B + ".extra.param_comment", B + ".extra.param_rating"}, "1001", "Clean showers", 4));
        // Answers arrive in order: first the upload status (200 expected; 0 if the extra is
        // missing), then the reviews for the same POI.
        assertEquals(200, results.get(0).getIntExtra(B + ".extra.result_review_status", 0));
        Intent reviews = results.get(1);
        assertEquals("1001", reviews.getStringExtra(B + ".extra.result_review_poiid"));
        // The reviews are not in the intent itself. The intent carries a hash key, and remove
        // takes the matching list out of reviewCache by that key.
        List<Review> list = PoiJobIntentService.reviewCache.remove(reviews.getLongExtra(B + ".extra.result_review_hashkey", 0));
        boolean own = false;
        // The test passes only if some review is marked as the owner's and matches both the posted
        // text and the rating of 4.
        for (Review r : list) {
            own |= r.isOwner && "Clean showers".equals(r.comment) && r.rating == 4;
        }
        assertTrue(own);
    }
}
