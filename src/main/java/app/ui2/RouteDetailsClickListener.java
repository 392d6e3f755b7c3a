/*
 * Handles a dialog button on the route details screen. Mode 0 turns on the IFTA preference and
 * refreshes both route lists. Any other mode builds an AlertDialog, wraps it in EditPairDialog
 * with only the first field shown, and shows it with a DialogShowListener5 in mode 5 as its show
 * listener. Both branches first check that the fragment's activity is still alive.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.RouteDetailsFragment;

public final class RouteDetailsClickListener implements DialogInterface.OnClickListener
{
    /**
     * 0 enables IFTA; any other value opens the input dialog.
     */
    public final int mode;
    public final RouteDetailsFragment fragment;
    
    public RouteDetailsClickListener(final RouteDetailsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final int mode = this.mode;
        final RouteDetailsFragment fragment = this.fragment;
        switch (mode) {
            default: {
                final FragmentActivity activity = fragment.getActivity();
                // The fragment may have lost its activity by the time the button is clicked, and
                // the dialog builder needs a live activity.
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(2132019018);
                alertDialogBuilder.setMessage(2132017668);
                // No listener is passed for the positive button here; the DialogShowListener5 set
                // below receives the dialog once it is shown.
                alertDialogBuilder.setPositiveButton(2132017363, null);
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                final AlertDialog dialog = alertDialogBuilder.create();
                final EditPairDialog editPairDialog = new EditPairDialog(dialog);
                editPairDialog.setShowListener(new DialogShowListener5(fragment, editPairDialog, 5));
                final TextView firstField = editPairDialog.firstField;
                firstField.setHint(2132019014);
                firstField.setInputType(3);
                // Only the first field of the pair is used, so the second is hidden.
                editPairDialog.secondField.setVisibility(View.GONE);
                dialog.getWindow().setSoftInputMode(3);
                GpsUtils.showDialog(editPairDialog.builder);
                break;
            }
            case 0: {
                final FragmentActivity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }
                final RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                final String s = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;
                // SharedPreferences.apply() updates the in-memory value at once and writes to disk
                // in the background, so anything that reads the preference during the refresh
                // below already sees true.
                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_ENABLE_IFTA", true).apply();
                // Both adapters are notified so that every row in each list rebinds after the
                // change.
                fragment.routeAdapter.notifyDataSetChanged();
                fragment.secondaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
