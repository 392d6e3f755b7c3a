/*
 * Handles a dialog click by branching on an action code fixed at construction, and casts target to
 * the object that branch needs. The branches respond to the dialog in different ways: marking the
 * user unregistered, binding to the location service, cancelling routing, adding an avoid point
 * and rerouting, removing a stop, deleting history, starting a nearby search, scheduling an app
 * restart and exit, or resetting the speech settings. Each branch reads fields of the target or
 * the objects it links to and calls that screen's own methods. Nothing is kept between clicks.
 */
package app.ui2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteRepository;
import app.settings.ActionRunnable;
import app.settings.SettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.TtsSettingsFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.EntrancesActivity;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MoreHistoryActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.SearchPoiFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Collections;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick. Values 0 through 10 each have their own case, and any other
     * value resets the speech settings.
     */
    public final int action;
    /**
     * The owner object, whose concrete type must match the action code. A mismatched pair fails
     * with ClassCastException only when the button is clicked.
     */
    public final Object target;

    public DialogActionListener2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                // The view is used only for its context. The user is marked unregistered with the
                // value 0.
                View view = (View) this.target;
                SettingsPrefs.setUserRegistered(view.getContext(), 0);
                break;
            case 1:
                EldActivity eldActivity = (EldActivity) this.target;
                TripStatsServiceConnection statusListener = eldActivity.statusListener;
                // Binds to LocationUpdateService only when the connection's brake flag is clear.
                // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not
                // already running.
                if (!statusListener.brake) {
                    Context context = eldActivity.getApplicationContext();
                    Intent intent = new Intent(context, LocationUpdateService.class);
                    eldActivity.bindService(intent, statusListener, 1);
                }
                break;
            case 2:
                EntrancesActivity entrancesActivity = (EntrancesActivity) this.target;
                EntrancesActivity.cancelRouting(entrancesActivity);
                break;
            case 3:
                SearchLoaderCallbacks searchLoaderCallbacks = (SearchLoaderCallbacks) this.target;
                // The fragment's listener must be a FavoritesActivity, or the cast throws.
                FavoritesActivity favoritesActivity = (FavoritesActivity) searchLoaderCallbacks.fragment.listener;
                favoritesActivity.showLocationSettingsDialog();
                break;
            case 4:
                InfocardFragment infocardFragment = ((InfoDialogSpan) this.target).fragment;
                Placemark currentPlacemark = infocardFragment.placemark;
                GeoPlace geoPlace;
                // Uses the placemark's own GeoPlace if it has one. Otherwise it builds a GeoPlace
                // from the placemark's position and target name. With no placemark at all, it
                // falls back to the fragment's GeoPlace.
                if (currentPlacemark != null) {
                    geoPlace = currentPlacemark.geoPlace;
                    if (geoPlace == null) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(0);
                        builder.position = currentPlacemark.position;
                        builder.name = currentPlacemark.targetName;
                        geoPlace = builder.build();
                    }
                } else {
                    geoPlace = infocardFragment.geoPlace;
                }

                // If no place could be resolved, the click does nothing.
                if (geoPlace != null) {
                    Marker2 marker2 = infocardFragment.listener;
                    GeoPlace[] geoPlaceList = new GeoPlace[]{geoPlace};
                    MainActivity mainActivity = (MainActivity) marker2;

                    Location location = Application.getLastLocation();
                    RouteRepository routeRepository = RouteRepository.getInstance2();
                    Route currentRoute = routeRepository.getRoute();
                    Vehicle activeVehicle = routeRepository.getVehicle();

                    // Rerouting needs both a current route and a vehicle from RouteRepository. If
                    // either is null, the click does nothing and shows no message.
                    if (currentRoute != null && activeVehicle != null) {
                        int count = Collections.unmodifiableList(currentRoute.avoid).size();
                        // Allows at most 10 avoid points. With 9 present, 9 + 1 = 10 passes and
                        // the route is rebuilt. With 10 present, 11 fails and an alert is shown
                        // instead.
                        if (count + 1 <= 10) {
                            GpsUtils.setOrientationLock(mainActivity, true);
                            boolean preserveStart = currentRoute.preserveStart;
                            GeoPlace startPosition;
                            // The new route starts from the latest fix unless there is no fix or
                            // the route asks to keep its start. In those cases the old route's
                            // start is reused.
                            if (location != null && !preserveStart) {
                                startPosition = new GeoPlace.Builder(location).build();
                            } else {
                                startPosition = currentRoute.start;
                            }
                            Route.Builder builder2 = new Route.Builder(currentRoute);
                            builder2.start = startPosition;
                            builder2.addAvoid(geoPlaceList[0]);

                            // Clears the activity's route and vehicle and hides the info card
                            // before the rebuilt route is queued.
                            mainActivity.currentRoute = null;
                            mainActivity.activeVehicle = null;
                            mainActivity.infoCardView.setVisibility(View.GONE);
                            mainActivity.scheduleEntranceSurvey(null);
                            Route newRoute = builder2.build();
                            Float startSpeed = null;
                            // Speed and bearing are passed only when the start came from the live
                            // fix and the fix carries that value. Otherwise null is passed.
                            if (location != null && !preserveStart && location.hasSpeed()) {
                                startSpeed = location.getSpeed();
                            }

                            Float startBearing = null;
                            if (location != null && !preserveStart && location.hasBearing()) {
                                startBearing = location.getBearing();
                            }

                            // Queues the rebuilt route together with the vehicle and the optional
                            // speed and bearing. It then clears the fragment's request codes and
                            // closes the info card.
                            RouteJobIntentService.enqueueRoute(mainActivity, newRoute, activeVehicle, startSpeed, startBearing, 6, null);
                            infocardFragment.requestCode = null;
                            infocardFragment.requestCodeHistory = null;
                            ((MainActivity) infocardFragment.listener).closeInfocard();
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
                            String message = "The maximum number of Avoid points has been reached.";
                            alertDialogBuilder.setMessage(message);
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                            GpsUtils.showDialog(alertDialogBuilder.create());
                        }
                    }
                }
                break;
            case 5:
                infocardFragment = ((InfocardLinkSpan) this.target).fragment;
                Placemark placemark = infocardFragment.placemark;
                if (placemark != null) {
                    MainActivity mainActivity = (MainActivity) infocardFragment.listener;
                    // The info card is closed only when removeStop reports success. On failure it
                    // stays open.
                    boolean result = mainActivity.removeStop(placemark);
                    if (result) {
                        infocardFragment.requestCode = null;
                        infocardFragment.requestCodeHistory = null;
                        ((MainActivity) infocardFragment.listener).closeInfocard();
                    }
                }
                break;
            case 6:
                MoreHistoryActivity moreHistoryActivity = (MoreHistoryActivity) this.target;
                // Queues the history deletion on a background service and finishes the screen
                // without waiting for the deletion to complete.
                GeoPlacesJobIntentService.enqueueDeleteHistory(moreHistoryActivity);
                moreHistoryActivity.finish();
                break;
            case 7:
                NearbyPoisActivity nearbyPoisActivity = (NearbyPoisActivity) this.target;
                // List entry 0 searches around the map center, entry 1 around the device location,
                // and entry 2 asks for an address. Any other index does nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            break;
                        } else {
                            nearbyPoisActivity.promptForAddress();
                            break;
                        }
                    } else {
                        nearbyPoisActivity.searchAroundDeviceLocation();
                        break;
                    }
                } else {
                    nearbyPoisActivity.searchAroundCenter();
                    break;
                }
            case 8:
                OdometerLoaderCallbacks statsLoaderCallbacks = (OdometerLoaderCallbacks) this.target;
                TripStatsFragment fragment = statsLoaderCallbacks.fragment;
                Context context = fragment.requireContext();
                // requireContext throws if the fragment is no longer attached when the button is
                // pressed.
                fragment.showConfirmDialog(context);
                break;
            case 9:
                SearchPoiFragment fragment2 = (SearchPoiFragment) this.target;
                // Maps the chosen list entry to its POI category
                switch (which) {
                    case 0:
                        which = 9522;
                        break;
                    case 1:
                        which = 10000010;
                        break;
                    case 2:
                        which = 424990;
                        break;
                    case 3:
                        which = 9710;
                        break;
                    case 4:
                        which = 10000017;
                        break;
                    case 5:
                        which = 5540;
                        break;
                    case 6:
                        which = 10000002;
                        break;
                    case 7:
                        which = 10000019;
                        break;
                    case 8:
                        which = 9720;
                        break;
                    case 9:
                        which = 10000026;
                        break;
                    case 10:
                        which = 7897;
                        break;
                    case 11:
                        which = 10000001;
                        break;
                    case 12:
                        which = 9719;
                        break;
                    case 13:
                        which = 10000003;
                        break;
                    case 14:
                        which = 10000023;
                        break;
                    case 15:
                        which = 10000025;
                        break;
                    case 16:
                        which = 10000028;
                        break;
                    case 17:
                        which = 10000029;
                        break;
                    // Any index outside 0 to 17 returns without opening a screen.
                    default:
                        return;
                }

                FragmentActivity activity = fragment2.getActivity();
                // Launches only while the fragment's activity is still present. The category code
                // and the fragment's map center travel as intent extras.
                if (!GpsUtils.isActivityGone(activity)) {
                    Intent intent = (new Intent(activity, NearbyPoisActivity.class))
                            .putExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", which)
                            .putExtra("com.albetia.smarttruckroute4.au.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", fragment2.mapCenter);
                    fragment2.nearbyPoisLauncher.launch(intent);
                }
                break;
            case 10:
                FragmentActivity activity2 = ((SettingsFragment) this.target).getActivity();
                // When the activity is still present, this schedules MainActivity to start again
                // about 500 ms later and finishes every activity in the task. Alarm type 1 is
                // AlarmManager.RTC, which uses wall-clock time.
                if (!GpsUtils.isActivityGone(activity2)) {
                    AlarmManager alarmManager = (AlarmManager) activity2.getSystemService(Context.ALARM_SERVICE);
                    // Without an AlarmManager no restart is scheduled, but the process still exits
                    // below.
                    if (alarmManager != null) {
                        Context appContext = activity2.getApplicationContext();
                        Intent intent = (new Intent(appContext, MainActivity.class)).addFlags(335577088);
                        final int rid = 123456;
                        PendingIntent pendingIntent = PendingIntent.getActivity
                                (appContext, rid, intent, 335544320);
                        alarmManager.set(1, System.currentTimeMillis() + 500L, pendingIntent);
                    }

                    activity2.finishAffinity();
                }

                // Runs whether or not the activity was present, so this branch always ends the
                // process.
                System.exit(0);
                break;
            default:
                // Restores the speech defaults: speech on, maximum volume and reduced
                // announcements off, rate and pitch at 10, and the preferred-engine switch off. A
                // preference is changed only if it is found and has the expected type.
                TtsSettingsFragment fragment3 = (TtsSettingsFragment) this.target;
                Preference preference = fragment3.findPreference("PREFS_USE_TTS");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(true);
                }

                preference = fragment3.findPreference("PREFS_USE_MAX_VOL");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }

                preference = fragment3.findPreference("PREFS_REDUCE_ANNOUNCEMENTS");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }

                preference = fragment3.findPreference("PREFS_VOICE_SPEECH_RATE");
                if (preference instanceof SeekBarPreference) {
                    ((SeekBarPreference) preference).setValue(10);
                }

                preference = fragment3.findPreference("PREFS_VOICE_PITCH");
                if (preference instanceof SeekBarPreference) {
                    ((SeekBarPreference) preference).setValue(10);
                }

                preference = fragment3.findPreference("PREFS_PREFER_GOOGLE_TTS3");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }

                // The stored voice language entry is removed rather than set to a new value. This
                // only happens when the preference manager has shared preferences.
                SharedPreferences prefs = fragment3.getPreferenceManager().getSharedPreferences();
                if (prefs != null) {
                    prefs.edit().remove("PREFS_VOICE_LANGUAGE21").apply();
                }

                Context appContext = fragment3.getPreferenceManager().getContext();
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);

                // Sends event 2 to in-process receivers of the speech service action through
                // LocalBroadcastManager.
                Intent ttsIntent = (new Intent("com.albetia.smarttruckroute4.au.services.tts"))
                        .putExtra("com.albetia.smarttruckroute4.au.services.tts.extra_event", 2);
                broadcaster.sendBroadcast(ttsIntent);

                Handler handler = new Handler(Looper.getMainLooper());

                // After one second on the main thread, runs ActionRunnable with code 5 against the
                // same fragment.
                handler.postDelayed(new ActionRunnable(fragment3, 5), 1000L);

                activity = fragment3.getActivity();
                // Shows a short toast (duration 0 is Toast.LENGTH_SHORT) only while the activity
                // still exists.
                if (!GpsUtils.isActivityGone(activity)) {
                    Toast.makeText(activity, 2132018627, 0).show();
                }
        }
    }
}
