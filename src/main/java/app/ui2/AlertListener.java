// Cancel listener of the account alerts: records the shown alert (kind 0 expiring, 1 user, 2 everyone) so the same text is not shown again.
package app.ui2;

import android.content.DialogInterface;

import app.settings.SettingsPrefs;

public final class AlertListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final AccountIntentReceiver owner;
    public final String message;

    public AlertListener(AccountIntentReceiver owner, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                SettingsPrefs.setAlertsExpiring(owner.activity, message);
                return;
            case 1:
                SettingsPrefs.setAlertsUser(owner.activity, message);
                return;
            // Any kind other than 0 and 1 records the alert shown to everyone.
            default:
                SettingsPrefs.setAlertsEveryone(owner.activity, message);
        }
    }
}
