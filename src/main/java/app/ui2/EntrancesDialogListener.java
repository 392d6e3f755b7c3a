/*
 * Handles the buttons of the truck-entrance dialogs and carries the entrances bundle through each
 * step. The two notice dialogs chain to further instances of this class. The auto-select notice's
 * OK creates a kind 0 listener that launches the entrances screen with the bundle. The
 * manual-select notice's OK creates a kind 1 listener that turns the entrances preference off and
 * feeds an OK result carrying the bundle straight into the main activity. Both notices can only be
 * closed with OK.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.app.AlertDialog;

import app.map.util.GpsUtils;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.smarttruckroute4.EntrancesActivity;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * Dialog button actions for truck entrances, chosen by kind: open the entrances screen (0),
 * turn entrances off (1), or tell how to re-enable auto (2) or manual (any other kind) selection.
 */
public final class EntrancesDialogListener implements DialogInterface.OnClickListener {

    /**
     * Picks the action in onClick; 3 and any higher value all fall to the manual-select notice.
     */
    public final int kind;
    /**
     * Gives access to the main activity, which supplies the dialog context, the launcher and the
     * result handling.
     */
    public final AccountIntentReceiver owner;
    /**
     * Passed unchanged to the entrances screen, to each chained listener and to the synthetic
     * result, so all of them see the same data.
     */
    public final Bundle bundle;

    public EntrancesDialogListener(AccountIntentReceiver owner, Bundle bundle, int kind) {
        this.kind = kind;

        this.owner = owner;
        this.bundle = bundle;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {

                this.openEntrances();
                break;
            } case 1: {
                this.disableEntrances();
                break;

            } case 2: {
                this.showAutoSelectNotice(this.bundle);
                break;
            } default: {
                this.showManualSelectNotice(this.bundle);
                break;
            }
        }
    }

    /**
     * Shows the auto-select notice; its OK button then opens the entrances screen through a new
     * kind 0 listener.
     */
    private void showAutoSelectNotice(final Bundle bundle) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(owner.activity);
        builder.setMessage("In the future, you can re-enable Auto-select entrances in:\n\nSettings -> Route Configuration -> Truck Entrances");
        builder.setPositiveButton(android.R.string.ok, new EntrancesDialogListener(owner, bundle, 0));

        final AlertDialog dialog = builder.create();
        // Touch outside and back are both disabled, so OK is the only way to close it and the
        // chained action always runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        GpsUtils.showDialog(dialog);
    }

    private void openEntrances() {

        MainActivity activity = owner.activity;
        // Launches through the activity's entrancesLauncher, so the result returns to that
        // launcher's callback; the bundle travels under the same extra key that disableEntrances
        // uses.
        activity.entrancesLauncher.launch(new Intent(activity, EntrancesActivity.class)
                .putExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle", this.bundle));
    }

    /**
     * Shows the manual-select notice; its OK button then disables entrances through a new kind 1
     * listener.
     */
    private void showManualSelectNotice(final Bundle bundle) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(owner.activity);
        builder.setMessage("In the future, you can re-enable Manually select entrances in:\n\nSettings -> Route Configuration -> Truck Entrances");
        builder.setPositiveButton(android.R.string.ok, new EntrancesDialogListener(owner, bundle, 1));

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        GpsUtils.showDialog(dialog);
    }

    private void disableEntrances() {

        final RelativeSizeSpan boldSpan = SettingsPrefs.LARGE_SIZE_SPAN;
        final String defaultRouteType = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE;
        MainActivity activity = owner.activity;
        // apply() updates the in-memory preferences at once, so anything the following result
        // handling reads already sees PREFS_USE_ENTRANCES2 as false.
        GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_USE_ENTRANCES2", false).apply();

        // Hands the activity an OK result under request code 273, carrying the same bundle extra,
        // without launching EntrancesActivity.
        activity.handleActivityResult(273, Activity.RESULT_OK, (new Intent()).putExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle", this.bundle));

        // Runs after handleActivityResult, so whatever that call left pending is processed right
        // away.
        activity.processPendingActivityResult();
    }
}
