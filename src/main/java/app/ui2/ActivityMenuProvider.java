/*
 * Supplies the options menu for six different screens from one MenuProvider, choosing the
 * behaviour by the kind passed to the constructor: 0 for a FavoritesActivity, 1 for a
 * RecentPlacesFragment, 2 for an ItineraryFragment, 3 for a TripStatsFragment, 4 for a
 * ReviewsFragment and any other value for a VehiclePrefsFragment. onCreateMenu inflates the
 * matching menu resource and stores some of its items in fields of the target. onPrepareMenu
 * re-applies item state for kinds 0 and 2 only. onMenuItemSelected dispatches each item to methods
 * and dialogs of the target. Several reset, delete and sync actions are confirmed in a dialog
 * whose positive button is wired to a listener that is given the same target.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.location.service.Review;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import app.settings.VehicleDialogClickListener;
import app.settings.VehiclePrefsFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import ui.ItineraryFragment;

public final class ActivityMenuProvider implements MenuProvider {
    /**
     * Selects the screen, and every callback switches on it. target must be an instance of the
     * matching type, or the cast inside the switch throws ClassCastException.
     */
    public final int kind;
    /**
     * The screen object the menu acts on, held as Object and cast on each call.
     */
    public final Object target;

    // Empty menu callbacks of the individual providers.
    private final void onMenuClosedFavorites(final Menu menu) {
    }
    private final void onMenuClosedItineraries(final Menu menu) {
    }
    private final void onMenuClosedItinerary(final Menu menu) {
    }
    private final void onMenuClosedTripStats(final Menu menu) {
    }
    private final void onMenuClosedReviews(final Menu menu) {
    }
    private final void onMenuClosedVehicle(final Menu menu) {
    }
    private final void onPrepareMenuItineraries(final Menu menu) {
    }
    private final void onPrepareMenuTripStats(final Menu menu) {
    }
    private final void onPrepareMenuReviews(final Menu menu) {
    }
    private final void onPrepareMenuVehicle(final Menu menu) {
    }
    
    /**
     * Neither argument is checked, so a mismatch between kind and target only surfaces on the
     * first menu callback.
     */
    public ActivityMenuProvider(final Object target, final int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final boolean onMenuItemSelected(final MenuItem menuItem) {
        // Each case ends in its own return, except that kind 0 may break out to the final return
        // false.
        switch (this.kind) {
            default: {
                // Any kind other than 0 to 4 lands here, so an unexpected kind is treated as the
                // vehicle settings screen.
                final VehiclePrefsFragment vehiclePrefsFragment = (VehiclePrefsFragment)this.target;
                final FragmentActivity activity = vehiclePrefsFragment.getActivity();
                // When GpsUtils reports the activity as gone, the item is reported unhandled and
                // no dialog is built on it.
                if (GpsUtils.isActivityGone(activity)) {
                    return false;
                }
                final int itemId = menuItem.getItemId();
                if (itemId == R.id.pref_vehicle_edit_config) {
                    vehiclePrefsFragment.openSavedConfigurations();
                }
                else {
                    // Items other than save are checked here. Delete is consumed even when no
                    // dialog is shown, and any unknown id returns false.
                    if (itemId != R.id.pref_vehicle_edit_save) {
                        if (itemId == R.id.pref_vehicle_edit_delete) {
                            // With no vehicleId the click is consumed silently; onCreateMenu also
                            // disables this item in that state.
                            if (vehiclePrefsFragment.vehicleId != null) {
                                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                                builder.setTitle(vehiclePrefsFragment.vehicleLabel);
                                builder.setMessage("Delete this configuration?");
                                // VehicleDialogClickListener kind 2 runs on OK; Cancel only closes
                                // the dialog.
                                builder.setPositiveButton(android.R.string.ok, new VehicleDialogClickListener(vehiclePrefsFragment, 2));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                GpsUtils.showDialog(builder.create());
                            }
                            return true;
                        }
                        return false;
                    }
                    // Save receives the activity that was already checked above.
                    vehiclePrefsFragment.saveVehicle(activity);
                }
                return true;
            }
            case 4: {
                final ReviewsFragment reviewsFragment = (ReviewsFragment)this.target;
                final int itemId2 = menuItem.getItemId();
                if (itemId2 == R.id.action_review_add) {
                    reviewsFragment.showNewReviewForm();
                    return true;
                }
                if (itemId2 == R.id.action_review_edit) {
                    final Integer selectedIndex = reviewsFragment.selectedIndex;
                    // With no selection the edit click is not consumed here: it falls past the
                    // post and delete checks and returns false.
                    if (selectedIndex != null) {
                        // selectedIndex indexes reviews, so while it is set it must stay within
                        // the list's bounds or get throws.
                        reviewsFragment.showEditForm((Review)reviewsFragment.reviews.get(selectedIndex));
                        return true;
                    }
                }
                if (itemId2 == R.id.action_review_post) {
                    reviewsFragment.submitReview();
                    return true;
                }
                if (itemId2 != R.id.action_review_delete) {
                    return false;
                }
                final FragmentActivity activity = reviewsFragment.getActivity();
                // The delete click is consumed even when the activity is gone and no dialog
                // appears.
                if (!GpsUtils.isActivityGone(activity)) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage("Your review will be deleted.");
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // MultiClickListener kind 10 receives both the fragment and the activity.
                    builder.setPositiveButton(android.R.string.ok, new MultiClickListener(10, reviewsFragment, activity));
                    GpsUtils.showDialog(builder.create());
                }
                return true;
            }
            case 3: {
                final TripStatsFragment tripStatsFragment = (TripStatsFragment)this.target;
                final int itemId3 = menuItem.getItemId();
                if (itemId3 == R.id.action_trip_stats_reset) {
                    final Context requireContext = tripStatsFragment.requireContext();
                    // While a sync is running, reset is confirmed with a sync-specific message and
                    // handled by MultiClickListener kind 8. Otherwise OdometerDialogListener kind
                    // 3 handles it under a Reset button.
                    if (tripStatsFragment.syncRunning) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext);
                        builder.setMessage(R.string.msg_trip_stats_reset_sync);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new MultiClickListener(8, tripStatsFragment, requireContext));
                        GpsUtils.showDialog(builder.create());
                    }
                    else {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext);
                        builder.setMessage(R.string.msg_trip_stats_reset);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.action_reset, new OdometerDialogListener(tripStatsFragment, 3));
                        GpsUtils.showDialog(builder.create());
                    }
                }
                else if (itemId3 == R.id.action_trip_stats_sync) {
                    final Context requireContext2 = tripStatsFragment.requireContext();
                    // With the odometer sync setting on, OK goes to OdometerDialogListener kind 8.
                    // With it off, the fragment's own confirm dialog is shown instead.
                    if (SettingsPrefs.isUseSyncOdometer(requireContext2)) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext2);
                        builder.setMessage(R.string.msg_sync_odometer_disabled);
                        builder.setPositiveButton(android.R.string.ok, new OdometerDialogListener(tripStatsFragment, 8));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        GpsUtils.showDialog(builder.create());
                    }
                    else {
                        tripStatsFragment.showConfirmDialog(requireContext2);
                    }
                }
                else {
                    // Export writes a CSV built from the fragment's cursor into the external cache
                    // directory and offers it through a share chooser.
                    if (itemId3 == R.id.action_trip_stats_export) {
                        final Context requireActivity = tripStatsFragment.requireActivity();
                        if (tripStatsFragment.cursor == null) {
                            Toast.makeText(requireActivity, R.string.msg_trip_stats_no_data, 0).show();
                        }
                        else {
                            // lastLevel is cached from column _data7 of the cursor's last row, the
                            // totals row, and is reused on later exports while it stays non-null.
                            if (tripStatsFragment.lastLevel == null && tripStatsFragment.cursor.moveToLast()) {
                                final Cursor cursor = tripStatsFragment.cursor;
                                tripStatsFragment.lastLevel = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
                            }
                            // A zero or missing total ends the export with the no-trips message.
                            if (tripStatsFragment.lastLevel == null || tripStatsFragment.lastLevel == 0.0) {
                                Toast.makeText(requireActivity, R.string.msg_trip_stats_no_trips, 0).show();
                            }
                            else {
                                // The row count is read before iterating so the loop can recognise
                                // the last row. For example, with 5 rows, position 4 is the totals
                                // row.
                                final int count = tripStatsFragment.cursor.getCount();
                                // The do-while below reads a row before it tests moveToNext, so
                                // the cursor must already be on its first row.
                                if (!GpsUtils.moveToFirstSafely(tripStatsFragment.cursor)) {
                                    Toast.makeText(requireActivity, R.string.msg_trip_stats_no_data, 0).show();
                                }
                                else {
                                    final File file = new File(requireActivity.getExternalCacheDir(), tripStatsFragment.getString(R.string.title_trip_stats_csv_file));
                                    try {
                                        final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(GpsUtils.openOutputStream(file));
                                        try {
                                            // Lines end with CRLF, the usual CSV line terminator.
                                            outputStreamWriter.write(tripStatsFragment.getString(R.string.csv_header) + "\r\n");
                                            final Double lastLevel = tripStatsFragment.lastLevel;
                                            double doubleValue;
                                            // doubleValue is the total that each trip's percentage
                                            // is computed against.
                                            if (lastLevel == null) {
                                                doubleValue = 0.0;
                                            }
                                            else {
                                                doubleValue = lastLevel;
                                            }
                                            do {
                                                final Cursor cursor = tripStatsFragment.cursor;
                                                // Column _data7 supplies the value for both distance
                                                // columns; the two formatDistance calls differ only
                                                // in their second flag.
                                                final double double1 = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
                                                String string;
                                                String s2;
                                                String s3;
                                                String string2;
                                                // The last row holds the totals; percentages are relative to it.
                                                if (cursor.getPosition() == count - 1) {
                                                    string = tripStatsFragment.getString(R.string.text_total);
                                                    s2 = GpsUtils.formatDistance(requireActivity, double1, true, true, true).toString();
                                                    s3 = GpsUtils.formatDistance(requireActivity, double1, false, true, true).toString();
                                                    if (double1 > 0.0) {
                                                        string2 = "100%";
                                                    }
                                                    else {
                                                        string2 = "";
                                                    }
                                                }
                                                else {
                                                    // Trip rows take their title from column _data10,
                                                    // falling back to the default trip title when it is
                                                    // null or empty.
                                                    string = cursor.getString(cursor.getColumnIndexOrThrow("_data10"));
                                                    if (TextUtils.isEmpty(string)) {
                                                        string = tripStatsFragment.getString(R.string.text_trip_default_title);
                                                    }
                                                    s2 = GpsUtils.formatDistance(requireActivity, double1, true, true, true).toString();
                                                    s3 = GpsUtils.formatDistance(requireActivity, double1, false, true, true).toString();
                                                    // For example, a row of 25.0 against a total of
                                                    // 200.0 passes 12.5 to the percent format. A
                                                    // non-positive total leaves the column empty and
                                                    // avoids dividing by zero.
                                                    if (doubleValue > 0.0) {
                                                        string2 = tripStatsFragment.getString(R.string.text_trip_stats_percent_format, double1 / doubleValue * 100.0);
                                                    }
                                                    else {
                                                        string2 = "";
                                                    }
                                                }
                                                // csv_trip_stats is a format string taking the
                                                // title, both distance strings and the percentage,
                                                // in that order.
                                                outputStreamWriter.write(tripStatsFragment.getString(R.string.csv_trip_stats, string, s2, s3, string2) + "\r\n");
                                            } while (tripStatsFragment.cursor.moveToNext());
                                        }
                                        finally {
                                            // Errors on close are ignored so they cannot replace
                                            // an exception already thrown by a write.
                                            try {
                                                outputStreamWriter.close();
                                            }
                                            catch (IOException ex) {}
                                        }
                                    }
                                    catch (IOException ex2) {
                                        // A failure opening or writing the file shows the no-data
                                        // message.
                                        Toast.makeText(requireActivity, R.string.msg_trip_stats_no_data, 0).show();
                                    }
                                    try {
                                        // The file is shared as text/plain through FileProvider,
                                        // with the CSV header text as both subject and body.
                                        // getUriForFile throws IllegalArgumentException unless the
                                        // authority string matches a configured provider.
                                        tripStatsFragment.startActivity(Intent.createChooser(new Intent().setAction("android.intent.action.SEND").putExtra("android.intent.extra.SUBJECT", tripStatsFragment.getString(R.string.csv_header)).putExtra("android.intent.extra.TEXT", tripStatsFragment.getString(R.string.csv_header)).putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(requireActivity, "com.albetia.smarttruckroute4.au.fileprovider", file)).setType("text/plain"), tripStatsFragment.getString(R.string.title_share_menu)));
                                    }
                                    catch (ActivityNotFoundException ex3) {
                                        Toast.makeText(requireActivity, R.string.msg_no_share_app, 0).show();
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    // Total reset is the last trip-stats item and is confirmed through
                    // OdometerDialogListener kind 9.
                    if (itemId3 != R.id.action_trip_stats_total_reset) {
                        return false;
                    }
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(tripStatsFragment.requireContext());
                    builder.setMessage(R.string.msg_trip_stats_total_reset);
                    builder.setPositiveButton(android.R.string.ok, new OdometerDialogListener(tripStatsFragment, 9));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(builder.create());
                }
                // Reset, sync and total reset all report the item as handled, whichever dialog was
                // shown.
                return true;
            }
            case 2: {
                final ItineraryFragment itineraryFragment = (ItineraryFragment)this.target;
                final int itemId4 = menuItem.getItemId();
                // Saving asks the fragment for a label first.
                if (itemId4 == R.id.action_save_customized_itinerary) {
                    itineraryFragment.showLabelDialog();
                    return true;
                }
                if (itemId4 == R.id.action_undo_customized_itinerary) {
                    // Revert is confirmed through RouteDialogClickListener kind 2; the click is
                    // consumed even if the activity is gone.
                    final FragmentActivity activity2 = itineraryFragment.getActivity();
                    if (!GpsUtils.isActivityGone(activity2)) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity2);
                        builder.setMessage("Revert changes?");
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new RouteDialogClickListener(itineraryFragment, 2));
                        GpsUtils.showDialog(builder.create());
                    }
                    return true;
                }
                if (itemId4 != R.id.action_show_customized_itinerary_help) {
                    return false;
                }
                final FragmentActivity activity3 = itineraryFragment.getActivity();
                if (!GpsUtils.isActivityGone(activity3)) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity3);
                    builder.setMessage(R.string.msg_manage_via_points_help);
                    builder.setPositiveButton(android.R.string.ok, null);
                    GpsUtils.showDialog(builder.create());
                    // MANAGE_VIA_FIRST_TIME is cleared in the app preferences only when the help
                    // dialog was actually shown.
                    GpsUtils.getAppPreferences(activity3).edit().putBoolean("MANAGE_VIA_FIRST_TIME", false).apply();
                }
                return true;
            }
            case 1: {
                final RecentPlacesFragment recentPlacesFragment = (RecentPlacesFragment)this.target;
                final int itemId5 = menuItem.getItemId();
                // Adding casts the fragment's listener to ItinerariesActivity, so this kind
                // requires that listener to be one, and it passes null for both editor arguments.
                if (itemId5 == R.id.action_itinerary_add) {
                    ((ItinerariesActivity)recentPlacesFragment.listener).showItineraryEditor(null, null);
                    return true;
                }
                if (itemId5 == R.id.action_itinerary_sync) {
                    final Context context = recentPlacesFragment.requireContext();
                    // With itinerary sync on, OK goes to GeoPlacesSyncClickListener kind 0.
                    // Otherwise the fragment's showErrorDialog is called.
                    if (SettingsPrefs.isUseSyncItineraries(context)) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setMessage(R.string.msg_sync_itineraries_disabled);
                        builder.setPositiveButton(android.R.string.ok, new GeoPlacesSyncClickListener(recentPlacesFragment, 0));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        GpsUtils.showDialog(builder.create());
                    }
                    else {
                        recentPlacesFragment.showErrorDialog(context);
                    }
                    return true;
                }
                return false;
            }
            case 0: {
                final FavoritesActivity favoritesActivity = (FavoritesActivity)this.target;
                // While progress is shown the menu is inactive.
                if (favoritesActivity.findViewById(R.id.fav_csv_import_progress).getVisibility() == View.VISIBLE) {
                    // Breaking out reaches the final return false, so every item, including Up, is
                    // left unhandled while the import progress view is visible.
                    break;
                }
                Context context2;
                // android.R.id.home is the action bar's Up item; here it just finishes the
                // activity.
                if (menuItem.getItemId() == android.R.id.home) {
                    favoritesActivity.finish();
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_sync_favorites) {
                    // With favorites sync on, OK goes to FavoritesDialogClickListener kind 0.
                    // Otherwise the location settings dialog is shown.
                    if (SettingsPrefs.isUseSyncFavorites(favoritesActivity)) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favoritesActivity);
                        builder.setMessage(R.string.msg_sync_disabled);
                        builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favoritesActivity, 0));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        GpsUtils.showDialog(builder.create());
                    }
                    else {
                        favoritesActivity.showLocationSettingsDialog();
                    }
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_show_favorites) {
                    // Show and hide only write PREFS_SHOW_FAVORITES; onPrepareMenu reads it back
                    // to choose which of the two items is visible.
                    GpsUtils.getAppPreferences(favoritesActivity).edit().putBoolean("PREFS_SHOW_FAVORITES", true).apply();
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_hide_favorites) {
                    GpsUtils.getAppPreferences(favoritesActivity).edit().putBoolean("PREFS_SHOW_FAVORITES", false).apply();
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_favorites_export) {
                    // With favorites sync on, export is confirmed through
                    // FavoritesDialogClickListener kind 1. With it off, a toast reports the
                    // feature as not available.
                    if (SettingsPrefs.isUseSyncFavorites(favoritesActivity)) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favoritesActivity);
                        builder.setMessage(R.string.msg_import_export_disabled);
                        builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favoritesActivity, 1));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        GpsUtils.showDialog(builder.create());
                    }
                    else {
                        Toast.makeText(favoritesActivity, R.string.msg_geoplaces_not_available, 0).show();
                    }
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_favorites_import) {
                    try {
                        // Opens the system document picker for CSV files; the chosen document is
                        // delivered to importLauncher's callback.
                        favoritesActivity.importLauncher.launch(new Intent().setAction("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/comma-separated-values").addFlags(64).addFlags(1));
                        return true;
                    }
                    catch (ActivityNotFoundException ex4) {
                        if (!GpsUtils.isActivityGone(favoritesActivity)) {
                            // The exception's own message is shown, and the click still counts as
                            // handled.
                            Toast.makeText(favoritesActivity, ex4.getMessage(), 0).show();
                        }
                        return true;
                    }
                }
                if (menuItem.getItemId() == R.id.action_favorites_export2) {
                    context2 = favoritesActivity.getApplicationContext();
                    // Enqueues the export_csv action for GeoPlacesJobIntentService on the
                    // application context with 2147475647 as the job id. JobIntentService expects
                    // the same job id for all work enqueued to one service class.
                    JobIntentService.enqueueWork(context2, GeoPlacesJobIntentService.class, 2147475647, new Intent(context2, GeoPlacesJobIntentService.class).setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.export_csv"));
                    return true;
                }
                // Any id not matched above breaks to return false.
                if (menuItem.getItemId() != R.id.action_favorites_delete_all) {
                    break;
                }
                // The count starts at 0, so a missing RecyclerView or adapter counts as an empty
                // list and no dialog is shown.
                int itemCount = 0;
                final RecyclerView recyclerView = favoritesActivity.listFragment.recyclerView;
                if (recyclerView != null) {
                    final PlaceAdapter adapter = (PlaceAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        itemCount = adapter.getItemCount();
                    }
                }
                if (itemCount > 0) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(favoritesActivity);
                    builder.setMessage(R.string.msg_favorites_delete_all);
                    // FavoritesDialogClickListener kind 2 handles the OK press.
                    builder.setPositiveButton(android.R.string.ok, new FavoritesDialogClickListener(favoritesActivity, 2));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(builder.create());
                }
                return true;
            }
        }
        // Reached only from kind 0, when the progress view is visible or the item is not one of
        // kind 0's items.
        return false;
    }
    
    /**
     * Does nothing for every kind.
     */
    @Override
    public final void onMenuClosed(final Menu menu) {
    }
    
    /**
     * Inflates one menu per kind and copies references to some of its items into the target's
     * fields.
     */
    @Override
    public final void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
        // b becomes true only when a vehicle id exists.
        boolean b = false;
        switch (this.kind) {
            default: {
                final VehiclePrefsFragment vehiclePrefsFragment = (VehiclePrefsFragment)this.target;
                menuInflater.inflate(R.menu.menu_pref_vehicle, menu);
                // optionsItem holds the delete item and saveItem holds the save item, both stored
                // on the fragment after inflation.
                vehiclePrefsFragment.optionsItem = menu.findItem(R.id.pref_vehicle_edit_delete);
                final MenuItem deleteItem = vehiclePrefsFragment.optionsItem;
                if (vehiclePrefsFragment.vehicleId != null) {
                    b = true;
                }
                deleteItem.setEnabled(b);
                vehiclePrefsFragment.saveItem = menu.findItem(R.id.pref_vehicle_edit_save);
                return;
            }
            case 4: {
                final ReviewsFragment reviewsFragment = (ReviewsFragment)this.target;
                final View editPanel = reviewsFragment.editPanel;
                // Two conditions choose among four menus. A visible edit panel with no selection
                // gives the new-review menu, and with a selection gives the edit menu. A hidden
                // panel with no selection gives the list menu, and with a selection gives the
                // selected-item menu.
                if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
                    if (reviewsFragment.selectedIndex == null) {
                        menuInflater.inflate(R.menu.menu_reviews_new, menu);
                    }
                    else {
                        menuInflater.inflate(R.menu.menu_reviews_edit_review, menu);
                    }
                }
                else if (reviewsFragment.selectedIndex == null) {
                    menuInflater.inflate(R.menu.menu_reviews_list, menu);
                }
                else {
                    menuInflater.inflate(R.menu.menu_reviews_selected, menu);
                }
                return;
            }
            case 3: {
                final TripStatsFragment tripStatsFragment = (TripStatsFragment)this.target;
                menuInflater.inflate(R.menu.menu_trip_stats, menu);
                // The reset item is hidden right after inflation, and nothing here shows it again.
                menu.findItem(R.id.action_trip_stats_reset).setVisible(false);
                tripStatsFragment.syncMenuItem = menu.findItem(R.id.action_trip_stats_sync);
                final Context requireContext = tripStatsFragment.requireContext();
                // With odometer sync on, the sync item is updated with both flags true and a sync
                // is enqueued on TripStatsJobIntentService each time the menu is created.
                if (SettingsPrefs.isUseSyncOdometer(requireContext)) {
                    TripStatsFragment.updateSyncMenuItem(true, true, tripStatsFragment.syncMenuItem);
                    TripStatsJobIntentService.enqueueEnableSync(requireContext);
                }
                else {
                    TripStatsFragment.updateSyncMenuItem(false, false, tripStatsFragment.syncMenuItem);
                }
                return;
            }
            case 2: {
                final ItineraryFragment itineraryFragment = (ItineraryFragment)this.target;
                menuInflater.inflate(R.menu.menu_customized_itinerary, menu);
                // Same logic as onPrepareMenu kind 2: save is enabled only with a non-empty
                // adapter and unsaved changes, and its icon follows the enabled state.
                final MenuItem saveItem = menu.findItem(R.id.action_save_customized_itinerary);
                itineraryFragment.menuItem = saveItem;
                if (saveItem != null) {
                    final ItineraryAdapter adapter = itineraryFragment.itineraryAdapter;
                    saveItem.setEnabled(adapter != null && adapter.getItemCount() > 0 && itineraryFragment.hasUnsavedChanges());
                    if (itineraryFragment.tintedIcon != null && itineraryFragment.plainIcon != null) {
                        final MenuItem item = itineraryFragment.menuItem;
                        item.setIcon(item.isEnabled() ? itineraryFragment.tintedIcon : itineraryFragment.plainIcon);
                    }
                }
                return;
            }
            case 1: {
                final RecentPlacesFragment recentPlacesFragment = (RecentPlacesFragment)this.target;
                menuInflater.inflate(R.menu.menu_itineraries_rv, menu);
                // The sync item is stored in the field named searchMenuItem.
                recentPlacesFragment.searchMenuItem = menu.findItem(R.id.action_itinerary_sync);
                final Context requireContext2 = recentPlacesFragment.requireContext();
                // When sync is on, the item is updated and an itinerary sync is enqueued on every
                // menu creation.
                if (SettingsPrefs.isUseSyncItineraries(requireContext2)) {
                    RecentPlacesFragment.updateMenuItem(true, true, recentPlacesFragment.searchMenuItem);
                    GeoPlacesJobIntentService.enqueueSyncItineraries(requireContext2);
                }
                else {
                    RecentPlacesFragment.updateMenuItem(false, false, recentPlacesFragment.searchMenuItem);
                }
                return;
            }
            case 0: {
                final FavoritesActivity favoritesActivity = (FavoritesActivity)this.target;
                menuInflater.inflate(R.menu.menu_activity_favorites, menu);
                favoritesActivity.actionItem = menu.findItem(R.id.action_sync_favorites);
                // Same pattern for favorites, with 246 passed unchanged to enqueueSync.
                if (SettingsPrefs.isUseSyncFavorites(favoritesActivity)) {
                    FavoritesActivity.updateActionItem(true, true, favoritesActivity.actionItem);
                    GeoPlacesJobIntentService.enqueueSync(favoritesActivity, 246);
                }
                else {
                    FavoritesActivity.updateActionItem(false, false, favoritesActivity.actionItem);
                }
                return;
            }
        }
    }
    
    @Override
    public final void onPrepareMenu(final Menu menu) {
        // Only kinds 2 and 0 refresh items before display; every other kind returns at once.
        switch (this.kind) {
            default: {
                return;
            }
            case 2: {
                final ItineraryFragment itineraryFragment = (ItineraryFragment)this.target;
                final MenuItem saveItem = menu.findItem(R.id.action_save_customized_itinerary);
                // menuItem is reassigned on each prepare, so it points at the item in the menu
                // currently being prepared.
                itineraryFragment.menuItem = saveItem;
                if (saveItem != null) {
                    final ItineraryAdapter adapter = itineraryFragment.itineraryAdapter;
                    // For example, an adapter with 3 items and no unsaved changes leaves save
                    // disabled, and when both icons are set the plain icon is used.
                    saveItem.setEnabled(adapter != null && adapter.getItemCount() > 0 && itineraryFragment.hasUnsavedChanges());
                    if (itineraryFragment.tintedIcon != null && itineraryFragment.plainIcon != null) {
                        final MenuItem item = itineraryFragment.menuItem;
                        item.setIcon(item.isEnabled() ? itineraryFragment.tintedIcon : itineraryFragment.plainIcon);
                    }
                }
                return;
            }
            case 0: {
                final FavoritesActivity favoritesActivity = (FavoritesActivity)this.target;
                // Both items must exist in the inflated menu, since they are used without a null
                // check.
                final MenuItem item = menu.findItem(R.id.action_show_favorites);
                final MenuItem item2 = menu.findItem(R.id.action_hide_favorites);
                boolean showFavorites = true;
                try {
                    // A missing preference defaults to true, so favorites count as shown.
                    showFavorites = GpsUtils.getAppPreferences(favoritesActivity).getBoolean("PREFS_SHOW_FAVORITES", true);
                }
                catch (ClassCastException ex) {
                    // A value of another type keeps the default.
                }
                // Exactly one of the pair is visible: while favorites are shown only Hide is
                // offered, and while they are hidden only Show is offered.
                if (showFavorites) {
                    item.setVisible(false);
                    item2.setVisible(true);
                }
                else {
                    item.setVisible(true);
                    item2.setVisible(false);
                }
                return;
            }
        }
    }
}
