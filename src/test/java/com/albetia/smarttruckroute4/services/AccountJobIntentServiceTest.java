/*
 * Runs `AccountJobIntentService.onHandleWork` on ServiceHost's worker for each account action and
 * reads the last broadcast sent under B. Intents made by the static enqueue helpers are taken back
 * through the recording job scheduler shadow. The tests cover account status and its cache when
 * the host's server is stopped, refused subscribe and restore, licence activation, the
 * registration flag, alert notices, and the one-time config load.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import app.common.UiHelpers;
import app.map.PurchaseData;
import app.map.util.GpsUtils;
import app.route.AccountInfo;
import app.route.AlertNotificationResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.StartApp;

/** Account status: the account service against the account and licence hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class AccountJobIntentServiceTest {
    /**
     * Broadcast prefix; every action, extra and result key used below is this string plus a
     * suffix.
     */
    static final String B = "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service";

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * The listener is registered at field initialisation, before any test step, so it collects
     * every broadcast under B.
     */
    private final List<Intent> results = listen(B);
    private final AccountJobIntentService service = Robolectric.buildService(AccountJobIntentService.class).create().get();
    private final SharedPreferences prefs = GpsUtils.getAppPreferences(app());

    /**
     * Returns the most recent broadcast. It throws if the action sent none, because `get(-1)` is
     * out of range.
     */
    private Intent handle(Intent intent) {
        onWorker(() -> service.onHandleWork(intent));
        return results.get(results.size() - 1);
    }

    /**
     * Enqueues through the public helper, runs the recorded intent and checks that the request
     * code is echoed. Callers pass non-zero codes (5, 6, 7), so a missing code, read as the
     * default 0, fails.
     */
    private AccountInfo account(int requestCode) {
        AccountJobIntentService.enqueueGetAccount(app(), requestCode);
        Intent result = handle(enqueued(B + ".action.get_account"));
        assertEquals(requestCode, result.getIntExtra(B + ".extra_request_code", 0));
        return result.getParcelableExtra(B + ".extra_account_result");
    }

    @Test
    public void deviceHasNoSubscriptionAndKeepsThatForWhenTheServerIsDown() {
        AccountInfo account = account(5);
        assertEquals(0, account.status);
        // With no subscription the status is 0 and the expiration is empty.
        assertEquals("", account.expiration);
        // With the server stopped, the next fetch still answers, from the cache, with the same
        // status and `isCached` set.
        host.server.stop();
        AccountInfo cached = account(6);
        assertEquals(0, cached.status);
        assertTrue(cached.isCached);
    }

    @Test
    public void purchaseRestoresAndLicenceAreRefused() throws Exception {
        // Stored before subscribing so that the check after the refusal shows the refused
        // subscribe leaves the key in place.
        prefs.edit().putString("account-key", "driver@mail.example").apply();
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.9\",\"packageName\":\"" + app().getPackageName()
                + "\",\"productIds\":[\"plan.monthly\"],\"purchaseTime\":1,\"purchaseState\":1,\"purchaseToken\":\"t9\","
                + "\"obfuscatedAccountId\":\"account-key\",\"acknowledged\":true}", "stand-in-signature");
        Intent subscribe = UiHelpers.createIntent(app(), AccountJobIntentService.class, B + ".action.subscribe")
                .putExtra(B + ".extra.bundle", GpsUtils.createBundle(new ArrayList<>(List.of(new PurchaseData(purchase, true))),
                        B + ".extra_param_purchase_data"));
        // The server refuses the purchase and the service reports -4.
        assertEquals(-4, handle(subscribe).getIntExtra(B + ".extra_subscribe_result", 0));
        assertTrue(prefs.contains("account-key"));

        // by e-mail and order id: a known order (403) and an unknown one (404)
        Intent restore = new Intent(app(), AccountJobIntentService.class).setAction(B + ".action.restore_account")
                .putExtra(B + ".extra_param_email", "driver.one@example.com").putExtra(B + ".extra_param_orderid", "ORD-100001");
        assertEquals(-4, handle(restore).getIntExtra(B + ".extra_restore_result", 0));
        restore.putExtra(B + ".extra_param_orderid", "GPA.0");
        // Switching to an unknown order id turns the result to -3.
        assertEquals(-3, handle(restore).getIntExtra(B + ".extra_restore_result", 0));
        Intent byPhone = new Intent(app(), AccountJobIntentService.class).setAction(B + ".action.restore_account")
                .putExtra(B + ".extra_param_phone", "717-555-0101");
        // A restore by phone alone is also answered -3.
        assertEquals(-3, handle(byPhone).getIntExtra(B + ".extra_restore_result", 0));

        Intent licence = new Intent(app(), AccountJobIntentService.class).setAction(B + ".action.activate_license")
                .putExtra(B + ".extra_param_orderid", "ORD-100001").putExtra(B + ".extra_param_phone", "717-555-0101");
        // Activation reports 1, yet the account fetched afterwards still has status 0.
        assertEquals(1, handle(licence).getIntExtra(B + ".extra_activate_license_result", 0));
        assertEquals(0, account(7).status);
    }

    @Test
    public void registrationIsAskedForUntilThePhoneIsSet() {
        Intent ask = new Intent(app(), AccountJobIntentService.class).setAction(B + ".action.get_is_registration_required");
        // 200 means registration is still asked for. After the phone is set, the same query
        // answers 401.
        assertEquals(200, handle(ask).getIntExtra(B + ".extra_is_registration_required_result", 0));
        AccountJobIntentService.enqueueSetRegistration(app(), "717-555-0100", 9);
        assertTrue(handle(enqueued(B + ".action.set_registration_status")).getBooleanExtra(B + ".extra_set_registration_result", false));
        assertEquals(401, handle(ask).getIntExtra(B + ".extra_is_registration_required_result", 0));
    }

    @Test
    public void alertNoticesComeFromTheAccountHost() {
        Intent intent = new Intent(app(), AccountJobIntentService.class).setAction(B + ".action.get_alert_notifications");
        AlertNotificationResult alerts = handle(intent).getParcelableExtra(B + ".extra_alert_notification_result");
        assertEquals(200, alerts.responseCode);
    }

    @Test
    public void configurationIsImportedOnceWhenNoLicensorIsInstalled() {
        // The first call enqueues the load and returns true. After it has run, a second call
        // returns false, so the import happens once.
        assertTrue(AccountJobIntentService.enqueueLoadConfigIfNeeded(app(), 3));
        AccountInfo account = handle(enqueued(B + ".action.load_config")).getParcelableExtra(B + ".extra_account_result");
        assertEquals(0, account.status);
        assertFalse(AccountJobIntentService.enqueueLoadConfigIfNeeded(app(), 3));
    }
}
