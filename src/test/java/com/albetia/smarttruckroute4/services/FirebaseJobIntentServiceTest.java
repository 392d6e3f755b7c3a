/*
 * Feeds MyFirebaseMessagingService a push message or a new token, takes the intent it enqueued for
 * FirebaseJobIntentService and runs that on ServiceHost's worker. It then checks the stored
 * message row and its notification, or the token saved in preferences.
 */
package com.albetia.smarttruckroute4.services;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.map.util.GpsUtils;
import app.route.FirebaseMessagingContract;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.FirebaseStandIn;
import stubs.host.StartApp;

/** A push message stored unread and notified, and the messaging token sent to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class FirebaseJobIntentServiceTest {
    /**
     * Actions are read from the service's own broadcast constant, so the keys cannot drift from
     * it.
     */
    static final String B = FirebaseJobIntentService.INTENT_BROADCAST;

    @Rule
    public final ServiceHost host = new ServiceHost();
    private final FirebaseJobIntentService service = Robolectric.buildService(FirebaseJobIntentService.class).create().get();
    private final MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @Test
    public void pushMessageIsStoredUnreadAndNotified() {
        messaging.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-1")
                .addData("title", "Road news").addData("body", "I-81 reopened").build());
        // Receiving the message only enqueues work; nothing is stored until the recorded intent is
        // handled on the next line.
        Intent intent = enqueued(B + ".action.insert_new_message");
        onWorker(() -> service.onHandleWork(intent));
        try (Cursor c = app().getContentResolver().query(FirebaseMessagingContract.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The message id lands in column `_data90`. The test reads a null `_data96` as the
            // message still unread.
            assertEquals("m-1", c.getString(c.getColumnIndexOrThrow("_data90")));
            assertTrue(c.isNull(c.getColumnIndexOrThrow("_data96")));
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title comes from the message's "title" data field.
        assertEquals("Road news", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void newTokenIsSentAndRemembered() {
        // The argument is not what gets saved: the stored token must equal
        // `FirebaseStandIn.token()`, not the string passed here.
        messaging.onNewToken("ignored");
        // The idle lets the work posted by `onNewToken` run and enqueue the save job.
        idle();
        Intent intent = enqueued(B + ".action.SAVE_TOKEN_TO_SERVER");
        onWorker(() -> service.onHandleWork(intent));
        assertEquals(FirebaseStandIn.token(), GpsUtils.getAppPreferences(app()).getString("FIREBASE_INSTANCE_ID_TOKEN", null));
    }
}
