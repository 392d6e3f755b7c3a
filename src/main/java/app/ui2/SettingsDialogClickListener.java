/*
 * Dialog click handler for the main activity whose action code, fixed at construction, picks the
 * response in onClick: a three-item help menu, opening location or general system settings,
 * scheduling a fresh launch of MainActivity, opening route settings, or saving a do-not-remind
 * flag. Any action code not listed falls to the default branch, which opens the system settings
 * screen.
 */
package app.ui2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.settings.AboutPreferenceFragment;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public SettingsDialogClickListener(MainActivity mainActivity, int n) {
        action = n;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // which is the index of the chosen list item
                switch (which) {
                    // Indexes 0 to 2 map to feedback email, system info dialog and SMS report; any
                    // other index does nothing.
                    case 0:
                        AboutPreferenceFragment.sendFeedbackEmail(activity);
                        return;
                    case 1:
                        AboutPreferenceFragment.showSystemInfoDialog(activity);
                        return;
                    case 2:
                        AboutPreferenceFragment.sendSmsReport(activity);
                        return;
                } /* end of switch */
                return;
            case 1:
                // If no activity handles the location settings intent the exception is swallowed,
                // so the click simply has no visible effect.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    /* ignored */
                } /* end of try-catch */
                return;
            case 2: {
                // schedule a fresh launch of the main screen half a second from now
                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // getSystemService can return null, in which case no relaunch is scheduled.
                if (mgr == null) {
                    return;
                } /* eof if */
                // The trigger is the wall-clock time plus 500 ms; FLAG_CANCEL_CURRENT replaces any
                // earlier pending intent with request code 123456, and the task flags start
                // MainActivity in a cleared new task.
                mgr.set(1,
                    System.currentTimeMillis() + 500L,
                    PendingIntent.getActivity(activity.getApplicationContext(),
                        123456,
                        new Intent(activity.getApplicationContext(), MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                );
                return;
            }
            case 3:
                // Route settings open only while the activity is not reported gone; the extra key
                // is the package name plus .prefs and its value names the route header.
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                } /* eof if */
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                    .putExtra(activity.getPackageName() + ".prefs", "pref_header_route")
                );
                return;
            case 4:
                // apply writes the flag asynchronously, so the dialog callback is not blocked by
                // disk I/O.
                GpsUtils.getAppPreferences(activity).edit()
                    .putBoolean("PREFS_DO_NOT_REMIND_QUICKEST", true)
                    .apply();
                return;
            default:
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    /* ignored */
                } /* end of try-catch */
                return;
        } /* end of switch */
    }
}
