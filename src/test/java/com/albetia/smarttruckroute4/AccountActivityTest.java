/*
 * Drives AccountActivity under Robolectric with StartApp.RecordingJobScheduler installed as a
 * shadow, whose take method hands back the intent the restore step scheduled. Account jobs are run
 * through Jobs.run with an Intent whose action is the ACCOUNT prefix plus a job name. The test
 * first checks the unsubscribed plan texts after get_account, then the plan list after subscribe
 * and get_product_skus. It ends with the toast shown after a restore by phone.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import app.preference.dialog.EditPairDialog;
import app.ui2.AccountFragment;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.BillingStandIn;
import stubs.host.StartApp;

/** The account screen, as the options menu and the refusal dialogs open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class AccountActivityTest extends HostTest {
    /**
     * Action prefix; runAccountJob and the restore lookup both append the job name to it, as in
     * ACCOUNT + get_account.
     */
    private static final String ACCOUNT = "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.";

    /** The screen's request (UiHelpers.createIntent with the action), done by the account service. */
    private static void runAccountJob(String action) {
        // Builds an explicit Intent for AccountJobIntentService with the full action and passes it
        // to Jobs.run; the assertions that follow read the fragment as soon as the call returns.
        Jobs.run(AccountJobIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountJobIntentService.class).setAction(ACCOUNT + action));
    }

    @Test
    public void accountScreenShowsNoSubscriptionOffersPlansAndRefusesARestore() {
        // As the options menu and the route refusal dialogs open it.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)).setup().get();
        // Idles the main looper so that pending main-thread work has run before the lifecycle
        // state and the fragment are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        AccountFragment fragment = (AccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(fragment.planNameText);
        assertTrue(fragment.subscribeButton.isEnabled());

        runAccountJob("get_account");
        assertEquals("Plan: none", fragment.planNameText.getText().toString());
        assertEquals("Status: not subscribed", fragment.planStatusText.getText().toString());
        assertEquals("Renews: no", fragment.planRenewText.getText().toString());
        assertEquals("", fragment.planExpiryText.getText().toString());

        fragment.subscribeButton.performClick();
        runAccountJob("get_product_skus");
        // The latest dialog is the plan list: two entries are offered, and no product has been
        // launched yet.
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = plans.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(BillingStandIn.launchedProducts().isEmpty());
        plans.dismiss();

        // restore by phone: the licence server refuses it (-3)
        fragment.restoreButton.performClick();
        // Idles again so that the dialog opened by the restore button is present in
        // fragment.dialog.
        shadowOf(Looper.getMainLooper()).idle();
        EditPairDialog phone = (EditPairDialog) fragment.dialog;
        phone.firstField.setText("717-555-0101");
        phone.builder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leaves the restore job with the recording scheduler; take pulls out
        // the intent with that action so that Jobs.run can execute it.
        Jobs.run(AccountJobIntentService.class, StartApp.RecordingJobScheduler.take(ACCOUNT + "restore_account"));
        assertEquals("There was an error (-3)", ShadowToast.getTextOfLatestToast());
    }
}
