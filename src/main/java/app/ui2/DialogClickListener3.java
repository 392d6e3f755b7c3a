// Button handler of the main screen's dialogs (location permission and settings, voice data, overlay permission, update, exit, reminders); the kind picks the action.
package app.ui2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

import app.map.util.GpsUtils;

/**
 * Kinds without a case of their own fall to default and close the screen, so a new kind needs its
 * own case before a dialog uses it.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener3(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // "Do not remind" on the road restrictions hint
                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE", true).apply();
                return;
            case 1:
                // 2: the delete-circle hint is not shown again
                GpsUtils.getAppPreferences(activity).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 2).apply();
                return;
            case 2:
                activity.startActivity(new Intent(activity, AccountActivity.class));
                return;
            case 3:
                // The tour is the help pages.
                GpsUtils.openUrl(activity, activity.getString(2132017421));
                return;
            case 8:
                // Opens the first pending report, as a tap on the report banner does.
                new MainActivityClickListener(activity, 10).onClick(activity.compassView);
                return;
            case 13:
                // Dismissing the route alert clears the route.
                activity.resetNavigation();
                return;
            case 15:
                // After the rationale the system prompt is shown again.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 245);
                return;
            case 17:
                // Without a rationale the system prompt no longer shows, so the app's settings are
                // opened where the permission can be granted.
                try {
                    // If no activity handles the intent, the exception is swallowed: the dialog
                    // closes and nothing opens.
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            case 19:
                // Location is asked for again; the settings prompt may be shown once more.
                activity.locationEnablePending = false;
                // The pending flag is cleared even when no binder is bound, so the settings prompt
                // can still show later.
                if (activity.overlayBinder != null) {
                    activity.overlayBinder.requestImmediateLocation();
                }
                return;
            case 20:
                // Without a speech engine that handles this action the tap does nothing.
                try {
                    activity.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            case 21:
                // Speech starts with the voice data the engine has.
                activity.setVolumeControlStream(3);
                // With no handler the speech setup is not posted.
                if (activity.handler != null) {
                    activity.handler.post(activity.ttsInitTask);
                }
                return;
            case 22:
            case 24:
                // Without the overlay permission the action panel is turned off.
                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_ACTION_PANEL", false).apply();
                return;
            case 23:
                // Both overlay prompts send the same intent; only the launcher differs, so the
                // result reaches a different callback. A null launcher makes the tap do nothing.
                if (activity.cameraLauncher2 != null) {
                    activity.cameraLauncher2.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                }
                return;
            case 25:
                if (activity.dialogLauncher != null) {
                    activity.dialogLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                }
                return;
            case 26:
            case 27:
                try {
                    // The store listing opens through a market: link; without a store app nothing
                    // opens.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            case 28:
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra(activity.getPackageName() + ".prefs", "pref_header_driving_assists"));
                return;
            case 29:
                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", true).apply();
                return;
            // 4 and 12 (leave with a route), 14, 16 and 18 (exit without location)
            default:
                activity.finish();
        }
    }
}
