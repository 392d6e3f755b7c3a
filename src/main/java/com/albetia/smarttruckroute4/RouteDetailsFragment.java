/*
 * Shows route directions in a RecyclerView that switches between two RouteDetailsAdapter
 * instances, a regular one and one built with the alternate flag. It also keeps display flags read
 * from settings. onAttach requires the host to implement Marker3 and reads the weather flag.
 * onCreateView builds both adapters and attaches the one that matches alternateMode, and onResume
 * reads the settings again. A local broadcast receiver for three service actions is registered in
 * onStart and removed in onStop, so results arrive only while the fragment is started. The host
 * activity sets navInfo and calls toggleAdapter and showConfirmDialog.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.broadcast.ServiceResultReceiver;
import app.map.CrashReporter;
import app.map.util.GpsUtils;
import app.location.service.StreetViewInfo;
import app.route.RouteLeg;
import app.settings.NavigationPreferencesFragment;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.ui2.Marker3;
import app.ui2.RouteDetailsAdapter;
import app.ui2.RouteDetailsClickListener;
import app.ui2.RouteDetailsScroller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


public class RouteDetailsFragment extends Fragment {

    /**
     * The host context is stored here in onAttach and cleared in onDetach, so it is null whenever
     * the fragment is detached.
     */
    public Marker3 listener;
    public boolean nightMode;
    public boolean isLargeScreen;
    public RouteDetailsAdapter routeAdapter;
    public RouteDetailsAdapter secondaryAdapter;
    public RecyclerView recyclerView;

    /**
     * Built in onAttach from the red color resource, so it is null before the first attach.
     */
    public ForegroundColorSpan highlightSpan;
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public boolean useImperial;
    public boolean showTimes;
    public boolean showWeather;
    public RouteLeg navInfo;
    public Date createdAt;
    /**
     * Selects which adapter the list shows. onCreateView reads it, so a recreated view returns to
     * the mode the fragment instance held.
     */
    public boolean alternateMode = false;
    public long lastRequestTime = -1;
    /**
     * Listens only between onStart and onStop, for the three actions added in onStart.
     */
    public final ServiceResultReceiver broadcastReceiver = new ServiceResultReceiver(this,
            12);
    public final HashMap pendingRequests = new HashMap();

    public static void openStreetView(RouteDetailsFragment fragment, GeoPlace place,
            StreetViewInfo info) {
        FragmentActivity activity = fragment.getActivity();
        // The street view screen is started only while the fragment's activity is still alive. The
        // place and the info travel as intent extras.
        if (!GpsUtils.isActivityGone(activity)) {
            fragment.startActivity(new Intent(activity, StreetViewActivity.class)
                    .putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.geoPlace", place)
                    .putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.info", info));
        }
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.listener = (Marker3) context;
        } catch (ClassCastException ex) {
            // The cast failure is rethrown with the host named in the message, so the fragment
            // fails at attach time instead of on a later click.
            throw new ClassCastException(context + " must implement RouteDetailsFragment.OnItemClickListener");
        }
        final RelativeSizeSpan s = SettingsPrefs.LARGE_SIZE_SPAN;
        final String defaultType = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE;
        boolean showWeather = false;
        // getBoolean throws ClassCastException when the value stored under this key is not a
        // boolean. The flag then stays false.
        try {
            showWeather = GpsUtils.getAppPreferences(context).getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
        } catch (ClassCastException ex) {
        }
        this.showWeather = showWeather;
        this.highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red));
    }

    @Override
    public final View onCreateView(LayoutInflater zeroInflater, ViewGroup container, Bundle savedInstanceState) {
        this.createdAt = new Date();
        final View view;
        try {
            view = zeroInflater.inflate(R.layout.fragment_route_details, container, false);
        } catch (Exception ex) {
            final CrashReporter reporter = new CrashReporter(zeroInflater.getContext());
            reporter.collectDeviceInfo();
            reporter.uncaughtException(Thread.currentThread(), ex);
            throw ex;
        }

        this.recyclerView = view.findViewById(R.id.route_details);

        final Context context = view.getContext();
        final boolean isUseMetric = SettingsPrefs.isUseMetric(context);
        final boolean altNames = SettingsPrefs.isAlternateRoadNames(context);
        this.isLargeScreen = SettingsPrefs.isPreviewStreetview(context);
        this.useImperial = SettingsPrefs.isShowTimezone(context);
        this.showTimes = SettingsPrefs.isShowLocalTimezone(context);
        this.recyclerView.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, 1, false);
        this.recyclerView.setLayoutManager(linearLayoutManager);

        // Both adapters are rebuilt on every view creation with the current metric and road-name
        // settings; the last argument selects the alternate form.
        this.routeAdapter = new RouteDetailsAdapter(this, context, isUseMetric, altNames, false);
        this.secondaryAdapter = new RouteDetailsAdapter(this, context, isUseMetric, altNames, true);

        if  (!this.alternateMode) {
            this.recyclerView.setAdapter(this.routeAdapter);
        } else {
            this.recyclerView.setAdapter(this.secondaryAdapter);
        }

        return view;
    }

    @Override
    public final void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public final void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            final Integer registered = SettingsPrefs.getUserRegistered(context);
            // nightMode is true only when the stored value equals 1; a null value counts as false.
            this.nightMode = registered != null && registered == 1;
            this.isLargeScreen = SettingsPrefs.isPreviewStreetview(context);
            this.useImperial = SettingsPrefs.isShowTimezone(context);
            this.showTimes = SettingsPrefs.isShowLocalTimezone(context);
            final String defaultType = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE;
            boolean showWeather = false;
            try {
                showWeather = GpsUtils.getAppPreferences(context).getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
            } catch (ClassCastException ex) {
            }
            this.showWeather = showWeather;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Context context = getContext();
        if (context != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service");
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service");
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(this.broadcastReceiver, filter);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        final Context context = getContext();
        if (context != null) {
            // Unregisters the receiver that onStart registered, so broadcasts aren't delivered
            // while the fragment is stopped.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.broadcastReceiver);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The RouteDetailsScroller is posted 200 ms after the view exists, so it runs after this
        // layout pass.
        new Handler(Looper.getMainLooper()).postDelayed(new RouteDetailsScroller(this, 1), 200L);
    }

    // Switches between the regular and the alternate adapter, rebuilding the alternate one
    public final void toggleAdapter() {
        // From regular to alternate, the alternate adapter is rebuilt from current settings when
        // the activity is alive; otherwise the old one is kept. From alternate to regular, the
        // regular adapter is reused as it is. The mode always flips, even when no adapter can be
        // shown.
        final boolean wasAlternate = this.alternateMode;
        this.alternateMode = !wasAlternate;
        if (!wasAlternate && this.secondaryAdapter != null) {
            FragmentActivity activity = getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                boolean isUseMetric = SettingsPrefs.isUseMetric(activity);
                boolean altNames = SettingsPrefs.isAlternateRoadNames(activity);
                this.secondaryAdapter = new RouteDetailsAdapter(this, activity, isUseMetric, altNames, true);
            }
            this.recyclerView.setAdapter(this.secondaryAdapter);
            return;
        }
        if (wasAlternate && this.routeAdapter != null) {
            this.recyclerView.setAdapter(this.routeAdapter);
            return;
        }
        // Reached only when the adapter for the new mode is null, so the list is emptied instead
        // of showing the old mode.
        this.recyclerView.setAdapter(null);
    }


    public final void showConfirmDialog() {
        final FragmentActivity activity = getActivity();
        // Nothing is shown once the activity is gone.
        if (!GpsUtils.isActivityGone(activity)) {
            // nightMode chooses between two prompts: a save prompt with an OK button, or a send
            // prompt with a Share button. Each passes a different argument to
            // RouteDetailsClickListener. Cancel just closes the dialog in both.
            if (this.nightMode) {
                final RelativeSizeSpan s = SettingsPrefs.LARGE_SIZE_SPAN;
                final String checkedMark = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.alert_save_directions);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new RouteDetailsClickListener(this, 0));
                GpsUtils.showDialog(builder.create());
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.alert_send_directions);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(R.string.share, new RouteDetailsClickListener(this, 1));
                GpsUtils.showDialog(builder.create());
            }
        }
    }
}
