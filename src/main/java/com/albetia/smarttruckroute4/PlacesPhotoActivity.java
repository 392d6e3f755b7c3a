/*
 * Shows place photos in a PlacePhotoFragment held in container 2131428680. On first creation it
 * copies the photo metadata list, and the GeoPlace when one is present, from the intent into the
 * fragment's arguments. Up simply finishes.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;

import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.albetia.route_lib.model.GeoPlace;

import app.ui2.PlacePhotoFragment;

import app.map.util.GpsUtils;

public class PlacesPhotoActivity extends BaseActivity {
  /**
   * Intent and argument key for the list of PhotoMetadata.
   */
  public static final String EXTRA_PLACE_PHOTOS = "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.photoMetadatas";

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131623978);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The fragment is added only when the container is empty, so after recreation the restored one
    // is kept and no duplicate is stacked on top.
    if (fragmentManager.findFragmentById(2131428680) == null) {
      Intent intent = getIntent();
      Bundle args;
      // Without the photos extra the fragment gets no arguments at all, even if a GeoPlace extra
      // is present.
      if (intent.hasExtra(EXTRA_PLACE_PHOTOS)) {
        args = new Bundle();
        GeoPlace place = (GeoPlace)GpsUtils.getParcelableExtraTyped(intent,
            "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.geoPlace", GeoPlace.class);
        if (place != null) {
          args.putParcelable("com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.geoPlace", place);
        }
        args.putParcelableArrayList(EXTRA_PLACE_PHOTOS,
            GpsUtils.getParcelableListExtra(getIntent(), EXTRA_PLACE_PHOTOS, PhotoMetadata.class));
      } else {
        args = null;
      }
      Fragment fragment = new PlacePhotoFragment();
      if (args != null) {
        fragment.setArguments(args);
      }
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(2131428680, fragment, null);
      transaction.commit();
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
