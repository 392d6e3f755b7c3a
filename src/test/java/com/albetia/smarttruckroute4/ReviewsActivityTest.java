/*
 * Opens the reviews screen for a truck stop with POI id "1001", queries its reviews from the
 * server and notes how many there are, and expects the button to read "Write a review". It then
 * opens the form, sets a rating and a comment, submits it, and runs the upload and another query.
 * It expects one more review, the button text "Edit your review", and the new count in the count
 * text.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import app.ui2.ReviewsFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A truck stop's reviews; the user's own review is posted and comes back as theirs. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest extends HostTest {
    /**
     * Prefix of the POI service's action and extra names.
     */
    private static final String POIS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.";

    /**
     * Hands the POI service an intent whose action is the prefix plus "action." plus the given
     * name, with the params bundle as its single extra.
     */
    private static void runPoiJob(String action, Bundle params) {
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class)
                .setAction(POIS + "action." + action).putExtra(POIS + "extra.bundle", params));
    }

    @Test
    public void postedReviewIsListedAsTheUsersOwn() {
        GeoPlace.Builder stop = new GeoPlace.Builder();
        stop.label = "Cumberland Valley Travel Plaza";
        stop.poiId = "1001";
        stop.latLon = new LatLon(40.2255, -77.1500);
        // The stop reaches the activity as a GeoPlace extra under the ReviewsActivity key.
        ReviewsActivity activity = Robolectric.buildActivity(ReviewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.ReviewsActivity.extra.geoplace", stop.build())).setup().get();
        ReviewsFragment reviews = activity.reviewsFragment;
        Bundle query = new Bundle();
        query.putString(POIS + "extra.param_poiid", "1001");
        runPoiJob("query_poi_reviews_on_server", query);
        // The count taken before posting is the baseline, so the test works with any number of
        // existing reviews.
        int before = reviews.reviews.size();
        assertEquals("Write a review", reviews.submitButton.getText().toString());

        // The first click opens the form, and the second submit button sends it.
        reviews.submitButton.performClick();
        reviews.ratingInput.setRating(4f);
        reviews.commentInput.setText("Clean showers, fast fuel lanes");
        activity.findViewById(R.id.button_reviews_submit2).performClick();
        // The upload bundle repeats the form's values; the rating goes in as the int 4, while the
        // rating bar was given the float 4f.
        Bundle upload = new Bundle();
        upload.putString(POIS + "extra.param_poiid", "1001");
        upload.putString(POIS + "extra.param_comment", "Clean showers, fast fuel lanes");
        upload.putInt(POIS + "extra.param_rating", 4);
        runPoiJob("upload_poi_comment", upload);
        // A second query refreshes the list so it includes the uploaded review.
        runPoiJob("query_poi_reviews_on_server", query);

        assertEquals(before + 1, reviews.reviews.size());
        assertEquals("Edit your review", reviews.submitButton.getText().toString());
        // The check uses contains, so the count only has to appear somewhere in the text.
        assertTrue(reviews.countText.getText().toString().contains(Integer.toString(before + 1)));
    }
}
