// Screen that hosts the favorite editor, with save and delete actions; returns the edited favorite.
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.util.GpsUtils;
import app.ui2.EditFavoriteClickListener;
import app.ui2.EditFavoriteFragment;
import app.ui2.OnEditFavoriteListener;

/**
 * The changed flag ties the pieces together: it decides whether Save is enabled in the menu and
 * whether leaving asks for confirmation first.
 */
public class EditFavoriteActivity extends BaseActivity implements OnEditFavoriteListener {
  private static final int MENU_SAVE = 1;
  private static final int MENU_DELETE = 2;

  public static int state;

  public EditFavoriteFragment favoriteFragment;
  /**
   * Starts false, so a newly opened editor shows Save disabled until the fragment reports a
   * difference through setFavorite.
   */
  public boolean changed;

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
    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
    // After recreation the fragment manager has already restored the editor, so that instance is
    // reused instead of adding a second one; the field must be reassigned because the new activity
    // instance starts with it null.
    if (fragment instanceof EditFavoriteFragment) {
      favoriteFragment = (EditFavoriteFragment)fragment;
    } else {
      // The id, place and favorite extras of the intent are the fragment's arguments.
      favoriteFragment = new EditFavoriteFragment();
      favoriteFragment.setArguments(getIntent().getExtras());
      fragmentManager.beginTransaction().add(R.id.fragment_container, favoriteFragment, null).commit();
    }
  }

  /** Called by the fragment whenever an edit makes the favorite differ (or not) from the saved one. */
  public void setFavorite(boolean changed) {
    this.changed = changed;
    // This makes the system call onCreateOptionsMenu again, which is how the new changed value
    // reaches the Save item's enabled state.
    invalidateOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is rebuilt from scratch on each invalidation, so Save's enabled state always
    // reflects the current changed flag; Delete is added with no show-as-action flag.
    menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.ytf_dialog_button_save_label)
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setEnabled(changed);
    menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "Delete");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // Routing up through onBackPressed gives it the same unsaved-edits check as the back key.
      onBackPressed();
    } else if (itemId == MENU_SAVE) {
      favoriteFragment.saveFavorite();
    } else if (itemId == MENU_DELETE) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // With no place or no name, the message is formatted with an empty string rather than the
      // text null.
      String name = favoriteFragment.geoPlace != null ? favoriteFragment.geoPlace.getName() : null;
      builder.setMessage(getString(R.string.message_delete_place, name != null ? name : ""));
      // Each confirming button gets its own listener built with a different integer: 0 here for
      // delete, 1 and 2 for the save and discard choices in onBackPressed; Cancel only dismisses.
      builder.setPositiveButton(android.R.string.ok, new EditFavoriteClickListener(this, 0));
      builder.setNegativeButton(android.R.string.cancel, null);
      GpsUtils.showDialog(builder.create());
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // Only when nothing changed does back behave normally; otherwise the super call is skipped, so
    // the activity stays open while the dialog is shown.
    if (!changed) {
      super.onBackPressed();
      return;
    }
    // Unsaved edits: save them, or leave without saving.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.edit_favorites_title);
    builder.setPositiveButton(R.string.ytf_dialog_button_save_label, new EditFavoriteClickListener(this, 1));
    builder.setNegativeButton("Continue without saving", new EditFavoriteClickListener(this, 2));
    GpsUtils.showDialog(builder.create());
  }
}
