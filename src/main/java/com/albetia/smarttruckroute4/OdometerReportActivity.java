/*
 * Shows a TripStatsFragment under a toolbar with an up arrow. It uses the same layout resource and
 * container id as MoreHistoryActivity but has no options menu of its own. The fragment is added
 * only when the container is empty, so a recreated activity keeps the one the fragment manager
 * restored.
 */
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;

import app.ui2.TripStatsFragment;

public class OdometerReportActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131623978);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.more_history_container);

        if (fragment == null) {
            fragment = new TripStatsFragment();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.more_history_container, fragment, null);

            fragmentTransaction.commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the activity rather than navigating to a parent; other items go to the
            // superclass.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
