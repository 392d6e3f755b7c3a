/*
 * Runs a nearby-points-of-interest search for one category. It picks a search point and a radius,
 * passes them to a NearbyPoisFragment list, and asks GeocoderJobIntentService to geocode that
 * point; broadcasts with the geocoder action arrive through geocoderReceiver. The point is the
 * device's last location or the map center from the intent, with an address prompt when neither
 * exists. onCreate reads the extras and builds the views, then onPostCreate starts the first
 * search. requestMode records which path ran (210 for device, 209 for center, 211 for geocoding
 * saved text) and is saved with the radius, so recreation repeats that path.
 */
package com.albetia.smarttruckroute4;

import app.common.UiHelpers;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.util.GpsUtils;
import app.broadcast.ServiceResultReceiver;
import app.settings.SettingsPrefs;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;


import app.ui2.MultiClickListener;
import app.ui2.NearbyPoisFragment;
import app.ui2.DialogActionListener2;
import app.ui2.GeocodeClickListener2;
import app.ui2.OnNearbyPoisListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NearbyPoisActivity extends BaseActivity implements
        View.OnClickListener,
        OnNearbyPoisListener {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Radius in kilometres or miles depending on useMetric; toMeters converts it whenever a search
     * starts.
     */
    public int searchRadius;
    /**
     * Read in onCreate and again in each onResume; onCreate also uses it to choose the distance
     * label's format.
     */
    public boolean useMetric;
    /**
     * Map center from the intent. It is null when the extra is absent, and then the location
     * options dialog is skipped.
     */
    public LatLng mapCenter;
    /**
     * Stays 0 when the intent carries no category extra.
     */
    public int poiCategory;
    /**
     * Null when the chain extra is absent or equals -1; the list fragment receives it as is.
     */
    public Integer chainId;

    /**
     * 0 until the first search. onSaveInstanceState stores it, and onPostCreate uses it to choose
     * the restore path.
     */
    public long requestMode;
    /**
     * Null until a search starts; the distance button does nothing while it is null.
     */
    public LatLng searchLocation;

    public NearbyPoisFragment listFragment;
    public ProgressBar progressBar;
    public TextView locationButton;
    public TextView distanceButton;

    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.8F);

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public final ServiceResultReceiver geocoderReceiver = new ServiceResultReceiver(this, 9);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131623973);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Default index into the distance array; three categories below replace it with an earlier
        // entry.
        int distanceIndex = 3;
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY")) {
            poiCategory = intent.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", -1);
            // Each listed category sets the title. 7897 uses distance index 2, 5540 and 10000001
            // use 1, and every other category keeps 3; an unlisted category leaves the title
            // unchanged.
            switch (poiCategory) {
                case 7897: {
                    setTitle(2132017590);
                    distanceIndex = 2;
                }
                break;
                case 5540: {
                    setTitle(2132017584);
                    distanceIndex = 1;
                }
                break;
                case 10000001: {
                    setTitle(2132017586);
                    distanceIndex = 1;
                }
                break;
                case 10000011: {
                    setTitle(2132017594);
                }
                break;
                case 10000021: {
                    setTitle(2132017597);
                }
                break;
                case 10000010: {
                    setTitle(2132017591);
                }
                break;
                case 10000012: {
                    setTitle(2132017588);
                }
                break;
                case 424990: {
                    setTitle(2132017582);
                }
                break;
                case 10000009: {
                    setTitle(2132017589);
                }
                break;
                case 10000023: {
                    setTitle(2132017583);
                }
                break;
                case 9710: {
                    setTitle(2132017607);
                }
                break;
                case 9719: {
                    setTitle(2132017598);
                }
                break;
                case 9720: {
                    setTitle(2132017600);
                }
                break;
                case 721211: {
                    setTitle(2132017593);
                }
                break;
                case 10000014: {
                    setTitle(2132017581);
                }
                break;
                case 10000017: {
                    setTitle(2132017578);
                }
                break;
                case 9522: {
                    setTitle(2132017603);
                }
                break;
                case 10000025: {
                    setTitle(2132017579);
                }
                break;
                case 10000019: {
                    setTitle(2132017602);
                }
                break;
                case 10000029: {
                    setTitle(2132017599);
                }
                break;
                case 10000003: {
                    setTitle(2132017604);
                }
                break;
                case 10000026: {
                    setTitle(2132017601);
                }
                break;
                case 10000005: {
                    setTitle(2132017595);
                }
                break;
                case 10000028: {
                    setTitle(2132017585);
                }
                break;
                default:
                    break;
            }

            // The chain id is read only when a category extra is present.
            if (intent.hasExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID"))
            {
                int ccId = intent.getIntExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", -1);

                chainId = ccId != -1 ? ccId : null;
            }
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Reuses a restored fragment on recreation; any other fragment type in the container is
        // treated as an error.
        Fragment listFragment = fragmentManager.findFragmentById(R.id.fragment);

        if (listFragment == null) {
            this.listFragment = new NearbyPoisFragment();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment, this.listFragment, null);

            // commitNow adds the fragment synchronously, so it is in place before onPostCreate
            // starts the first search and calls into it.
            fragmentTransaction.commitNow();
        } else if (listFragment instanceof NearbyPoisFragment) {
            this.listFragment = (NearbyPoisFragment) listFragment;
        } else {
            throw new IllegalStateException("Wrong fragment");
        }

        IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");

        // Only intents sent through LocalBroadcastManager inside this app with the geocoder action
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(geocoderReceiver, filter);

        progressBar = findViewById(R.id.progress_bar);

        locationButton = findViewById(R.id.button_location);
        // The location icon goes at the start of its button and the distance icon at the end; each
        // one is skipped if its drawable could not be loaded.
        Drawable dr = GpsUtils.getTintedDrawable(this, 2131231482, null, PorterDuff.Mode.SRC_IN);
        if (dr != null)
            locationButton.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(this, dr), null, null, null);
        locationButton.setOnClickListener(this);

        distanceButton = findViewById(R.id.button_distance);
        dr = GpsUtils.getTintedDrawable(this, 2131231418, null, PorterDuff.Mode.SRC_IN);
        if (dr != null)
            distanceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, GpsUtils.tintDrawable(this, dr), null);
        distanceButton.setOnClickListener(this);

        if (intent.hasExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER")) {
            mapCenter = (LatLng) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", LatLng.class);
        }

        // A saved radius takes priority. Otherwise the entry at distanceIndex in the distance
        // array is parsed as an int; for example, category 5540 takes entry 1. A non-numeric entry
        // would make parseInt throw NumberFormatException.
        if (savedInstanceState != null && savedInstanceState.containsKey("DISTANCE"))
            searchRadius = savedInstanceState.getInt("DISTANCE");
        else
            searchRadius = Integer.parseInt(getResources().getStringArray(2130903060)[distanceIndex]);

        useMetric = SettingsPrefs.isUseMetric(this);

        // The radius is formatted first, then inserted into a metric or imperial template chosen
        // by useMetric.
        distanceButton.setText(getString(useMetric ? 2132017877 : 2132017881,
                getString(2132017675, searchRadius)));
    }

    /**
     * Converts a radius in the user's unit to metres: 5 gives 5000.0 when metric and 8046.7 (5 ×
     * 1609.34) otherwise. The double result is narrowed to float.
     */
    public static float toMeters(int distance, boolean useMetric) {
        return Double.valueOf(useMetric ? (distance * 1000.0) : (distance * 1609.34)).floatValue();
    }

    /**
     * Asks for an address in a dialog that a touch outside cannot dismiss. Both buttons pass the
     * same EditText to GeocodeClickListener2, with 0 for OK and 1 for Cancel.
     */
    public final void promptForAddress() {
        final EditText editText = new EditText(this);

        editText.setHint(2132018027);
        // Postal-address input with suggestions turned off.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2132018026);
        builder.setPositiveButton(android.R.string.ok,
                new GeocodeClickListener2(this, editText, 0));
        builder.setNegativeButton(android.R.string.cancel,
                new GeocodeClickListener2(this, editText, 1));
        builder.setView(editText);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Align the input with the dialog's message padding
        View message = dialog.findViewById(android.R.id.message);
        // The lookup happens after show() because the dialog's views exist only once it is shown.
        // Without a message view, the input keeps its default layout params.
        if (message != null) {
            FrameLayout.LayoutParams msgLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            msgLp.setMargins(message.getPaddingLeft(), 0, message.getPaddingRight(), 0);

            editText.setLayoutParams(msgLp);
        }
    }

    /**
     * Sets the result and finishes. The place and amenities are passed with two keys to
     * GpsUtils.createBundleFromPairs, whose bundle goes under the search-bundle key; the category
     * and chain id travel as plain int extras. All keys carry the SearchActivity prefix.
     */
    public final void returnResult(GeoPlace geoPlace, PoiAmenities poiUsedFlags,
                             int poiCategory, int poiChainId) {
        Intent intent = new Intent();

        intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                GpsUtils.createBundleFromPairs(
                        new String[]{
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"
                        },
                        geoPlace,
                        poiUsedFlags
                )
        );

        intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", poiCategory);
        intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT", poiChainId);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Falls back when there is no last location: to the map center if one exists, else to the
     * address prompt. searchAroundCenter calls back here only when mapCenter is null, and in that
     * case this method prompts, so the two never loop.
     */
    public final void searchAroundDeviceLocation() {
        Location location = Application.getLastLocation();

        if (location == null) {
            if (mapCenter == null)
                promptForAddress();
            else
                searchAroundCenter();

            return;
        }

        // While the request runs, the progress bar shows, both buttons are disabled and the
        // location label is blanked.
        progressBar.setVisibility(View.VISIBLE);

        locationButton.setEnabled(false);
        distanceButton.setEnabled(false);
        locationButton.setText(null);

        requestMode = 210L;

        searchLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // Read into a local once. onPause may have set the field to null, and then the list is not
        // told and only the geocode request is sent.
        NearbyPoisFragment listFragment = this.listFragment;

        if (listFragment != null) {
            // The list gets the category, the chain id (possibly null), the point and the radius
            // in metres; for example, 10 miles becomes 16093.4.
            listFragment.onLocationChosen(poiCategory, chainId, searchLocation, toMeters(searchRadius, useMetric));
        }

        GeocoderJobIntentService.startReverseGeocode(this, searchLocation.latitude, searchLocation.longitude, requestMode);
    }

    /**
     * Same steps as searchAroundDeviceLocation, but with mode 209 and mapCenter as the point.
     * Without a map center it defers to the device-location search.
     */
    public final void searchAroundCenter() {
        if (mapCenter == null) {
            searchAroundDeviceLocation();

            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        locationButton.setEnabled(false);
        distanceButton.setEnabled(false);
        locationButton.setText(null);

        requestMode = 209L;

        searchLocation = mapCenter;

        NearbyPoisFragment listFragment = this.listFragment;

        if (listFragment != null) {
            listFragment.onLocationChosen(poiCategory, chainId, searchLocation, toMeters(searchRadius, useMetric));
        }

        GeocoderJobIntentService.startReverseGeocode(this, searchLocation.latitude, searchLocation.longitude, requestMode);
    }

    /**
     * With a map center, shows choices from an array resource handled by DialogActionListener2
     * with this activity and 7. Otherwise it goes straight to the device-location search.
     */
    public final void showLocationOptions() {
        if (mapCenter != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(2132018034);
            int options = 2130903054;

            builder.setItems(options, new DialogActionListener2(this, 7));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            searchAroundDeviceLocation();
        }
    }

    /**
     * Both buttons send their clicks here and are told apart by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_location) {
            showLocationOptions();
        } else if (id == R.id.button_distance) {
            // The radius dialog opens only once a search point exists, because its listener is
            // built with searchLocation.
            if (searchLocation == null)
                return;

            String[] entries = getResources().getStringArray(2130903060);

            int checkedIndex;
            String currentValue = Integer.toString(searchRadius);

            // Finds the entry whose text equals the current radius; for example, radius 25 matches
            // an entry "25". When nothing matches, checkedIndex ends at entries.length.
            for (checkedIndex = 0; checkedIndex < entries.length; checkedIndex++) {
                if (currentValue.equals(entries[checkedIndex]))
                    break;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(useMetric
                    ? 2132018035
                    : 2132018036);

            // MultiClickListener receives 7, this activity and the current search point.
            MultiClickListener listener = new MultiClickListener(7, this, searchLocation);
            dialogBuilder.setSingleChoiceItems(2130903060, checkedIndex, listener);

            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            dialogBuilder.show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Refreshed on each resume, so a unit change made while the activity was paused applies to
        // the next toMeters conversion.
        useMetric = SettingsPrefs.isUseMetric(this);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // When GpsUtils.isActivityGone reports true, the list fragment is removed and its
        // reference cleared, so later searches skip the onLocationChosen call.
        if (GpsUtils.isActivityGone(this) && listFragment != null) {
            FragmentManager fragmentMgr = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fragmentMgr, fragmentMgr);

            fragmentTransaction.remove(listFragment);

            fragmentTransaction.commit();

            listFragment = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it, LocalBroadcastManager would keep a
        // reference to the receiver after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geocoderReceiver);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131755015, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_location) {
            showLocationOptions();
        } else if (itemId == R.id.action_cabinet_car) {
            // Info dialog built from a custom layout resource, with only an OK button that
            // dismisses it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(2132017378);
            dialogBuilder.setView(2131624009);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialogBuilder.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The cabinet-car item is visible only for category 9522.
        menu.findItem(R.id.action_cabinet_car).setVisible(poiCategory == 9522);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the first search after onCreate has set up the views and the list fragment. Without
     * saved state, the map center is used when present; with saved state, the saved mode picks the
     * path.
     */
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("MODE")) {
            long mode = savedInstanceState.getLong("MODE");

            requestMode = mode;

            // Mode 210 reruns the device-location search. Mode 211 with saved text sends a forward
            // geocode of that text. Any other mode, or 211 without text, falls through to the
            // normal start; for example, a saved 209 with a map center reruns searchAroundCenter.
            if (mode == 210L) {
                searchAroundDeviceLocation();
            } else if (mode == 211L
                    && savedInstanceState.containsKey("SEARCH")) {
                progressBar.setVisibility(View.VISIBLE);

                locationButton.setEnabled(false);
                distanceButton.setEnabled(false);
                locationButton.setText(null);

                requestMode = 211L;

                // The saved text goes to startGeocode with 1, mode 211 and two false flags; the
                // list fragment is not called on this path.
                GeocoderJobIntentService.startGeocode(
                        this,
                        savedInstanceState.getString("SEARCH"),
                        1, requestMode, false, false
                );
            } else {
                if (mapCenter == null)
                    searchAroundDeviceLocation();
                else
                    searchAroundCenter();
            }

            return;
        }

        if (mapCenter == null)
            searchAroundDeviceLocation();
        else
            searchAroundCenter();
    }

    /**
     * Saves the radius and the mode, so onCreate and onPostCreate can restore them.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("DISTANCE", searchRadius);
        outState.putLong("MODE", requestMode);

        // The stored text is whatever the location button shows at save time, and it is kept only
        // in mode 211.
        if (requestMode == 211L && locationButton != null) {
            outState.putString("SEARCH", locationButton.getText().toString());
        }
    }
}
