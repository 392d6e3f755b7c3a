/*
 * Runnable with two modes picked by switching_field. Mode 0 runs on a background thread. It POSTs
 * for a chat token through one HttpFetcher holding the primary and fallback endpoints, stores the
 * token under ChatConnection.tokenLock, and opens the socket if the token is fresh. Any other mode
 * is posted to the main thread after a failure and clears the connection's connecting and
 * socketOpen flags, so a later connect() can start over.
 */
package app.map.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.map.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenFetchTask implements Runnable {
    public final int switching_field;
    public final ChatConnection connection;

    public TokenFetchTask(ChatConnection connection, int switching_field) {
        this.switching_field = switching_field;
        this.connection = connection;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
                ChatConnection chat = this.connection;
                HttpFetcher httpFetcher = new HttpFetcher();
                httpFetcher.addUrl("https://primary.example/chatbotwebws/token?name=" + Uri.encode(chat.driverName) + "&user_id=" + Uri.encode(chat.userId));
                httpFetcher.addUrl("https://backup.example/chatbotwebws/token?name=" + Uri.encode(chat.driverName) + "&user_id=" + Uri.encode(chat.userId));
                httpFetcher.post = true;
                httpFetcher.connectTimeout = 500;
                httpFetcher.readTimeout = 6000;
                httpFetcher.doInput = true;
                if (httpFetcher.execute()) {
                    try {
                        JSONObject response = new JSONObject(httpFetcher.getText());
                        synchronized (ChatConnection.tokenLock) {
                            chat.token = response.getString("token");
                            // session_start_ts arrives in seconds and is stored in milliseconds,
                            // so "1000" becomes 1000000.
                            chat.sessionStartMillis = Long.parseLong(response.getString("session_start_ts")) * 1000;
                        }
                        if (chat.hasValidToken()) {
                            chat.openSocket();
                            return;
                        }
                    } catch (JSONException e) {
                    }
                }
                // Reached when the request fails, the reply lacks token or session_start_ts, or
                // the session is already an hour old. The reset then runs on the main looper.
                new Handler(Looper.getMainLooper()).post(new TokenFetchTask(chat, 1));
                return;
            default:
                ChatConnection chat2 = this.connection;
                chat2.connecting = false;
                chat2.socketOpen = false;
                return;
        }
    }
}
