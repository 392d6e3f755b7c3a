// Screen that hosts the chat bot fragment; opened from the main menu's support options.
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.ui2.ChatBotFragment;

/**
 * Sets up the toolbar with an up arrow and places a single chat bot fragment in the shared
 * container layout; unlike the account screen, the fragment is given no arguments from the intent.
 */
public class ChatBotActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_container);
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    // After recreation the fragment manager restores the fragment itself.
    if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
      // The fragment is added without a tag, so the container-id lookup above is the only way it
      // is found again after recreation.
      fragmentManager.beginTransaction().add(R.id.fragment_container, new ChatBotFragment(), null).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow only reports android.R.id.home because setDisplayHomeAsUpEnabled was set in
    // onCreate; finish() closes this screen, and returning true stops the superclass from handling
    // the item as well.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
