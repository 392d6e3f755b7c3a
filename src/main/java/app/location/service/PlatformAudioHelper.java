/*
 * Static wrappers for notification-channel and audio-focus calls whose platform classes exist only
 * from API 26; CommentTextWatcher reaches the focus methods only after checking SDK_INT. The
 * lookup and the creation use one fixed channel id, so a channel created here is the one later
 * fetched.
 */
package app.location.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class PlatformAudioHelper {
    public static NotificationChannel getNotificationChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.albetia.smarttruckroute4.au.2");
    }
    public static NotificationChannel createNotificationChannel(String name) {
        return new NotificationChannel("com.albetia.smarttruckroute4.au.2", name, 3);
    }
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(3);
    }
    /**
     * Returns the same builder, so the call can be chained as CommentTextWatcher does.
     */
    public static AudioFocusRequest.Builder withoutDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }
    /**
     * The platform's result is dropped here and in requestAudioFocus, so callers never learn
     * whether focus was granted.
     */
    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
    public static void requestAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.requestAudioFocus(audioFocusRequest);
    }
}
