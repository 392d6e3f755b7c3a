/*
 * Runs a search screen that returns a chosen place to the activity that started it as an OK
 * result. Typed text, a speech result, a favorite, the current GPS fix or a saved search list can
 * fill the screen, and the activity-result launchers, the suggestion adapter and a local broadcast
 * receiver carry those inputs back into it. A place with a numeric POI id is not returned at once:
 * a POI query is started, and returnPlaceWithAmenities later packs the place, its amenities and
 * two ints into the result and finishes. The search text and the listed places go into the saved
 * state and are put back in onCreate. onCreateOptionsMenu must run before the menu items and the
 * text watcher are used.
 */
package com.albetia.smarttruckroute4;


import androidx.appcompat.app.AlertDialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.BaseActivity;

import app.preference.dialog.ListDialog;
import app.preference.dialog.SingleViewDialogWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;


import app.ui2.SearchResultCallback;
import app.ui2.SearchDialogClickListener;
import app.ui2.GeocoderResultReceiver;
import app.ui2.GeocodeSearchTask;
import app.ui2.SurveyEventListener;
import app.ui2.RouteEventListener;
import app.ui2.PlaceListAdapter2;
import app.ui2.ActivityTextWatcher;
import app.ui2.WarnVoiceDismissListener;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Acts as the click listener for the favorites and "Your location" buttons and as a survey and
 * route event listener, on top of the shared base activity.
 */
public class SearchActivity extends BaseActivity
        implements View.OnClickListener,
        SurveyEventListener,
        RouteEventListener {
    /**
     * Case-insensitive matchers for spoken or typed commands, public so other classes can test
     * input against them; all but NEARBY_PATTERN are anchored to the whole string.
     */
    public static final Pattern
            LOCATION_PATTERN, NEARBY_PATTERN,
            TRUCK_STOP_PATTERN, TRUCK_PARKING_PATTERN, SAFE_HAVEN_PATTERN, REST_AREA_PATTERN,
            GAS_STATION_PATTERN, WEIGH_STATION_PATTERN, BORDER_PATROL_PATTERN, BRAKE_STOP_PATTERN,
            INSPECTION_STOP_PATTERN, CAT_SCALE_PATTERN, AGRICULTURAL_PATTERN, TRUCK_SCALE_PATTERN,
            RETAIL_OUTLET_PATTERN, WALMART_PATTERN,
            PILOT_PATTERN, FLYING_J_PATTERN, LOVES_PATTERN, AMBEST_PATTERN,
            TRAVEL_CENTER_PATTERN, PETROL_PATTERN, ROAD_RANGER_PATTERN
            ;

    static {
        Pattern.compile("^(\\d+(?:-\\d+)?)(?:\\s+.*)?$");
        // Matches the whole input "where am i", "my location", "find my location", "whats my
        // location", "what's my location" or "what is my location".
        LOCATION_PATTERN = Pattern.compile("^((where\\s+am\\s+i)|(((find\\s+)|(what'?s\\s+)|(what\\s+is\\s+))?my\\s+location))$", Pattern.CASE_INSENSITIVE);
        // Captures everything after "nearby" and the whitespace after it in group 1, so "Nearby
        // truck stops" gives "truck stops", which can then be tested against the category patterns
        // below.
        NEARBY_PATTERN = Pattern.compile("^nearby\\s+(.+)$", Pattern.CASE_INSENSITIVE);
        // The space and the trailing "s" are optional, so "truck stop", "truckstop" and "Truck
        // Stops" all match.
        TRUCK_STOP_PATTERN = Pattern.compile("^truck\\s*stops?$", Pattern.CASE_INSENSITIVE);
        TRUCK_PARKING_PATTERN = Pattern.compile("^truck\\s*parkings?$", Pattern.CASE_INSENSITIVE);
        // The word "truck" is optional, so both "safe haven truck parking" and the
        // "Nearby safe haven parking" form listed in the voice help match.
        SAFE_HAVEN_PATTERN = Pattern.compile("^safe\\s*haven(?:\\s*truck)?\\s*parkings?$", Pattern.CASE_INSENSITIVE);
        REST_AREA_PATTERN = Pattern.compile("^rest\\s*areas?$", Pattern.CASE_INSENSITIVE);
        GAS_STATION_PATTERN = Pattern.compile("^gas\\s*stations?$", Pattern.CASE_INSENSITIVE);
        WEIGH_STATION_PATTERN = Pattern.compile("^weigh\\s*stations?$", Pattern.CASE_INSENSITIVE);
        BORDER_PATROL_PATTERN = Pattern.compile("^border\\s*patrol\\s*stations?$", Pattern.CASE_INSENSITIVE);
        BRAKE_STOP_PATTERN = Pattern.compile("^mandatory\\s*brake\\s*stops?$", Pattern.CASE_INSENSITIVE);
        INSPECTION_STOP_PATTERN = Pattern.compile("^truck\\s*inspections\\s*stops?$", Pattern.CASE_INSENSITIVE);
        CAT_SCALE_PATTERN = Pattern.compile("^cat\\s*scales?$", Pattern.CASE_INSENSITIVE);
        AGRICULTURAL_PATTERN = Pattern.compile("^agricultural\\s*stations?$", Pattern.CASE_INSENSITIVE);
        TRUCK_SCALE_PATTERN = Pattern.compile("^truck\\s*scales?$", Pattern.CASE_INSENSITIVE);
        RETAIL_OUTLET_PATTERN = Pattern.compile("^retail\\s*outlets?$", Pattern.CASE_INSENSITIVE);
        WALMART_PATTERN = Pattern.compile("^walmarts?$", Pattern.CASE_INSENSITIVE);

        // Matches "pilot", "pilot's" or "pilots", optionally followed by "truck stop(s)" or
        // "travel center(s)", for example "pilots travel centers".
        PILOT_PATTERN = Pattern.compile("^pilot(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        FLYING_J_PATTERN = Pattern.compile("^flying\\s+j(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*plazas?))?$", Pattern.CASE_INSENSITIVE);
        // The apostrophe is optional but the "s" is not, so "loves" and "love's travel stops"
        // match while "love" does not.
        LOVES_PATTERN = Pattern.compile("^love'?s(?:\\s+(?:truck|travel)\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
        AMBEST_PATTERN = Pattern.compile("^am\\s*best(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        // Accepts "travel center" or "travel centers", optionally followed by "of america", or
        // "ta" / "t a" / "ta's" / "tas"; the singular "travel center" listed in the voice help
        // satisfies the first branch.
        TRAVEL_CENTER_PATTERN = Pattern.compile("^(?:travel\\s*centers?(?:\\s+of\\s+america)?|t\\s*a(?:'s|s)?)(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
        // "petrol?" makes the final "l" optional, so "petro", "petrol", "petros" and "petro
        // stopping center" all match.
        PETROL_PATTERN = Pattern.compile("^petrol?(?:'s|s)?(?:\\s+(?:truck\\s*stops?|stopping\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        // Matches "road ranger", "roadranger" or "road ranger's", optionally followed by "truck
        // stop(s)".
        ROAD_RANGER_PATTERN = Pattern.compile("^road\\s*ranger(?:'s|s)?(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Launches speech recognition; the result goes to a SearchResultCallback built with selector
     * 2.
     */
    public final ActivityResultLauncher speechLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new SearchResultCallback(this, 2));
    /**
     * Opens FavoritesActivity from the favorites button; the result goes to a SearchResultCallback
     * built with selector 3.
     */
    public final ActivityResultLauncher favoritesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new SearchResultCallback(this, 3));
    /**
     * Main-thread handler; onDestroy removes pendingRunnable from it so that no queued search runs
     * after the activity is gone.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Attached to searchInput only in onCreateOptionsMenu and detached in onDestroy.
     */
    public final ActivityTextWatcher textWatcher = new ActivityTextWatcher(this, 2);
    /**
     * Registered in onCreate for the geocoder and POI service broadcasts, and unregistered in
     * onDestroy.
     */
    public final GeocoderResultReceiver serviceReceiver = new GeocoderResultReceiver(this);
    public MenuItem voiceItem, clearHistoryItem;
    public boolean speechAvailable;
    public LatLngBounds searchBounds;
    public GeoPlace lastPlace;
    /**
     * Reset to -1 in onDestroy.
     */
    public long pendingRequestId;
    /**
     * Kept so that onDestroy can cancel it on the handler and drop the reference.
     */
    public GeocodeSearchTask pendingRunnable;
    public EditText searchInput;
    public ProgressBar progressBar;
    public SearchHistoryFragment historyFragment;
    public View resultsContainer, emptyView;
    public RecyclerView recyclerView;
    public PlaceListAdapter2 suggestionAdapter;
    public String hintText;
    /**
     * Read from the launching intent on every creation; it is passed to the POI query in
     * handlePlaceSelected and switches the input hint in onCreate.
     */
    public boolean fromRoute;
    /**
     * Passed to GpsUtils.offsetLatLng in onCreate as the offset for both corners of searchBounds.
     */
    public static final float
            BOUNDS_RADIUS = Double.valueOf(2.1565156E06).floatValue();

    /**
     * Static helper that shows the progress bar while loading and hides the voice menu item, then
     * reverses both; voiceItem is only set once onCreateOptionsMenu has run.
     */
    public static void setSearchProgress(SearchActivity act, boolean loading) {
        act.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        act.voiceItem.setVisible(!loading);
    }

    /**
     * Handles only OK results that carry data; anything else, including a cancelled recognizer, is
     * ignored.
     */
    public final void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // Speech branch: the recognizer's results are ordered best first, so only the first
            // string is used.
            if (requestCode == 4097) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    // Clearing the field and then appending replaces the whole input; the attached
                    // text watcher sees both changes. Empty or missing results leave the input
                    // untouched.
                    String match_result = results.get(0);
                    if (!TextUtils.isEmpty(match_result)) {
                        searchInput.setText(null);
                        searchInput.append(match_result);
                    }
                }
            }
            else if (requestCode == 4098 && data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                Bundle bundle = data.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                if (bundle != null) {
                    GeoPlace place = GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                    if (place != null) {
                        PlaceRecord favorite = GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", PlaceRecord.class);
                        // The favorite may be null here; handlePlaceSelected accepts that.
                        handlePlaceSelected(place, favorite);
                    }
                }
            }
        }
    }

    /**
     * A place without a POI id is returned and the activity finishes at once. A place with one
     * starts a POI query and the activity stays open for the result of that query.
     */
    public final void handlePlaceSelected(@NonNull GeoPlace place, @Nullable final PlaceRecord favorite) {
        final String osm_id = place.poiId;
        // An empty or null poiId counts as "not a POI".
        if (TextUtils.isEmpty(osm_id)) {
            returnPlace(place, favorite);
            finish();
        }
        else {
            // POI places are looked up by the POI service before a result is returned
            try {
                Objects.requireNonNull(osm_id);
                // The id must parse as an int, so "12345" queries POI 12345, while a non-numeric
                // id such as "abc" throws, is caught, and nothing is returned.
                PoiJobIntentService
                        .startQueryPoi(this, Integer.parseInt(osm_id), fromRoute);
            }
            catch (NumberFormatException | NullPointerException ignore) {
            }
        }
    }

    /**
     * Final step of the POI path: it writes the place, its amenities (which may be null), the POI
     * type and a resource id into the result and finishes.
     */
    public final void returnPlaceWithAmenities(@NonNull GeoPlace place, @Nullable PoiAmenities amenities, int poi_type, int resid_result) {
        // Each returned place is also queued for the search history; the favorite argument is
        // always null here.
        GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
        Intent home_intent = new Intent();
        // Both values go into one nested bundle under the same outer key that returnPlace uses, so
        // the caller reads the GeoPlace from one place on either path.
        Bundle bundle = GpsUtils.createBundleFromPairs(
                new String[] {
                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"
                },
                place, amenities);
        home_intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", bundle);
        // The POI type and resource id are top-level extras, outside the nested bundle.
        home_intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", poi_type);
        home_intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT", resid_result);
        setResult(RESULT_OK, home_intent);
        finish();
    }

    /**
     * Sets the OK result but does not finish; handlePlaceSelected calls finish itself afterwards.
     */
    public final void returnPlace(@NonNull GeoPlace place, @Nullable PlaceRecord favorite) {
        // A numeric POI id sends the place to the POI query instead (always with false for the
        // route flag) and returns before any result is set; a non-numeric id falls through and the
        // place is returned as a plain place.
        if (!TextUtils.isEmpty(place.poiId)) {
            try {
                String osm_id = place.poiId;
                Objects.requireNonNull(osm_id);
                PoiJobIntentService
                        .startQueryPoi(this, Integer.parseInt(osm_id), false);
                return;
            }
            catch (NumberFormatException | NullPointerException ignore) {
            }
        }
        // Only plain places reach this point, and each one is recorded in the history before it is
        // returned.
        GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
        Intent home_intent = new Intent();
        // The favorite is packed next to the GeoPlace under the keys that handleActivityResult
        // reads back.
        Bundle bundle = GpsUtils.createBundleFromPairs(
                new String[] {
                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT"
                },
                place, favorite);
        home_intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", bundle);
        setResult(RESULT_OK, home_intent);
    }

    /**
     * Lists the spoken commands, each as an italic quoted phrase, in a dialog with only an OK
     * button. Each phrase here is meant to match NEARBY_PATTERN plus one of the category patterns,
     * so the two lists should be changed together.
     */
    public final void showVoiceSearchHelp() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Available Voice Searches");
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        // The ListDialog wraps the built AlertDialog; its header view is hidden because the
        // builder title already names the list.
        final ListDialog listDialog = new ListDialog(alertBuilder.create());
        listDialog.headerView.setVisibility(View.GONE);
        StyleSpan italicStyle = new StyleSpan(Typeface.ITALIC);
        ArrayList<CharSequence> charSequences = new ArrayList<>();
        charSequences.add(GpsUtils.highlightWhole("\"Nearby truck stop\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby truck parking\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby safe haven parking\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby rest area\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby gas station\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby weigh station\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby border patrol station\"", italicStyle));

        charSequences.add(GpsUtils.highlightWhole("\"Nearby cat scale\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby truck scale\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby agricultural station\"", italicStyle));

        charSequences.add(GpsUtils.highlightWhole("\"Nearby retail outlet\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby walmart\"", italicStyle));

        charSequences.add(GpsUtils.highlightWhole("\"Nearby pilot\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby flying j\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby loves\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby ambest\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby travel center\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby petrol\"", italicStyle));
        charSequences.add(GpsUtils.highlightWhole("\"Nearby road ranger\"", italicStyle));

        // Items must be set before the dialog is shown through the wrapper.
        listDialog.setItems(charSequences);
        listDialog.builder.show();
    }

    /**
     * Exactly one of the results area and the empty view is visible: results while any text is
     * typed, the empty view when the field is empty.
     */
    public final void updateResultsVisibility() {
        if (searchInput.length() > 0) {
            emptyView.setVisibility(View.GONE);
            resultsContainer.setVisibility(View.VISIBLE);
        }
        else {
            resultsContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The voice item has two roles. It is a microphone when speech recognition exists and the
     * field is empty, and a backspace-style clear button otherwise. onOptionsItemSelected tests
     * the same condition, so the icon always matches the action. Clear history is offered only in
     * the microphone state.
     */
    public final void updateMenuItems() {
        if (speechAvailable && searchInput.length() <= 0) {
            voiceItem.setIcon(R.drawable.mic_24px);
            voiceItem.setTitle(R.string.blind_voice_search);
            clearHistoryItem.setVisible(true);
        }
        else {
            voiceItem.setIcon(R.drawable.backspace_24px);
            voiceItem.setTitle(R.string.blind_voice_ok);
            clearHistoryItem.setVisible(false);
        }
    }

    /**
     * Back first clears non-empty search text and stays on the screen; only a back press on an
     * empty field leaves the activity. The keyboard is hidden in both cases.
     */
    @Override
    public final void onBackPressed() {
        if (searchInput.length() > 0) {
            GpsUtils.hideKeyboard(this, searchInput);
            searchInput.setText(null);
        }
        else {
            GpsUtils.hideKeyboard(this, searchInput);
            super.onBackPressed();
        }
    }

    /**
     * Handles the favorites and "Your location" buttons; clicks on any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        final int view_id = view.getId();
        if (view_id == R.id.get_favorites) {
            favoritesLauncher.launch(new Intent(this, FavoritesActivity.class));
        }
        else if (view_id == R.id.your_location) {
            // The fix is checked again at click time because onCreate only checked it when it
            // showed the button, and it may be null by now.
            Location location = Application.getLastLocation();
            if (location == null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext());
                alertBuilder.setMessage("There is currently no GPS Fix to select \"Your location\"");
                alertBuilder.setPositiveButton(android.R.string.ok, null);
                GpsUtils.showDialog(alertBuilder.create());
            }
            else {
                // Builds a place from the current fix with a display address and a marker tag, and
                // returns it without a history update or POI lookup.
                GeoPlace.Builder builder = new GeoPlace.Builder(location);
                builder.formattedAddress = "Your location";
                builder.tag = "!@YOUR_LOCATION@!";
                GeoPlace place = builder.build();

                // Only the GeoPlace key is filled; the result has no favorite or amenities.
                setResult(RESULT_OK,
                        new Intent().putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                                GpsUtils.createBundle(place, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT")));
                finish();
            }
        }
    }

    /**
     * Sets up the toolbar search field, the optional "Your location" and favorites buttons, the
     * suggestion list and the service receiver. It puts back the saved search and can open a
     * nearby POI category given by the intent. The first creation reads the hint and result list
     * from the intent; a re-creation reads them from the saved state written by
     * onSaveInstanceState.
     */
    @Override
    public final void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.search_activity);

        final Intent intent = getIntent();
        final GeoPlace[] place_results;
        // On first creation the hint and place list come from the launching intent.
        if (state == null) {
            hintText = intent.getStringExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT");
            place_results = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(intent, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS");
        }
        else {
            hintText = state.getString("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT");
            // The class loader must be set before the array is read, or the GeoPlace parcelables
            // in the saved bundle cannot be rebuilt.
            state.setClassLoader(GeoPlace.class.getClassLoader());
            // API 34 and above use the typed getter, while older versions use the
            // deprecated untyped array getter.
            place_results = (GeoPlace[]) (Build.VERSION.SDK_INT >= 34
                    ? GpsUtils.castGeoPlaces((Parcelable[]) state.getParcelableArray("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS", GeoPlace.class))
                    : GpsUtils.castGeoPlaces(state.getParcelableArray("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS")));
        }

        // The route flag always comes from the intent, which is kept across re-creation, so it is
        // not saved in onSaveInstanceState.
        fromRoute = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_FROM", false);

        LatLng nearby_latlng = null;
        // Both coordinates must be present; the 0 defaults below are never used because hasExtra
        // has already been checked.
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT") &&
                intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON")) {
            nearby_latlng = new LatLng(
                    intent.getDoubleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", 0f),
                    intent.getDoubleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", 0f));

            // The two corners are offset by BOUNDS_RADIUS along headings 225 and 45, giving a box
            // around the given point.
            LatLng sw = GpsUtils.offsetLatLng(nearby_latlng, 225f, BOUNDS_RADIUS);
            LatLng ne = GpsUtils.offsetLatLng(nearby_latlng, 45f, BOUNDS_RADIUS);
            searchBounds = new LatLngBounds(sw, ne);
        }
        // Checked once here; this flag decides the voice item's role and whether voice help is
        // offered.
        speechAvailable = SpeechRecognizer.isRecognitionAvailable(this);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.search_history_view);
        // The history fragment comes from the layout; if it is absent or of another type,
        // historyFragment stays null.
        if (fragment instanceof SearchHistoryFragment) {
            historyFragment = (SearchHistoryFragment) fragment;
        }

        SearchPoiFragment nearbyFragment = null;
        // The POI fragment gets a map center only when coordinates were passed; without them
        // nearbyFragment stays null.
        if (nearby_latlng != null) {
            fragment = fm.findFragmentById(R.id.search_poi_view);
            if (fragment instanceof SearchPoiFragment) {
                nearbyFragment = (SearchPoiFragment) fragment;
                nearbyFragment.mapCenter = nearby_latlng;
            }
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation arrow goes through onBackPressed, so it also clears text before
        // leaving.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        searchInput = toolbar.findViewById(R.id.toolbar_search_input);

        Drawable drawable = GpsUtils.getTintedDrawable(this,
                R.drawable.search_24px, null, PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            drawable = GpsUtils.tintDrawable(this, drawable);
            searchInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        // When the screen is opened from a route, the hint is replaced with a text whose
        // search_source part is shown in bold.
        if (fromRoute) {
            final String s1 = getString(R.string.search_source_simple);
            final CharSequence hint = GpsUtils.highlightText(s1,
                    getString(R.string.search_source),
                    new StyleSpan(Typeface.BOLD));
            searchInput.setHint(hint);
        }

        // The progress bar lives in the toolbar and is toggled by setSearchProgress.
        progressBar = toolbar.findViewById(R.id.search_progress_bar);

        // The "Your location" button is shown only if the intent asks for it and a fix exists now;
        // if the extra is absent, the container keeps the visibility set in the layout.
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION") &&
                intent.getBooleanExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", false)) {
            if (Application.getLastLocation() != null) {
                final TextView your_location = findViewById(R.id.your_location);
                your_location.setOnClickListener(this);
                drawable = GpsUtils.getTintedDrawable(this, R.drawable.my_location_24px, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    drawable = GpsUtils.tintDrawable(this, drawable);
                    your_location.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                findViewById(R.id.button_container_your_location).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.button_container_your_location).setVisibility(View.GONE);
            }
        }

        // The favorites button is always wired, whatever extras the intent carries.
        final TextView get_favorites = findViewById(R.id.get_favorites);
        get_favorites.setOnClickListener(this);
        drawable = GpsUtils.getTintedDrawable(this, R.drawable.bookmark_24px, null, PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            drawable = GpsUtils.tintDrawable(this, drawable);
            get_favorites.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        resultsContainer = findViewById(R.id.search_results_container);
        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, RecyclerView.VERTICAL, false));
        // The adapter gets a filter header string and two SearchResultCallbacks with selectors 0
        // and 1.
        suggestionAdapter = new PlaceListAdapter2(
                getString(R.string.string_type_filter_header),
                new SearchResultCallback(this, 0),
                new SearchResultCallback(this, 1));
        recyclerView.setAdapter(suggestionAdapter);

        {
            // The receiver listens for both the geocoder and the POI service broadcasts; POI
            // results from startQueryPoi come back this way.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter);
        }

        // Restores a saved search. The text is put in before the text watcher is attached in
        // onCreateOptionsMenu, so putting it back does not start a new search. Clearing hintText
        // then stops onCreateOptionsMenu from appending it a second time.
        if (place_results != null && !TextUtils.isEmpty(hintText)) {
            searchInput.setText(null);
            searchInput.append(hintText);
            suggestionAdapter.setPlaces(hintText, Arrays.asList(place_results));
            recyclerView.setVisibility(View.VISIBLE);
            updateResultsVisibility();
            hintText = null;
        }

        // Opens a POI category only on first creation, so a rotation does not open it again over
        // the restored state.
        if (state == null && intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE")) {
            int poi_type = intent.getIntExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", 9522);
            // Without coordinates nearbyFragment is null, so the fragment is looked up again and
            // opened with no map center set.
            if (nearbyFragment == null) {
                fragment = fm.findFragmentById(R.id.search_poi_view);
                if (fragment instanceof SearchPoiFragment) {
                    ((SearchPoiFragment) fragment).openNearbyPois(poi_type, null);
                }
            }
            else {
                nearbyFragment.openNearbyPois(poi_type, null);
            }
        }
    }

    /**
     * Runs after onCreate, so searchInput exists; the menu items are found before updateMenuItems,
     * which uses them.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);

        clearHistoryItem = menu.findItem(R.id.clear_history);
        voiceItem = menu.findItem(R.id.voice_search);
        updateMenuItems();

        // Voice help is offered only when speech recognition is available.
        menu.findItem(R.id.voice_help).setVisible(speechAvailable);

        // The text watcher is attached here and not in onCreate.
        if (TextUtils.isEmpty(hintText)) {
            searchInput.addTextChangedListener(textWatcher);
        }
        else {
            // A hint that is still set (from the intent, with no restored list) is appended after
            // the watcher is attached, so the watcher sees it and acts on it like typed text.
            searchInput.setText(null);
            searchInput.addTextChangedListener(textWatcher);
            searchInput.append(hintText);
            hintText = null;
        }
        return true;
    }

    /**
     * Undoes what onCreate and onCreateOptionsMenu set up. It detaches the watcher, cancels a
     * queued search and invalidates its request id, and unregisters the broadcast receiver.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (searchInput != null) {
            // searchInput is null if the activity is destroyed before its fields are set up.
            searchInput.removeTextChangedListener(textWatcher);
        }
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        pendingRequestId = -1;
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        }
    }

    /**
     * Dispatches the voice, voice help and clear history items; all three return true, and any
     * other item goes to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.voice_search) {
            // Same test as updateMenuItems: in the microphone state the item starts speech input,
            // otherwise it clears the text.
            if (speechAvailable && searchInput.length() <= 0) {
                try {
                    // the voice feature notice is shown until it has been acknowledged once
                    if (GpsUtils.getAppPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setMessage(GpsUtils.highlightText("You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"", "\"NEARBY TRUCK STOPS\"", new StyleSpan(Typeface.BOLD_ITALIC)));
                        // Both the OK and "Show more commands" buttons use
                        // SearchDialogClickListener, with selectors 0 and 1.
                        alertBuilder.setPositiveButton(android.R.string.ok, new SearchDialogClickListener(this, 0));
                        alertBuilder.setNeutralButton("Show more commands", new SearchDialogClickListener(this, 1));
                        final AlertDialog dialog = alertBuilder.create();
                        final SingleViewDialogWrapper dialogWrapper = new SingleViewDialogWrapper(dialog);
                        // A notice is shown only while the preference still holds the -1 default,
                        // and this listener handles its dismissal.
                        dialog.setOnDismissListener(new WarnVoiceDismissListener(this, dialogWrapper, 1));
                        dialogWrapper.container.setText(R.string.search_blind_footer_2);
                        dialog.show();
                    }
                    else {
                        try {
                            // Free-form recognition is asked for; the result goes to the speech
                            // launcher's callback.
                            speechLauncher.launch(
                                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
                        }
                        catch (ActivityNotFoundException e) {
                            // If no app can handle speech input, the message is shown as a toast,
                            // but only while the activity is still alive.
                            if (!GpsUtils.isActivityGone(this)) {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (ActivityNotFoundException ignore) {
                }
            }
            else {
                // Backspace role: hides the keyboard and empties the field, which also switches
                // the item back to the microphone through the watcher.
                GpsUtils.hideKeyboard(this, searchInput);
                searchInput.setText(null);
            }
        }
        else if (id == R.id.voice_help) {
            showVoiceSearchHelp();
        }
        else if (id == R.id.clear_history) {
            // A missing cursor counts as zero records, so the confirmation dialog appears only
            // when the history fragment actually has entries.
            int cursor_record_count = historyFragment.cursor == null ? 0 : historyFragment.cursor.getCount();
            if (cursor_record_count > 0) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.string_search_clear_history_title);
                alertBuilder.setMessage(R.string.string_search_clear_history_body);
                // The OK button clears the history through SearchDialogClickListener with selector
                // 2; Cancel just closes the dialog.
                alertBuilder.setPositiveButton(android.R.string.ok, new SearchDialogClickListener(this, 2));
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                GpsUtils.showDialog(alertBuilder.create());
            }
            else {
                Toast.makeText(this, R.string.string_search_clear_history_nothing, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the search text and the listed places under the same keys that onCreate reads on
     * re-creation.
     */
    @Override
    public final void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        if (searchInput != null) {
            // The text is trimmed, and blank input is not saved, so "  truck stop " is stored as
            // "truck stop" while "   " stores nothing.
            String search_entry = searchInput.getText().toString().trim();
            if (!search_entry.isEmpty()) {
                state.putString("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT", search_entry);
            }
        }
        if (suggestionAdapter != null) {
            final int count = suggestionAdapter.getItemCount();
            if (count > 0) {
                // Copies each adapter row into an array; an empty list saves nothing, so onCreate
                // then sees no results to restore.
                Parcelable[] places = new Parcelable[count];
                for (int i = 0; i < count; ++i) {
                    places[i] = suggestionAdapter.getPlace(i);
                }
                state.putParcelableArray("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS", places);
            }
        }
    }
}
