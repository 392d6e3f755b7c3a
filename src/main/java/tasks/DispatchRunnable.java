// Connects the chat socket held by a ServerHolder from a worker thread (kind 3, older platforms).
package tasks;

import app.map.ServerHolder;
import app.map.WebSocketClient;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final ServerHolder holder;
    public final String host;

    public DispatchRunnable(int kind, ServerHolder holder, String host) {
        this.kind = kind;
        this.holder = holder;
        this.host = host;
    }

    @Override
    public void run() {
        // Same lock as start/stop, so a client stopped meanwhile is not connected.
        synchronized (ServerHolder.lock) {
            // Read inside the lock, because stop may clear or replace the server.
            final WebSocketClient client = holder.server;
            if (client != null) {
                // The lock is held while connecting, so start and stop wait until connect returns.
                client.connect();
            }
        }
    }
}
