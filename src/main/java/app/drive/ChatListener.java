// Holder of the Drive client that the DriveAuth helpers work through, with its checks and one re-authorization.
package app.drive;

import androidx.core.app.JobIntentService;

import com.google.api.services.drive.Drive;

import app.map.util.DriveAuth;

public final class ChatListener {
    /** Null when authorization failed; the helpers then fail in checkInitialized. */
    public Drive service;

    /**
     * Both only test for a client; no separate connection state is kept.
     */
    public boolean isAvailable() {
        return service != null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public static void checkInitialized(ChatListener wrapper) {
        if (wrapper.service == null) {
            throw new IllegalArgumentException("service is null!");
        }
    }

    /**
     * Drops the stale token and builds a fresh client into the wrapper. A null job (the retry
     * call) allows no further attempt.
     */
    public static boolean reauthorize(ChatListener wrapper, JobIntentService job) {
        if (job == null) {
            return false;
        }
        DriveAuth.clearAccessToken(job);
        Drive drive = DriveAuth.buildDrive(job);
        // On failure the token stays cleared and wrapper.service keeps its previous client.
        if (drive == null) {
            return false;
        }
        wrapper.service = drive;
        return true;
    }
}
