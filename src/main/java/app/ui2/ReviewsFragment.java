/*
 * Shows the reviews of one place and lets the user write or edit a review, switching one layout
 * between a list mode and an edit mode. onCreate reads the place from the fragment arguments.
 * onCreateView then fills in the name and address, wires the buttons to onClick and, when the
 * place has a poiId, enqueues a reviews query on PoiJobIntentService. poisReceiver listens for
 * that service's broadcast action from onCreate until onDestroyView. showNewReviewForm,
 * showEditForm and showReviewList toggle the panels and the activity title, and submitReview
 * enqueues an upload before returning to the list.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.ServiceResultReceiver;
import app.common.UiHelpers;
import app.location.service.Review;
import app.map.CrashReporter;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class ReviewsFragment extends Fragment implements View.OnClickListener {

    public View listPanel;
    public View headerPanel;
    public RatingBar summaryRating;
    public TextView countText;
    public Button submitButton;

    public View editPanel;
    public RatingBar ratingInput;
    public EditText commentInput;
    /**
     * -1 stands for no limit; only a value found in a LengthFilter causes an InputWatcher to be
     * attached to the comment field.
     */
    public int maxCommentLength;

    public TextView emptyText;
    /**
     * The activity title captured in onViewCreated; showReviewList restores it after a form has
     * replaced it.
     */
    public String savedTitle;
    public GeoPlace place;

    public final ArrayList reviews;
    public final ReviewAdapter reviewAdapter;

    /**
     * Position in reviews of the review to edit, or null for none; it decides between the new and
     * edit forms and sets the submit button's wording.
     */
    public Integer selectedIndex;
    public final ServiceResultReceiver poisReceiver;

    public ReviewsFragment() {

        super();
        this.reviews = new ArrayList();
        this.reviewAdapter = new ReviewAdapter(this);
        this.maxCommentLength = -1;
        this.poisReceiver = new ServiceResultReceiver(this, 11);
    }

    /**
     * Hides the list, header and submit button, clears the rating and comment, and shows the edit
     * panel. invalidateOptionsMenu then makes the activity rebuild its options menu after the
     * title change.
     */
    public final void showNewReviewForm() {

        this.listPanel.setVisibility(View.GONE);
        this.headerPanel.setVisibility(View.GONE);
        this.submitButton.setVisibility(View.GONE);

        this.commentInput.setText(null);
        this.ratingInput.setRating(0.0F);
        this.editPanel.setVisibility(View.VISIBLE);

        Activity a = this.getActivity();
        if (!GpsUtils.isActivityGone(a)) {
            a.setTitle("New review");
            a.invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {

        int vid = v.getId();
        // Two of these ids open a form: the edit form when selectedIndex points into reviews,
        // otherwise a new one. An index past the end of the list throws IndexOutOfBoundsException,
        // which is caught and falls back to the new form.
        if (2131428506 == vid || 2131428488 == vid) {
            Integer index = this.selectedIndex;
            if (index == null) {
                this.showNewReviewForm();
            }else {
                try {
                    this.showEditForm((Review)reviews.get(index));
                }catch (IndexOutOfBoundsException e) {
                    this.showNewReviewForm();
                }
            }

        }else if (2131428489 == vid) {
            this.showReviewList();
        }else if (2131428504 == vid) {
            this.submitReview();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Without arguments place stays null, and onCreateView and submitReview skip every step
        // that needs it.
        if (bundle != null) {
            this.place = (GeoPlace) GpsUtils.getParcelableFromBundle(bundle,"com.albetia.smarttruckroute4.au.ReviewsFragment.extra.geoplace", GeoPlace.class);
        }
        Context c = this.getContext();
        // The registration made here is removed in onDestroyView.
        if (c != null) {
            IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(c).registerReceiver(this.poisReceiver, filter);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context c;
        View root;

        try{
            root=inflater.inflate(2131624066, container, false);
        }catch (Exception e) {
            c=inflater.getContext();

            CrashReporter rpts = new CrashReporter(c);
            rpts.collectDeviceInfo();
            rpts.uncaughtException(Thread.currentThread(), e);
            throw e;
        }
        c = root.getContext();

        int margin = c.getResources().getDimensionPixelOffset(2131166048);
        RecyclerView view = (RecyclerView)root.findViewById(R.id.recycler_review);
        // Orientation 1 is vertical, and the layout is not reversed.
        view.setLayoutManager(new LinearLayoutManager(c, 1, false));

        OffsetDecoration decoration = new OffsetDecoration(margin, margin, 3);
        view.addItemDecoration(decoration);
        view.setAdapter(this.reviewAdapter);

        if(this.place != null) {
            ((TextView)root.findViewById(2131428499)).setText(this.place.name);
            ((TextView)root.findViewById(2131428485)).setText(this.place.formatAddress(false));

            // The reviews query runs only for a place with a non-empty poiId; submitReview uses
            // the same service and job id for uploads.
            if (!TextUtils.isEmpty(this.place.poiId)) {
                String poiId = this.place.poiId;
                Object mutex = PoiJobIntentService.cacheLock;
                Context applicationContext = c.getApplicationContext();
                Intent intent = UiHelpers.createIntent(applicationContext, PoiJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_reviews_on_server");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle", GpsUtils.createBundle(poiId,"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_poiid"));

                JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
            }
        }

        this.listPanel = root.findViewById(2131428487);

        View v_reviewHeader = root.findViewById(R.id.reviews_header);
        v_reviewHeader.setOnClickListener(this);

        this.summaryRating = (RatingBar)root.findViewById(2131428486);
        this.countText = (TextView)root.findViewById(R.id.textview_reviewscount);
        this.submitButton = (Button)root.findViewById(R.id.button_reviews_submit);

        this.submitButton.setOnClickListener(this);

        this.headerPanel = root.findViewById(R.id.panel_reviews_header);
        this.editPanel = root.findViewById(R.id.panel_reviews_edit);
        this.ratingInput = (RatingBar)root.findViewById(R.id.ratingbar_review);
        this.emptyText = (TextView)root.findViewById(2131428490);
        this.commentInput = (EditText)root.findViewById(R.id.edittext_review_comment);

        // take the comment length limit from the layout's LengthFilter, if any
        InputFilter[] filters = this.commentInput.getFilters();
        InputFilter.LengthFilter lengthFilter;
        // The first LengthFilter found wins; if the field has none, the limit stays -1.
        for (int index = 0; index < filters.length; ++index) {
            InputFilter filter = filters[index];
            if (filter instanceof InputFilter.LengthFilter) {
                lengthFilter = (InputFilter.LengthFilter)filter;
                this.maxCommentLength = lengthFilter.getMax();
                break;
            }
        }
        if (this.maxCommentLength != -1) {
            this.commentInput.addTextChangedListener(new InputWatcher(this,1));
        }

        View reviewFinishBtn = root.findViewById(R.id.button_reviews_close);
        reviewFinishBtn.setOnClickListener(this);

        View sumbitBtn1 = root.findViewById(R.id.button_reviews_submit2);
        sumbitBtn1.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        Context c = this.getContext();
        if (c != null) {
            LocalBroadcastManager.getInstance(c).unregisterReceiver(this.poisReceiver);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Activity a = this.getActivity();

        // The title is saved only while the activity is alive.
        if(!GpsUtils.isActivityGone(a)) {this.savedTitle = String.valueOf(a.getTitle());}

        // The menu provider is bound to the view lifecycle and is active only while the view is at
        // least RESUMED, so it goes away with the view.
        ActivityMenuProvider menuProvider = new ActivityMenuProvider(this, 4);
        this.requireActivity().addMenuProvider(menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Returns from either form to list mode. It clears the inputs, words the submit button from
     * selectedIndex, restores savedTitle and hides the keyboard if the comment field exists.
     */
    public final void showReviewList() {

        this.editPanel.setVisibility(View.GONE);
        this.commentInput.setText(null);
        this.ratingInput.setRating(0.0F);
        if (this.selectedIndex == null) {this.submitButton.setText("Write a review");} else {this.submitButton.setText("Edit your review");}

        this.submitButton.setVisibility(View.VISIBLE);
        this.headerPanel.setVisibility(View.VISIBLE);
        this.listPanel.setVisibility(View.VISIBLE);
        Activity a = this.getActivity();

        if (!GpsUtils.isActivityGone(a)) {

            a.setTitle(this.savedTitle);
            a.invalidateOptionsMenu();
            EditText editText = this.commentInput;
            if (editText != null) {GpsUtils.hideKeyboard(a, editText);}

        }
    }

    /**
     * Fills the edit panel from an existing review and hides the list, header and submit button,
     * the same way the new review form does.
     */
    public final void showEditForm(Review review) {

        listPanel.setVisibility(View.GONE);
        headerPanel.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        commentInput.setText("");
        commentInput.append(review.comment);
        ratingInput.setRating(review.rating);
        editPanel.setVisibility(View.VISIBLE);

        Activity a = this.getActivity();
        if (!GpsUtils.isActivityGone(a)) {
            a.setTitle("Edit review");
            a.invalidateOptionsMenu();
        }
    }

    /**
     * A blank comment or a zero rating shows a toast and keeps the form open. Otherwise the method
     * enqueues an upload job and sets an OK result that carries the poiId. Without a place or a
     * poiId nothing is sent, but the list is still shown as long as the activity is alive.
     */
    public final void submitReview() {

        FragmentActivity a = this.getActivity();
        if (!GpsUtils.isActivityGone(a)) {

            if (this.place != null && !TextUtils.isEmpty(this.place.poiId)) {

                String comment = this.commentInput.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    Toast.makeText(a, "Reviews can not be blank", 0).show();
                    return;
                }

                // The rating is truncated to an int, so 0.5 stars becomes 0 and is rejected, while
                // 3.5 stars sends 3.
                int rating = (int)this.ratingInput.getRating();
                if (rating == 0) {
                    Toast.makeText(a, "Please rate between 1 to 5 stars", 0).show();
                    return;
                }

                String poiId = this.place.poiId;

                Object mutex = PoiJobIntentService.cacheLock;
                Context applicationContext = a.getApplicationContext();
                Intent intent = UiHelpers.createIntent(applicationContext, PoiJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.upload_poi_comment");
                // Keys and values are passed in matching order: poiId, comment, rating.
                Bundle params = GpsUtils.createBundleFromPairs(new String[]{"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_poiid", "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_comment", "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_rating"}, poiId, comment, rating);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle", params);
                JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
                // -1 is RESULT_OK; it is set right after enqueuing, without waiting for the upload
                // job to run.
                a.setResult(-1, (new Intent()).putExtra("com.albetia.smarttruckroute4.au.ReviewsFragment.extra.poi_id", this.place.poiId));

            }
            this.showReviewList();
        }
    }

}
