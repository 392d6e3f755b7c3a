/*
 * Offers a set of point-of-interest categories and opens NearbyPoisActivity for the one chosen.
 * Five buttons map to fixed category codes in onClick; the sixth, or any other view id, shows a
 * list dialog whose choice is handled by DialogActionListener2. openNearbyPois puts the category,
 * a chain id and mapCenter into the intent and starts it through a launcher whose result goes to
 * MultiTaskHandler.
 */
package com.albetia.smarttruckroute4;

import app.diskcache.MultiTaskHandler;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.maps.model.LatLng;

import app.ui2.RouteEventListener;
import app.ui2.DialogActionListener2;

import app.map.util.GpsUtils;

public class SearchPoiFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; the host must implement RouteEventListener or attaching throws.
     */
    @Nullable public RouteEventListener listener;

    /**
     * Has no default; whatever it holds at click time, including null, is sent as the map center
     * extra.
     */
    public LatLng mapCenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (RouteEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SearchPoiFragment.OnSearchPoiItemClickListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        final var root = inflater.inflate(R.layout.fragment_search_poi, container, false);

        final var context = root.getContext();

        // Each of the six buttons uses this fragment as its click listener and keeps its layout
        // icon when the tinted drawable is null.
        var fuelTextView = (TextView) root.findViewById(R.id.poi_fuel);
        fuelTextView.setOnClickListener(this);

        var drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_poi_gas, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            fuelTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable), null, null, null);
        }

        var diningTextView = (TextView) root.findViewById(R.id.poi_dining);
        diningTextView.setOnClickListener(this);

        drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_poi_restaurant, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            diningTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable),
                    null, null, null);
        }

        var lodgingTextView = (TextView) root.findViewById(R.id.poi_lodging);
        lodgingTextView.setOnClickListener(this);

        drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_poi_hotel, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            lodgingTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable),
                    null, null, null);
        }

        var parkingTextView = (TextView) root.findViewById(R.id.poi_parking);
        parkingTextView.setOnClickListener(this);

        drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_poi_parking, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            parkingTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable),
                    null, null, null);
        }

        var restroomsTextView = (TextView) root.findViewById(R.id.poi_restrooms);
        restroomsTextView.setOnClickListener(this);

        drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_poi_restroom, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            restroomsTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable),
                    null, null, null);
        }

        // The "all" button has no case of its own in onClick, so a tap on it reaches the category
        // dialog branch.
        var allTextView = (TextView) root.findViewById(R.id.poi_all);
        allTextView.setOnClickListener(this);

        drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_more_horiz, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            allTextView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable),
                    null, null, null);
        }

        return root;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();

        // The fixed codes are passed unchanged to openNearbyPois with no chain id.
        int category;

        if (id == R.id.poi_fuel) {
            category = 9522;
        } else if (id == R.id.poi_dining) {
            category = 10000010;
        } else if (id == R.id.poi_lodging) {
            category = 424990;
        } else if (id == R.id.poi_parking) {
            category = 9710;
        } else if (id == R.id.poi_restrooms) {
            category = 5540;
        } else {
            // Any other item lets the user pick a category from a list
            final FragmentActivity activity = getActivity();
            if (GpsUtils.isActivityGone(activity)) {
                return;
            }

            final var builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.poi_all_categories_dialog_title);
            // Items come from R.array.poi_categories, and the chosen index goes to
            // DialogActionListener2 rather than straight to openNearbyPois.
            builder.setItems(R.array.poi_categories, new DialogActionListener2(this, 9));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();

            return;
        }

        // Reached only by the five fixed categories, since the dialog branch returns before this.
        openNearbyPois(category, null);
    }

    /**
     * Launches NearbyPoisActivity for a category and an optional chain, and does nothing when the
     * activity is gone. A null chainId is sent as -1; for example, category 9522 with a null chain
     * gives a chain extra of -1.
     */
    public void openNearbyPois(int category, @Nullable Integer chainId) {
        final FragmentActivity activity = getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }

        // The receiving screen must read these exact key strings.
        final var intent = new Intent(activity, NearbyPoisActivity.class)
                .putExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", category)
                .putExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID",
                        chainId == null ? -1 : chainId.intValue())
                .putExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", mapCenter);
        // The launcher is a field initializer, so it is registered at construction, before the
        // fragment is created as registerForActivityResult requires, even though it is declared
        // below this method.
        nearbyPoisLauncher.launch(intent);
    }

    // Launcher for the nearby POIs screen
    public final ActivityResultLauncher<Intent> nearbyPoisLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiTaskHandler(this, 15));
}
