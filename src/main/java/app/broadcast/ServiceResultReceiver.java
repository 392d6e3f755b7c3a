// Local broadcast receiver for the job services' results; kind picks the owner screen or service that the result is applied to.
package app.broadcast;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.api.services.drive.model.Permission;

import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.ViaActivity;
import com.albetia.smarttruckroute4.ViaFragment;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.location.service.Review;
import app.location.service.StreetViewInfo;
import app.map.MapPoint;
import app.map.util.GpsUtils;
import app.map.util.MapItem;
import app.map.util.PlaceRecord;
import app.overlay.GeoPlacesLayerFragment;
import app.overlay.MapShapesLayerFragment;
import app.overlay.PoiLayerFragment;
import app.overlay.TrafficPointLayerFragment;
import app.overlay.WeatherOverlay;
import app.preference.dialog.EditPairDialog;
import app.route.AccountInfo;
import app.route.Placemark;
import app.route.StringListParcel;
import app.settings.AboutPreferenceFragment;
import app.settings.SettingsFragment2;
import app.settings.SettingsPrefs;
import app.settings.ToggleDialogClickListener;
import app.settings.TtsSettingsFragment;
import app.settings.VehiclePrefsFragment;
import app.settings.VehiclesLoaderCallbacks;
import app.ui2.AccountFragment;
import app.ui2.DialogShowListener2;
import app.ui2.DialogShowListener7;
import app.ui2.FavoritesFragment;
import app.ui2.ItineraryViewHolder;
import app.ui2.OdometerLoaderCallbacks;
import app.ui2.RecentPlacesFragment;
import app.ui2.ReviewsFragment;
import app.ui2.RouteDetailsAdapter;
import app.ui2.TripStatsFragment;
import ui.ItineraryFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One receiver class serves many screens, layers and services: onReceive sends each intent to the
 * static handler that kind selects. Each handler reads extras named by a service prefix plus a
 * suffix, returns early if the target's activity or map is gone, and writes the results into the
 * target's public fields. The favorites, shapes, POI, traffic point and permission results are not
 * read from the intent; they are copied out of a static list in the job service while holding that
 * service's lock.
 */
public final class ServiceResultReceiver extends BroadcastReceiver {
    /**
     * GEOPLACES, POIS, STREETVIEW and WEATHER already end in "extra.", so a suffix such as
     * "result_geoplaces" is appended as it is.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.";
    /**
     * TRIPSTATS and ACCOUNT stop before "extra", so their keys spell it out, as in TRIPSTATS +
     * "extra.result_from_google_api" or ACCOUNT + "extra_restore_result".
     */
    private static final String TRIPSTATS = "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.";
    private static final String ACCOUNT = "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.";
    private static final String POIS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.";
    private static final String STREETVIEW = "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.";
    private static final String WEATHER = "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.";
    /**
     * Prefix of the itinerary fragment's own argument keys, used when the saved stop list is
     * stored back into its arguments.
     */
    private static final String ITINERARY = "com.albetia.smarttruckroute4.au.itineraryfragment.";

    /** handleGoogleApiResult's answer when a sign-in step was started instead. */
    public static final int PENDING = Integer.MIN_VALUE;

    /** The screen, layer or service the results are for; its class follows from kind. */
    public final Object target;
    /**
     * Selects the handler in onReceive: 3 to 14 and 16 to 25 have one each, and any other value
     * makes the receiver ignore the broadcast.
     */
    public final int kind;

    /**
     * target must be an instance of the class the chosen kind's case casts to; a mismatch throws
     * ClassCastException on the first broadcast.
     */
    public ServiceResultReceiver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 3: onAccount((AccountFragment) target, intent); break;
            case 4: onEldStats((EldActivity) target, intent); break;
            case 5: onFavoritesActivity((FavoritesActivity) target, intent); break;
            // Kind 6 ignores the intent's content: any broadcast reloads the favorites list with
            // the first element of searchPhrase.
            case 6: ((FavoritesFragment) target).loadWithSearch(((FavoritesFragment) target).searchPhrase[0]); break;
            case 7: onItineraries((RecentPlacesFragment) target, intent); break;
            case 8: onItinerary((ItineraryFragment) target, intent); break;
            case 9: onNearbyGeocode((NearbyPoisActivity) target, intent); break;
            case 10: onTripStats((TripStatsFragment) target, intent); break;
            case 11: onReviews((ReviewsFragment) target, intent); break;
            case 12: onRouteDetails((RouteDetailsFragment) target, intent); break;
            case 13: onStreetView((StreetViewActivity) target, intent); break;
            case 14: onVia((ViaFragment) target, intent); break;
            case 16: onFavoritesLayer((GeoPlacesLayerFragment) target, intent); break;
            case 17: onShapesLayer((MapShapesLayerFragment) target, intent); break;
            case 18: onPoiLayer((PoiLayerFragment) target, intent); break;
            case 19: onClosuresLayer((TrafficPointLayerFragment) target, intent); break;
            case 20: onWeather((WeatherOverlay) target, intent); break;
            case 21: onAbout(this, (AboutPreferenceFragment) target, intent); break;
            case 22: onSettings((SettingsFragment2) target, intent); break;
            case 23: onVehicles((VehiclePrefsFragment) target, intent); break;
            case 24: onRouteUpdate((RouteUpdateService) target, intent); break;
            case 25: onSpeech((TextToSpeechService) target, intent); break;
            default: break;
        }
    }

    /**
     * Shared handling of a Drive/Sheets job result: a pending intent starts the sign-in step the
     * job needs (and PENDING is returned), any other error is shown. Returns the error code (0 on
     * success).
     */
    public static int handleGoogleApiResult(Activity activity, Intent intent, String prefix, ActivityResultLauncher launcher) {
        // A missing error code reads as 0, so an intent with no error extras counts as a success.
        int errorCode = intent.getIntExtra(prefix + "result_error_code", 0);
        // The pending intent is checked first: when a result carries both a pending intent and an
        // error code, the sign-in step is launched and the error is neither shown nor returned.
        PendingIntent pendingIntent = GpsUtils.getParcelableExtraTyped(intent, prefix + "result_pending_intent", PendingIntent.class);
        if (pendingIntent != null) {
            launcher.launch(new IntentSenderRequest.Builder(pendingIntent).build());
            return PENDING;
        }
        // The code is returned whether or not the toast could be shown; only the toast depends on
        // the activity and a non-empty message.
        if (errorCode != 0 && !GpsUtils.isActivityGone(activity)) {
            String message = intent.getStringExtra(prefix + "result_error_message");
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
        return errorCode;
    }

    /**
     * The order of the checks matters: a SKU list returns before the orientation unlock and dialog
     * dismissal, so a price answer arriving mid-step does not end the step the progress dialog
     * belongs to.
     */
    public static void onAccount(AccountFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        if (intent.hasExtra(ACCOUNT + "extra_product_skus_result")) {
            StringListParcel skus = GpsUtils.getParcelableExtraTyped(intent, ACCOUNT + "extra_product_skus_result", StringListParcel.class);
            if (skus != null) {
                fragment.handleProductSkus(skus);
            }
            return;
        }
        // Every other answer ends the step the progress dialog was shown for.
        GpsUtils.setOrientationLock(activity, false);
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
        if (intent.hasExtra(ACCOUNT + "extra_account_result")) {
            // A null AccountInfo returns after the dialog is already gone and the orientation
            // unlocked, leaving the plan fields unchanged.
            AccountInfo info = GpsUtils.getParcelableExtraTyped(intent, ACCOUNT + "extra_account_result", AccountInfo.class);
            if (info == null) {
                return;
            }
            // A toast needs both a non-zero error code and a message; an error without text is
            // silent.
            if (info.errorCode != 0 && !TextUtils.isEmpty(info.errorMsg)) {
                Toast.makeText(activity, info.errorMsg, Toast.LENGTH_SHORT).show();
            }
            // Only planExpiryText is null-checked before all six plan views are written.
            if (fragment.planExpiryText != null) {
                // The server sends no plan details: without a subscription (status 0) the plan
                // fields say there is none.
                boolean none = info.status == 0;
                fragment.planNameText.setText(none ? activity.getString(R.string.account_plan_none) : null);
                fragment.planPriceText.setText(none ? activity.getString(R.string.account_price_none) : null);
                fragment.planPeriodText.setText(none ? activity.getString(R.string.account_period_none) : null);
                // Status 1 shows the subscribed text, 0 the no-plan text, anything else the
                // unknown term; e.g. status 2 shows the unknown term and leaves name, price,
                // period and renew empty.
                fragment.planStatusText.setText(info.status == 1 ? R.string.subscribed_toast : none ? R.string.account_status_none : R.string.term_unknown);
                fragment.planRenewText.setText(none ? activity.getString(R.string.account_renew_none) : null);
                // The expiry date is written for every status, including 0.
                fragment.planExpiryText.setText(info.expiration);
            }
        } else if (intent.hasExtra(ACCOUNT + "extra_restore_result")) {
            // The extra was checked present, so the default 1 only applies if it holds no int; it
            // then reads as an error.
            int result = intent.getIntExtra(ACCOUNT + "extra_restore_result", 1);
            boolean fromPhone = intent.getBooleanExtra(ACCOUNT + "extra_was_from_phone", false);
            // Both restore flags are cleared for every result, success or error.
            fragment.restoring = false;
            fragment.restoringByPhone = false;
            if (result != 0) {
                Toast.makeText(activity, "There was an error (" + result + ")", Toast.LENGTH_SHORT).show();
            } else if (fromPhone) {
                // The screen is locked again while the account is fetched; the account answer that
                // follows unlocks it at the start of this method.
                GpsUtils.setOrientationLock(activity, true);
                AccountJobIntentService.enqueueGetAccountFromFragment(activity);
            } else {
                // The order was moved to this device; it still has to be activated here.
                fragment.showActivateDialog(intent.getStringExtra(ACCOUNT + "extra_orig_email"), intent.getStringExtra(ACCOUNT + "extra_orig_orderid"));
            }
        } else if (intent.hasExtra(ACCOUNT + "extra_activate_result") || intent.hasExtra(ACCOUNT + "extra_subscribe_result")) {
            // Activation and subscription answers share one path; when both extras are present the
            // activation result is used.
            int result = intent.hasExtra(ACCOUNT + "extra_activate_result")
                    ? intent.getIntExtra(ACCOUNT + "extra_activate_result", 1)
                    : intent.getIntExtra(ACCOUNT + "extra_subscribe_result", 1);
            fragment.activating = false;
            // -6 is a purchase the server already knows, which counts as done.
            if (result == 0 || result == -6) {
                // As after a phone restore, the orientation lock holds until the account answer
                // comes back and unlocks it.
                GpsUtils.setOrientationLock(activity, true);
                AccountJobIntentService.enqueueGetAccountFromFragment(activity);
            } else {
                Toast.makeText(activity, "There was an error (" + result + ")", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void onEldStats(EldActivity activity, Intent intent) {
        // Broadcasts without an ELD count, such as other trip statistics answers, are ignored.
        if (GpsUtils.isActivityGone(activity) || !intent.hasExtra(TRIPSTATS + "extra_result_eld_count")) {
            return;
        }
        int count = intent.getIntExtra(TRIPSTATS + "extra_result_eld_count", 0);
        if (count == -1) {
            // The records were deleted; the chart is drawn again for the chosen range.
            int rangeIndex = GpsUtils.getAppPreferences(activity).getInt("PREFS_ELD_HOUR_POSITION", 0);
            long now = System.currentTimeMillis();
            // Range 0 reuses the activity's stored start and end; other ranges reach back
            // hourOffsets[rangeIndex] hours from now, e.g. an offset of 24 queries from now minus
            // 86,400,000 ms to now.
            if (rangeIndex == 0) {
                TripStatsJobIntentService.enqueueQueryEld(activity, activity.eldHourStart, activity.eldHourEnd);
            } else {
                TripStatsJobIntentService.enqueueQueryEld(activity, now - (activity.hourOffsets[rangeIndex] * 3600000L), now);
            }
            return;
        }
        // A count of 0, or any negative count other than -1, reads no list; the empty list below
        // still redraws the timeline as empty.
        ArrayList<EldStatusInfo> list = count > 0
                ? GpsUtils.getParcelableListExtra(intent, TRIPSTATS + "extra_result_eld_results", EldStatusInfo.class)
                : null;
        // A missing start or end timestamp falls back to the activity's stored range.
        activity.writeTimelineHtml(list != null ? list : new ArrayList<>(),
                intent.getLongExtra(TRIPSTATS + "extra_result_timestamp_from", activity.eldHourStart),
                intent.getLongExtra(TRIPSTATS + "extra_result_timestamp_to", activity.eldHourEnd));
    }

    public static void onFavoritesActivity(FavoritesActivity activity, Intent intent) {
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // Import, export and sync answers are told apart by their extras in this order, so an
        // intent with an import count never reaches the export branch.
        if (intent.hasExtra(GEOPLACES + "result_import_csv")) {
            activity.findViewById(R.id.fav_csv_import_progress).setVisibility(View.GONE);
            activity.searchField.setEnabled(true);
            String error = intent.getStringExtra(GEOPLACES + "result_import_csv_error_msg");
            if (!TextUtils.isEmpty(error)) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                // Example: 12 imported, 3 merged and 20 rows gives "12 imported, 3 merged of 20".
                Toast.makeText(activity, intent.getIntExtra(GEOPLACES + "result_import_csv", 0) + " imported, "
                        + intent.getIntExtra(GEOPLACES + "result_import_csv_merged", 0) + " merged of "
                        + intent.getIntExtra(GEOPLACES + "result_import_csv_total_rows", 0), Toast.LENGTH_LONG).show();
            }
        } else if (intent.hasExtra(GEOPLACES + "result_export_csv_filename")) {
            String path = intent.getStringExtra(GEOPLACES + "result_export_csv_filename");
            if (TextUtils.isEmpty(path)) {
                Toast.makeText(activity, R.string.error_import_bad_file, Toast.LENGTH_SHORT).show();
            } else {
                // The written file is offered to other apps, as the trip statistics export does.
                try {
                    // FileProvider.getUriForFile throws IllegalArgumentException when the path
                    // lies outside the provider's configured folders; that and a missing share
                    // target are caught below and shown as a toast.
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.albetia.smarttruckroute4.au.fileprovider", new File(path)))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setType("text/csv"), activity.getString(R.string.title_share_menu)));
                } catch (ActivityNotFoundException | IllegalArgumentException e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (intent.getBooleanExtra(GEOPLACES + "result_from_google_api", false)) {
            // 244 is the request code compared below for the sync the user asked for.
            int errorCode = handleGoogleApiResult(activity, intent, GEOPLACES, activity.permissionLauncher);
            // The sync the user asked for (244) went through: favorites sync is on from now on.
            if (errorCode == 0 && intent.getIntExtra(GEOPLACES + "result_request_code", -1) == 244) {
                SettingsPrefs.setUseSyncFavorites(activity, true);
            }
            // While a sign-in step is pending the action item keeps its state; otherwise it shows
            // sync on only when the call succeeded and the preference is set.
            if (errorCode != PENDING) {
                FavoritesActivity.updateActionItem(false, errorCode == 0 && SettingsPrefs.isUseSyncFavorites(activity), activity.actionItem);
            }
        }
    }

    public static void onItineraries(RecentPlacesFragment fragment, Intent intent) {
        // getContext is null when the fragment is detached, and then the broadcast is dropped
        // without a reload.
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        if (intent.getBooleanExtra(GEOPLACES + "result_from_google_api", false)) {
            FragmentActivity activity = fragment.getActivity();
            if (GpsUtils.isActivityGone(activity)) {
                return;
            }
            // The list reload after this block runs for every broadcast that passes the checks
            // here, even when a sign-in step was started.
            int errorCode = handleGoogleApiResult(activity, intent, GEOPLACES, fragment.resultLauncher);
            // An itinerary sync (241) went through: itinerary sync is on from now on.
            if (errorCode == 0 && intent.getIntExtra(GEOPLACES + "result_request_code", -1) == 241) {
                SettingsPrefs.setUseSyncItineraries(context, true);
            }
            // As in the favorites screen, the menu item is left alone while sign-in is pending and
            // shows sync on only after a success with the preference set.
            if (errorCode != PENDING) {
                RecentPlacesFragment.updateMenuItem(false, errorCode == 0 && SettingsPrefs.isUseSyncItineraries(context), fragment.searchMenuItem);
            }
        }
        // Saved, synced or deleted itineraries: the list is read again.
        fragment.loadResults(context, fragment.searchPhrases[0]);
    }

    public static void onItinerary(ItineraryFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // Optimize answers re-enable the button even when the list is empty; an empty or missing
        // list keeps the current stops.
        if (intent.hasExtra(GEOPLACES + "result_geoplaces")) {
            // The optimized order of the stops.
            fragment.optimizing = false;
            fragment.optimizeButton.setEnabled(true);
            fragment.optimizeButton.setText(R.string.ri_button_label_optimize);
            ArrayList<GeoPlace> places = GpsUtils.getParcelableListExtra(intent, GEOPLACES + "result_geoplaces", GeoPlace.class);
            if (places != null && !places.isEmpty()) {
                fragment.itineraryAdapter.items.clear();
                fragment.itineraryAdapter.items.addAll(places);
                fragment.itineraryAdapter.notifyDataSetChanged();
            }
        } else if (intent.hasExtra(GEOPLACES + "result_itinerary_code")) {
            String label = intent.getStringExtra(GEOPLACES + "result_itinerary_label");
            int code = intent.getIntExtra(GEOPLACES + "result_itinerary_code", 500);
            // 200 is a save, 409 a name already in use; every other code, including the default
            // 500 for a missing code, is shown as an error.
            if (code == 200) {
                // The stops just saved are what later changes are compared with.
                if (fragment.getArguments() != null) {
                    // The list is read out of the intent buildItineraryIntent builds and stored
                    // under the _orig key of the fragment's arguments; without arguments no
                    // snapshot is kept.
                    fragment.getArguments().putParcelableArrayList(ITINERARY + "extra_itinerary_list_orig",
                            GpsUtils.getParcelableListExtra(fragment.buildItineraryIntent(), ITINERARY + "extra_itinerary_list", GeoPlace.class));
                }
                fragment.itineraryLabel = label;
                fragment.setTitleLabel(label);
                activity.invalidateOptionsMenu();
            } else if (code == 409) {
                // The name is taken: the label dialog comes back, and saving from it replaces
                // the stored itinerary.
                if (fragment.labelDialog != null) {
                    // Any label dialog still open is cancelled before the field is replaced, so at
                    // most one is referenced.
                    fragment.labelDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.ri_dialog_title_menu_save_stop_list);
                builder.setMessage("An itinerary with this name already exists. Save to replace it.");
                // With null listeners a button press would only dismiss the dialog; the show
                // listener set below is where other button behaviour can be attached.
                builder.setPositiveButton(R.string.ytf_dialog_button_save_label, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                fragment.labelDialog = new EditPairDialog(builder.create());
                fragment.labelDialog.setShowListener(new DialogShowListener2(fragment, activity, 1));
                fragment.labelDialog.firstField.setHint(R.string.ytf_list_message_edittext_label);
                fragment.labelDialog.firstField.setInputType(InputType.TYPE_CLASS_TEXT);
                // The field is emptied and then filled with the rejected label, so the user edits
                // the name that clashed.
                fragment.labelDialog.firstField.setText(null);
                if (label != null) {
                    fragment.labelDialog.firstField.append(label);
                }
                fragment.labelDialog.secondField.setVisibility(View.GONE);
                fragment.labelDialog.disableCancelOnTouchOutside();
                fragment.labelDialog.show();
            } else {
                Toast.makeText(activity, "There was an error (" + code + ")", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void onNearbyGeocode(NearbyPoisActivity activity, Intent intent) {
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // Answers to any other request than the activity's current mode are dropped, so a late
        // answer to an earlier search cannot overwrite a newer one.
        long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", 0L);
        if (requestCode != activity.requestMode) {
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.locationButton.setEnabled(true);
        activity.distanceButton.setEnabled(true);
        int count = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
        // The array is read only when the count is positive, and only its first place is used.
        android.os.Parcelable[] results = count > 0
                ? GpsUtils.getGeoPlaceArrayExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results")
                : null;
        GeoPlace place = results != null && results.length > 0 ? (GeoPlace) results[0] : null;
        // For other request codes the place found only updates the button label below; no nearby
        // search is started.
        if (requestCode == 211L) {
            // An address search: the places are looked up around the address found.
            // None found: the list stays on the last place, and so does the label below.
            if (place == null) {
                Toast.makeText(activity, R.string.error_invalid_Location, Toast.LENGTH_SHORT).show();
            } else {
                activity.searchLocation = GpsUtils.toLatLng(place.latLon);
                if (activity.listFragment != null) {
                    activity.listFragment.searchNearby(activity.poiCategory, activity.chainId, activity.searchLocation,
                            NearbyPoisActivity.toMeters(activity.searchRadius, activity.useMetric));
                }
            }
        }
        // The label prefers the place found, then the last search location as coordinates; with
        // neither, the button keeps its old text.
        if (place != null) {
            activity.locationButton.setText(place.getTitle());
        } else if (activity.searchLocation != null) {
            activity.locationButton.setText(GpsUtils.toLatLon(activity.searchLocation).toString());
        }
    }

    /**
     * Every answer that reaches past the activity check ends with the odometer loader (id 6)
     * reloading, even when a sign-in step was just started.
     */
    public static void onTripStats(TripStatsFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // The full key is TRIPSTATS + "extra.result_from_google_api"; the same "extra." prefix
        // goes to handleGoogleApiResult so its keys match.
        if (intent.getBooleanExtra(TRIPSTATS + "extra.result_from_google_api", false)) {
            int errorCode = handleGoogleApiResult(activity, intent, TRIPSTATS + "extra.", fragment.permissionLauncher);
            if (errorCode != PENDING) {
                // Unlike the favorites and itinerary screens, the sync item follows the preference
                // alone, whatever the error code.
                TripStatsFragment.updateSyncMenuItem(false, SettingsPrefs.isUseSyncOdometer(activity), fragment.syncMenuItem);
            }
        }
        // Synced, restored or reset odometers: the list is read again.
        LoaderManager.getInstance(fragment).initLoader(6, null, new OdometerLoaderCallbacks(fragment, activity)).forceLoad();
    }

    public static void onReviews(ReviewsFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        // Answers without a review status, such as other POI results, are ignored.
        if (GpsUtils.isActivityGone(activity) || !intent.hasExtra(POIS + "result_review_status")) {
            return;
        }
        int status = intent.getIntExtra(POIS + "result_review_status", -1);
        String poiId = intent.getStringExtra(POIS + "result_review_poiid");
        // Without a place id the answer is to an upload or delete; a non-200 status is the only
        // thing shown.
        if (poiId == null) {
            // The answer to an upload or delete; on success the reviews follow.
            if (status != 200) {
                Toast.makeText(activity, "There was an error (" + status + ")", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Reviews of another place, or an answer the cache entry of which another screen took.
        ArrayList<Review> reviews = null;
        // The cached list is removed under the service's cacheLock before the place check, so it
        // leaves the cache even when this screen then drops the answer; a second receiver of the
        // same key gets null.
        if (intent.hasExtra(POIS + "result_review_hashkey")) {
            long key = intent.getLongExtra(POIS + "result_review_hashkey", 0L);
            synchronized (PoiJobIntentService.cacheLock) {
                reviews = PoiJobIntentService.reviewCache.remove(key);
            }
        }
        // Reviews are shown only for the screen's current place, on status 200, and once the views
        // exist.
        if (fragment.place == null || !poiId.equals(fragment.place.poiId) || status != 200 || fragment.countText == null) {
            return;
        }
        int count = intent.getIntExtra(POIS + "result_review_count", 0);
        // Float.parseFloat throws NullPointerException for a missing average and
        // NumberFormatException for a malformed one; both leave the previous rating in place.
        try {
            fragment.summaryRating.setRating(Float.parseFloat(intent.getStringExtra(POIS + "result_review_avg_rating")));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        fragment.countText.setText(activity.getResources().getQuantityString(R.plurals.reviews_count, count, count));
        fragment.reviews.clear();
        // selectedIndex becomes the index of the first review marked isOwner, or stays null when
        // there is none or no list came.
        fragment.selectedIndex = null;
        if (reviews != null) {
            fragment.reviews.addAll(reviews);
            for (int i = 0; i < reviews.size(); i++) {
                if (reviews.get(i).isOwner) {
                    fragment.selectedIndex = i;
                    break;
                }
            }
        }
        fragment.reviewAdapter.notifyDataSetChanged();
        fragment.emptyText.setVisibility(fragment.reviews.isEmpty() ? View.VISIBLE : View.GONE);
        // While the edit panel is open its button text is left as the editing state set it.
        if (fragment.editPanel.getVisibility() != View.VISIBLE) {
            fragment.submitButton.setText(fragment.selectedIndex == null ? "Write a review" : "Edit your review");
        }
    }

    public static void onRouteDetails(RouteDetailsFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        if (intent.hasExtra(GEOPLACES + "result_adapter_position")) {
            // The favorite stored for a stop: its notes go under the stop's instruction.
            Object holder = fragment.pendingRequests.remove(intent.getLongExtra(GEOPLACES + "result_adapter_position", -1L));
            PlaceRecord favorite = GpsUtils.getParcelableExtraTyped(intent, GEOPLACES + "result_favorite", PlaceRecord.class);
            // Notes appear only for an itinerary row holder whose favorite has non-empty notes;
            // other answers change nothing.
            if (holder instanceof ItineraryViewHolder && favorite != null && !TextUtils.isEmpty(favorite.notes)) {
                ((ItineraryViewHolder) holder).detailText.setText(favorite.notes);
                ((ItineraryViewHolder) holder).detailRow.setVisibility(View.VISIBLE);
            }
        } else if (intent.hasExtra(WEATHER + "result_weather_for_placemark")) {
            Placemark placemark = GpsUtils.getParcelableExtraTyped(intent, WEATHER + "result_orig_placemark", Placemark.class);
            Bundle bundle = intent.getBundleExtra(WEATHER + "result_weather_for_placemark");
            if (placemark != null) {
                // Weather goes to the main and the secondary adapter alike, skipping whichever is
                // null; nothing changes without a placemark.
                for (RouteDetailsAdapter adapter : new RouteDetailsAdapter[]{fragment.routeAdapter, fragment.secondaryAdapter}) {
                    if (adapter != null) {
                        adapter.updateWeatherIcon(activity, placemark, bundle);
                    }
                }
            }
        } else if (intent.hasExtra(STREETVIEW + "result_orig_placemark")) {
            Placemark placemark = GpsUtils.getParcelableExtraTyped(intent, STREETVIEW + "result_orig_placemark", Placemark.class);
            GeoPlace place = GpsUtils.getParcelableExtraTyped(intent, STREETVIEW + "result_orig_geoplace", GeoPlace.class);
            StreetViewInfo info = null;
            Bitmap bitmap = null;
            // Any status but "OK" sends null info and a null bitmap to the adapters; the preview
            // is loaded only when a file id came with it.
            if ("OK".equals(intent.getStringExtra(STREETVIEW + "result_meta_status"))) {
                info = new StreetViewInfo(intent.getStringExtra(STREETVIEW + "result_meta_pano_id"),
                        GpsUtils.getParcelableExtraTyped(intent, STREETVIEW + "result_meta_location", LatLng.class),
                        intent.getFloatExtra(STREETVIEW + "result_meta_ex_bearing", -1f));
                String fileId = intent.getStringExtra(STREETVIEW + "result_file_id");
                if (!TextUtils.isEmpty(fileId)) {
                    bitmap = StreetViewJobIntentService.loadPreviewBitmap(activity, fileId);
                }
            }
            if (placemark != null) {
                for (RouteDetailsAdapter adapter : new RouteDetailsAdapter[]{fragment.routeAdapter, fragment.secondaryAdapter}) {
                    if (adapter != null) {
                        adapter.updateMapImage(activity, placemark, place, info, bitmap);
                    }
                }
            }
        }
    }

    public static void onStreetView(StreetViewActivity activity, Intent intent) {
        // Only answers to request code 274 are handled, so previews requested by other screens
        // pass by.
        if (GpsUtils.isActivityGone(activity)
                || intent.getLongExtra(STREETVIEW + "result_request_code", -1L) != 274L) {
            return;
        }
        // Without a panorama the screen has nothing to show and closes after the toast.
        if (!"OK".equals(intent.getStringExtra(STREETVIEW + "result_meta_status"))) {
            Toast.makeText(activity, R.string.msg_no_panorama_near_location, Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        activity.info = new StreetViewInfo(intent.getStringExtra(STREETVIEW + "result_meta_pano_id"),
                GpsUtils.getParcelableExtraTyped(intent, STREETVIEW + "result_meta_location", LatLng.class),
                intent.getFloatExtra(STREETVIEW + "result_meta_ex_bearing", -1f));
        // If the panorama view is not ready yet, the info is kept on the activity and no position
        // is set here; a known location is preferred over the panorama id.
        if (activity.panorama != null) {
            activity.needsInitialBearing = true;
            if (activity.info.position != null) {
                activity.panorama.setPosition(activity.info.position);
            } else if (!TextUtils.isEmpty(activity.info.panoramaId)) {
                activity.panorama.setPosition(activity.info.panoramaId);
            }
        }
    }

    public static void onVia(ViaFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        // Optimize answers are checked first and return, so a broadcast carrying both extras never
        // reaches the save handling.
        if (!GpsUtils.isActivityGone(activity) && intent.hasExtra(GEOPLACES + "result_geoplaces")) {
            // The optimized order of the stops; the pending mark set by the optimize button ends.
            fragment.changed = false;
            ((ViaActivity) activity).optimizeButton.setEnabled(true);
            ((ViaActivity) activity).optimizeButton.setText(R.string.via_optimize_default);
            ArrayList<GeoPlace> places = GpsUtils.getParcelableListExtra(intent, GEOPLACES + "result_geoplaces", GeoPlace.class);
            if (places != null && !places.isEmpty()) {
                fragment.viaAdapter.loadItems(places);
            }
            return;
        }
        // Anything other than a save answer is ignored.
        if (GpsUtils.isActivityGone(activity) || !intent.hasExtra(GEOPLACES + "result_itinerary_code")) {
            return;
        }
        String label = intent.getStringExtra(GEOPLACES + "result_itinerary_label");
        int code = intent.getIntExtra(GEOPLACES + "result_itinerary_code", 500);
        // A save clears the changed flag, just as an optimize answer does above.
        if (code == 200) {
            fragment.itineraryLabel = label;
            fragment.changed = false;
            fragment.setItineraryTitle(label);
        } else if (code == 409) {
            // The name is taken: the name dialog comes back, and its OK replaces the stored
            // itinerary.
            if (fragment.geoPlacesRequest != null) {
                // The previous name dialog is cancelled before its field is replaced by the new
                // one.
                fragment.geoPlacesRequest.cancel();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.via_editname_prompt);
            builder.setMessage("An itinerary with this name already exists. OK replaces it.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            fragment.geoPlacesRequest = new EditPairDialog(dialog);
            fragment.geoPlacesRequest.setShowListener(new DialogShowListener7(fragment, 1));
            fragment.geoPlacesRequest.firstField.setHint(R.string.via_enteritinerary_hint);
            fragment.geoPlacesRequest.firstField.setInputType(InputType.TYPE_CLASS_TEXT);
            fragment.geoPlacesRequest.firstField.setText(null);
            if (label != null) {
                fragment.geoPlacesRequest.firstField.append(label);
            }
            fragment.geoPlacesRequest.secondField.setVisibility(View.GONE);
            fragment.geoPlacesRequest.disableCancelOnTouchOutside();
            // The window exists once create has run; the keyboard stays hidden when the dialog
            // appears until the user taps the field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            fragment.geoPlacesRequest.show();
        } else {
            Toast.makeText(activity, "There was an error (" + code + ")", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onFavoritesLayer(GeoPlacesLayerFragment layer, Intent intent) {
        Context context = layer.getContext();
        // Without a context or a map for the layer nothing can be drawn, so the broadcast is
        // dropped.
        if (context == null || layer.placesMap == null) {
            return;
        }
        // Broadcasts without a count are change notices; only these four kinds start a new query,
        // and that query's answer is drawn by the path below.
        if (!intent.hasExtra(GEOPLACES + "result_favorites_in_bounds_count")) {
            // A favorite was added, changed or removed somewhere: the visible ones are read again.
            if (intent.hasExtra(GEOPLACES + "result_favorite") || intent.hasExtra(GEOPLACES + "result_favorites_deleted")
                    || intent.hasExtra(GEOPLACES + "result_favorites_folder") || intent.hasExtra(GEOPLACES + "result_import_csv")) {
                layer.queryPlacesInBounds();
            }
            return;
        }
        ArrayList favorites;
        // The copy is taken under the service's lock, so the service can replace its list while
        // the markers are added from the copy.
        synchronized (GeoPlacesJobIntentService.lock) {
            favorites = GeoPlacesJobIntentService.inBoundsFavorites == null
                    ? new ArrayList() : new ArrayList(GeoPlacesJobIntentService.inBoundsFavorites);
        }
        // The cache is emptied before the enabled check, so an answer arriving with favorites
        // switched off leaves it empty.
        layer.cache.clear();
        if (!layer.favoritesEnabled) {
            return;
        }
        // Before the first camera move the icons are 32 px; afterwards their size follows the last
        // zoom.
        int size = layer.lastCameraPosition == null ? 32 : layer.getIconSizeForZoom(layer.lastCameraPosition.zoom);
        for (Object item : favorites) {
            Pair pair = (Pair) item;
            GeoPlace place = (GeoPlace) pair.first;
            PlaceRecord record = (PlaceRecord) pair.second;
            // getIdentifier with null type and package needs a full "package:type/name" string and
            // returns 0 when nothing matches, so unknown names and records without one fall back
            // to the default icon.
            int iconRes = record == null ? 0 : context.getResources().getIdentifier(record.drawable, null, null);
            if (iconRes == 0) {
                iconRes = 2131231454;
            }
            Marker marker = layer.placesMap.addMarker(new MarkerOptions()
                    .position(GpsUtils.toLatLng(place.latLon))
                    .icon(GpsUtils.getMarkerIcon(context, iconRes, size, size, record == null ? null : record.color))
                    .anchor(0.5f, 0.5f)
                    .zIndex(3f)
                    .title(place.getTitle()));
            // A null marker is skipped, so no circle or cache entry is made for that favorite.
            if (marker == null) {
                continue;
            }
            Circle circle = null;
            // Favorites to avoid show the area the routes keep clear of.
            if (record != null && record.avoid && record.avoidRadius > 0) {
                // CircleOptions.radius is in metres, so the circle has the favorite's avoid radius
                // on the ground.
                circle = layer.placesMap.addCircle(new CircleOptions().center(marker.getPosition())
                        .radius(record.avoidRadius)
                        .fillColor(layer.normalColor)
                        .strokeColor(layer.selectedColor)
                        .strokeWidth(GpsUtils.getDensity(context))
                        .zIndex(2.5f));
            }
            // The cache key is the marker's id, so a tap on the marker can be traced back to its
            // place and circle.
            layer.cache.putMarker(marker.getId(), new MapItem(marker, iconRes, null, circle, place));
        }
    }

    public static void onShapesLayer(MapShapesLayerFragment layer, Intent intent) {
        FragmentActivity activity = layer.getActivity();
        if (GpsUtils.isActivityGone(activity) || layer.shapeMap == null) {
            return;
        }
        // A cleared answer empties the layer and asks for its shapes again; no results are read
        // from it.
        if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_cleared", false)) {
            layer.clearAll();
            layer.refreshShapes();
            return;
        }
        // Without a count the broadcast is not a shapes answer and is ignored.
        if (!intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_count")) {
            return;
        }
        ArrayList results;
        // Copied under resultsLock so the service's list can change while the layer draws from the
        // copy.
        synchronized (MapShapesJobIntentService.resultsLock) {
            results = MapShapesJobIntentService.cachedResults == null
                    ? new ArrayList() : new ArrayList(MapShapesJobIntentService.cachedResults);
        }
        // The selected id is saved before deselectShape clears the selection, so it can be tried
        // again after the redraw.
        String selected = layer.selectedId;
        layer.deselectShape();
        layer.clearAll();
        // clearAll keeps the circles to avoid: they are drawn again below
        layer.shapeCache.removeByType(20000001, -1);
        float density = GpsUtils.getDensity(activity);
        for (Object item : results) {
            MapPoint point = (MapPoint) item;
            // Kind 20000001 uses weight as the circle radius; such a point without a weight is
            // skipped.
            if (point.kind == 20000001 && point.weight != null) {
                // A circle to avoid, with its radius in metres.
                Circle circle = layer.shapeMap.addCircle(new CircleOptions().center(point.position)
                        .radius(point.weight)
                        .fillColor(layer.normalColor)
                        .strokeColor(layer.selectedColor)
                        .strokeWidth(density)
                        .zIndex(5f)
                        .clickable(true));
                MapItem mapItem = new MapItem(circle, point);
                layer.shapeCache.putMarker(circle.getId(), mapItem);
                layer.shapesById.put(point.id, mapItem);
            } else if (point.kind == 20000002 && point.restriction != null && point.restriction.pointGroups != null) {
                for (List<LatLon> group : point.restriction.pointGroups) {
                    PolylineOptions options = new PolylineOptions()
                            .width(density * 3.0f)
                            .color(ContextCompat.getColor(activity, R.color.polyline_selected_alt))
                            .zIndex(6.0f)
                            .clickable(true);
                    for (LatLon latLon : group) {
                        options.add(GpsUtils.toLatLng(latLon));
                    }
                    Polyline line = layer.shapeMap.addPolyline(options);
                    MapItem mapItem = new MapItem(line, point);
                    layer.shapeCache.putMarker(line.getId(), mapItem);
                    layer.shapesById.put(point.id, mapItem);
                }
            }
        }
        if (selected != null && layer.shapeCache.getMarker(selected) != null) {
            layer.selectShape(selected);
        }
    }

    public static void onPoiLayer(PoiLayerFragment layer, Intent intent) {
        Context context = layer.getContext();
        if (context == null || layer.poiMap == null) {
            return;
        }
        ArrayList<MapPoint> points;
        synchronized (PoiJobIntentService.cacheLock) {
            // Only main results, marked by a count, are drawn; the cache is cleared inside the
            // lock before the shared list is read.
            if (intent.hasExtra(POIS + "result_count")) {
                // The main results come first in a pass, so the layer starts over with them.
                layer.poiCache.clear();
                points = PoiJobIntentService.poiResults;
            } else {
                // The 9710 and 9720 passes list again POIs of the main results (those to refresh):
                // they are drawn once, from the main results.
                return;
            }
            // A null shared list becomes an empty copy, so the loop below draws nothing.
            points = points == null ? new ArrayList<>() : new ArrayList<>(points);
        }
        // The zoom the query was made at comes first, then the last camera zoom, then 12; it is
        // stored so icon sizes can be compared later.
        float zoom = (float) intent.getDoubleExtra(POIS + "result_orig_zoom", layer.lastCameraPosition == null ? 12f : layer.lastCameraPosition.zoom);
        layer.poiZoom = zoom;
        int size = layer.getIconSizeForZoom(zoom);
        for (MapPoint point : points) {
            // The icon depends on the point's zone and kind; the false argument is passed as it
            // stands.
            int iconRes = GpsUtils.getEventIcon(point.zone, point.kind, false);
            Marker marker = layer.poiMap.addMarker(new MarkerOptions()
                    .position(point.position)
                    .icon(GpsUtils.getMarkerIcon(context, iconRes, size, size, null))
                    .anchor(0.5f, 0.5f)
                    .zIndex(5f));
            // Only markers the map accepted are cached, keyed by marker id for tap lookup.
            if (marker != null) {
                layer.poiCache.putMarker(marker.getId(), new MapItem(marker, iconRes, point));
            }
        }
    }

    public static void onClosuresLayer(TrafficPointLayerFragment layer, Intent intent) {
        Context context = layer.getContext();
        // Only answers carrying the traffic point count are drawn; all other broadcasts are
        // dropped.
        if (context == null || layer.closureMap == null
                || !intent.hasExtra(TrafficPointJobIntentService.EXTRA_RESULT_COUNT)) {
            return;
        }
        ArrayList points;
        synchronized (TrafficPointJobIntentService.lock) {
            // Copied under the service's lock; a null shared list gives an empty copy.
            points = TrafficPointJobIntentService.cachedPoints == null
                    ? new ArrayList() : new ArrayList(TrafficPointJobIntentService.cachedPoints);
        }
        // As for favorites, the cache is emptied even when closures are switched off, and no
        // markers are added then.
        layer.closureCache.clear();
        if (!layer.closuresEnabled) {
            return;
        }
        int size = layer.lastCameraPosition == null ? 32 : layer.getIconSizeForZoom(layer.lastCameraPosition.zoom);
        for (Object item : points) {
            MapPoint point = (MapPoint) item;
            // traffic points carry no POI type: they take the traffic-point icon their card shows
            int iconRes = 2131231221;
            Marker marker = layer.closureMap.addMarker(new MarkerOptions()
                    .position(point.position)
                    .icon(GpsUtils.getMarkerIcon(context, iconRes, size, size, null))
                    .anchor(0.5f, 0.5f)
                    .zIndex(5f));
            if (marker != null) {
                layer.closureCache.putMarker(marker.getId(), new MapItem(marker, iconRes, point));
            }
        }
    }

    public static void onWeather(WeatherOverlay layer, Intent intent) {
        Context context = layer.getContext();
        GoogleMap map = layer.googleMap;
        if (context == null || map == null) {
            return;
        }
        // A radar image and a snowfall image are handled alike; if both extras are present, the
        // radar one is used.
        if (intent.hasExtra(WEATHER + "result_radar") || intent.hasExtra(WEATHER + "result_snowfall")) {
            boolean radar = intent.hasExtra(WEATHER + "result_radar");
            Bundle bundle = intent.getBundleExtra(WEATHER + (radar ? "result_radar" : "result_snowfall"));
            GroundOverlay overlay = null;
            String path = bundle == null ? null : bundle.getString(WEATHER + "result_bitmap");
            // An overlay is made only when the bundle names a file that exists; otherwise overlay
            // stays null.
            if (path != null && new File(path).exists()) {
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(bundle.getDouble(WEATHER + "result_south"), bundle.getDouble(WEATHER + "result_west")),
                        new LatLng(bundle.getDouble(WEATHER + "result_north"), bundle.getDouble(WEATHER + "result_east")));
                // Drawn hidden; updateOverlays shows it at the zooms it is meant for.
                overlay = map.addGroundOverlay(new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromPath(path))
                        .positionFromBounds(bounds)
                        .zIndex(1f)
                        .visible(false));
            }
            // The old overlay is removed before the new one is stored; a missing image leaves the
            // field null and the loaded flag false.
            if (radar) {
                if (layer.radarOverlay != null) {
                    layer.radarOverlay.remove();
                }
                layer.radarOverlay = overlay;
                layer.radarLoaded = overlay != null;
            } else {
                if (layer.snowfallOverlay != null) {
                    layer.snowfallOverlay.remove();
                }
                layer.snowfallOverlay = overlay;
                layer.snowfallLoaded = overlay != null;
            }
            // Called after every image answer, including one without an image, so visibility
            // matches the new state.
            layer.updateOverlays();
        } else if (intent.getBooleanExtra(WEATHER + "result_start_weather_along_route", false)) {
            // A new run along the route starts with no wind markers, so the duplicate check below
            // only sees markers from this run.
            layer.queryRunning = true;
            layer.windMarkers.clear();
        } else if (intent.hasExtra(WEATHER + "result_weather_along_route")) {
            Bundle bundle = intent.getBundleExtra(WEATHER + "result_weather_along_route");
            // A bundle without a latitude or wind speed is not an observation and is skipped.
            if (bundle == null || !bundle.containsKey(WEATHER + "result_latitude") || !bundle.containsKey(WEATHER + "result_wind_spd")) {
                return;
            }
            // Only winds at or above the set speed (mph, as the service reports them) are marked.
            double wind = Math.max(bundle.getDouble(WEATHER + "result_wind_spd"), bundle.getDouble(WEATHER + "result_wind_gust", 0d));
            FragmentActivity activity = layer.getActivity();
            if (GpsUtils.isActivityGone(activity) || wind < SettingsPrefs.getHighWindsMinSpeedMph(activity)) {
                return;
            }
            LatLng position = new LatLng(bundle.getDouble(WEATHER + "result_latitude"), bundle.getDouble(WEATHER + "result_longitude"));
            // Points near one observation share it: its marker is drawn once.
            for (MapItem item : layer.windMarkers.markers.values()) {
                if (item.marker != null && position.equals(item.marker.getPosition())) {
                    return;
                }
            }
            // Wind markers are 16 px larger than the other icons: 48 px before the first camera
            // move, when the base is 32.
            int size = (layer.lastCameraPosition == null ? 32 : layer.getIconSizeForZoom(layer.lastCameraPosition.zoom)) + 16;
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(GpsUtils.getMarkerIcon(context, R.drawable.positionmarker_blue, size, size, null))
                    .anchor(0.5f, 0.5f)
                    .title(Math.round(SettingsPrefs.isUseMetric(context) ? wind * 1.60934 : wind) + (SettingsPrefs.isUseMetric(context) ? " km/h" : " mph"))
                    .visible(SettingsPrefs.isHighWindsAlongRoute(context)));
            if (marker != null) {
                // The title carries the shown wind text into the cached MapPoint.
                layer.windMarkers.putMarker(marker.getId(), new MapItem(marker, R.drawable.positionmarker_blue,
                        new MapPoint(position.latitude, position.longitude, marker.getTitle(), -1, -1)));
            }
        } else if (intent.getBooleanExtra(WEATHER + "result_end_weather_along_route", false)) {
            // The end of a run clears both flags.
            layer.queryRunning = false;
            layer.queryPending = false;
        }
    }

    public static void onAbout(ServiceResultReceiver receiver, AboutPreferenceFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        // Only answers to request code 100 are handled; a missing code reads as Long.MIN_VALUE and
        // is dropped.
        if (GpsUtils.isActivityGone(activity)
                || intent.getLongExtra(ACCOUNT + "extra_request_code", Long.MIN_VALUE) != 100L) {
            return;
        }
        if (intent.hasExtra(ACCOUNT + "extra_is_registration_required_result")) {
            int responseCode = intent.getIntExtra(ACCOUNT + "extra_is_registration_required_result", -1);
            // 200 means a registration is needed, 401 that the user is already registered; any
            // other code, including the default -1, is an error.
            if (responseCode == 200) {
                // Registration is needed: registered keeps a second prompt from opening.
                if (!fragment.registered) {
                    fragment.registered = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.activation);
                    builder.setMessage(R.string.send_feedback_enter_phone_ssn);
                    builder.setCancelable(false);
                    // Both buttons use the same listener class on this receiver, told apart by 1
                    // for OK and 0 for cancel.
                    builder.setPositiveButton(android.R.string.ok, new ToggleDialogClickListener(receiver, 1));
                    builder.setNegativeButton(android.R.string.cancel, new ToggleDialogClickListener(receiver, 0));
                    GpsUtils.showDialog(builder.create());
                }
            } else if (responseCode == 401) {
                // Already registered.
                SettingsPrefs.setUserRegistered(activity, 1);
                GpsUtils.showToast(activity, R.string.license_verified, Toast.LENGTH_SHORT);
            } else {
                GpsUtils.showToast(activity, R.string.error_verifying, Toast.LENGTH_SHORT);
            }
        } else if (intent.hasExtra(ACCOUNT + "extra_set_registration_result")) {
            // A missing flag reads as false and is shown as a verification error.
            if (intent.getBooleanExtra(ACCOUNT + "extra_set_registration_result", false)) {
                GpsUtils.showToast(activity, R.string.license_verified, Toast.LENGTH_SHORT);
                SettingsPrefs.setUserRegistered(activity, 1);
            } else {
                GpsUtils.showToast(activity, R.string.error_verifying, Toast.LENGTH_SHORT);
            }
        }
    }

    public static void onSettings(SettingsFragment2 fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // Counts, favorites sync and location sync are told apart by their extras; only the first
        // match in this order is handled.
        if (intent.hasExtra(GEOPLACES + "result_history_count")) {
            fragment.mHistoryCount = intent.getLongExtra(GEOPLACES + "result_history_count", 0L);
        } else if (intent.hasExtra(GEOPLACES + "result_favorites_count")) {
            fragment.mFavoritesCount = intent.getLongExtra(GEOPLACES + "result_favorites_count", 0L);
        } else if (intent.getBooleanExtra(GEOPLACES + "result_from_google_api", false)) {
            // The favorites sync switched on or off here.
            int requestCode = intent.getIntExtra(GEOPLACES + "result_request_code", -1);
            // Only the favorites sync requests 241 and 242 concern this screen; other Drive
            // results are ignored.
            if (requestCode != 241 && requestCode != 242) {
                return;
            }
            int errorCode = handleGoogleApiResult(activity, intent, GEOPLACES, fragment.locationPermissionLauncher);
            if (errorCode == PENDING) {
                return;
            }
            // The progress dialog is closed only on a final answer; it stays up while a sign-in
            // step is pending.
            dismissProgress(fragment);
            // A failed request 241 sets the favorites switch back off; a failed 242 leaves it as
            // it is.
            if (requestCode == 241 && errorCode != 0) {
                Preference preference = fragment.findPreference("PREFS_USE_SYNC_FAVORITES");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }
            }
        } else if (intent.getBooleanExtra(TRIPSTATS + "extra.result_from_google_api", false)) {
            // The location sync and the users it is shared with.
            int errorCode = handleGoogleApiResult(activity, intent, TRIPSTATS + "extra.", fragment.storagePermissionLauncher);
            if (errorCode == PENDING) {
                return;
            }
            dismissProgress(fragment);
            Preference users = fragment.findPreference("PREFS_SYNC_LOCATION_USERS");
            if (users != null && intent.hasExtra(TRIPSTATS + "extra_result_permission_count")) {
                StringBuilder summary = new StringBuilder();
                // The shared permission list is read under its lock; it is not copied, so the lock
                // is held while the summary is built.
                synchronized (TripStatsJobIntentService.permissionsLock) {
                    for (Object item : TripStatsJobIntentService.cachedPermissions) {
                        Permission permission = (Permission) item;
                        String name = !TextUtils.isEmpty(permission.getDisplayName()) ? permission.getDisplayName() : permission.getEmailAddress();
                        // The display name is preferred over the e-mail address; the owner and
                        // entries with neither are left out.
                        if (TextUtils.isEmpty(name) || "owner".equals(permission.getRole())) {
                            continue;
                        }
                        if (summary.length() > 0) {
                            summary.append(", ");
                        }
                        summary.append(name);
                    }
                }
                // The summary lists the remaining names separated by commas, or "None" if none are
                // left.
                users.setSummary(summary.length() > 0 ? summary.toString() : "None");
            }
            // Any error sets the location sync switch back off, whatever the request was.
            if (errorCode != 0) {
                Preference preference = fragment.findPreference("PREFS_USE_SYNC_LOCATION");
                if (preference instanceof SwitchPreference) {
                    ((SwitchPreference) preference).setChecked(false);
                }
            }
        }
    }

    /**
     * Shared by both sync branches: dismisses the dialog if one is up and drops the reference so
     * it is not dismissed twice.
     */
    private static void dismissProgress(SettingsFragment2 fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
    }

    public static void onVehicles(VehiclePrefsFragment fragment, Intent intent) {
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        String prefix = "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.";
        // A new configuration is saved through result_id, an update through result_success;
        // anything else returns before the list reload.
        if (intent.hasExtra(prefix + "result_id")) {
            // A new configuration was saved under the name given: it becomes the current one.
            long id = intent.getLongExtra(prefix + "result_id", -1L);
            String label = intent.getStringExtra(prefix + "result_orig_label");
            Vehicle vehicle = GpsUtils.getParcelableExtraTyped(intent, prefix + "result_orig_vehicle", Vehicle.class);
            // An id of 0 or less, or a missing vehicle, means the save failed; nothing is stored
            // then.
            if (id <= 0L || vehicle == null) {
                Toast.makeText(activity, "The configuration could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            }
            fragment.vehicleId = id;
            fragment.vehicleLabel = label;
            // Metric and US configurations are kept under separate keys, so saving one leaves the
            // other's current choice untouched.
            GpsUtils.getAppPreferences(activity).edit()
                    .putLong(fragment.metric ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", id)
                    .putString(fragment.metric ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US", label)
                    .apply();
            if (fragment.metric) {
                fragment.metricVehicle = vehicle;
            } else {
                fragment.usVehicle = vehicle;
            }
            activity.setTitle(label);
            // Runs after the current vehicle fields change, so the save icon reflects the new
            // configuration.
            fragment.updateSaveIcon(activity);
        } else if (intent.hasExtra(prefix + "result_success")) {
            // A failed update returns before the reload, so the list keeps what it showed.
            if (!intent.getBooleanExtra(prefix + "result_success", false)) {
                Toast.makeText(activity, "The configuration could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            return;
        }
        // The list of saved configurations is read again.
        LoaderManager.getInstance(fragment).initLoader(10, null, new VehiclesLoaderCallbacks(fragment, activity)).forceLoad();
    }

    public static void onRouteUpdate(RouteUpdateService service, Intent intent) {
        // Each new fix is analysed against the route, also while the screen is off.
        if (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", -1) == 18) {
            Location location = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_location", Location.class);
            if (location != null) {
                AnalyzeJobIntentService.enqueueAnalyze(service, location);
            }
        }
    }

    public static void onSpeech(TextToSpeechService service, Intent intent) {
        TextToSpeech tts = TextToSpeechService.textToSpeech;
        // Event 0 speaks text, 1 queues a silence, 2 restarts the engine; any other value does
        // nothing.
        switch (intent.getIntExtra(TextToSpeechService.TTS_INTENT_EVENT, -1)) {
            case 0: {
                if (tts == null) {
                    return;
                }
                CharSequence text = intent.getCharSequenceExtra(TextToSpeechService.TTS_INTENT_SPEAK_TEXT);
                // A missing queue mode appends to what is queued; QUEUE_FLUSH drops what is queued
                // first.
                int queueMode = intent.getIntExtra(TextToSpeechService.TTS_INTENT_SPEAK_QMODE, TextToSpeech.QUEUE_ADD);
                if (TextUtils.isEmpty(text)) {
                    // Nothing to say: a flush only stops what is being spoken.
                    if (queueMode == TextToSpeech.QUEUE_FLUSH) {
                        tts.stop();
                    }
                    return;
                }
                // Each utterance gets a fresh random id, so no two requests share one.
                tts.speak(text, queueMode, TextToSpeechService.speechParams, UUID.randomUUID().toString());
                return;
            }
            case 1: {
                if (tts != null) {
                    // A missing duration queues a silence of 0 ms.
                    tts.playSilentUtterance(intent.getLongExtra(TextToSpeechService.TTS_INTENT_SILENCE_DURATION, 0L),
                            intent.getIntExtra(TextToSpeechService.TTS_INTENT_SILENCE_QMODE, TextToSpeech.QUEUE_ADD),
                            UUID.randomUUID().toString());
                }
                return;
            }
            case 2: {
                // The voice settings changed: the engine is started again with them, and onInit
                // registers this receiver anew.
                LocalBroadcastManager.getInstance(service).unregisterReceiver(service.ttsReceiver);
                if (tts != null) {
                    tts.shutdown();
                }
                // The service is passed as the init listener; the engine package is chosen by the
                // voice preference, else the system default engine is used.
                TextToSpeechService.textToSpeech = TtsSettingsFragment.shouldPreferGoogleTts(service)
                        ? new TextToSpeech(service, service, "com.google.android.tts")
                        : new TextToSpeech(service, service);
                return;
            }
            default:
                return;
        }
    }
}
