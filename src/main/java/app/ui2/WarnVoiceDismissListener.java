/*
 * When the dialog is dismissed with its view checked, writes 1 under PREFS_WARN_NEW_VOICE_FEATURE
 * in the app preferences. Both branches do the same work and differ only in casting the host to
 * MainActivity or SearchActivity; nothing is written when GpsUtils reports the host gone.
 */
package app.ui2;

import android.content.DialogInterface;

import app.map.BaseActivity;
import app.preference.dialog.SingleViewDialogWrapper;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

public final class WarnVoiceDismissListener
        implements DialogInterface.OnDismissListener {

    public final int variant; // 0 == main activity, otherwise search activity
    public final BaseActivity host;
    public final SingleViewDialogWrapper dialogView;

    public WarnVoiceDismissListener(BaseActivity activity, SingleViewDialogWrapper view, int id) {
        variant = id;
        host = activity;
        dialogView = view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        SingleViewDialogWrapper view = dialogView;
        BaseActivity activity = host;
        switch (variant) {
            case 0: {
                // The cast throws ClassCastException if variant 0 is paired with a host that is
                // not a MainActivity; any other variant likewise needs a SearchActivity.
                MainActivity mainActivity = (MainActivity) activity;
                if (GpsUtils.isActivityGone(mainActivity)) {
                    return;
                } /* eof if */
                // The checked state is read at dismissal, so every way of closing the dialog saves
                // the choice.
                if (view.container.isChecked()) {
                    GpsUtils.getAppPreferences(mainActivity).edit()
                        .putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1)
                        .apply();
                } /* eof if */
                return;
            }
            default: {
                SearchActivity searchActivity = (SearchActivity) activity;
                if (GpsUtils.isActivityGone(searchActivity)) {
                    return;
                } /* eof if */
                if (view.container.isChecked()) {
                    GpsUtils.getAppPreferences(searchActivity).edit()
                        .putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1)
                        .apply();
                } /* eof if */
                return;
            }
        } /* end of switch */
    }
}
