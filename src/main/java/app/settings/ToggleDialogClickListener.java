package app.settings;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import app.broadcast.ServiceResultReceiver;

/**
 * Click handler whose receiver's target must be an AboutPreferenceFragment; any other target
 * throws ClassCastException.
 */
public final class ToggleDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the behavior on click:
     * <ul>
     * <li>0 = Clear the fragment's registered flag
     * <li>any other value = Store the result of the phone input dialog as the registered flag
     * </ul>
     */
    public final int which;

    /**
     * The {@link ServiceResultReceiver} holder.
     */
    public final ServiceResultReceiver holder;

    /**
     * Constructor for the {@link ToggleDialogClickListener} class.
     */
    public ToggleDialogClickListener(@NonNull final ServiceResultReceiver holder, final int which) {
        this.which = which;
        this.holder = holder;
    }

    @Override
    public void onClick(@NonNull final DialogInterface dialog, final int whichButton) {
        if (which == 0) {
            ((AboutPreferenceFragment) holder.target).registered = false;
        } else {
            // The flag takes whatever showPhoneInputDialog returns.
            final AboutPreferenceFragment fragment = ((AboutPreferenceFragment) holder.target);
            fragment.registered = AboutPreferenceFragment.showPhoneInputDialog(fragment);
        }
    }

}
