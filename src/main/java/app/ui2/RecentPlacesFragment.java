/*
 * Lists recent places from a cursor in a RecyclerView. While attached, it listens for geo-places
 * service results through a local broadcast receiver. While started, it runs a loader for the list
 * and adds its menu provider, and it removes both again on stop. The host activity must implement
 * Selectable. Loading goes through loadResults, which keeps the current filter in searchPhrases so
 * that each restart reloads with the same phrase.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.broadcast.ServiceResultReceiver;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.diskcache.MultiTaskHandler;

public class RecentPlacesFragment extends Fragment {

	public final StyleSpan			boldSpan			= new StyleSpan(Typeface.BOLD);
	/**
	 * Set from the sync preference when the view is created, and forced to true by
	 * showErrorDialog.
	 */
	public boolean locationEnabled = false;

	public Selectable listener;
	public Cursor cursor;
	public RecyclerView recyclerView;
	public TextView emptyView;
	public MenuItem searchMenuItem;

	/**
	 * Registered as a field initializer, so registration happens while the fragment is being
	 * constructed, before it starts, as the Activity Result API requires.
	 */
	public final ActivityResultLauncher resultLauncher =
		registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
			new MultiTaskHandler(this, 10));

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that is not a Selectable fails at attach with a descriptive
			// ClassCastException.
			this.listener = (Selectable) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement ItinerariesFragment.OnItinerariesListener");
		}

		IntentFilter geoPlacesFilter = new IntentFilter(
			"com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
		// Paired with the unregister in onDetach.
		LocalBroadcastManager.getInstance(context).registerReceiver(geoPlacesReceiver, geoPlacesFilter);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recent_favorite_fragment, container, false);

		Context context = view.getContext();
		int margin = context.getResources().getDimensionPixelOffset(R.dimen.ga_baseline_grid_1x);

		locationEnabled = SettingsPrefs.isUseSyncItineraries(context);

		emptyView = view.findViewById(R.id.empty);

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		recyclerView.addItemDecoration(
			new OffsetDecoration(margin, margin, RecyclerView.VERTICAL));

		recyclerView.setAdapter(new PlaceListAdapter(this, context));

		Activity activity = getActivity();
		if (!GpsUtils.isActivityGone(activity)) {
			activity.setTitle(R.string.menu_recent_places);
		}

		return view;
	}

	@Override
	public final void onDetach() {
		super.onDetach();

		Context ctx = getContext();
		// getContext can be null at this point, so the unregister is guarded.
		if (ctx != null) {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(geoPlacesReceiver);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		// The stored phrase is null on the first start, giving an unfiltered load; later starts
		// reuse the last filter.
		loadResults(requireContext(), searchPhrases[0]);

		requireActivity().addMenuProvider(menuProvider);
	}

	@Override
	public final void onStop() {
		super.onStop();

		// Destroying the loader here means the next onStart builds a fresh one.
		LoaderManager.getInstance(this).destroyLoader(GEOPLACES_LOADER);

		requireActivity().removeMenuProvider(menuProvider);
	}

	/**
	 * Sets locationEnabled before showing the dialog. OK is handled by GeoPlacesSyncClickListener
	 * in mode 1, and Cancel only dismisses the dialog.
	 */
	public final void showErrorDialog(Context context) {
		locationEnabled = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.error_status_sync_enable_location);
			builder.setPositiveButton(android.R.string.ok,
			    new GeoPlacesSyncClickListener(this, 1));
			builder.setNegativeButton(android.R.string.cancel, null);
		GpsUtils.showDialog(builder.create());
	}

	/**
	 * A null item is ignored. When enabled, the item gets an action view layout for the night or
	 * light theme and is disabled. Otherwise the view is cleared, a checkbox icon is set and the
	 * item is enabled again.
	 */
	public static void updateMenuItem(
			boolean enabled, boolean night, MenuItem item) {
		if (item == null) {
			return;
		}
		if (enabled) {
			item.setActionView(night
				? R.layout.action_button_night
				: R.layout.action_button_light);
		} else {
			item.setActionView(null);
			item.setIcon(night
				? R.drawable.ic_check_box_night_24dp
				: R.drawable.ic_check_box_light_24dp);
		}
		item.setEnabled(!enabled);
	}

	/**
	 * Returns the _data3 column of the row, or null for a null cursor or a position outside 0 to
	 * count-1. It moves the fragment's shared cursor to that row.
	 */
	public static String getDataAt(RecentPlacesFragment fragment, int adapterPosition) {
		Cursor cursor = fragment.cursor;
		if (cursor != null && adapterPosition >= 0 && adapterPosition < cursor.getCount()
				&& fragment.cursor.moveToPosition(adapterPosition)) {
			cursor = fragment.cursor;
			String start = cursor.getString(
				cursor.getColumnIndexOrThrow("_data3"));
			return start;
		}
		return null;
	}

	private static final int GEOPLACES_LOADER = 7;
	/**
	 * Single slot holding the current filter, null when the list is unfiltered.
	 */
	public final String[] searchPhrases = new String[1];

	public final void loadResults(Context context, String filter) {
		// Destroying the loader first discards one still running with the old filter.
		LoaderManager.getInstance(this).destroyLoader(GEOPLACES_LOADER);

		// A null or empty filter clears the stored phrase.
		if (TextUtils.isEmpty(filter)) {
			searchPhrases[0] = null;
		} else {
			Bundle args = new Bundle(1);
			searchPhrases[0] = filter;
			args.putString("search_phrase", filter);
		}

		ItinerariesLoaderCallbacks loaderCallbacks =
			new ItinerariesLoaderCallbacks(this, context);
		// forceLoad starts the query right away instead of waiting for a content change.
		LoaderManager.getInstance(this).initLoader(
			GEOPLACES_LOADER, null, loaderCallbacks).forceLoad();
	}

	public final ActivityMenuProvider menuProvider =
		new ActivityMenuProvider(this, 1);


	// handler for received Intents for the service
	public final ServiceResultReceiver geoPlacesReceiver = new ServiceResultReceiver(this, 7);

}
