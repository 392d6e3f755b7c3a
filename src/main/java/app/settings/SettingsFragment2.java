/*
 * Shows the app's main settings screen, built from R.xml.settings, and keeps it in step with
 * stored preferences and background work. onCreate registers a local broadcast receiver for the
 * geo-places and trip-stats service actions, and onDestroy removes it. onResume attaches this
 * fragment as the shared-preference listener and onPause detaches it. On each resume and each
 * change, onSharedPreferenceChanged checks stored value types, refreshes summaries, toggles the
 * boot receiver and enqueues JobIntentService work, and it resets a switch to its default when a
 * stored value has the wrong type. onPreferenceTreeClick turns taps into dialogs, toasts, system
 * screens or a contact pick, using the history and favorites counts held in fields.
 */
package app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.broadcast.ServiceResultReceiver;
import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import app.ui.ContextHolder;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.map.util.GpsUtils;
import app.preference.dialog.ProgressDialog;
import app.preference.BasePreferenceFragment;
import app.ui2.DialogButtonListener;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.util.BootCompletedReceiver;

import java.util.Date;

public class SettingsFragment2 extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Builds the preference hierarchy from R.xml.settings. Every findPreference lookup below
     * depends on keys defined in that resource and returns null for a missing key, which each
     * caller checks before use.
     */
    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * Computed once when the fragment is constructed. onResume uses it to decide which of the two
     * force-GPS switches to hide.
     */
    public final boolean isAndroid12Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    /**
     * Count that the Clear History tap checks. It starts at 0 and nothing in this class assigns
     * it, so until another component sets a positive value, the tap shows the no-history toast
     * instead of the confirm dialog.
     */
    public long mHistoryCount = 0;
    /**
     * Same role as mHistoryCount, but for the Clear Favorites tap. While it stays at 0, that tap
     * only shows the no-favorites toast.
     */
    public long mFavoritesCount = 0;
    /**
     * Holds the latest progress dialog opened when favorites sync or location sync is switched on,
     * so the dialog stays reachable after onSharedPreferenceChanged returns. Each new switch-on
     * replaces the reference.
     */
    public ProgressDialog progressDialog;

    /**
     * The three launchers are field initializers because AndroidX requires
     * registerForActivityResult to be called before the fragment is created. Each one gets an
     * ActivityResultHandler with its own index, 0 for this one, 1 and 2 for the next two.
     */
    public final ActivityResultLauncher locationPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultHandler(this, 0));

    public final ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultHandler(this, 1));

    /**
     * Used by the PREFS_SYNC_LOCATION_USERS tap. Unlike the other two, it starts a plain activity
     * intent rather than an IntentSender.
     */
    public final ActivityResultLauncher contactPickerLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));

    /**
     * Undoes the registration made in onCreate, with the same guard for a null context.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(geoReceiver);
        }
    }

    /**
     * Created together with the fragment, so it already exists when onCreate registers it. The
     * fragment and the value 22 are handed to ServiceResultReceiver unchanged.
     */
    public final ServiceResultReceiver geoReceiver = new ServiceResultReceiver(this, 22);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // Both service actions go on the in-process local broadcast bus, so broadcasts
            // carrying either action reach geoReceiver from onCreate until onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(geoReceiver, filter);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stop listening for preference changes
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Listen for preference changes and refresh the affected entries
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            // Registering here and unregistering in onPause means the listener misses changes made
            // while the screen is hidden. That is why the calls below replay selected keys on
            // every resume.
            preferences.registerOnSharedPreferenceChangeListener(this);
            // Replays the handler for six keys. The avatar gets its default image if it is unset,
            // picture-in-picture and metric are type-checked, the timezone summary shows the
            // current time, and the two clear entries enqueue count queries.
            onSharedPreferenceChanged(preferences, "PREFS_MAP_AVATAR");
            onSharedPreferenceChanged(preferences, "PREFS_USE_PICTURE_IN_PICTURE_MODE"); // Picture-in-picture mode
            onSharedPreferenceChanged(preferences, "PREFS_USE_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_SHOW_TIMEZONE");
            onSharedPreferenceChanged(preferences, "PREFS_CLEAR_HISTORY");
            onSharedPreferenceChanged(preferences, "PREFS_CLEAR_FAVORITES");

            Context context = getContext();
            if (context != null) {
                // PREFS_ADVANCE stays hidden unless PREFS_SHOW_ADVANCE is true in the app
                // preferences. A non-boolean stored value is caught and treated as false instead
                // of crashing the screen.
                Preference preference = findPreference("PREFS_ADVANCE");
                if (preference != null) {
                    boolean showAdvance;
                    try {
                        showAdvance = GpsUtils.getAppPreferences(context)
                                .getBoolean("PREFS_SHOW_ADVANCE", false);
                    } catch (ClassCastException e) {
                        showAdvance = false;
                    }

                    preference.setVisible(showAdvance);
                }

                // Checking picture in picture support
                boolean hasPicture = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
                // Both the API level (Oreo or newer) and the device feature must hold. The && also
                // skips the feature lookup on older releases.
                preference = findPreference("PREFS_USE_PICTURE_IN_PICTURE_MODE");
                if (preference != null) {
                    preference.setVisible(hasPicture);
                }

                // Only the switch that matches the running release stays visible. On Android 12 or
                // newer the A11_AND_BELOW switch is hidden; on Android 11 or older the
                // A12_AND_ABOVE switch is hidden.
                if (isAndroid12Plus) {
                    preference = findPreference(
                            "PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW");
                } else {
                    preference = findPreference(
                            "PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE");
                }

                if (preference != null) {
                    preference.setVisible(false);
                }
                RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
                boolean sync_location;
                // Same defensive read as for PREFS_SHOW_ADVANCE: a wrong stored type counts as
                // location sharing being off.
                try {
                    sync_location = GpsUtils.getAppPreferences(context)
                            .getBoolean("PREFS_USE_SYNC_LOCATION", false);
                } catch (ClassCastException e) {
                    sync_location = false;
                }

                // With sharing on, this asks the trip-stats service for the users list, using the
                // same job id as the enable and disable requests in onSharedPreferenceChanged.
                // With sharing off, the users entry only gets a fixed explanatory summary and no
                // work is queued.
                if (sync_location) {
                    Object lock = TripStatsJobIntentService.telemetryLock;
                    Context appContext = context.getApplicationContext();
                    JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class,
                            2147482647,
                            UiHelpers.createIntent(appContext, TripStatsJobIntentService.class,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.location_sync_get_users_list"));

                } else {
                    preference = findPreference("PREFS_SYNC_LOCATION_USERS");
                    if (preference != null) {
                        preference.setSummary("None (Location sharing is off)");
                    }
                }
            }
        }
    }

    /**
     * Runs both from the listener and from the replays in onResume, and does nothing while the
     * fragment has no activity. Many cases read a boolean and discard it. The read is there so
     * that SharedPreferences throws ClassCastException when the stored value has another type, and
     * the catch block turns that into a reset.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                switch (key) {
                case "PREFS_USE_NORTH_UP":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_MAP_AVATAR":
                    // Only an unset avatar is handled here. With no stored string, the entry shows
                    // the img_star_off drawable; a stored value leaves the current image as it is.
                    if (sharedPreferences.getString(key, null) == null) {
                        Preference preference = findPreference("PREFS_MAP_AVATAR");
                        if (preference instanceof ImageViewPreference) {
                            ((ImageViewPreference) preference).setImageResourceId(R.drawable.img_star_off);
                        }
                    }
                    break;
                case "PREFS_USE_PICTURE_IN_PICTURE_MODE":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_USE_METRIC":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_ALTERNATE_ROAD_NAMES":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_SHOW_TIMEZONE": {
                    // Returning here instead of breaking has the same effect, because nothing
                    // follows the switch outside the try.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    // The summary previews the current time in the format GpsUtils returns for the
                    // stored flag. Because it is a snapshot of new Date(), it only changes on the
                    // next change of this key or the next resume.
                    Preference preference = findPreference("PREFS_SHOW_TIMEZONE");
                    if (preference != null) {
                        preference.setSummary(GpsUtils.getTimeFormatWithSeconds(context,
                                sharedPreferences.getBoolean("PREFS_SHOW_TIMEZONE", false)).format(new Date()));
                    }
                    break;
                }
                case "PREFS_SHOW_STATE_ODOMETER":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_SHOW_BOTH_ODOMETERS":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_USE_ZOOMCONTROLS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_USE_AUTOZOOM":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_USE_AUTOZOOM_MORE":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_USE_AUTOZOOM_LESS":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_SMOOTH_MAP2":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_USE_ANDROID_WEAR":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_AUTO_START": {
                    // Enables the BootCompletedReceiver component when auto start is on and
                    // disables it otherwise. DONT_KILL_APP keeps the running process alive while
                    // the component state changes.
                    boolean autoStart = sharedPreferences.getBoolean(key, false);
                    int requestCode = BootCompletedReceiver.requestCode;
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(activity, BootCompletedReceiver.class),
                            autoStart ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    break;
                }
                case "PREFS_CLEAR_HISTORY": {
                    // Enqueues a query_history_count job with the geo-places service, whose
                    // broadcast action is one of those in the onCreate filter. Both clear entries
                    // use job id 2147475647, so their work is queued under one job.
                    Object lock = GeoPlacesJobIntentService.lock;
                    Context appContext = activity.getApplicationContext();
                    Intent intent = new Intent(appContext, GeoPlacesJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_history_count");
                    JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class,
                            2147475647, intent);
                    break;
                }
                case "PREFS_CLEAR_FAVORITES": {
                    Object lock = GeoPlacesJobIntentService.lock;
                    Context appContext = activity.getApplicationContext();
                    Intent intent = new Intent(appContext, GeoPlacesJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorites_count");
                    JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class,
                            2147475647, intent);
                    break;
                }
                case "PREFS_USE_SYNC_FAVORITES":
                    // Switching on shows a progress dialog that an outside touch cannot close,
                    // then enqueues the sync. Switching off enqueues the disable request without a
                    // dialog. The values 241 and 242 are passed straight to
                    // GeoPlacesJobIntentService.
                    if (sharedPreferences.getBoolean(key, false)) {
                        progressDialog = ProgressDialog.show(activity, getString(R.string.preferences_title_sync_favorites),
                                false, null);
                        progressDialog.setCanceledOnTouchOutside(false);
                        GeoPlacesJobIntentService.enqueueSync(activity, 241);
                    } else {
                        GeoPlacesJobIntentService.enqueueDisableSync(activity, 242);
                    }
                    break;
                case "PREFS_USE_SYNC_LOCATION":
                    // Mirrors the favorites case, but builds the trip-stats intents inline.
                    // enable_location_sync is sent after a progress dialog opens,
                    // disable_location_sync without one, both under the same job id as the
                    // users-list request in onResume.
                    if (sharedPreferences.getBoolean(key, false)) {
                        progressDialog = ProgressDialog.show(activity, getString(R.string.preferences_title_sync_location),
                                false, null);
                        progressDialog.setCanceledOnTouchOutside(false);
                        Object lock = TripStatsJobIntentService.telemetryLock;
                        Context appContext = activity.getApplicationContext();
                        Intent intent = new Intent(appContext, TripStatsJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.enable_location_sync");
                        JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class,
                                2147482647, intent);
                    } else {
                        Object lock = TripStatsJobIntentService.telemetryLock;
                        Context appContext = activity.getApplicationContext();
                        Intent intent = new Intent(appContext, TripStatsJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.disable_location_sync");
                        JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class,
                                2147482647, intent);
                    }
                    break;
                case "PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW":
                case "PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE": {
                    // Either force-GPS switch shows a warning that only its OK button can close.
                    // The message embeds the platform's OK label so the text names that button,
                    // and PrefDialogClickListener index 3 handles the press.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    String message = getString(R.string.preferences_force_gps_provider_warning,
                            getString(android.R.string.ok));
                    dialogBuilder.setMessage(message);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(android.R.string.ok, new PrefDialogClickListener(this, 3));
                    AlertDialog warning = dialogBuilder.create();
                    warning.setCanceledOnTouchOutside(false); // cancel outside touch disabled.
                    GpsUtils.showDialog(warning);
                }
                // falls through
                case "PREFS_SURVEY_PARTICIPATION_ENTRANCE": // Entrance
                    sharedPreferences.getBoolean(key, true);
                    // Removing PREFS_LAST_ENTRANCE_SURVEY drops the stored last entrance survey
                    // value, so any reader of that key falls back to its own default.
                    GpsUtils.getAppPreferences(activity).edit()
                            .remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                    break;
                case "PREFS_SURVEY_PARTICIPATION_PARKING": // Parking
                case "PREFS_SURVEY_PARTICIPATION_WEIGHSTATION": // Weigh Station
                    // The parking and weigh-station switches are only type-checked and trigger no
                    // other work.
                    sharedPreferences.getBoolean(key, true);
                    break;
                default:
                    break;
                }
            } catch (ClassCastException e) {
                // Stored value has the wrong type: reset the preference to its default
                Preference preference = findPreference(key);
                // For the switches read above, this restores the same default that the matching
                // read uses. For example, PREFS_USE_METRIC stored as a string makes
                // getBoolean(key, true) throw, so the switch is reset to checked.
                // SwitchPreference.setChecked persists a boolean, which fires this listener again
                // and then reads cleanly. Keys without a case here, such as picture-in-picture or
                // sync location, keep their stored value.
                if (preference != null) {
                    switch (key) {
                        case "PREFS_USE_METRIC":
                            ((SwitchPreference) preference).setChecked(true);
                            break;
                        case "PREFS_ALTERNATE_ROAD_NAMES":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_USE_ZOOMCONTROLS":
                            ((SwitchPreference) preference).setChecked(true);
                            break;
                        case "PREFS_SHOW_TIMEZONE":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_SHOW_STATE_ODOMETER":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_SHOW_BOTH_ODOMETERS":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_USE_NORTH_UP":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_SMOOTH_MAP2":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_USE_AUTOZOOM":
                            ((SwitchPreference) preference).setChecked(true);
                            break;
                        case "PREFS_USE_AUTOZOOM_MORE":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_USE_AUTOZOOM_LESS":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        // A non-string avatar value gets the same img_star_off image that an unset
                        // avatar gets in the main switch.
                        case "PREFS_MAP_AVATAR":
                            ((ImageViewPreference) preference).setImageResourceId(R.drawable.img_star_off);
                            break;
                        case "PREFS_AUTO_START":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        // Besides checking the switch, the entrance reset also removes the last
                        // entrance survey value, as the normal path does.
                        case "PREFS_SURVEY_PARTICIPATION_ENTRANCE": // Entrance
                            ((SwitchPreference) preference).setChecked(true);
                            GpsUtils.getAppPreferences(activity).edit()
                                    .remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                            break;
                        case "PREFS_SURVEY_PARTICIPATION_PARKING": // Parking
                        case "PREFS_SURVEY_PARTICIPATION_WEIGHSTATION": // Weigh Station

                        case "PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW":
                            ((SwitchPreference) preference).setChecked(true);
                            break;
                        case "PREFS_USE_ANDROID_WEAR":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                        case "PREFS_USE_SYNC_FAVORITES":
                            ((SwitchPreference) preference).setChecked(false);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getListView needs the view to exist, which is why the ContextHolder decoration is added
        // here and not in onCreate. The title is set only when GpsUtils.isActivityGone reports the
        // activity as still present.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.optionsAccountTitle);
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            switch (preference.getKey()) {
            case "PREFS_MAP_AVATAR": {
                // Builds the avatar chooser. Cancel closes it, and the neutral button goes to
                // PrefDialogClickListener index 4. One DialogButtonListener bound to this dialog
                // with index 6 serves all fourteen icons: nine custom avatars and five direction
                // icons.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.preferences_map_avatar_title);
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.setNeutralButton(R.string.preferences_more_avatar_title, new PrefDialogClickListener(this, 4));
                AlertDialog dialog = dialogBuilder.create();
                DialogButtonListener starButtonListener = new DialogButtonListener(this, dialog, 6);
                // Inflating against a throwaway ScrollView with attachToRoot false lets the layout
                // parameters resolve without adding the view anywhere; dialog.setView then places
                // it.
                View layout = dialog.getLayoutInflater().inflate(R.layout.dialog_select_avatar_star,
                                new ScrollView(activity), false);
                layout.findViewById(R.id.custom_avatar1_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar2_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar3_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar4_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar5_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar6_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar7_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar8_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.custom_avatar9_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.north_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.south_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.east_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.west_icon).setOnClickListener(starButtonListener);
                layout.findViewById(R.id.northwest_icon).setOnClickListener(starButtonListener);

                dialog.setView(layout);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            }
            case "PREFS_CLEAR_HISTORY":
                // The confirm dialog appears only when mHistoryCount is positive, and
                // PrefDialogClickListener index 0 handles OK. A count of 0, or a negative one,
                // gives the toast.
                if (mHistoryCount > 0) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setTitle(R.string.preferences_clear_history_title);
                    dialogBuilder.setMessage(R.string.preferences_clear_history_alert);
                    dialogBuilder.setPositiveButton(android.R.string.ok, new PrefDialogClickListener(this, 0));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(dialogBuilder.create());
                } else {
                    Toast.makeText(activity, R.string.preferences_clear_history_no_history, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_CLEAR_FAVORITES":
                // Same pattern as history, with no title. PrefDialogClickListener index 1 handles
                // OK, and a count of 0 or less gives the toast.
                if (mFavoritesCount > 0) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setMessage(R.string.preferences_clear_favorites_alert);
                    dialogBuilder.setPositiveButton(android.R.string.ok, new PrefDialogClickListener(this, 1));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(dialogBuilder.create());
                } else {
                    Toast.makeText(activity, R.string.preferences_clear_favorites_no_favorites, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_12_24_HOUR_FORMAT":
                try {
                    // Opens the system date and time settings, where the 12/24-hour choice lives.
                    // A device without that screen gets a long toast instead of a crash.
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.list_header_information_android_version_error, Toast.LENGTH_LONG).show();
                }
                break;
            // Removing the fifteen keys makes every reader fall back to its default, and apply
            // writes them asynchronously. The list also clears PREFS_LAST_SHOWN_LOW_GPS_SATELLITE,
            // which is not a DO_NOT_REMIND key.
            case "PREFS_RESET_DO_NOT_REMIND":
                // Reset the Do Not Remind warnings so the user can be warned again.
                GpsUtils.getAppPreferences(activity).edit()
                        .remove("PREFS_DO_NOT_REMIND_QUICKEST")
                        .remove("PREFS_DO_NOT_REMIND_MAX_SPEED")
                        .remove("PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE")
                        .remove("PREFS_DO_NOT_REMIND_AXLES")
                        .remove("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE")
                        .remove("PREFS_DO_NOT_REMIND_WEIGHT")
                        .remove("PREFS_DO_NOT_REMIND_WIDTH")
                        .remove("PREFS_DO_NOT_REMIND_HEIGHT")
                        .remove("PREFS_DO_NOT_REMIND_LENGTH")
                        .remove("PREFS_DO_NOT_REMIND_ABNORMAL_TRAILER_LENGTH")
                        .remove("PREFS_DO_NOT_REMIND_GPS_SATELLITE")
                        .remove("PREFS_DO_NOT_REMIND_GPS_ACCURACY")
                        .remove("PREFS_DO_NOT_REMIND_GPS_ALTITUDE")
                        .remove("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE")
                        .remove("PREFS_DO_NOT_REMIND_DIFFERENT_COUNTRY").apply();
                Toast.makeText(
                        activity, "All Do Not Remind warnings have been reset.",
                        Toast.LENGTH_LONG).show();
                break;
            case "PREFS_ADVANCE":
                // The advanced warning closes only through its buttons: Cancel dismisses it and OK
                // goes to PrefDialogClickListener index 2. Neither back nor an outside touch
                // closes it.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.preferences_advance);
                dialogBuilder.setMessage(R.string.preferences_advance_warning);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(android.R.string.ok, new PrefDialogClickListener(this, 2));
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog advanceWarning = dialogBuilder.create();
                advanceWarning.setCanceledOnTouchOutside(false); // cancel outside touch disabled.
                GpsUtils.showDialog(advanceWarning);
                break;
            case "PREFS_SYNC_LOCATION_USERS":
                // Create intent to Show the Contacts app to Pick a user.
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                pickContactIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);//Set Type to Email
                contactPickerLauncher.launch(pickContactIntent);
                break;
            default:
                break;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }
}
