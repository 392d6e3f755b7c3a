// Button and item handler of the main screen's notice dialogs (licence and support options, settings reminders, restart, notifications, overlay, odometer, voice search); the kind picks the action.
package ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.ChatBotActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.common.UiHelpers;
import app.map.util.GpsUtils;
import app.settings.AboutPreferenceFragment;

/**
 * Only kind 0 and the default case read which, the index of the chosen item. The other kinds
 * ignore it, and kinds with no case of their own, such as 8, fall to the support options.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Options of the unlicensed version: buy, restore, contact support
                if (which == 2) {
                    AboutPreferenceFragment.sendFeedbackEmail(activity);
                } else {
                    // Buying, restoring and any index other than 2 all open the account screen.
                    activity.startActivity(new Intent(activity, AccountActivity.class));
                }
                return;
            case 1:
                // Opens the system location source screen, where location can be switched on.
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            case 2: {
                // The app opens again half a second from now, in a fresh task.
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // getSystemService may return null; no restart is scheduled then.
                if (alarmManager != null) {
                    // RTC does not wake the device, so the alarm fires at or after the 500 ms mark
                    // once the device is awake. FLAG_CANCEL_CURRENT replaces any earlier pending
                    // intent under the same request code. FLAG_IMMUTABLE gives the explicit
                    // mutability flag that newer platforms require.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L,
                            PendingIntent.getActivity(activity.getApplicationContext(), 123456,
                                    new Intent(activity.getApplicationContext(), MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return;
            }
            case 3:
                // The extra, under a key built from the package name, names the settings header to
                // open directly.
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra(activity.getPackageName() + ".prefs", "pref_header_route"));
                return;
            case 4:
                // The flag is stored for good; apply writes it in the background.
                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_QUICKEST", true).apply();
                return;
            case 5:
                // The notifications dialog may be built again on the next resume.
                activity.alertDialog = null;
                // On a device without a settings activity, the exception is swallowed and nothing
                // opens.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            case 6:
                activity.alertDialog = null;
                activity.finish();
                return;
            case 7:
                // The overlay permission screen goes through the registered launcher, so its
                // result returns to that launcher's callback. When the launcher is null, nothing
                // opens.
                if (activity.dialogLauncher != null) {
                    activity.dialogLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                }
                return;
            case 9: {
                // Resets the trip odometer.
                Context context = activity.getApplicationContext();
                // JobIntentService requires every enqueue for one service class to use the same
                // job id. This value must therefore match the other enqueues of
                // TripStatsJobIntentService.
                JobIntentService.enqueueWork(context, TripStatsJobIntentService.class, 2147482647,
                        UiHelpers.createIntent(context, TripStatsJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance"));
                return;
            }
            case 10:
                try {
                    // A null launcher starts nothing. A device without a speech recognizer throws
                    // ActivityNotFoundException, which is swallowed.
                    if (activity.speechLauncher != null) {
                        // The free-form language model asks for general dictation rather than
                        // search phrasing; the prompt is shown by the recognizer.
                        activity.speechLauncher.launch(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                                .putExtra("android.speech.extra.PROMPT", activity.getString(2132018980)));
                    }
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            default:
                // Support options: e-mail, text message, help pages, chat
                if (which == 0) {
                    AboutPreferenceFragment.sendFeedbackEmail(activity);
                } else if (which == 1) {
                    AboutPreferenceFragment.sendSmsReport(activity);
                } else if (which == 3) {
                    activity.startActivity(new Intent(activity, ChatBotActivity.class));
                } else {
                    // Index 2, and any index not handled above, opens the help page address.
                    GpsUtils.openUrl(activity, activity.getString(2132017421));
                }
        }
    }
}
