/*
 * Handles a click in one of the settings dialogs. The action comes from the code given at
 * construction, not from the button that was pressed. Code 2 opens the SettingsFragment
 * sub-screen, and code 3 schedules MainActivity to start again in a fresh task half a second
 * later. Code 0 queues history deletion and then a history count query. Code 1 queues removal of
 * favorites, a sync-up when sync is enabled, and then a favorites count query. Any other code sets
 * the image on the map-avatar preference.
 */
package app.settings;

import app.preference.BasePreferenceFragment;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class PrefDialogClickListener
        implements DialogInterface.OnClickListener
{
    /**
     * The action code chosen by whoever creates the listener. It is separate from the button index
     * that onClick receives.
     */
    public final int which;
    public final BasePreferenceFragment fragment;

    public PrefDialogClickListener(BasePreferenceFragment fragment, int which)
    {
        this.which = which;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The parameter named which shadows the field. The switch reads this.which, so the pressed
        // button does not affect the action.
        BasePreferenceFragment fragment = this.fragment;

        switch (this.which) {
            case 2: {
                // The sub-screen is opened only while the fragment is attached, because
                // getParentFragmentManager needs that.
                if (fragment.isAdded()) {
                    FragmentManager fm = fragment.getParentFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fm, fm);

                    fragmentTransaction.setCustomAnimations(R.anim.sst_page_right_in, R.anim.sst_page_left_out,
                            R.anim.sst_page_left_in, R.anim.sst_page_right_out);

                    SettingsFragment settingsFragment = new SettingsFragment();
                    fragmentTransaction.replace(R.id.fragment_container, settingsFragment, "PREFS_ADVANCE");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

                break;
            }
            case 3: {
                FragmentActivity activity = fragment.getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // Wall-clock time 500 ms from now, used with AlarmManager.RTC below.
                        long triggerAtMillis = System.currentTimeMillis() + 500L;
                        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code. FLAG_IMMUTABLE satisfies the mutability flag that newer
                        // Android versions require.
                        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 123456, intent, flags);

                        alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
                    }
                }
                break;
            }
            case 0: {
                Context context = fragment.getContext();
                if (context != null) {
                    // The delete request is enqueued before the count query, in that order.
                    GeoPlacesJobIntentService.enqueueDeleteHistory(context);

                    Context applicationContext = context.getApplicationContext();
                    // JobIntentService expects one job id per service class, and each enqueue in
                    // this class uses the same id.
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_history_count"));
                }

                break;
            }
            case 1: {
                Context context = fragment.getContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_remove_favorites"));

                    // The sync-up is queued between the removal and the count query, and only when
                    // sync is enabled.
                    if (SettingsPrefs.isSyncEnabled(context)) {
                        GeoPlacesJobIntentService.enqueueSyncUp(context);
                    }

                    Context countApplicationContext = context.getApplicationContext();
                    JobIntentService.enqueueWork(countApplicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            UiHelpers.createIntent(countApplicationContext, GeoPlacesJobIntentService.class,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorites_count"));
                }

                break;
            }
            default: {
                // Reached for any code other than 0 to 3. The instanceof check also skips a
                // missing preference.
                Preference avatarPref = fragment.findPreference("PREFS_MAP_AVATAR");
                if (avatarPref instanceof ImageViewPreference) {
                    ImageViewPreference imagePreference = (ImageViewPreference)avatarPref;
                    imagePreference.setImageResourceId(2131230982);
                }
            }
        }
    }
}
