package app.map;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Collections;

import chat.ChatListener;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;
import tasks.DispatchRunnable;

/**
 * Holds at most one WebSocket client at a time; start always tears down the previous one before
 * creating the next.
 */
public final class ServerHolder {

    /**
     * Static, so every holder instance shares one lock and their start and stop calls serialize
     * against each other.
     */
    public static final Object lock = new Object();
    public @Nullable WebSocketClient server;
    public final ChatListener callbacks;

    public ServerHolder(ChatListener callbacks) {
        this.callbacks = callbacks;
    }

    public void stop() {
        synchronized (lock) {
            if (server != null) {
                // Close code 1000 is the normal-closure status. A client whose socket is not made
                // yet is told too, so that it closes the connection once it is made.
                server.close(1000, "");
                server = null;
            }
        }
    }

    public void start(@NonNull URI uri) {
        // Called outside the lock because stop takes the same lock itself; the old client is gone
        // before the new one is stored.
        stop();
        synchronized (lock) {
            final var client = new WebSocketClient(this, uri, new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("")), Integer.MAX_VALUE));
            server = client;
            // Older platforms connect from a background thread
            if (Build.VERSION.SDK_INT < 24) {
                var host = uri.getAuthority();
                new Thread(new DispatchRunnable(3, this, host)).start();
            } else {
                client.connect();
            }
        }
    }

}
