/*
 * When the loading dialog on MainActivity is dismissed, saves its checkbox choice and releases the
 * dialog. A ticked checkbox in the wrapper's container stores DoNotShowWarningHavePendingReport as
 * true, and loadingDialog is set to null either way. Nothing happens once the activity is gone or
 * if no loading dialog is held.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.style.RelativeSizeSpan;

import com.albetia.smarttruckroute4.MainActivity;

import app.map.util.GpsUtils;
import app.preference.dialog.SingleViewDialogWrapper;
import app.settings.SettingsPrefs;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public MainDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        boolean z = MainActivity.sFirstRun;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        if (GpsUtils.isActivityGone(mainActivity)) {
            return;
        }
        SingleViewDialogWrapper singleViewDialogWrapper = mainActivity.loadingDialog;
        if (singleViewDialogWrapper != null) {
            // Only a ticked box writes; an unticked one leaves any earlier true value in place.
            if (singleViewDialogWrapper.container.isChecked()) {
                RelativeSizeSpan relativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                GpsUtils.getAppPreferences(mainActivity).edit().putBoolean("DoNotShowWarningHavePendingReport", true).apply();
            }
            mainActivity.loadingDialog = null;
        }
    }
}
