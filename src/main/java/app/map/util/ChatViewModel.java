/*
 * Owns one ChatConnection, its listener and the message history while the view model lives, and
 * tears them down in onCleared.
 */
package app.map.util;

import androidx.lifecycle.ViewModel;

import app.route.RouteRepository;

import chat.ChatListener;

import java.util.ArrayList;

public class ChatViewModel extends ViewModel {

    /**
     * Computed once when the class loads and used as the connection's user id.
     */
    public static final String sourceKey = RouteRepository.getInstance2().getHashedSerial("ttt");
    public String sessionId;
    public SignalLiveData signal;
    public final ChatListener eventBus = new ChatListener(this);
    public final ChatConnection chatConnection = new ChatConnection(sourceKey, eventBus);
    public final ArrayList<ChatMessage> history = new ArrayList<>();

    @Override
    public final void onCleared() {
        super.onCleared();
        // Emptying the queue before stopping leaves nothing pending. Clearing both flags lets a
        // later connect() pass its guard.
        chatConnection.pendingMessages.clear();
        chatConnection.connecting = false;
        chatConnection.socketOpen = false;
        chatConnection.socket.stop();
        history.clear();
    }
}
