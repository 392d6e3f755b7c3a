/*
 * Shows a WebViewFragment in a single-pane layout with a toolbar whose up arrow finishes the
 * activity. The URL, the JavaScript and new-window settings and the title are read from the
 * launching intent's extras.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.WebViewFragment;

public class WebActivity extends BaseActivity {

	@Override
	public final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_pane);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// Add the web fragment unless one is already shown.
		final Intent intent = getIntent();
		final FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.container);

		// A fragment restored after recreation is reused, so extras are copied into arguments only
		// when the fragment is first created.
		if (fragment == null) {
			final Bundle args;
			// Without a URL no arguments are set, even if the other flags are present; each flag
			// is copied only when the intent carries it, so an absent flag stays absent rather
			// than becoming false.
			if (intent.hasExtra("PARAMS_URL")) {
				args = new Bundle();
				args.putString("PARAMS_URL", intent.getStringExtra("PARAMS_URL"));
				if (intent.hasExtra("PARAMS_ENABLE_JAVASCRIPT"))
					args.putBoolean("PARAMS_ENABLE_JAVASCRIPT", intent.getBooleanExtra("PARAMS_ENABLE_JAVASCRIPT", false));
				if (intent.hasExtra("PARAMS_OPEN_LINK_IN_NEW_WINDOW"))
					args.putBoolean("PARAMS_OPEN_LINK_IN_NEW_WINDOW", intent.getBooleanExtra("PARAMS_OPEN_LINK_IN_NEW_WINDOW", false));
			} else {
				args = null;
			}

			fragment = new WebViewFragment();
			if (args != null)
				fragment.setArguments(args);

			fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
		}

		// Applied on every creation, not only when the fragment is first added.
		if (intent.hasExtra("PARAMS_TITLE"))
			setTitle(intent.getStringExtra("PARAMS_TITLE"));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
