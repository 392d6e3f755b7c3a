/*
 * When a dialog is cancelled, stores the given name through one of three SettingsPrefs setters
 * chosen by which, using the owning receiver's activity as the context.
 */
package app.ui2;

import android.content.DialogInterface;

import app.settings.SettingsPrefs;

public final class CancelActionListener implements DialogInterface.OnCancelListener {

    public final int which;
    public final AccountIntentReceiver owner;
    public final String name;

    public CancelActionListener(AccountIntentReceiver owner, String name, int which) {

        this.which = which;
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onCancel(DialogInterface d) {

        switch (this.which)
        {
            case 0:
                SettingsPrefs.setAlertsExpiring(this.owner.activity, this.name);
                break;

            case 1:
                SettingsPrefs.setAlertsUser(this.owner.activity, this.name);
                break;

            // Any which other than 0 or 1, negative values included, goes to the everyone setter.
            default:
                SettingsPrefs.setAlertsEveryone(this.owner.activity, this.name);
                break;
        }
    }
}
