/*
 * Shows a MoreHistoryFragment under a toolbar with an up arrow, plus an options-menu delete action
 * that asks for confirmation first. The fragment is added only when the container is empty, so a
 * recreated activity reuses the one the fragment manager restored.
 */
package com.albetia.smarttruckroute4;

import androidx.appcompat.app.AlertDialog;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.util.GpsUtils;

import app.ui2.DialogActionListener2;
import app.ui2.MoreHistoryFragment;
import app.ui2.MoreHistoryListener;

public class MoreHistoryActivity extends BaseActivity implements MoreHistoryListener {

    // region Constants

    public static final int DEFAULT_VALUE = 0;

    // endregion Constants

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
            fragment = new MoreHistoryFragment();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.more_history_container, fragment, null);

            fragmentTransaction.commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(2131755014, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up finishes the activity rather than navigating to a parent.
            finish();
        } else if (itemId == R.id.action_delete) {
            // This dialog only confirms. The OK button hands the action to DialogActionListener2
            // with this activity and 6, and Cancel just dismisses the dialog.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(2132017563);
            dialogBuilder.setMessage(2132017562);
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogActionListener2(this, 6));
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);

            GpsUtils.showDialog(dialogBuilder.create());
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Handled items return true; all other items go to the superclass.
        return true;
    }
}
