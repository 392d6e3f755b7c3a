package app.settings;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;

/**
 * Click handler shared by the support option list and the registration dialog of
 * AboutPreferenceFragment.
 */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the behavior on click:
     * <ul>
     * <li>0 = Run the support option chosen from the list
     * <li>any other value = Clear the fragment's registered flag
     * </ul>
     */
    public final int which;

    /**
     * The fragment that owns the dialog.
     */
    public final AboutPreferenceFragment holder;

    /**
     * Constructor for the {@link ConfirmDialogClickListener} class.
     */
    public ConfirmDialogClickListener(@NonNull final AboutPreferenceFragment holder, final int which) {
        this.which = which;
        this.holder = holder;
    }

    /**
     * Button index 0, 1 or 2 picks SMS report, feedback email or system info; other indexes do
     * nothing.
     */
    @Override
    public void onClick(@NonNull final DialogInterface dialog, final int whichButton) {
        if (which == 0) {
            final FragmentActivity activity = holder.getActivity();
            // Skips the action when the activity is gone, since each action needs it.
            if (!GpsUtils.isActivityGone(activity)) {
                switch (whichButton) {
                    case 0:
                        AboutPreferenceFragment.sendSmsReport(activity);
                        break;
                    case 1:
                        AboutPreferenceFragment.sendFeedbackEmail(activity);
                        break;
                    case 2:
                        AboutPreferenceFragment.showSystemInfoDialog(activity);
                        break;
                }
            }
        } else {
            holder.registered = false;
        }
    }

}
