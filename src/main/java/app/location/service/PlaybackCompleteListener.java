/*
 * Releases each MediaPlayer it is attached to as soon as that player finishes playback.
 */
package app.location.service;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public final class PlaybackCompleteListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(@NonNull MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }
}
