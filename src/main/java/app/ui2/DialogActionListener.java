/*
 * Handles a dialog button click in one of two ways, chosen by the constructor that built the
 * listener. Built with the speech settings fragment, it resets two seek bars. Built with an
 * AccountIntentReceiver, an integer action code picks an account, permission, settings, store or
 * navigation step on the receiver's activity. Codes 0 to 12 have their own branches, and any other
 * code opens the system settings screen.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import app.settings.TtsSettingsFragment;

/**
 * A {@link DialogInterface.OnClickListener} implementation that handles button clicks on
 * the different dialogs shown by the {@link AccountIntentReceiver}.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Read only in the switch, which runs only when ttsFragment is null.
     */
    public final int action;
    /**
     * Null when the listener was built for the speech fragment; onClick tests ttsFragment first,
     * so owner is never used in that case.
     */
    public final AccountIntentReceiver owner;

    /** The text-to-speech settings screen, for its "reset speech" dialog; null for the account dialogs. */
    public final TtsSettingsFragment ttsFragment;

    public DialogActionListener(AccountIntentReceiver owner, int action) {
        this.action = action;
        this.owner = owner;
        this.ttsFragment = null;
    }

    public DialogActionListener(TtsSettingsFragment fragment, int action) {
        this.action = action;
        this.owner = null;
        this.ttsFragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The fragment branch returns at once, so the action code has no effect for it.
        if (ttsFragment != null) {
            // Reset speech: rate and pitch go back to normal (10); the screen's preference listener
            // then applies them to the engine and the summaries.
            for (String key : new String[]{"PREFS_VOICE_SPEECH_RATE", "PREFS_VOICE_PITCH"}) {
                Preference preference = ttsFragment.findPreference(key);
                // A missing key, or a preference that is not a SeekBarPreference, is skipped
                // instead of failing the cast.
                if (preference instanceof SeekBarPreference) {
                    ((SeekBarPreference) preference).setValue(10);
                }
            }
            return;
        }
        AccountIntentReceiver owner = this.owner;
        switch (action) {
            case 0:
                owner.getClass();
                Context context = owner.activity;
                context.startActivity(new Intent(context, AccountActivity.class));
                break;
            case 1:
                owner.getClass();
                context = owner.activity;
                context.startActivity(new Intent(context, AccountActivity.class));
                break;
            case 2:
                // Only clears the owner's receiverActive flag; case 4 does the same after storing
                // 0 as the registration value.
                owner.receiverActive = false;
                break;
            case 3:
                context = owner.activity;
                String url = context.getString(2132017426);
                GpsUtils.openUrl(context, url);
                // The dialog is cancelled after the page is opened, so it does not stay on screen
                // behind the browser.
                dialogInterface.cancel();
                break;
            case 4:
                SettingsPrefs.setUserRegistered(owner.activity, 0);
                owner.receiverActive = false;
                break;
            case 5:
                context = owner.activity;
                // If no app can handle the market URI, the ActivityNotFoundException is swallowed
                // and the dialog is still cancelled below.
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException ignored) {}
                dialogInterface.cancel();
                break;
            case 6:
                context = owner.activity;
                url = context.getString(2132017426);
                GpsUtils.openUrl(context, url);
                dialogInterface.cancel();
                break;
            case 7:
                SharedPreferences settings = GpsUtils.getAppPreferences(owner.activity);
                String preferencesName = "PREFS_DO_NOT_REMIND_DIFFERENT_COUNTRY";
                // apply() writes the flag to the app preferences asynchronously, so onClick does
                // not wait for the disk.
                settings.edit().putBoolean(preferencesName, true).apply();
                break;
            case 8:
                owner.getClass();
                context = owner.activity;
                context.startActivity(new Intent(context, AccountActivity.class));
                dialogInterface.cancel();
                break;
            case 9:
                owner.activity.finish();
                break;
            case 10:
                // permissionRequested is cleared before requestLocationPermission is called, so
                // the request runs with the flag reset.
                owner.activity.permissionRequested = false;
                owner.activity.requestLocationPermission();
                break;
            case 11:
                owner.getClass();
                context = owner.activity;
                Intent settingsIntent = new Intent(context, SettingsActivity.class)
                        .putExtra(context.getPackageName() + ".prefs", "pref_header_vehicle");
                context.startActivity(settingsIntent);
                break;
            case 12:
                owner.getClass();
                boolean firstRun = MainActivity.sFirstRun;
                owner.activity.resetNavigation();
                break;
            default:
                owner.getClass();
                context = owner.activity;
                try {
                    // Default branch: a device without a settings activity raises
                    // ActivityNotFoundException, which is ignored.
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException ignored) {}
        }
    }
}
