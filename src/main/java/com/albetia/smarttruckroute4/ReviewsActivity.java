/*
 * Hosts a ReviewsFragment for the GeoPlace passed in the intent. Back and Up first close the
 * fragment's edit panel when it is visible, returning to the review list, and only leave the
 * screen when it is not. The fragment reference is kept both when it is newly added and when it is
 * restored after recreation, so this check works in both cases.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;

import com.albetia.route_lib.model.GeoPlace;

import app.ui2.ReviewsFragment;

import app.map.util.GpsUtils;

public class ReviewsActivity extends BaseActivity {
  /**
   * Read from the intent in onCreate; null when the extra is absent.
   */
  public GeoPlace geoPlace;
  /**
   * Stays null if the container holds some other fragment, and then Back and Up leave directly.
   */
  public ReviewsFragment reviewsFragment;

  @Override
  public final void onBackPressed() {
    ReviewsFragment fragment = this.reviewsFragment;
    if (fragment != null) {
      View overlay = fragment.editPanel;
      // A visible edit panel takes the back press, so the screen stays open.
      if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
        fragment.showReviewList();
        return;
      }
    }
    super.onBackPressed();
  }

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
    Intent intent = getIntent();
    if (intent != null) {
      geoPlace = (GeoPlace)GpsUtils.getParcelableExtraTyped(intent,
          "com.albetia.smarttruckroute4.au.ReviewsActivity.extra.geoplace", GeoPlace.class);
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentById(2131428680);
    // First creation adds a new fragment; after recreation the restored fragment is reused
    // instead.
    if (fragment == null) {
      Bundle args = new Bundle();
      GeoPlace place = this.geoPlace;
      if (place != null) {
        // The place goes into the arguments under the fragment's own key, not the intent's key.
        args.putParcelable("com.albetia.smarttruckroute4.au.ReviewsFragment.extra.geoplace", place);
      }
      ReviewsFragment newFragment = new ReviewsFragment();
      newFragment.setArguments(args);
      reviewsFragment = newFragment;
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(2131428680, reviewsFragment, null);
      transaction.commit();
      return;
    }
    if (fragment instanceof ReviewsFragment) {
      reviewsFragment = (ReviewsFragment)fragment;
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      ReviewsFragment fragment = this.reviewsFragment;
      if (fragment != null) {
        View overlay = fragment.editPanel;
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
          fragment.showReviewList();
          return true;
        }
      }
      // With no visible panel, Up finishes directly instead of going through onBackPressed.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
