/*
 * Shows trip distance statistics in a list, loaded through loader 6 and redrawn when the metric
 * setting changes between pauses. Construction wires a menu provider, an intent-sender result
 * launcher and a sync result receiver; onStart attaches the receiver and menu provider and onStop
 * detaches them, matching the visible lifetime. Turning sync off clears the setting, switches the
 * sync menu item to its progress state and enqueues a disable_sync job on the trip-stats service.
 * The confirm dialog marks itself shown and routes OK to OdometerDialogListener.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broadcast.ServiceResultReceiver;
import androidx.appcompat.app.AlertDialog;
import app.diskcache.MultiTaskHandler;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.SettingsPrefs;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public class TripStatsFragment extends Fragment {

    public final ActivityMenuProvider menuProvider;
    /**
     * Registered in the constructor because registerForActivityResult must be called before the
     * fragment is created; results go to MultiTaskHandler with code 12.
     */
    public final ActivityResultLauncher permissionLauncher;
    public final ServiceResultReceiver syncReceiver;
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final RelativeSizeSpan enlargedSpan = new RelativeSizeSpan(1.2f);
    public Cursor cursor;
    /**
     * Last metric setting seen; it stays null until onCreateView runs, and onResume unboxes it, so
     * onCreateView must come first.
     */
    public Boolean enabledState;
    public Double lastLevel;
    public MenuItem syncMenuItem;
    public RecyclerView recyclerView;
    public boolean dialogShown = false;
    /**
     * Set in onResume from whether the registered-user setting equals 1.
     */
    public boolean syncRunning;

    public TripStatsFragment() {
        menuProvider = new ActivityMenuProvider(this, 3);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            new MultiTaskHandler(this, 12)
        );
        syncReceiver = new ServiceResultReceiver(this, 10);
    } /* end of ctor */

    /**
     * With sync in progress the item shows an indeterminate progress view and is disabled;
     * otherwise it shows the sync icon and is enabled, and lightTheme picks the dark layout or
     * black icon. A null item is ignored.
     */
    public static void updateSyncMenuItem(boolean useSyncOdometer, boolean lightTheme, MenuItem menuItem) {
        if (menuItem == null) {
            return;
        } /* eof if */

        if (useSyncOdometer) {
            menuItem.setActionView(lightTheme ?
                R.layout.actionbar_indeterminate_progress_dark :
                R.layout.actionbar_indeterminate_progress
            );
        } else {
            menuItem.setActionView(null);
            menuItem.setIcon(lightTheme ?
                R.drawable.ic_sync_black_24dp :
                R.drawable.ic_sync_white_24dp
            );
        } /* end of if-else */
        menuItem.setEnabled(!useSyncOdometer);
    }

    public final void disableSync() {
        Context context = requireContext();
        SettingsPrefs.setUseSyncOdometer(context, false);
        // Passing true shows the progress view and disables the item; false picks the non-light
        // progress layout.
        updateSyncMenuItem(true, false, syncMenuItem);
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, TripStatsJobIntentService.class,
            "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.disable_sync");
        // The request code travels as the string 242, not as an int extra.
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code",
            Integer.toString(242));
        // The job id is a fixed constant, as JobIntentService needs one id per service class.
        JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647, intent);
    } /* end of disableSync */

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trip_stats, container, false);

        Context context = requireContext();
        recyclerView = (RecyclerView) root.findViewById(R.id.trip_stats_list_id);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        recyclerView.setAdapter(new RegionDistanceAdapter(this, context));

        // Remembered so onResume can tell whether the unit setting changed.
        enabledState = SettingsPrefs.isUseMetric(context);
        // forceLoad starts a load right away, even when initLoader returned an existing loader.
        LoaderManager.getInstance(this).initLoader(6, null, new OdometerLoaderCallbacks(this, context)).forceLoad();

        requireActivity().setTitle(R.string.nav_trip_stats);
        return root;
    } /* end of onCreateView */

    @Override
    public final void onDestroyView() {
        // The loader is destroyed with the view, so the next onCreateView builds a fresh one.
        LoaderManager.getInstance(this).destroyLoader(6);
        super.onDestroyView();
    } /* end of onDestroyView */

    @Override
    public final void onResume() {
        super.onResume();
        Context context = requireContext();
        // redraw the list when the unit setting changed while paused
        if (enabledState.booleanValue() != (enabledState = SettingsPrefs.isUseMetric(context)).booleanValue()) {
            RecyclerView view = recyclerView;
            if (view != null) {
                RegionDistanceAdapter adapter = (RegionDistanceAdapter) view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } /* eof if */
            } /* eof if */
        } /* eof if */
        // syncRunning is true only when the registered value is exactly 1; null or any other value
        // gives false.
        Integer useRegister = SettingsPrefs.getUserRegistered(context);
        if (useRegister != null && useRegister.intValue() == 1) {
            syncRunning = true;
            return;
        } /* eof if */
        syncRunning = false;
    } /* end of onResume */

    @Override
    public final void onStart() {
        super.onStart();
        // Only local broadcasts with this exact action reach syncReceiver, and only while the
        // fragment is started.
        IntentFilter intentFilter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver, intentFilter);
        requireActivity().addMenuProvider(menuProvider);
    } /* end of onStart */

    @Override
    public final void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver);
        requireActivity().removeMenuProvider(menuProvider);
    }

    public final void showConfirmDialog(Context context) {
        // dialogShown is set before the dialog appears and is not cleared by this method.
        dialogShown = true;
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setMessage(R.string.stats_notify_sync_disable);
        dlg.setPositiveButton(android.R.string.ok, new OdometerDialogListener(this, 4));
        dlg.setNegativeButton(android.R.string.cancel, null);
        GpsUtils.showDialog(dlg
        .create());
    } /* end of showConfirmDialog */
} /* end of class TripStatsFragment */
