package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.MapUtils;
import app.route.TripStatContract;
import app.settings.SettingsPrefs;

/**
 * Loads the per-region distance rows for the trip statistics screen and pushes them to the
 * fragment's adapter.
 */
public final class OdometerLoaderCallbacks implements v0.a_2 {
    public final Context context;
    public final TripStatsFragment fragment;

    @Override // v0.a_2
    public final w0.g_2 onCreateLoader(int i, Bundle bundle) {
        return new w0.c_2(this.context, TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_ALL_REGION_DISTANCES").build(), null, null, null, null);
    }

    public OdometerLoaderCallbacks(TripStatsFragment tripStatsFragment, Context context) {
        this.fragment = tripStatsFragment;
        this.context = context;
    }

    @Override // v0.a_2
    public final void onLoadFinished(w0.g_2 loader, Object obj) {
        Cursor cursor = (Cursor) obj;
        TripStatsFragment tripStatsFragment = this.fragment;
        // The cached total belongs to the old cursor; it is cleared so the adapter reads the last
        // row of the new one again.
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
        // An empty or missing result never prompts about auto-sync.
        if (cursor2 == null || cursor2.getCount() <= 0) {
            return;
        }
        Context context = this.context;
        boolean isUseSyncOdometer = SettingsPrefs.isUseSyncOdometer(context);
        // Turning sync on clears the "do not remind" flag, so the prompt can come back if sync is
        // later turned off.
        if (isUseSyncOdometer) {
            MapUtils.getAppPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS").apply();
        } else if (isUseSyncOdometer || MapUtils.getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS", false) || tripStatsFragment.dialogShown) {
        } else {
            // Set before showing so a reload while the dialog is up does not open a second one.
            tripStatsFragment.dialogShown = true;
            J1.e alertDialogBuilder = new J1.e(context);
            g.f_2 alertParams = (g.f_2) alertDialogBuilder.e;
            alertParams.d = "Enable Auto-sync?";
            alertParams.f = "Your Mileage Report odometers are not backed up with Auto-sync.\nThey will be lost if your device ever gets damaged.\nEnabling Auto-Sync will automatically save your data for retrieval when you have to reinstall SmartTruckRoute.";
            alertDialogBuilder.l("Remind me later", null);
            alertDialogBuilder.j("No", new ContextClickListener(context, 2));
            alertDialogBuilder.n("Yes", new OwnerClickListener(this, 8));
            MapUtils.showNonCancelableDialog(alertDialogBuilder);
        }
    }

    @Override // v0.a_2
    public final void onLoaderReset(w0.g_2 loader) {
        TripStatsFragment tripStatsFragment = this.fragment;
        // The cursor is dropped before the adapter is told, so getItemCount already returns 0 by
        // then.
        tripStatsFragment.lastLevel = null;
        tripStatsFragment.cursor = null;
        RecyclerView recyclerView = tripStatsFragment.recyclerView;
        if (recyclerView != null) {
            RegionDistanceAdapter regionDistanceAdapter = (RegionDistanceAdapter) recyclerView.getAdapter();
            if (regionDistanceAdapter != null) {
                regionDistanceAdapter.notifyItemRangeRemoved(0, regionDistanceAdapter.getItemCount());
            }
        }
    }
}
