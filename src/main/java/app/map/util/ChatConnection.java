/*
 * Keeps a chat websocket session for one user and queues outgoing text until it can be sent.
 * connect() opens the socket straight away when it holds a token younger than one hour. Otherwise
 * it starts a TokenFetchTask thread that stores a token and then calls openSocket. The static
 * tokenLock guards token, sessionStartMillis and the host toggle across threads. flushMessages
 * drains pendingMessages in order and falls back to a reconnect when the socket or token is not
 * usable.
 */
package app.map.util;

import android.net.Uri;
import android.text.TextUtils;

import app.map.ServerHolder;
import app.map.WebSocketClient;

import app.map.HttpFetcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import chat.ChatListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatConnection {
    /**
     * Static, so one lock is shared by every ChatConnection and by TokenFetchTask.
     */
    public static final Object tokenLock = new Object();
    public final String driverName;
    public final String userId;
    public final ChatListener listener;
    public String token;
    public long sessionStartMillis;
    /**
     * connecting and socketOpen gate connect(): a call made while either is true does nothing.
     */
    public boolean connecting = false, socketOpen = false, useFallbackHost = false;
    public final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    public final ServerHolder socket;

    public ChatConnection(String userId, ChatListener listener) {
        socket = new ServerHolder(new ChatListener(this));
        this.driverName = "driver";
        this.userId = userId;
        this.listener = listener;
    }

    public void connect() {
        if (!connecting && !socketOpen) {
            connecting = true;
            if (hasValidToken()) {
                openSocket();
            } else {
                // The token is fetched on its own thread because the HTTP request blocks.
                new Thread(new TokenFetchTask(this, 0)).start();
            }
        }
    }

    public void openSocket() {
        try {
            URI wsUri;
            synchronized (tokenLock) {
                if (useFallbackHost) {
                    wsUri = new URI(new Uri.Builder()
                            .scheme("wss")
                            .authority("backup.example")
                            .path("chatbotwebws")
                            .appendPath("chat")
                            .appendQueryParameter("name", driverName)
                            .appendQueryParameter("user_id", userId)
                            .appendQueryParameter("token", token)
                            .build().toString());
                } else {
                    wsUri = new URI(new Uri.Builder()
                            .scheme("wss")
                            .authority("primary.example")
                            .path("chatbotwebws")
                            .appendPath("chat")
                            .appendQueryParameter("name", driverName)
                            .appendQueryParameter("user_id", userId)
                            .appendQueryParameter("token", token)
                            .build().toString());
                }
                // Flipped after each build, so successive calls alternate between the primary and
                // the fallback host, starting with the primary.
                useFallbackHost = !useFallbackHost;
            }
            // The built address passes through HttpFetcher.localHost before the socket starts. A
            // URISyntaxException from either URI ends the call without starting the socket.
            socket.start(new URI(HttpFetcher.localHost(wsUri.toString())));
        } catch (URISyntaxException ignored) {
        }
    }

    public boolean hasValidToken() {
        synchronized (tokenLock) {
            // Valid means a non-empty token and a session that started less than one hour ago: 59
            // minutes passes, 60 minutes fails.
            return !TextUtils.isEmpty(token) &&
                    System.currentTimeMillis() - sessionStartMillis < TimeUnit.HOURS.toMillis(1);
        }
    }

    public void flushMessages() {
        // peek leaves the head in place, so a message that cannot be sent stays queued for the
        // next flush.
        for (String next; (next = pendingMessages.peek()) != null; ) {
            if (socketOpen && hasValidToken()) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("message", next);
                    String text = payload.toString();
                    synchronized (ServerHolder.lock) {
                        WebSocketClient client = socket.server;
                        if (client != null) {
                            client.send(text);
                        }
                    }
                    pendingMessages.poll(); // Remove only after the message was handed to the socket
                    continue;
                } catch (JSONException ignored) {
                }
            }
            // Socket unusable or message could not be built: reconnect unless already connecting
            if (!connecting) {
                // socketOpen is cleared first because connect() returns early while it is true.
                socketOpen = false;
                socket.stop();
                connect();
            }
            // Stops at the first unsendable message, and the rest stay queued behind it.
            return;
        }
    }
}
