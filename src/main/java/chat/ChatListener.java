// Chat socket events: for a ChatConnection they track the socket state, for a ChatViewModel they add the replies to the chat.
package chat;

import android.os.Handler;
import android.os.Looper;

import app.map.util.ChatConnection;
import app.map.util.ChatMessage;
import app.map.util.ChatViewModel;
import app.map.util.SignalLiveData;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exactly one of connection and viewModel is set, depending on which constructor was used; every
 * method branches on connection being null.
 */
public final class ChatListener {
    public final ChatConnection connection;
    public final ChatViewModel viewModel;

    public ChatListener(ChatConnection connection) {
        this.connection = connection;
        this.viewModel = null;
    }

    public ChatListener(ChatViewModel viewModel) {
        this.connection = null;
        this.viewModel = viewModel;
    }

    /**
     * With a viewModel, only an open with an empty history and a session id adds a message, so
     * reopening the socket adds nothing.
     */
    public void onOpen() {
        if (connection != null) {
            connection.connecting = false;
            connection.socketOpen = true;
            // Messages typed while the socket was down go out now.
            connection.flushMessages();
            connection.listener.onOpen();
        } else if (viewModel.history.isEmpty() && viewModel.sessionId != null) {
            // The greeting opens the chat, which also enables the input field.
            addMessage(viewModel.sessionId);
        }
    }

    public void onMessage(String text) {
        if (connection != null) {
            connection.listener.onMessage(text);
            return;
        }
        // Replies come as {"message": "..."} like the requests; other text is shown as it is.
        String message = text;
        try {
            // optString falls back to the raw text when there is no "message" key. Text that is
            // not a JSON object keeps the raw text through the catch.
            message = new JSONObject(text).optString("message", text);
        } catch (JSONException ignored) {
        }
        addMessage(message);
    }

    public void onClose() {
        // With a viewModel a close changes nothing; the history stays as it was.
        if (connection != null) {
            connection.connecting = false;
            connection.socketOpen = false;
        }
    }

    /**
     * Socket events arrive on the socket's thread; the history and the screen are changed on the
     * main thread.
     */
    public void addMessage(String text) {
        final ChatViewModel viewModel = this.viewModel;
        // The message, its id and its time are made on the socket thread, so the time is when the
        // event arrived, not when it is shown.
        final ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), text, "bot", System.currentTimeMillis());
        new Handler(Looper.getMainLooper()).post(() -> {
            viewModel.history.add(message);
            final SignalLiveData signal = viewModel.signal;
            // With no signal the message still goes into the history; it is only not announced.
            if (signal != null) {
                signal.setValue(message);
            }
        });
    }
}
