// Cancel listener of the update notice: records its version and text, so the notice waits 12 hours before it shows again.
package app.ui2;

import android.content.DialogInterface;

import app.settings.SettingsPrefs;

public final class UpdateAlertListener implements DialogInterface.OnCancelListener {
    public final AccountIntentReceiver owner;
    public final String version;
    public final String message;

    public UpdateAlertListener(AccountIntentReceiver owner, String version, String message) {
        this.owner = owner;
        this.version = version;
        this.message = message;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancelling (back key or a touch outside) records the notice; the version and text
        // are the ones the notice showed.
        SettingsPrefs.setAlertsUpdate(owner.activity, version, message);
    }
}
