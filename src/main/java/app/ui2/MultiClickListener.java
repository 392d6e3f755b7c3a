/*
 * A dialog click handler whose action is chosen by the kind passed at construction. The target is
 * the screen object acted on, and the payload is the extra value that branch needs. onClick
 * switches on kind, casts both objects to the types that branch expects and, for list dialogs,
 * reads which as the chosen row index. Kinds 0 to 11 each have their own branch, and every other
 * value falls through to the vehicle-settings branch. Callers must pair each kind with matching
 * object types, because a mismatch only surfaces as a ClassCastException when the button is
 * tapped.
 */
package app.ui2;

import ui.MainDialogClickListener;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import app.common.UiHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import app.route.Placemark;
import app.settings.RoutePreferencesFragment;
import app.settings.VehiclePrefsFragment;
import app.map.util.GpsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class MultiClickListener implements DialogInterface.OnClickListener {

    /**
     * Stores the three values unchanged; nothing is checked here, so a wrong kind or wrong object
     * type is only detected inside onClick.
     */
    public MultiClickListener(int kind, Object o1, Object o2) {
        this.kind = kind;
        target = o1;
        payload = o2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each case reads target and payload under its own assumed types, so the kind value alone
        // decides how both objects are interpreted.
        switch (kind) {
            case 0:
                AccountFragment accountFragment = (AccountFragment) target;
                // The payload is the plan list adapter, and which is the row the user tapped, used
                // to look up the chosen plan detail.
                final Object detail = ((PlanListAdapter) payload).getItem(which);
                // The chosen detail is put into the view model cache before the account picker is
                // launched, so it is already stored when the picker's result comes back.
                accountFragment.viewModel.cache.put("SAVED_SKUDETAILS", detail);
                // The picker is limited to Google accounts, and setAlwaysShowAccountPicker(false)
                // lets the platform skip the chooser when it can pick an account without asking.
                Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
                        .setAlwaysShowAccountPicker(false)
                        .setTitleOverrideText(accountFragment.getString(2132018951))
                        .setAllowableAccountsTypes(Collections.singletonList("com.google"))
                        .build());
                try {
                    // ActivityNotFoundException is thrown when no activity on the device can
                    // handle the picker intent.
                    accountFragment.resultLauncher.launch(intent);
                } catch (ActivityNotFoundException ignore) {
                    final FragmentActivity activity = accountFragment.getActivity();
                    // The error toast is only shown while the fragment's activity is still usable,
                    // because toasting on a gone activity would fail.
                    if (!GpsUtils.isActivityGone(activity))
                        Toast.makeText(activity, ignore.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The plan dialog is cancelled whether or not the launch succeeded.
                dialog.cancel();
                break;
            case 1:
                // Queues background work to update the favorite folder named by the payload
                // string, with null as the third argument.
                GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder((Context) target, (String) payload, null);
                break;
            case 2:
                InfocardFragment fragment = (InfocardFragment) target;
                // A fresh Calendar is used, so the time of day stays at the current moment and
                // only the year, month and day are taken from the picker.
                fragment.occurrenceDate = Calendar.getInstance();
                DatePicker datePicker = (DatePicker) payload;
                fragment.occurrenceDate.set(Calendar.YEAR, datePicker.getYear());
                // DatePicker and Calendar both count months from zero, so the month can be copied
                // across without adjustment.
                fragment.occurrenceDate.set(Calendar.MONTH, datePicker.getMonth());
                fragment.occurrenceDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                // The time text is refreshed at once so the field shows the newly set date.
                fragment.timeText.setText(InfocardFragment.formatDateTime(fragment.occurrenceDate.getTime()));
                break;
            case 3:
                GeoPlace geoPlace = (GeoPlace) payload;
                MainActivity activity = (MainActivity) target;
                // The list rows 0, 1 and 2 map to status codes 1, 2 and 3 for the same place; any
                // other which value does nothing.
                switch (which) {
                    case 0:
                        activity.showRouteStatus(geoPlace, 1);
                        break;
                    case 1:
                        activity.showRouteStatus(geoPlace, 2);
                        break;
                    case 2:
                        activity.showRouteStatus(geoPlace, 3);
                        break;
                }
                break;
            case 4:
                ItinerariesLoaderCallbacks itinerariesLoaderCallbacks = (ItinerariesLoaderCallbacks) target;
                // The payload is only used as the Context passed through to the fragment's error
                // dialog.
                itinerariesLoaderCallbacks.fragment.showErrorDialog((Context) payload);
                break;
            case 5:
                boolean sf = MainActivity.sFirstRun;
                activity = (MainActivity) target;
                List<String> keys = new ArrayList<>();
                // Each entry in the payload list may hold several keys separated by commas, for
                // example ["a,b", "c"] removes a, b and c.
                List<String> prefsKeys = (List<String>) payload;
                if (prefsKeys != null && !prefsKeys.isEmpty())
                    for (String key : prefsKeys)
                        keys.addAll(Arrays.asList(key.split(",")));

                // A null or empty key list clears every app preference, not just selected keys.
                if (keys.isEmpty())
                    GpsUtils.getAppPreferences(activity).edit().clear().apply();
                else {
                    SharedPreferences.Editor editor = GpsUtils.getAppPreferences(activity).edit();
                    for (String key : keys)
                        editor.remove(key);
                    editor.apply();
                }
                // After the reset, a dialog is shown that cannot be cancelled, so the user can
                // only leave it through the OK button and its MainDialogClickListener with code 2.
                String message = activity.getString(2132018974, activity.getString(android.R.string.ok));
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new MainDialogClickListener(activity, 2));
                final Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            case 6:
                sf = MainActivity.sFirstRun;
                ((MainActivity) target).removeStop((Placemark) payload);
                break;
            case 7:
                final NearbyPoisActivity nearbyPoisActivity = (NearbyPoisActivity) target;
                // The radius comes from the string array entry at the chosen row; Integer.parseInt
                // throws NumberFormatException if that entry is not a whole number.
                final int radius = Integer.parseInt(nearbyPoisActivity.getResources().getStringArray(2130903060)[which]);
                nearbyPoisActivity.searchRadius = radius;
                // The label format depends on useMetric, while the number shown is the raw radius,
                // such as 25 for an entry of "25".
                nearbyPoisActivity.distanceButton.setText(nearbyPoisActivity.getString(nearbyPoisActivity.useMetric ? 2132017877 : 2132017881,
                        nearbyPoisActivity.getString(2132017675, radius)));
                // When a list fragment exists, it is asked to search again at the payload
                // location, with the radius converted to meters by toMeters according to the unit
                // setting.
                if (null != nearbyPoisActivity.listFragment)
                    nearbyPoisActivity.listFragment.onLocationChosen(nearbyPoisActivity.poiCategory, nearbyPoisActivity.chainId, (LatLng) payload,
                            NearbyPoisActivity.toMeters(nearbyPoisActivity.searchRadius, nearbyPoisActivity.useMetric));
                // The dialog is dismissed explicitly because a list click does not close it by
                // itself.
                dialog.dismiss();
                break;
            case 8:
                TripStatsFragment tripStatsFragment = (TripStatsFragment) target;
                // This branch ends after the drawable call.
                GpsUtils.getAppPreferences(tripStatsFragment.requireContext()).edit().putBoolean("PREFS_ENABLE_IFTA", true).apply();
                GpsUtils.getTintedDrawable((Context) payload, 2131231468, null, PorterDuff.Mode.SRC_IN);
                break;
            case 9:
                final POIsAlongTheRouteActivity poIsAlongTheRouteActivity = (POIsAlongTheRouteActivity) target;
                // -1 is the value that means no category was chosen; it stays -1 when which is
                // outside 0 to 23.
                int category = -1;
                // Each row index selects a fixed category code and sets the matching label on
                // categoryView; the codes are passed on unchanged.
                switch (which) {
                    case 0:
                        category = 9522;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017603));
                        break;
                    case 1:
                        category = 10000010;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017591));
                        break;
                    case 2:
                        category = 424990;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017582));
                        break;
                    case 3:
                        category = 9710;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017607));
                        break;
                    case 4:
                        category = 10000017;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017578));
                        break;
                    case 5:
                        category = 5540;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017584));
                        break;
                    case 6:
                        category = 10000002;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017580));
                        break;
                    case 7:
                        category = 10000019;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017602));
                        break;
                    case 8:
                        category = 9720;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017600));
                        break;
                    case 9:
                        category = 10000026;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017601));
                        break;
                    case 10:
                        category = 7897;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017590));
                        break;
                    case 11:
                        category = 10000001;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017586));
                        break;
                    case 12:
                        category = 9719;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017598));
                        break;
                    case 13:
                        category = 10000003;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017604));
                        break;
                    case 14:
                        category = 10000023;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017583));
                        break;
                    case 15:
                        category = 10000025;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017579));
                        break;
                    case 16:
                        category = 10000028;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017585));
                        break;
                    case 17:
                        category = 10000029;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017599));
                        break;
                    case 18:
                        category = 10000021;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017597));
                        break;
                    case 19:
                        category = 10000005;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017595));
                        break;
                    case 20:
                        category = 10000009;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017589));
                        break;
                    case 21:
                        category = 10000011;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017594));
                        break;
                    case 22:
                        category = 10000012;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017588));
                        break;
                    case 23:
                        category = 10000014;
                        poIsAlongTheRouteActivity.categoryView.setText(poIsAlongTheRouteActivity.getString(2132017581));
                        break;
                }
                // Only a recognised row triggers a new search and saves the category, so a stray
                // index leaves both the list and the saved value as they were.
                if (category != -1) {
                    // A radius of 0.0F is passed because this search follows the route rather than
                    // a circle around a point.
                    poIsAlongTheRouteActivity.poisFragment.onLocationChosen(category, null, (LatLng) payload, 0.0F);
                    GpsUtils.getAppPreferences(poIsAlongTheRouteActivity).edit()
                            .putInt("PREFS_LAST_CATEGORY_ALONG_THE_ROUTE", category).apply();
                }
                break;
            case 10:
                ReviewsFragment reviewsFragment = (ReviewsFragment) target;
                GeoPlace place = reviewsFragment.place;
                // Deletion only happens when the place exists and has a non-empty poiId; otherwise
                // the click does nothing.
                if (null != place && !TextUtils.isEmpty(place.poiId)) {
                    String id = reviewsFragment.place.poiId;
                    FragmentActivity act = (FragmentActivity) payload;
                    // The application context is used for the background work so the queued job
                    // does not hold on to the activity.
                    final Context appContext = act.getApplicationContext();
                    Intent i = UiHelpers.createIntent(appContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.delete_poi_comment");
                    Bundle b = GpsUtils.createBundle(id, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_poiid");
                    i.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle", b);
                    // The delete request is handed to PoiJobIntentService with a fixed job id; the
                    // POI id travels inside a bundle stored under the bundle extra.
                    JobIntentService.enqueueWork(appContext, PoiJobIntentService.class, 2147472647, i);
                    // The activity result is set to RESULT_OK with the deleted POI id, so whoever
                    // started this activity receives that id when it finishes.
                    act.setResult(Activity.RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute4.au.ReviewsFragment.extra.poi_id", reviewsFragment.place.poiId));
                    reviewsFragment.showReviewList();
                }
                break;
            case 11:
                final RoutePreferencesFragment fragment5 = (RoutePreferencesFragment) target;
                Preference extraInstructions = fragment5.findPreference("PREFS_EXTRA_INSTRUCTIONS");
                // The switch is only checked when the found preference really is a
                // SwitchPreference; a missing key gives null and is skipped.
                if (extraInstructions instanceof SwitchPreference)
                    ((SwitchPreference) extraInstructions).setChecked(true);
                final SharedPreferences sp = (SharedPreferences) payload;
                final String k = "PREFS_LAST_EXTRA_INSTRUCTIONS";
                // The last-value flag is only overwritten with false when it already exists, so no
                // new key is created.
                if (sp.contains(k))
                    sp.edit().putBoolean(k, false).apply();
                break;
            default:
                // Reached for every kind not listed above: the vehicle is saved first with the
                // payload context.
                VehiclePrefsFragment fragment3 = (VehiclePrefsFragment) target;
                fragment3.saveVehicle((Context) payload);
                TwoStatePreference preference = (SwitchPreference) fragment3.findPreference("PREFS_METRIC_VEHICLE");
                // After saving, the metric switch is flipped to the opposite of its current state;
                // this throws a NullPointerException if the preference key is missing.
                preference.setChecked(!preference.isChecked());
                break;
        }
    }

    /**
     * The object the chosen branch acts on, such as a fragment or an activity.
     */
    public final Object target;
    /**
     * The extra value for the branch, such as an adapter, a location, a context or a preference
     * key list.
     */
    public final Object payload;
    /**
     * Selects the branch in onClick; values outside 0 to 11 run the default vehicle branch.
     */
    public final int kind;
}
