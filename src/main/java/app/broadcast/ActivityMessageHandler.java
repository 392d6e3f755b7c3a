// Handler behind the main screen's Messenger: kind 3 takes the speech service's start-up reply (what 0 ready, -1 failed).
package app.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.albetia.smarttruckroute4.MainActivity;

/**
 * kind sets what a message means. Only kind 3 is handled; every other kind falls to Handler's
 * default, which does nothing.
 */
public final class ActivityMessageHandler extends Handler {
    public final Object owner;
    public final int kind;

    public ActivityMessageHandler(Object owner, Looper looper, int kind) {
        // Messages run on the given looper's thread, so the flag in kind 3 is written there.
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            case 3:
                // A failed start clears the check flag, so the next resume runs the voice check
                // again, as when the check activity is missing.
                if (msg.what != 0) {
                    ((MainActivity) owner).ttsCheckStarted = false;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
