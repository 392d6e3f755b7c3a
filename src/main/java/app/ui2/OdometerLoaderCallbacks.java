/*
 * Loads per-region distance rows for TripStatsFragment through a CursorLoader and hands the cursor
 * to the fragment, where RegionDistanceAdapter reads it. Each new or reset cursor clears the
 * cached total, lastLevel, and refreshes the list. When data arrives it also handles the auto-sync
 * reminder: if sync is on, the do-not-remind flag is cleared; otherwise a non-cancelable prompt is
 * offered at most once per fragment.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.route.TripStatContract;
import app.settings.SettingsPrefs;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class OdometerLoaderCallbacks implements LoaderCallbacks {
    public final Context context;
    public final TripStatsFragment fragment;

    @Override // LoaderCallbacks
    public final Loader onCreateLoader(int i, Bundle bundle) {
        // The query path is appended to the trip-stat content URI; projection, selection,
        // arguments and sort order are all null and left to the provider.
        return new CursorLoader(this.context, TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_ALL_REGION_DISTANCES").build(), null, null, null, null);
    }

    public OdometerLoaderCallbacks(TripStatsFragment tripStatsFragment, Context context) {
        this.fragment = tripStatsFragment;
        this.context = context;
    }

    @Override // LoaderCallbacks
    public final void onLoadFinished(Loader loader, Object obj) {
        Cursor cursor = (Cursor) obj;
        TripStatsFragment tripStatsFragment = this.fragment;
        // lastLevel caches the total from the cursor's last row and is cleared with every new
        // cursor, or percentages would be worked out against the old total.
        tripStatsFragment.lastLevel = null;
        tripStatsFragment.cursor = cursor;
        RecyclerView recyclerView = tripStatsFragment.recyclerView;
        if (recyclerView != null) {
            RegionDistanceAdapter regionDistanceAdapter = (RegionDistanceAdapter) recyclerView.getAdapter();
            if (regionDistanceAdapter != null) {
                regionDistanceAdapter.notifyDataSetChanged();
            }
        }
        Cursor cursor2 = tripStatsFragment.cursor;
        // A null or empty cursor ends here, so no sync reminder is shown without data.
        if (cursor2 == null || cursor2.getCount() <= 0) {
            return;
        }
        Context context = this.context;
        boolean isUseSyncOdometer = SettingsPrefs.isUseSyncOdometer(context);
        // With sync on, the do-not-remind flag is removed, so turning sync off later lets the
        // reminder appear again.
        if (isUseSyncOdometer) {
            GpsUtils.getAppPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS").apply();
        } else if (isUseSyncOdometer || GpsUtils.getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS", false) || tripStatsFragment.dialogShown) {
        } else {
            // dialogShown is set before the dialog shows, so later reloads in the same fragment do
            // not prompt again.
            tripStatsFragment.dialogShown = true;
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
            alertDialogBuilder.setTitle("Enable Auto-sync?");
            alertDialogBuilder.setMessage("Your Mileage Report odometers are not backed up with Auto-sync.\nThey will be lost if your device ever gets damaged.\nEnabling Auto-Sync will automatically save your data for retrieval when you have to reinstall SmartTruckRoute.");
            alertDialogBuilder.setNeutralButton("Remind me later", null);
            alertDialogBuilder.setNegativeButton("No", new DialogClickListener2(context, 2));
            // Yes goes to DialogActionListener2 code 8, which holds this callbacks object; No goes
            // to DialogClickListener2 code 2; Remind me later only closes.
            alertDialogBuilder.setPositiveButton("Yes", new DialogActionListener2(this, 8));
            GpsUtils.showNonCancelableDialog(alertDialogBuilder);
        }
    }

    @Override // LoaderCallbacks
    public final void onLoaderReset(Loader loader) {
        // On reset the fragment drops its cursor and the cached total, so the adapter refreshes to
        // zero rows.
        TripStatsFragment tripStatsFragment = this.fragment;
        tripStatsFragment.lastLevel = null;
        tripStatsFragment.cursor = null;
        RecyclerView recyclerView = tripStatsFragment.recyclerView;
        if (recyclerView != null) {
            RegionDistanceAdapter regionDistanceAdapter = (RegionDistanceAdapter) recyclerView.getAdapter();
            if (regionDistanceAdapter != null) {
                regionDistanceAdapter.notifyDataSetChanged();
            }
        }
    }
}
