/*
 * Receives push messages and hands them to FirebaseJobIntentService. Each message's data map is
 * flattened into one JSON string and queued as an insert_new_message work item, along with the
 * message id, type, sender, sent time and time to live as extras. A new token triggers a fresh
 * token fetch whose success goes to a MultiTaskHandler.
 */
package com.albetia.smarttruckroute4.services;

import app.diskcache.MultiTaskHandler;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final int DEFAULT_FLAGS;
    // Read by the main screen before it asks for the messaging token.
    public static final int notificationId = 0;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        String messageId = remoteMessage.getMessageId();
        String messageType = remoteMessage.getMessageType();
        String from = remoteMessage.getFrom();
        long sentTime = remoteMessage.getSentTime();
        int ttl = remoteMessage.getTtl();
        Map<String, String> data = remoteMessage.getData();
        JSONObject jsonObject = new JSONObject();
        // Every data value is stored as a JSON string, so numbers keep their text form; an entry
        // whose put fails is left out while the rest still go through.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                jsonObject.put(key, value);
            } catch (JSONException ignore) {
            }
        }
        String dataJson = jsonObject.toString();

        int flags = FirebaseJobIntentService.DEFAULT_FLAGS;
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FirebaseJobIntentService.class);
        Intent action = intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.action.insert_new_message");
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_message_id", messageId);
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_message_type", messageType);
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_from", from);
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_sent_time", sentTime);
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_ttl", ttl);
        action = intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_data", dataJson);
        JobIntentService.enqueueWork(context, FirebaseJobIntentService.class, 2147481647, intent);
        return;
    }

    @Override
    public final void onNewToken(String token) {
        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        instance.getToken().addOnSuccessListener(new MultiTaskHandler(this, 18));
    }
}
