/*
 * Handles results returned to a settings fragment from activities it launched, picking one of
 * three paths by the kind given at construction. Kinds 0 and 1 pass the returned data to
 * DriveAuth.handleAuthResult. On success they queue favorites sync or location-sync work; on
 * failure they turn the matching switch preference back off. Any other kind reads a picked contact
 * row and queues it as a location-sync user. Every path first checks GpsUtils.isActivityGone and
 * does nothing when it reports true.
 */
package app.settings;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import androidx.activity.result.ActivityResult;
import app.preference.dialog.ProgressDialog;
import app.map.util.DriveAuth;
import app.map.util.GpsUtils;

public final class ActivityResultHandler implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult: 0 for favorites sync, 1 for location sync, and any
     * other value for the contact pick.
     */
    public final int kind;
    /**
     * Supplies the activity and preferences, and holds the shared progressDialog field that this
     * handler both creates and clears.
     */
    public final SettingsFragment2 fragment;

    public ActivityResultHandler(SettingsFragment2 fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        String displayName;
        SettingsFragment2 fragment = this.fragment;
        int kind = this.kind;
        ActivityResult result = (ActivityResult) obj;
        switch (kind) {
            case 0:
                int resultCode = result.getResultCode();
                FragmentActivity activity = fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    // On success, favorites sync is queued and the method returns at once, so any
                    // open progress dialog is left as it is.
                    if (DriveAuth.handleAuthResult(activity, result.getData())) {
                        GeoPlacesJobIntentService.enqueueSync(activity, 241);
                        return;
                    }
                    // When handleAuthResult returns false, the switch is turned off so the screen
                    // does not show sync as enabled.
                    Preference preference = fragment.findPreference("PREFS_USE_SYNC_FAVORITES");
                    if (preference instanceof SwitchPreference) {
                        ((SwitchPreference) preference).setChecked(false);
                    }
                    // The fragment's dialog is dismissed and the field is nulled, so later null
                    // checks on progressDialog see that no dialog is open.
                    AlertDialog dialog = fragment.progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        fragment.progressDialog = null;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                int resultCode2 = result.getResultCode();
                FragmentActivity activity2 = fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity2)) {
                    if (DriveAuth.handleAuthResult(activity2, result.getData())) {
                        // The dialog is not cancelable and ignores outside touches, and it is
                        // stored on the fragment so other code can dismiss it.
                        fragment.progressDialog = ProgressDialog.show(activity2, fragment.getString(2132018963), false, null);
                        fragment.progressDialog.setCanceledOnTouchOutside(false);
                        Object lock = TripStatsJobIntentService.telemetryLock;
                        // Queues TripStatsJobIntentService with the fixed job id 2147482647 and an
                        // intent carrying the enable-location-sync action, using the application
                        // context.
                        JobIntentService.enqueueWork(activity2.getApplicationContext(), TripStatsJobIntentService.class, 2147482647, UiHelpers.createIntent(activity2.getApplicationContext(), TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.enable_location_sync"));
                        return;
                    }
                    // Only the location-sync switch is reset here; unlike kind 0, no dialog is
                    // dismissed.
                    Preference preference2 = fragment.findPreference("PREFS_USE_SYNC_LOCATION");
                    if (preference2 instanceof SwitchPreference) {
                        ((SwitchPreference) preference2).setChecked(false);
                        return;
                    }
                    return;
                }
                return;
            default:
                int resultCode3 = result.getResultCode();
                // -1 is Activity.RESULT_OK, so a cancelled pick or null returned data ends with no
                // work.
                if (resultCode3 == -1) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        FragmentActivity activity3 = fragment.getActivity();
                        if (!GpsUtils.isActivityGone(activity3)) {
                            Cursor cursor = null;
                            try {
                                Uri uri = intent.getData();
                                if (uri != null) {
                                    // The projection asks for the data1 and display_name columns
                                    // of the returned URI, and only the first row is read.
                                    Cursor query = activity3.getContentResolver().query(uri, new String[]{"data1", "display_name"}, null, null, null);
                                    cursor = query;
                                    if (cursor != null && GpsUtils.moveToFirstSafely(cursor)) {
                                        int columnIndex = cursor.getColumnIndex("data1");
                                        int columnIndex2 = cursor.getColumnIndex("display_name");
                                        String contactValue = cursor.getString(columnIndex);
                                        // A null or empty data1 value skips queueing, while a null
                                        // display_name is still queued as null.
                                        if (!TextUtils.isEmpty(contactValue)) {
                                            if (cursor.isNull(columnIndex2)) {
                                                displayName = null;
                                            } else {
                                                displayName = cursor.getString(columnIndex2);
                                            }
                                            TripStatsJobIntentService.enqueueLocationSyncAddUser(activity3, contactValue, displayName);
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException ignored) {
                            } catch (Throwable throwable) {
                                // Any other throwable closes the cursor here and is then rethrown,
                                // because the close below is not reached on that path.
                                if (cursor != null) {
                                    cursor.close();
                                }
                                throw throwable;
                            }
                            if (cursor != null) {
                                cursor.close();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
