/*
 * Handles buttons in the odometer backup dialogs raised by TripStatsFragment, one action number
 * per button. Actions 5, 6 and 7 open warnings whose confirm buttons carry 10, 1 or 12, and whose
 * cancel buttons carry 11, 2 or 0, which disable sync. Each confirm action marks the sync menu
 * item and queues an upload, restore or merge request on TripStatsJobIntentService, each tagged
 * with its own request code. Action 3 asks for an id in a dialog that shows a single field, 4
 * enables sync, and 9 queues deletion of all trip stats.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;

// Dialog click handler of TripStatsFragment
public final class OdometerDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Values from 0 to 11 have their own case; 12, like any other value, reaches the default
     * branch, which runs the merge.
     */
    public final int action;
    public final TripStatsFragment fragment;

    public OdometerDialogListener( TripStatsFragment fragment, int action )
        {
        this.action = action;
        this.fragment = fragment;
        }

    @Override
    public final void onClick( DialogInterface dialog, int which )
        {
        TripStatsFragment fragment = this.fragment;
        switch (action)
            {
            // Disable backup
            case 0:
            // Actions 0, 2, 8 and 11 all disable sync; the warnings below wire 0, 2 and 11 to
            // their cancel buttons.
            fragment.disableSync();
            break;

            // Confirm restore
            case 1:
            {
            // updateSyncMenuItem(true, false, ...) runs before the job is queued, the same way in
            // cases 4 and 10 and in the default branch; restore sends request code 245 as a string
            // extra.
            TripStatsFragment.updateSyncMenuItem( true, false, fragment.syncMenuItem );
            Context applicationContext = fragment.requireContext().getApplicationContext();
            Intent intent = UiHelpers.createIntent( applicationContext, TripStatsJobIntentService.class,
                "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.restore_sync" );
            intent.putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString( 245 ) );
            // The sync and delete requests in this class share job id 2147482647, since
            // JobIntentService expects one id per service class.
            JobIntentService.enqueueWork( applicationContext, TripStatsJobIntentService.class, 2147482647, intent );
            }
            break;

            // Disable backup
            case 2:
            fragment.disableSync();
            break;

            // Ask for the backup user id
            case 3:
            {
            Context context = fragment.requireContext();
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setTitle( 2132019018 );
            builder.setMessage( 2132017668 );
            // Neither button gets a listener here; a DialogShowListener6 with action 1 is attached
            // to the pair dialog's show event instead.
            builder.setPositiveButton( 2132017363, null );
            builder.setNegativeButton( android.R.string.cancel, null );
            AlertDialog alertDialog = builder.create();
            EditPairDialog editPairDialog = new EditPairDialog( alertDialog );
            editPairDialog.setShowListener( new DialogShowListener6( editPairDialog, 1 ) );

            TextView editText = editPairDialog.firstField;
            editText.setHint( 2132019014 );
            // The phone input type with the second field hidden leaves a single entry field with a
            // phone-style keypad.
            editText.setInputType( InputType.TYPE_CLASS_PHONE );

            editPairDialog.secondField.setVisibility( View.GONE );

            Window window = alertDialog.getWindow();
            // Keeps the soft keyboard closed when the dialog opens.
            window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
            editPairDialog.show();
            }
            break;

            // Confirm enable backup
            case 4:
            TripStatsFragment.updateSyncMenuItem( true, false, fragment.syncMenuItem );
            TripStatsJobIntentService.enqueueEnableSync( fragment.requireContext() );
            break;

            // Confirm upload
            case 5:
            {
            Context context = fragment.requireContext();
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setTitle("Warning!");
            builder.setMessage("Uploading will permanently erase the odometer data on your backup and replace it with odometer data from your device!");

            // UPLOAD continues with action 10, and cancel falls back to 11, which disables sync.
            builder.setPositiveButton( "UPLOAD", new OdometerDialogListener( fragment, 10 ) );

            builder.setNegativeButton( android.R.string.cancel, new OdometerDialogListener( fragment, 11 ) );
            // Shown through showNonCancelableDialog, so a choice is made through the two buttons.
            GpsUtils.showNonCancelableDialog( builder );
            }
            break;

            // Confirm restore
            case 6:
            {
            Context context = fragment.requireContext();
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setTitle("Warning!");
            builder.setMessage("Restoring will permanently erase your current odometer data on your device and replace it with odometer data from the backup!");

            // RESTORE continues with action 1, and cancel uses 2, which disables sync.
            builder.setPositiveButton( "RESTORE", new OdometerDialogListener( fragment, 1 ) );

            builder.setNegativeButton( android.R.string.cancel, new OdometerDialogListener( fragment, 2 ) );
            GpsUtils.showNonCancelableDialog( builder );
            }
            break;

            // Confirm combine
            case 7:
            {
            Context context = fragment.requireContext();
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setTitle("Warning!");
            builder.setMessage("Combining will sum up your current odometer data on your device with the odometer data from the backup!\n\nThe backup will then be replaced with the result.");

            // COMBINE continues with 12, which lands in the default branch; cancel uses 0.
            builder.setPositiveButton( "COMBINE", new OdometerDialogListener( fragment, 12 ) );

            builder.setNegativeButton( android.R.string.cancel, new OdometerDialogListener( fragment, 0 ) );
            GpsUtils.showNonCancelableDialog( builder );
            }
            break;

            // Disable backup
            case 8:
            fragment.disableSync();
            break;

            // Delete all odometer data
            case 9:
            {
            Context applicationContext = fragment.requireContext().getApplicationContext();
            // Deletion is queued directly, with no request code extra and no menu item update,
            // unlike the sync requests.
            JobIntentService.enqueueWork( applicationContext, TripStatsJobIntentService.class, 2147482647,
                UiHelpers.createIntent( applicationContext, TripStatsJobIntentService.class,
                    "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_tripstats" ) );
            }
            break;

            // Confirm upload
            case 10:
            {
            // Upload sends request code 243; the three sync requests differ only in action string
            // and code.
            TripStatsFragment.updateSyncMenuItem( true, false, fragment.syncMenuItem );
            Context applicationContext = fragment.requireContext().getApplicationContext();
            Intent intent = UiHelpers.createIntent( applicationContext, TripStatsJobIntentService.class,
                "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.up_sync" );
            intent.putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString( 243 ) );
            JobIntentService.enqueueWork( applicationContext, TripStatsJobIntentService.class, 2147482647, intent );
            }
            break;

            // Disable backup
            case 11:
            fragment.disableSync();
            break;

            // Confirm combine
            default:
            {
            // Reached for 12, the combine confirmation, and for any unlisted action; merge sends
            // request code 244.
            TripStatsFragment.updateSyncMenuItem( true, false, fragment.syncMenuItem );
            Context applicationContext = fragment.requireContext().getApplicationContext();
            Intent intent = UiHelpers.createIntent( applicationContext, TripStatsJobIntentService.class,
                "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.merge_sync" );
            intent.putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString( 244 ) );
            JobIntentService.enqueueWork( applicationContext, TripStatsJobIntentService.class, 2147482647, intent );
            }
            }
        }
    }
