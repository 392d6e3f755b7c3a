// Chat WebSocket client of a ServerHolder: hands the socket events to the holder's ChatListener.
package app.map;

import java.net.URI;

import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public final class WebSocketClient extends org.java_websocket.client.WebSocketClient {
    public final ServerHolder holder;

    public WebSocketClient(ServerHolder holder, URI uri, Draft draft) {
        super(uri, draft);
        this.holder = holder;
    }

    /** Events of a client the holder has already replaced or stopped are dropped. */
    private boolean isCurrent() {
        // Compared under ServerHolder.lock because the socket calls back on its own thread.
        synchronized (ServerHolder.lock) {
            return holder.server == this;
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        if (isCurrent()) {
            holder.callbacks.onOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        if (isCurrent()) {
            holder.callbacks.onMessage(message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (isCurrent()) {
            holder.callbacks.onClose();
        }
    }

    @Override
    public void onError(Exception ex) {
        // An error is followed by onClose, which resets the connection state.
    }
}
