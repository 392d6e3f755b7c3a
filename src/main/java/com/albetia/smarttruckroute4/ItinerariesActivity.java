/*
 * Hosts a searchable list of saved itineraries and an editor that replaces it in
 * results_container. A RecentPlacesFragment tagged "itineraries" is added first. The editor
 * (ItineraryFragment) opens over it as a back-stack entry, either straight from an intent bundle
 * carrying a label and a list, or later through select(). The toolbar search box is hidden
 * whenever the editor is shown and made visible again when it closes. A non-null
 * itineraryEditFragment is what onBackPressed uses to tell that the editor is open, and both ways
 * of closing, onBackPressed and closeItineraryEditor, reset these two pieces of state the same
 * way.
 */
package com.albetia.smarttruckroute4;

import app.common.UiHelpers;

import androidx.appcompat.app.AlertDialog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.util.GpsUtils;



import app.ui2.ActivityTextWatcher;
import ui.ItineraryFragment;
import app.ui2.ItinerariesDismissListener;
import app.ui2.RecentPlacesFragment;
import app.ui2.Selectable;

import java.util.ArrayList;

public class ItinerariesActivity extends BaseActivity implements Selectable {
    // region Constants

    public static final int DEFAULT_VALUE = 0;

    // endregion Constants

    public View searchContainer;
    /**
     * Its text watcher is added in onCreate and removed in onDestroy.
     */
    public EditText searchField;
    public RecentPlacesFragment itinerariesFragment;
    /**
     * Non-null only while the editor is open, including after recreation with the editor showing;
     * onBackPressed branches on it.
     */
    public ItineraryFragment itineraryEditFragment;

    // region Callbacks

    public final ActivityTextWatcher searchTextWatcher = new ActivityTextWatcher(this, 1);

    /**
     * On first creation, when results_container holds no fragment, the list fragment is added. On
     * recreation the existing fragment is looked up and the fields are reattached to it, so no
     * duplicate is added.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131623971);

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);

        // Routes the toolbar navigation icon through onBackPressed, so it gets the same
        // unsaved-changes check and search clearing as the back key.
        topToolbar.setNavigationOnClickListener(v -> onBackPressed());

        searchContainer = topToolbar.findViewById(R.id.search_box_container);

        searchField = searchContainer.findViewById(R.id.search_address_field);

        //noinspection ConstantConditions
        Drawable dr = GpsUtils.getTintedDrawable(this, 2131231507, null, PorterDuff.Mode.SRC_IN);
        // The tinted icon is placed at the start of the field only when the drawable could be
        // loaded.
        if (dr != null)
            searchField.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(this, dr), null, null, null);

        searchField.addTextChangedListener(searchTextWatcher);

        final FragmentManager fragmentMgr = getSupportFragmentManager();
        Fragment fragment = fragmentMgr.findFragmentById(R.id.results_container);

        if (fragment == null) {
            itinerariesFragment = new RecentPlacesFragment();

            FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();

            fragmentTransaction.add(R.id.results_container, itinerariesFragment, "itineraries");

            Intent intentExtras = getIntent();
            if (intentExtras != null) {
                if (intentExtras.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle")) {
                    Bundle itineraryExtras = intentExtras.getBundleExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle");

                    // Both the label key and the list key must be present; otherwise the extra is
                    // ignored and only the list is shown.
                    if (itineraryExtras != null && itineraryExtras.containsKey("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label")
                            && itineraryExtras.containsKey("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
                        // commitNow adds the list fragment synchronously, so it is in place before
                        // the editor transaction replaces it and pushes a back-stack entry; back
                        // then returns to the list.
                        fragmentTransaction.commitNow();

                        showItineraryEditor(itineraryExtras);

                        // Returning here skips the plain commit below, because this transaction is
                        // already committed.
                        return;
                    }
                }
            }

            fragmentTransaction.commit();
        } else {
            // Only the list or the editor is expected in the container; any other fragment leaves
            // both fields null.
            if (fragment instanceof RecentPlacesFragment) {
                itinerariesFragment = (RecentPlacesFragment) fragment;
            } else if (fragment instanceof ItineraryFragment) {
                itineraryEditFragment = (ItineraryFragment) fragment;
                // The list is found by its tag because the editor has replaced it in the
                // container. The search box stays hidden, as it does in showItineraryEditor.
                itinerariesFragment = (RecentPlacesFragment) fragmentMgr.findFragmentByTag("itineraries");
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity directly, without going through onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // searchField is assigned in onCreate; the guard skips removal if it was never set.
        if (searchField != null)
            searchField.removeTextChangedListener(searchTextWatcher);
    }

    /**
     * Handles back in priority order. An editor with unsaved changes asks first; an editor without
     * changes closes; a non-empty search is cleared; only then does the default back run. Example:
     * with "abc" typed and no editor open, one press clears the field and a second press leaves
     * the activity.
     */
    @Override
    public final void onBackPressed() {
        if (itineraryEditFragment != null) {
            if (itineraryEditFragment.hasUnsavedChanges()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to save the changes?");

                // Cancel only dismisses the dialog and leaves the editor open. The other two
                // buttons pass this activity to ItinerariesDismissListener with 0 and 1.
                builder.setPositiveButton(2132017371, new ItinerariesDismissListener(this, 0));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setNeutralButton("Discard changes", new ItinerariesDismissListener(this, 1));

                GpsUtils.showDialog(builder.create());

                return;
            } else {
                searchContainer.setVisibility(View.VISIBLE);

                // Cleared before super.onBackPressed pops the editor's back-stack entry, so the
                // next back press is handled in list mode.
                itineraryEditFragment = null;

                super.onBackPressed();

                return;
            }
        } else if (searchField.getText().length() > 0) {
            // Clearing the query consumes this back press, and the activity stays open.
            GpsUtils.hideKeyboard(this, searchField);

            searchField.setText(null);

            return;
        }

        GpsUtils.hideKeyboard(this, searchField);

        super.onBackPressed();
    }

    // endregion Callbacks

    public final void select(String label, ArrayList list) {
        // Selectable callback that opens the editor for the chosen label and list.
        showItineraryEditor(label, list);
    }

    /**
     * Opens the editor with the bundle from the launching intent as its arguments.
     */
    private void showItineraryEditor(Bundle itineraryEditExtras) {
        GpsUtils.hideKeyboard(this, searchField);

        searchContainer.setVisibility(View.GONE);

        itineraryEditFragment = new ItineraryFragment();
        itineraryEditFragment.setArguments(itineraryEditExtras);

        final FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fragmentMgr, fragmentMgr);

        fragmentTransaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);

        fragmentTransaction.replace(R.id.results_container, itineraryEditFragment, null);

        fragmentTransaction.addToBackStack(null);

        // commitAllowingStateLoss lets this run even after the activity's state has been saved,
        // instead of throwing. The cost is that the change can be lost if the activity is then
        // recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds the editor arguments from a label and a list; a null label or list leaves that key
     * out.
     */
    public void showItineraryEditor(String label, ArrayList list) {
        GpsUtils.hideKeyboard(this, searchField);

        searchContainer.setVisibility(View.GONE);

        Bundle itineraryEditExtras = new Bundle();
        if (label != null) {
            itineraryEditExtras.putString("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label", label);
        }

        if (list != null) {
            // Two separate ArrayList copies go under the list and list_orig keys, so adding to or
            // removing from one list object alters neither the other nor the caller's list. The
            // elements themselves are shared.
            itineraryEditExtras.putParcelableArrayList("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", new ArrayList<Parcelable>(list));
            itineraryEditExtras.putParcelableArrayList("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list_orig", new ArrayList<Parcelable>(list));
        }

        itineraryEditFragment = new ItineraryFragment();
        itineraryEditFragment.setArguments(itineraryEditExtras);

        final FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fragmentMgr, fragmentMgr);

        fragmentTransaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);

        fragmentTransaction.replace(R.id.results_container, itineraryEditFragment, null);

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Closes the editor without another unsaved-changes prompt. It applies the same resets as the
     * no-changes branch of onBackPressed, then calls the base back handling directly.
     */
    public static void closeItineraryEditor(ItinerariesActivity activity) {
        activity.searchContainer.setVisibility(View.VISIBLE);

        activity.itineraryEditFragment = null;

        activity.superOnBackPressed();
    }

    // Bypasses this activity's own back handling
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
