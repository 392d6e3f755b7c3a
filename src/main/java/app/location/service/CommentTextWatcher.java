/*
 * Plays text-to-speech utterance progress into audio focus, stream volume and an incident-report
 * speech flow for TextToSpeechService. Each utterance start takes audio focus. When the service's
 * maxVolume flag is set, it also saves the current stream volume in pendingStatus and raises the
 * stream to its maximum. On done or error the saved volume is restored, pendingStatus is cleared
 * and focus is abandoned. After the incident-report utterance, a short silent utterance runs, and
 * its end sends a local broadcast asking for speech recognition to start. Below API 26 the
 * stream-based focus calls are used; from 26 an AudioFocusRequest is built through
 * PlatformAudioHelper.
 */
package app.location.service;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.albetia.smarttruckroute4.services.TextToSpeechService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CommentTextWatcher extends UtteranceProgressListener {
    public final TextToSpeechService service;

    public CommentTextWatcher(TextToSpeechService textToSpeechService) {
        this.service = textToSpeechService;
    }

    @Override
    public final void onDone(String utteranceId) {
        TextToSpeechService textToSpeechService = this.service;
        // A null AudioManager skips all volume and focus work, but the incident-report chain below
        // still runs.
        AudioManager audioManager = (AudioManager) textToSpeechService.getSystemService("audio");
        if (audioManager != null) {
            Integer num = textToSpeechService.pendingStatus;
            if (num != null) {
                // Restores the volume saved by onStart, then clears it so the next onStart does
                // not see a stale value.
                audioManager.setStreamVolume(TextToSpeechService.streamType, num.intValue(), 0);
                textToSpeechService.pendingStatus = null;
            }
            if (Build.VERSION.SDK_INT < 26) {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) null);
            } else {
                PlatformAudioHelper.abandonAudioFocus(audioManager, PlatformAudioHelper.withoutDelayedFocusGain(PlatformAudioHelper.newAudioFocusRequestBuilder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build())).build());
            }
        }
        // The two ids form a chain. The report's end queues a 100 ms silent utterance under its
        // own id, and only that pause's end sends the recognition-start broadcast, so listening
        // begins after speech output has finished.
        if ("INCIDENT_REPORT_UTTERANCE_ID".equals(utteranceId)) {
            TextToSpeechService.textToSpeech.playSilentUtterance(100, 0, "INCIDENT_REPORT_START_PAUSE_UTTERANCE_ID");
        } else if ("INCIDENT_REPORT_START_PAUSE_UTTERANCE_ID".equals(utteranceId)) {
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(textToSpeechService);
            Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service");
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_start", true);
            instance.sendBroadcast(intent);
        }
    }

    @Override
    public final void onError(String utteranceId) {
        // This callback has no error code, so -1 is passed and logged as the code.
        onError(utteranceId, -1);
    }

    @Override
    public final void onStart(String utteranceId) {
        TextToSpeechService textToSpeechService = this.service;
        AudioManager audioManager = (AudioManager) textToSpeechService.getSystemService("audio");
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < 26) {
                audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) null, TextToSpeechService.streamType, 3);
            } else {
                PlatformAudioHelper.requestAudioFocus(audioManager, PlatformAudioHelper.withoutDelayedFocusGain(PlatformAudioHelper.newAudioFocusRequestBuilder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build())).build());
            }
            // A volume still pending from an earlier start that had no done or error is restored
            // first. Without this, the raised maximum would be saved as the volume to return to.
            Integer num = textToSpeechService.pendingStatus;
            if (num != null) {
                audioManager.setStreamVolume(TextToSpeechService.streamType, num.intValue(), 0);
                textToSpeechService.pendingStatus = null;
            }
            if (textToSpeechService.maxVolume) {
                // Example: with the stream at 5 of 15 and maxVolume set, pendingStatus becomes 5
                // and the stream goes to 15; onDone or onError later sets it back to 5.
                textToSpeechService.pendingStatus = Integer.valueOf(audioManager.getStreamVolume(TextToSpeechService.streamType));
                audioManager.setStreamVolume(TextToSpeechService.streamType, audioManager.getStreamMaxVolume(TextToSpeechService.streamType), 0);
            }
        }
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        Log.e("TextToSpeech", "Error: " + errorCode);
        TextToSpeechService textToSpeechService = this.service;
        AudioManager audioManager = (AudioManager) textToSpeechService.getSystemService("audio");
        if (audioManager != null) {
            Integer num = textToSpeechService.pendingStatus;
            if (num != null) {
                audioManager.setStreamVolume(TextToSpeechService.streamType, num.intValue(), 0);
                textToSpeechService.pendingStatus = null;
            }
            if (Build.VERSION.SDK_INT < 26) {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) null);
            } else {
                PlatformAudioHelper.abandonAudioFocus(audioManager, PlatformAudioHelper.withoutDelayedFocusGain(PlatformAudioHelper.newAudioFocusRequestBuilder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build())).build());
            }
        }
    }
}
