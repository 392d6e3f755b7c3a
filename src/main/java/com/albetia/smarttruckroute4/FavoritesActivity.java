/*
 * Hosts the favorites list with a toolbar search field, a cloud sync menu item and CSV import.
 * onCreate wires the toolbar, the search field and its clear button, and a menu provider. It also
 * reuses or adds the FavoritesFragment and registers a local receiver for the geoplaces service
 * broadcast, which onDestroy unregisters. handleActivityResult reacts to the DriveAuth and
 * CSV-pick results by updating the sync item and queuing work on GeoPlacesJobIntentService. Back
 * first clears any search text, then calls clearFolder while searchActive is set, and otherwise
 * leaves.
 */
package com.albetia.smarttruckroute4;

import androidx.core.app.JobIntentService;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;

import app.map.BaseActivity;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.broadcast.ServiceResultReceiver;

import app.ui2.FavoritesResultCallback;
import app.ui2.FavoritesClickListener;
import app.ui2.FavoritesDialogClickListener;
import app.ui2.ActivityMenuProvider;
import app.ui2.ActivityTextWatcher;
import app.ui2.OnFavoritesListener;
import app.ui2.FavoritesFragment;

import app.settings.SettingsPrefs;

import app.map.util.DriveAuth;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FavoritesActivity extends BaseActivity implements OnFavoritesListener {

	public static final int DEFAULT_STATE;
	public FavoritesFragment listFragment;
	public MenuItem actionItem;
	public EditText searchField;
	public ImageView clearButton;
	/**
	 * While true, back calls listFragment.clearFolder() instead of closing; setSearchActive sets
	 * it.
	 */
	public boolean searchActive;
	/**
	 * The launchers are registered in field initializers, so registration happens before the
	 * activity starts, as the Activity Result API requires. Each launcher passes its result to
	 * FavoritesResultCallback with its own index 0, 1 or 2.
	 */
	public final ActivityResultLauncher permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new FavoritesResultCallback(this, 0));
	public final ActivityResultLauncher editLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FavoritesResultCallback(this, 1));
	public final ActivityResultLauncher importLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FavoritesResultCallback(this, 2));
	public final ActivityTextWatcher searchWatcher = new ActivityTextWatcher(this, 0);
	public final ServiceResultReceiver broadcastReceiver = new ServiceResultReceiver(this, 5);

	static {
		DEFAULT_STATE = 0;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_list);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new FavoritesClickListener(this, 0));

		this.searchField = toolbar.findViewById(R.id.fav_search_edittext);
		Drawable icon = GpsUtils.getTintedDrawable(this,
				R.drawable.ic_magnify_white_24,
				null, PorterDuff.Mode.SRC_IN);
		// If no tinted drawable comes back, the search field keeps no leading icon.
		if (icon != null) {
			searchField.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(this, icon),
					null, null, null);
		}
		searchField.addTextChangedListener(searchWatcher);
		this.clearButton = toolbar.findViewById(R.id.fav_edittext_close_ib);
		clearButton.setOnClickListener(new FavoritesClickListener(this, 1));

		addMenuProvider(new ActivityMenuProvider(this, 0));

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the restored fragment is reused; a new one is added only when the
		// container is empty.
		this.listFragment = (FavoritesFragment) fragmentManager.findFragmentById(R.id.container);

		if (listFragment == null) {
			listFragment = new FavoritesFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.container, listFragment, null);
			transaction.commit();
		}

		IntentFilter filter =
				new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
		// Registered here and unregistered in onDestroy, so the receiver spans the activity's
		// whole life.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		if (searchField != null) {
			searchField.removeTextChangedListener(searchWatcher);
		}
	}

	@Override
	public final void onBackPressed() {
		// This setText(null) keeps the watcher attached, unlike clearSearchField, so the watcher
		// sees the clearing.
		if (searchField.getText().length() > 0) {
			GpsUtils.hideKeyboard(this, searchField);
			searchField.setText(null);
		} else if (searchActive) {
			listFragment.clearFolder();
		} else {
			GpsUtils.hideKeyboard(this, searchField);
			super.onBackPressed();
		}
	}

	public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive after the activity is gone are dropped.
		if (GpsUtils.isActivityGone(this)) {
			return;
		}
		// resultCode isn't checked here; DriveAuth.handleAuthResult decides from the data alone.
		// On failure, sync is switched off and the item goes idle with cloud_off_24. On success,
		// the item shows the cloud progress view and a sync is queued with 244.
		if (requestCode == 241) {
			if (!DriveAuth.handleAuthResult(this, data)) {
				SettingsPrefs.setUseSyncFavorites(this, false);
				updateActionItem(false, false, actionItem);
				return;
			}
			updateActionItem(true, false, actionItem);
			GeoPlacesJobIntentService.enqueueSync(this, 244);
			return;
		}

		if (requestCode == 243) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// The persistable read grant keeps access to the chosen document beyond this
					// activity's lifetime, for the background job.
					getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Object obj = GeoPlacesJobIntentService.lock;
					Context context = getApplicationContext();
					Intent intent = new Intent(context, GeoPlacesJobIntentService.class);
					intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.import_csv");
					intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_uri", uri);
					// The import runs as queued work with the URI in its extras; the progress view
					// is shown and searching is disabled meanwhile.
					JobIntentService.enqueueWork(context, GeoPlacesJobIntentService.class, 2147475647, intent);
					findViewById(R.id.fav_csv_import_progress).setVisibility(View.VISIBLE);
					searchField.setEnabled(false);
				}
			}
		}
	}

	/**
	 * When start is true, the item shows a progress view (the layout depends on sync) and is
	 * disabled. Otherwise the view is removed, the icon is chosen by sync and the item is
	 * re-enabled. Example: (false, false, item) leaves an enabled item with cloud_off_24. A null
	 * item is ignored.
	 */
	public static void updateActionItem(boolean start, boolean sync, MenuItem item) {
		if (item == null) {
			return;
		}
		if (start) {
			item.setActionView(sync ? R.layout.toolbar_fav_refresh_progress : R.layout.toolbar_cloud_refresh_progress);
		} else {
			item.setActionView(null);
			item.setIcon(sync ? R.drawable.cloud_24 : R.drawable.cloud_off_24);
		}
		item.setEnabled(!start);
	}

	public final void showLocationSettingsDialog() {
		// The dialog appears only while favorites sync is off; OK is handled by
		// FavoritesDialogClickListener with code 3.
		if (!SettingsPrefs.isUseSyncFavorites(this)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.location_settings_text);
			adb.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(this, 3));
			adb.setNegativeButton(android.R.string.cancel, null);
			GpsUtils.showDialog(adb.create());
		}
	}

	/**
	 * The keyboard is hidden and the text cleared without notifying the watcher before the flag
	 * changes.
	 */
	public final void setSearchActive(boolean active) {
		GpsUtils.hideKeyboard(this, searchField);
		clearSearchField();
		this.searchActive = active;
	}

	/**
	 * The intent is launched through editLauncher, so the result reaches FavoritesResultCallback
	 * with index 1.
	 */
	public final void openEditFavorite(GeoPlace place, PlaceRecord favorite) {
		Intent intent = new Intent(this, EditFavoriteActivity.class)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", favorite.id)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", place)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
		this.editLauncher.launch(intent);
	}

	/**
	 * The watcher is detached while the text is cleared so the clearing triggers no search, then
	 * it is re-attached.
	 */
	public final void clearSearchField() {
		searchField.removeTextChangedListener(searchWatcher);
		searchField.setText(null);
		searchField.addTextChangedListener(searchWatcher);
	}
}
