/*
 * Handles speech recognizer callbacks for TextToSpeechService and acts on only two of them. An
 * error is forwarded as a local broadcast carrying the recognizer's error code. Results turn the
 * first transcription into a voice-report upload job for ReportJobIntentService. That job uses the
 * position, heading, speed and timestamp the service holds in static fields. These fields are
 * reset after every result, so a later result sees them only if they are set again.
 */
package app.location.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public final class SpeechRecognitionListener implements RecognitionListener {
    public final TextToSpeechService service;

    public SpeechRecognitionListener(TextToSpeechService textToSpeechService) {
        this.service = textToSpeechService;
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onError(int error) {
        TextToSpeechService textToSpeechService = this.service;
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(textToSpeechService);
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service");
        // The code is passed through unchanged, on the same action CommentTextWatcher uses to
        // request the start of recognition.
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_error", error);
        instance.sendBroadcast(intent);
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
    }

    @Override
    public final void onResults(Bundle bundle) {
        // The list under results_recognition is ordered best match first, and only element 0 is
        // uploaded.
        List<String> stringArrayList = bundle.getStringArrayList("results_recognition");
        if (stringArrayList != null && !stringArrayList.isEmpty()) {
            LatLon latLon = TextToSpeechService.currentLocation;
            // Without a position no job is queued and the transcription is dropped, though the
            // static fields below are still reset.
            if (latLon != null) {
                TextToSpeechService textToSpeechService = this.service;
                int i = ReportJobIntentService.successCode;
                Context applicationContext = textToSpeechService.getApplicationContext();
                Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_transcription");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_position", latLon);
                // Heading and speed extras are each added only when non-null, so the job must
                // handle their absence. Heading is read from recordedLongitude and speed from
                // recordedLatitude.
                Float heading = TextToSpeechService.recordedLongitude;
                if (heading != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_heading", heading.floatValue());
                }
                Float speed = TextToSpeechService.recordedLatitude;
                if (speed != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_speed", speed.floatValue());
                }
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_body", stringArrayList.get(0));
                // The timestamp comes from recordingStartMillis, not the current time, and is 0 if
                // not set since the last reset.
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_timestamp", TextToSpeechService.recordingStartMillis);
                // JobIntentService requires the same job id for every enqueue to one service
                // class; this fixed id serves that.
                JobIntentService.enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
            }
        }
        // Runs whether or not a job was queued, including for empty or missing result lists.
        TextToSpeechService.currentLocation = null;
        TextToSpeechService.recordedLatitude = null;
        TextToSpeechService.recordedLongitude = null;
        TextToSpeechService.recordingStartMillis = 0;
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }
}
