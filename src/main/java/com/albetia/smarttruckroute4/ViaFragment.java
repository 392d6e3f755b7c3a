/*
 * Lets the user edit an ordered list of route stops in a RecyclerView backed by ViaAdapter, whose
 * items list holds the stops. The list survives recreation through onSaveInstanceState and
 * onCreate. buildResultIntent splits the list into start, destination and intermediate stops for
 * the host. requestGeoPlaces copies the list, rebuilding stops tagged as location markers, and
 * queues an itinerary insert or update on GeoPlacesJobIntentService. geoPlacesReceiver is
 * registered only between onStart and onStop, and the host activity must be an EmptyMarker.
 */
package com.albetia.smarttruckroute4;

import app.broadcast.ServiceResultReceiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.preference.dialog.EditPairDialog;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.ui2.EmptyMarker;
import app.ui2.OffsetDecoration;
import app.ui2.ViaAdapter;
import adapters.ViaTouchCallback;

import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.map.util.GpsUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment used to edit a list of waypoints in a recycler view.
 */
public class ViaFragment extends Fragment {

	/** The stops as the screen holds them now, in the form of its result. */
	public final Intent getHostIntent() {
		return buildResultIntent();
	}

	/**
	 * Matches "latitude, longitude" with optional spaces around each number and the comma:
	 * latitude from -90 to 90 and longitude from -180 to 180, each with an optional sign and
	 * fraction. For "45.5 , -122.25" group 1 is "45.5" and group 2 is "-122.25"; "91,0" fails, and
	 * 90 or 180 match only with an all-zero fraction.
	 */
	public static final Pattern COORDINATE_PATTERN = Pattern.compile(
			"^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*" +
					"([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$",
			Pattern.DOTALL);

	/**
	 * Set in onAttach, which throws if the host activity is not an EmptyMarker.
	 */
	public EmptyMarker listener;

	/**
	 * onDestroyView cancels this dialog and clears the field, so it does not outlive the view.
	 */
	public EditPairDialog geoPlacesRequest;

	/**
	 * Name of the itinerary being edited, or null; a case-insensitive match with the label given
	 * to requestGeoPlaces turns a save into an update instead of an insert.
	 */
	public String itineraryLabel;
	public ViaAdapter viaAdapter;
	public ItemTouchHelper itemTouchHelper;

	public boolean changed;

	@NonNull
	public final ServiceResultReceiver geoPlacesReceiver = new ServiceResultReceiver(this, 14);

	@NonNull
	public final Intent buildResultIntent() {
		final Intent intent = new Intent();
		// With 0 or 1 items the intent has no extras. With 4 items, item 0 is the start, item 3
		// the destination, and items 1 and 2 the via list.
		final int size = viaAdapter.items.size();
		if (size > 1) {
			intent.putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", viaAdapter.items.get(0));
			intent.putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", viaAdapter.items.get(size - 1));
		}
		if (size > 2) {
			// subList is a view of the adapter list; the new ArrayList has the type
			// putParcelableArrayListExtra needs and does not grow or shrink with later edits.
			final ArrayList<GeoPlace> a = new ArrayList<>(size - 2);
			a.addAll(viaAdapter.items.subList(1, size - 1));
			intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", a);
		}
		return intent;
	}

	@Override
	public final void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Verify that the host activity implements the callback interface
		try {
			// The cast throws for a host that does not implement EmptyMarker; it is rethrown with
			// the context named so the problem shows at attach time.
			this.listener = (EmptyMarker) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement ViaFragment.OnViaListener");
		}
	}

	@Override
	public final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onSaveInstanceState stores the whole stop list under the destination key; a missing,
		// null or empty saved list gives an adapter built without items.
		if (savedInstanceState == null || !savedInstanceState.containsKey("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination")) {
			this.viaAdapter = new ViaAdapter(this);
		} else {
			final ArrayList<GeoPlace> l = GpsUtils.getParcelableListFromBundle(savedInstanceState, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class);
			if (l != null && !l.isEmpty()) {
				this.viaAdapter = new ViaAdapter(this, l);
			} else {
				this.viaAdapter = new ViaAdapter(this);
			}
		}
		// A label saved as null comes back as null, the same as no label.
		if (savedInstanceState != null && savedInstanceState.containsKey("com.albetia.smarttruckroute4.au.viaactivity.extra_via_itinerary_label")) {
			this.itineraryLabel = savedInstanceState.getString("com.albetia.smarttruckroute4.au.viaactivity.extra_via_itinerary_label");
		}
	}

	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_via, container, false);

		// offset between items
		final Context context = v.getContext();
		final RecyclerView recyclerView = v.findViewById(R.id.viaList);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		final int padding = context.getResources().getDimensionPixelOffset(R.dimen.standard_blank_8);
		recyclerView.addItemDecoration(new OffsetDecoration(padding, padding, 4));

		recyclerView.setAdapter(viaAdapter);

		// attach the ItemTouchHelper to the list
		this.itemTouchHelper = new ItemTouchHelper(new ViaTouchCallback(this, viaAdapter));
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// A known itinerary label gives a title with the label in italics; otherwise the generic
		// title is set, and only while the activity is still alive.
		if (!TextUtils.isEmpty(itineraryLabel))
			setItineraryTitle(itineraryLabel);
		else {
			final Activity activity = getActivity();
			if (!GpsUtils.isActivityGone(activity)) {
				activity.setTitle(R.string.activity_title_via_list);
			}
		}

		return v;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if (geoPlacesRequest != null) {
			geoPlacesRequest.cancel();
			geoPlacesRequest = null;
		}
	}

	@Override
	public final void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every item is copied; an empty list is saved too, and onCreate ignores it.
		final ArrayList<GeoPlace> a = new ArrayList<>(viaAdapter.items.size());
		a.addAll(viaAdapter.items);
		outState.putParcelableArrayList("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", a);
		outState.putString("com.albetia.smarttruckroute4.au.viaactivity.extra_via_itinerary_label", itineraryLabel);
	}

	@Override
	public final void onStart() {
		super.onStart();
		final Context context = getContext();
		if (context != null) {
			final IntentFilter geoPlacesFilter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
			LocalBroadcastManager.getInstance(context).registerReceiver(geoPlacesReceiver, geoPlacesFilter);
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		final Context context = getContext();
		if (context != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(geoPlacesReceiver);
	}

	/**
	 * Queues an insert or update of the itinerary named label with the current waypoints.
	 */
	public final void requestGeoPlaces(@NonNull String label, boolean autoText) {
		final Context context = getContext();
		if (context == null)
			return;
		ArrayList<GeoPlace> geoPlaces = null;
		final int size = viaAdapter.items.size();
		// With fewer than two stops geoPlaces stays null, so nothing is queued.
		if (size > 1) {
			geoPlaces = new ArrayList<>(size);

			// When there is a last known location it becomes the coordinates of current-location
			// stops; when it is null each such stop falls back to its own secondaryLatLon.
			final Location lastLocation = Application.getLastLocation();
			final LatLon location = lastLocation != null ? new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude()) : null;
			GeoPlace geoPlace = viaAdapter.items.get(0);
			// A current-location start gets empty coordinates and the location in secondaryLatLon;
			// this copy, like every rebuilt copy below, has id and uuid cleared.
			if ("!@YOUR_LOCATION@!".equals(geoPlace.tag)) {
				final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
				builder.coordinates = new LatLon();
				builder.secondaryLatLon = location == null ? geoPlace.secondaryLatLon : location;
				builder.id = null;
				builder.uuid = null;
				geoPlaces.add(builder.build());
			} else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(geoPlace.tag)) {
				final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
				builder.id = null;
				builder.uuid = null;
				geoPlaces.add(builder.build());
			} else {
				geoPlaces.add(geoPlace);
			}
			if (size > 2) {
				// Intermediate stops and the destination put the location in coordinates, not in
				// secondaryLatLon as the start does.
				for (GeoPlace place : viaAdapter.items.subList(1, size - 1)) {
					if ("!@YOUR_LOCATION@!".equals(place.tag)) {
						final GeoPlace.Builder builder = new GeoPlace.Builder(place);
						builder.coordinates = location == null ? place.secondaryLatLon : location;
						builder.id = null;
						builder.uuid = null;
						geoPlaces.add(builder.build());
					} else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(place.tag)) {
						final GeoPlace.Builder builder = new GeoPlace.Builder(place);
						builder.id = null;
						builder.uuid = null;
						geoPlaces.add(builder.build());
					} else {
						geoPlaces.add(place);
					}
				}
			}
			geoPlace = viaAdapter.items.get(size - 1);
			if ("!@YOUR_LOCATION@!".equals(geoPlace.tag)) {
				final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
				builder.coordinates = location == null ? geoPlace.secondaryLatLon : location;
				builder.id = null;
				builder.uuid = null;
				geoPlace = builder.build();
			}
			else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(geoPlace.tag)) {
				final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
				builder.id = null;
				builder.uuid = null;
				geoPlace = builder.build();
			}
			// The destination is added last, rebuilt or not, so the queued list keeps the screen's
			// order.
			geoPlaces.add(geoPlace);
		}

		if (geoPlaces != null) {
			// Saving under the loaded label, ignoring case, updates that itinerary: loaded "Depot"
			// and label "depot" update. Any other label, or no loaded label, inserts a new one
			// with autoText.
			if (itineraryLabel != null && itineraryLabel.compareToIgnoreCase(label) == 0)
				GeoPlacesJobIntentService.enqueueUpdateItinerary(context, label, geoPlaces);
			else
				GeoPlacesJobIntentService.enqueueInsertItinerary(context, label, geoPlaces, autoText);
			// A sync-up is queued after the write only when the sync setting is on.
			if (SettingsPrefs.isUseSyncItineraries(context))
				GeoPlacesJobIntentService.enqueueSyncUpItineraries(context);
		}
	}

	/**
	 * Sets the activity title with the given itinerary label highlighted.
	 *
	 * @param name - The Itinerary Label to use as the highlighted title.
	 */
	public final void setItineraryTitle(@NonNull String name) {
		final Activity activity = getActivity();
		if (activity != null && !GpsUtils.isActivityGone(activity)) {
			final CharSequence highLighted = GpsUtils.highlightText(name, name, new StyleSpan(Typeface.ITALIC));
			// Formats the title with a marker as its argument, then replaces the marker's 15
			// characters with the styled name so the italic span is kept; this relies on the
			// formatted title containing the marker.
			final String title = getString(R.string.activity_title_arg1_via_list, "!@PLACEHOLDER@!");
			int startIndex = TextUtils.indexOf(title, "!@PLACEHOLDER@!");
			final SpannableStringBuilder titleBuilder = new SpannableStringBuilder(title);
			titleBuilder.replace(startIndex, startIndex + 15, highLighted);
			activity.setTitle(titleBuilder);
		}
	}

} // ViaFragment
