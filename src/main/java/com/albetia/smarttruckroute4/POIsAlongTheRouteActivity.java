/*
 * Shows points of interest around a chosen center, with a tappable category line above the list.
 * onCreate first fixes the search center: it uses the route leg's end point when the leg passed in
 * the intent has routeId 0, and otherwise the application's last known location. That value is
 * kept in center, which the category picker's listener also receives. If the layout holds a
 * POIsAlongTheRouteFragment and a center exists, the last saved category is read from preferences
 * and handed to the fragment's onLocationChosen to start loading. It is also shown upper-cased
 * above a smaller hint line. The Up button ends the screen with RESULT_NONE.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.map.BaseActivity;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;

import app.route.RouteLeg;

import app.ui2.EmptyMarker2;
import app.ui2.MultiClickListener;

import app.map.util.GpsUtils;

public class POIsAlongTheRouteActivity extends BaseActivity implements EmptyMarker2 {
  /**
   * Intent key under which callers put the RouteLeg parcel that onCreate reads; a missing or
   * mistyped extra just leaves the last known location as the center.
   */
  public static final String EXTRA_NAV_INFO = "com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info";

  /**
   * Equals RESULT_CANCELED, so a caller sees leaving through Up as a cancel.
   */
  public static final int RESULT_NONE = Activity.RESULT_CANCELED;

  /**
   * Set only when the layout's fragment really is a POIsAlongTheRouteFragment; otherwise it stays
   * null and nothing is loaded.
   */
  public POIsAlongTheRouteFragment poisFragment;
  public TextView categoryView;
  /**
   * Stays null when neither the route leg nor a last location is available, and then no category
   * is loaded at start.
   */
  public LatLng center = null;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131623974);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    RouteLeg routeInfo = (RouteLeg)GpsUtils.getParcelableExtraTyped(getIntent(), EXTRA_NAV_INFO, RouteLeg.class);
    // Only a leg whose routeId is 0 supplies its end point; any other leg, a missing extra or a
    // null end point falls through to the last known location.
    if ((routeInfo != null)&&(routeInfo.routeId == 0)) {
      LatLon pos = routeInfo.endPoint;
      if (pos != null) {
        center = GpsUtils.toLatLng(pos);
      }
    }
    if (center == null) {
      // If the last location is null as well, center stays null.
      Location loc = Application.getLastLocation();
      if (loc != null) {
        center = new LatLng(loc.getLatitude(), loc.getLongitude());
      }
    }
    categoryView = findViewById(R.id.select_category);
    // Tapping the category line opens the category picker; MultiClickListener kind 9 handles the
    // chosen row, so the rows are listed in the order it reads them.
    categoryView.setOnClickListener(v -> {
      int[] labels = {2132017603, 2132017591, 2132017582, 2132017607, 2132017578, 2132017584, 2132017580, 2132017602,
          2132017600, 2132017601, 2132017590, 2132017586, 2132017598, 2132017604, 2132017583, 2132017579,
          2132017585, 2132017599, 2132017597, 2132017595, 2132017589, 2132017594, 2132017588, 2132017581};
      CharSequence[] items = new CharSequence[labels.length];
      for (int i = 0; i < labels.length; i++) {
        items[i] = getString(labels[i]);
      }
      // center is read when the line is tapped, so the dialog gets whatever onCreate left there,
      // possibly null.
      new AlertDialog.Builder(this).setItems(items, new MultiClickListener(9, this, center)).show();
    });
    Fragment f = getSupportFragmentManager().findFragmentById(R.id.along_the_route_fragment);
    if (f instanceof POIsAlongTheRouteFragment) {
      poisFragment = (POIsAlongTheRouteFragment)f;
      // Without a center the category line keeps its layout text and no load starts.
      if (center != null) {
        SharedPreferences prefs = GpsUtils.getAppPreferences(this);
        // 9522 is used when nothing was stored yet. Each case maps a saved code to its label
        // string; for example, a stored 7897 shows string 2132017590 upper-cased and passes 7897
        // on unchanged, while a stored 12345 hits the default and becomes 9522.
        int inCategory = prefs.getInt("PREFS_LAST_CATEGORY_ALONG_THE_ROUTE", 9522);
        String categoryName;
        switch (inCategory) {
          case 5540:
            categoryName = getString(2132017584).toUpperCase();
            break;
          case 7897:
            categoryName = getString(2132017590).toUpperCase();
            break;
          case 9522:
            categoryName = getString(2132017603).toUpperCase();
            break;
          case 9710:
            categoryName = getString(2132017607).toUpperCase();
            break;
          case 9719:
            categoryName = getString(2132017598).toUpperCase();
            break;
          case 9720:
            categoryName = getString(2132017600).toUpperCase();
            break;
          case 424990:
            categoryName = getString(2132017582).toUpperCase();
            break;
          case 721211:
            categoryName = getString(2132017593).toUpperCase();
            break;
          case 10000001:
            categoryName = getString(2132017586).toUpperCase();
            break;
          case 10000002:
            categoryName = getString(2132017580).toUpperCase();
            break;
          case 10000003:
            categoryName = getString(2132017604).toUpperCase();
            break;
          case 10000005:
            categoryName = getString(2132017595).toUpperCase();
            break;
          case 10000009:
            categoryName = getString(2132017589).toUpperCase();
            break;
          case 10000010:
            categoryName = getString(2132017591).toUpperCase();
            break;
          case 10000011:
            categoryName = getString(2132017594).toUpperCase();
            break;
          case 10000012:
            categoryName = getString(2132017588).toUpperCase();
            break;
          case 10000014:
            categoryName = getString(2132017581).toUpperCase();
            break;
          case 10000017:
            categoryName = getString(2132017578).toUpperCase();
            break;
          case 10000019:
            categoryName = getString(2132017602).toUpperCase();
            break;
          case 10000021:
            categoryName = getString(2132017597).toUpperCase();
            break;
          case 10000023:
            categoryName = getString(2132017583).toUpperCase();
            break;
          case 10000025:
            categoryName = getString(2132017579).toUpperCase();
            break;
          case 10000026:
            categoryName = getString(2132017601).toUpperCase();
            break;
          case 10000028:
            categoryName = getString(2132017585).toUpperCase();
            break;
          case 10000029:
            categoryName = getString(2132017599).toUpperCase();
            break;

          default:
            // Unknown saved category: fall back to the default one
            inCategory = 9522;
            categoryName = getString(2132017603).toUpperCase();
        }
        // Passes the possibly reset code, so an unknown saved value both shows and loads the
        // default category; a null subtype picks the fragment's query without a _data22 filter.
        poisFragment.onLocationChosen(inCategory, null, center, 0.0f);
        String text = categoryName+"\n"+"(tap here to select other POI categories)";
        // The same hint text is given to highlightText as the part to mark, together with a span
        // that draws text at 0.8 of its normal size, so only the second line shrinks.
        CharSequence titleSS = GpsUtils.highlightText(text, "(tap here to select other POI categories)", new RelativeSizeSpan(0.8f));
        categoryView.setText(titleSS);
      }
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i == android.R.id.home) {
      // The result must be set before finish so the caller receives it; every other item goes on
      // to BaseActivity.
      setResult(RESULT_NONE);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
