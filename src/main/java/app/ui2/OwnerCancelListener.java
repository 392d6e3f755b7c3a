/*
 * Cancel listener that stores the title and message it was built with through
 * SettingsPrefs.setAlertsUpdate, using the owner's activity as the context. It fires when the
 * dialog is cancelled, such as by the back key or a touch outside, not when a button dismisses it.
 */
package app.ui2;

import android.content.DialogInterface;

import app.settings.SettingsPrefs;

public final class OwnerCancelListener implements DialogInterface.OnCancelListener
{
    public final AccountIntentReceiver owner;
    public final String title;
    public final String message;
    
    public OwnerCancelListener(final AccountIntentReceiver owner, final String title, final String message) {
        this.owner = owner;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        SettingsPrefs.setAlertsUpdate(this.owner.activity, this.title, this.message);
    }
}
