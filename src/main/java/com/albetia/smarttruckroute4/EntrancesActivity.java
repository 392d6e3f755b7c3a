/*
 * Lets the user pick an entrance for each destination of a route and hands the adjusted route back
 * to the caller. onCreate attaches a RouteEntrancesFragment built from the launching intent's
 * bundle, or reuses the fragment restored after recreation. The route button checks that every
 * entrance has a type. It then rebuilds the route with each via point and the end replaced by the
 * fragment's resolved entrance, and returns it with the vehicle as RESULT_OK. Back, Up and the
 * cancel button all lead to a confirmation dialog while the fragment is known.
 */
package com.albetia.smarttruckroute4;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.map.BaseActivity;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;


import app.ui2.EntranceItem;
import app.ui2.RouteEntrancesFragment;
import app.ui2.DialogActionListener2;

import java.util.Collections;

import app.map.util.GpsUtils;

public class EntrancesActivity extends BaseActivity implements View.OnClickListener {

	public RouteEntrancesFragment entrancesFragment;

	/**
	 * Sets RESULT_CANCELED and leaves without the confirmation dialog. It goes through
	 * superOnBackPressed because a static method can't call super directly.
	 */
	public static void cancelRouting(EntrancesActivity activity) {
		activity.setResult(Activity.RESULT_CANCELED, null);
		activity.superOnBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrances);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// R.id.close_entrances_button is the fragment container. Finding a fragment there after
		// recreation prevents a second one from being added.
		Fragment fragment = supportFragmentManager.findFragmentById(R.id.close_entrances_button);
		if (fragment == null) {
			Intent intent = getIntent();
			// With no intent, no fragment is created and entrancesFragment stays null, so back
			// then exits without asking.
			if (intent != null) {
				Bundle extra = intent.getBundleExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle");
				RouteEntrancesFragment entranceFrag = new RouteEntrancesFragment();
				if (extra != null) {
					// A null bundle leaves the fragment without arguments.
					entranceFrag.setArguments(extra);
				}
				this.entrancesFragment = entranceFrag;
				FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.close_entrances_button, this.entrancesFragment, "entrances");
				fragmentTransaction.commit();
			}
		} else if (fragment instanceof RouteEntrancesFragment) {
			this.entrancesFragment = (RouteEntrancesFragment) fragment;
		}

		findViewById(R.id.route_button).setOnClickListener(this);
		findViewById(R.id.route_cancel_close_entrances_button).setOnClickListener(this);

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed() {
		// "Yes" is handled by DialogActionListener2 with code 2; "No" has no listener and only
		// dismisses.
		if (this.entrancesFragment != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Do you want to cancel routing?");
			adb.setNegativeButton("No", null);
			adb.setPositiveButton("Yes", new DialogActionListener2(this, 2));
			GpsUtils.showDialog(adb.create());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.route_cancel_close_entrances_button) {
			onBackPressed();
			return;
		}
		if (id == R.id.route_button) {
			RouteEntrancesFragment entranceFrag = this.entrancesFragment;
			if (entranceFrag != null) {
				Context context = entranceFrag.requireContext();
				// With a null route the button does nothing.
				if (entranceFrag.route != null) {
					for (EntranceItem item : entranceFrag.entrances) {
						// The check stops at the first entrance without a type; the toast's
						// wording depends on whether the route has via points.
						if (item.entranceType == null) {
							if (entranceFrag.route.hasVia()) {
								Toast.makeText(context, "Please select an entrance for all destinations.", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "Please select an entrance for the destination.", Toast.LENGTH_SHORT).show();
							}
							return;
						}
					}

					Route.Builder builder = new Route.Builder(entranceFrag.route);
					// via is cleared first so the resolved places replace the copied originals
					// instead of being appended, keeping their order.
					builder.via.clear();
					for (GeoPlace place : Collections.unmodifiableList(entranceFrag.route.via)) {
						builder.addVia(entranceFrag.resolveEntrance(place));
					}
					builder.endPosition = entranceFrag.resolveEntrance(entranceFrag.route.end);
					Bundle bundle = new Bundle();
					// The result bundle goes back under the same extra key the activity was
					// launched with.
					bundle.putParcelable("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route", builder.build());
					bundle.putParcelable("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle", entranceFrag.vehicle);
					entranceFrag.requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle", bundle));
					finish();
				}
			}
		}
	}

	/**
	 * Gives the static cancelRouting access to the base back handling, bypassing this class's
	 * dialog override.
	 */
	private void superOnBackPressed() {
		super.onBackPressed();
	}

}
