package app.ui2

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import app.activity.PermissionRequester
import app.content.ContextPermissions
import app.map.util.MapUtils
import app.settings.ActionRunnable
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.R
import com.albetia.smarttruckroute4.services.TextToSpeechService
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService
import java.util.ArrayList
import java.util.Locale

class AccountIntentReceiver(activity: MainActivity) : BroadcastReceiver() {
    val activity: MainActivity = activity
    var pendingRetries = 0

    override fun onReceive(context: Context?, intent: Intent) {
        handleVoiceIntent(intent)
        drawTripRoutes(intent)
    }

    fun handleVoiceIntent(intent: Intent) {
        when {
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_start") -> {
                // Recording starts only when no recorder is active and a location is known.
                // Otherwise the block yields null, and null plays no tone and speaks nothing.
                val startIncidentVoiceInput = TextToSpeechService.mediaRecorder == null && TextToSpeechService.currentLocation != null
                                if (startIncidentVoiceInput) {
                                    // Removes any leftover file from an earlier recording before a
                                    // new path is chosen.
                                    TextToSpeechService.deleteRecording()
                                    TextToSpeechService.mediaRecorder = MediaRecorder()
                                    TextToSpeechService.mediaRecorder?.apply {
                                        setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                        setOutputFormat(MediaRecorder.OutputFormat.AMR_WB)
                                        // The file name holds the start time, the current position
                                        // to six decimals, and the recorded position to two
                                        // decimals, or "null" for each part that is missing. For
                                        // example, a start of 1000 at 45.5, -73.25 with no
                                        // recorded position gives
                                        // "incidentReport_1000_45.500000_-73.250000_null_null.awb".
                                        TextToSpeechService.recordingPath = String.format(
                                            Locale.US,
                                            "incidentReport_%d_%.6f_%.6f_%s_%s.awb",
                                            TextToSpeechService.recordingStartMillis,
                                            TextToSpeechService.currentLocation!!.latitude,
                                            TextToSpeechService.currentLocation!!.longitude,
                                            if (TextToSpeechService.recordedLatitude != null) String.format(
                                                Locale.US,
                                                "%.2f",
                                                TextToSpeechService.recordedLatitude
                                            ) else "null",
                                            if (TextToSpeechService.recordedLongitude != null) String.format(Locale.US, "%.2f", TextToSpeechService.recordedLongitude) else "null"
                                        )
                                        // The output file, channels, encoder and rate must all be
                                        // set after the output format and before prepare().
                                        setOutputFile("${activity.cacheDir.absolutePath}/${TextToSpeechService.recordingPath}")
                                        setAudioChannels(1)
                                        setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                                        // AMR_WB encodes at 16 kHz, so this rate matches the
                                        // encoder.
                                        setAudioSamplingRate(16000)
                                    }
                                    // If prepare or start fails, the recorder is released and
                                    // cleared so the next start request can try again. The partial
                                    // file is deleted, and the false result makes the error
                                    // message be spoken.
                                    try {
                                        TextToSpeechService.mediaRecorder?.prepare()
                                        TextToSpeechService.mediaRecorder?.start()
                                        true
                                    } catch (e: Exception) {
                                        TextToSpeechService.mediaRecorder?.release()
                                        TextToSpeechService.mediaRecorder = null
                                        TextToSpeechService.deleteRecording()
                                        false
                                    }
                                } else {
                                    null

                                }.also { recordingOutcome ->
                                    when (recordingOutcome) {
                                        true -> {
                                            val savedZoom = MapUtils.savedZoom
                                            try {
                                                // The start tone is best-effort. If a ToneGenerator
                                                // cannot be created, the RuntimeException is ignored
                                                // and the countdown still starts.
                                                with(ToneGenerator(AudioManager.STREAM_ALARM, 100)) {
                                                    startTone(ToneGenerator.TONE_DTMF_0, 500)
                                                    // The runnable is posted 550 ms after a 500 ms tone,
                                                    // so the tone has finished when the runnable runs.
                                                    Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(this, 9), 550)
                                                }
                                            } catch (e: RuntimeException) {
                                            }
                                            NavCountdownTimer(this@AccountIntentReceiver).start()
                                        }

                                        false -> TextToSpeechService.speakText(activity, 1, "There is a system error with the voice recorder. Please try again later.")
                                        else -> Unit
                                    }
                                }
            }

            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error") -> {
                // The default of -1 covers the key being present with a value that is not an int,
                // and nothing is spoken in that case.
                when (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error", -1)) {
                    -1 -> Unit

                    0 -> {
                        TextToSpeechService.speakText(activity, 1, activity.getString(R.string.voice_report_completed))
                    }

                    9 -> {
                        TextToSpeechService.speakText(activity, 1, "Your voice was unable to be processed, please try again.")
                    }

                    else -> {
                        TextToSpeechService.speakText(
                            activity,
                            1,
                            activity.getString(R.string.voice_report_failure)
                        )
                    }
                }
            }

            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_error") -> {
                // Only error code 9 leads to the permission check. The microphone permission is
                // requested only if it has not already been granted.
                if (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_error", 0) == 9) {
                    val isRecordAudioGranted = ContextPermissions.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    if (!isRecordAudioGranted) {
                        PermissionRequester.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 262)
                    }
                }
            }
        }
    }

    fun drawTripRoutes(intent: Intent) {
        when {
            // Nothing is removed or drawn while the map is not ready.
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_telemetry_count") -> if (activity.googleMap != null) {
                // Every earlier trail polyline is removed before redrawing. When the count is
                // zero, this step alone clears the trail from the map.
                for (viaMarker in activity.pendingViaMarkers) {
                    (viaMarker as Polyline).remove()
                }

                if (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_telemetry_count", 0) > 0) {
                    val patternExtruded: MutableList<PatternItem> = ArrayList(2)
                    patternExtruded.add(Dash(20F))
                    patternExtruded.add(Gap(10F))

                    var polylines = listOf<List<com.google.android.gms.maps.model.LatLng>>()
                    try {
                        val tempList = mutableListOf<List<com.google.android.gms.maps.model.LatLng>>()
                        // Copies the shared batches under the service's lock so the map is drawn
                        // from a snapshot rather than a list the service may still be changing.
                        synchronized(TripStatsJobIntentService.telemetryLock) {
                            for (telemetryBatch in TripStatsJobIntentService.telemetryBatches) {
                                tempList.add(telemetryBatch.map { it!! })
                            }
                        }
                        polylines = tempList.toList()
                    } finally {
                        // Runs even if a null point makes the copy throw, so the batches are
                        // always cleared and a bad batch is not drawn again on the next broadcast.
                        TripStatsJobIntentService.clearTelemetryBatches()
                    }

                    for (telemetryBatch in polylines) {
                        // A polyline needs at least two points, so single-point batches are
                        // skipped rather than drawn.
                        if (telemetryBatch.size > 1) {
                            val chain = PolylineOptions()
                                .color(0xCC7F7F7F.toInt())
                                .width(8F)
                                .geodesic(true)
                                .pattern(patternExtruded)
                                .zIndex(0.1F)
                                .addAll(telemetryBatch)
                            activity.pendingViaMarkers.add(activity.googleMap!!.addPolyline(chain))
                        }
                    }
                }
            }

            else -> Unit
        }
    }
}
