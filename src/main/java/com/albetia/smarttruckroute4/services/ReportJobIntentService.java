/*
 * Runs queued background jobs that send driver reports: the action on each intent picks a branch
 * in onHandleWork, which reads the extras packed by the enqueue helpers, sends the report through
 * the shared RouteRepository instance and announces the outcome with a local broadcast. Voice
 * recordings in the cache directory are parsed from their file names, Base64-encoded, transcribed
 * by a cloud speech-recognition request and sent as "Voice" reports. Parking surveys are posted
 * over HTTP, and after an accepted answer a second request checks the place's comments for one
 * from the owner. onHandleWork runs on JobIntentService's background thread, and
 * submitParkingSurvey refuses to run on the main thread.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import events.EventContext;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.map.AccessToken;
import app.map.AccessTokenFetcher;
import app.map.HttpFetcher;
import app.map.NameValuePair;

import app.location.service.IncidentReportFilter;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.RouteRepository;

import app.map.util.GpsUtils;
import app.map.util.MapConstants;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Job service that sends reports, voice recordings and surveys.
 */
public class ReportJobIntentService extends JobIntentService {
    /**
     * Result code that RouteRepository.sendCustomerReport returns on success; every branch
     * compares against it. It is assigned in the static block rather than inline, so it is not a
     * compile-time constant.
     */
    public static final int successCode;

    /**
     * Action strings that onHandleWork compares with equals to choose a branch; an intent with any
     * other action, or none, does nothing.
     */
    private static final String ACTION_REPORT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.report";
    private static final String ACTION_VOICE_TRANSCRIPTION = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_transcription";
    private static final String ACTION_VOICE_RECORDING = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_recording";
    private static final String ACTION_SURVEY = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.survey_report";
    private static final String ACTION_INCIDENT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.incident_report";
    private static final String ACTION_SURVEY_PARKING_AVAILABILITY = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.survey_parking_availability";

    /**
     * Intent extra keys shared by the enqueue helpers and onHandleWork; a writer and its reader
     * must use the same key, or the reader gets null or its default.
     */
    private static final String EXTRA_PARAM_POSITION = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_position";
    private static final String EXTRA_PARAM_PENDING_REPORT_ID = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_pending_report_id";
    private static final String EXTRA_PARAM_SV_ID = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_sv_id";
    private static final String EXTRA_PARAM_SV_BEARING = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_sv_bearing";
    private static final String EXTRA_PARAM_SUBJECT_POS = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_subject_pos";
    private static final String EXTRA_PARAM_SUBJECT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_subject";
    private static final String EXTRA_PARAM_BODY = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_body";
    private static final String EXTRA_PARAM_TIMESTAMP = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_timestamp";
    private static final String EXTRA_PARAM_CREATED = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_created";
    private static final String EXTRA_PARAM_POIID = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_poiid";
    private static final String EXTRA_PARAM_LOCATION = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_location";
    private static final String EXTRA_PARAM_QUESTION_OPTION_ID = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_question_option_id";
    private static final String EXTRA_PARAM_GEOPLACE = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_geoplace";
    private static final String EXTRA_PARAM_HEADING = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_heading";
    private static final String EXTRA_PARAM_SPEED = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_speed";

    /**
     * Every result broadcast from this service uses this action; the extras attached tell
     * receivers which job type produced it.
     */
    private static final String BROADCAST_EVENT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service";
    private static final String BROADCAST_EXTRA_REPORT_RESULT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_report_result";
    private static final String BROADCAST_EXTRA_REPORT_BUNDLE = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_report_bundle";

    /**
     * Voice branches report their result code under this separate broadcast action instead of
     * BROADCAST_EVENT.
     */
    private static final String TTS_BROADCAST_EVENT = "com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service";
    private static final String TTS_EXTRA_VOICE_REPORT_ERROR = "com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error";

    /**
     * Keys of the Bundle attached to a failed ACTION_REPORT broadcast, so a receiver can rebuild
     * and resend the pending report.
     */
    private static final String BUNDLE_PENDING_REPORT_POSITION = "position";
    private static final String BUNDLE_PENDING_REPORT_ID = "pendingReportId";
    private static final String BUNDLE_PENDING_REPORT_SV_ID = "svId";
    private static final String BUNDLE_PENDING_REPORT_SV_BEARING = "svBearing";
    private static final String BUNDLE_PENDING_REPORT_TIMESTAMP = "timestamp";
    private static final String BUNDLE_PENDING_REPORT_SUBJECT_POS = "subjectPos";
    private static final String BUNDLE_PENDING_REPORT_SUBJECT = "subject";
    private static final String BUNDLE_PENDING_REPORT_BODY = "body";

    /**
     * Extras of survey broadcasts; the do-not-request-review flag is only ever put with the value
     * true, so receivers see it as absent or true.
     */
    static private final String BROADCAST_EXTRA_SURVEY_REPORT_POIID = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_report_poiid";
    static private final String BROADCAST_EXTRA_SURVEY_REPORT_DO_NOT_REQUEST_REVIEW = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_do_not_request_review";
    static public final String BROADCAST_EXTRA_SURVEY_REPORT_RESULT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_report_result";
    static public final String BROADCAST_EXTRA_SURVEY_PARKING_AVAILABILITY_RESULT = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_parking_availability_result";
    static public final String BROADCAST_EXTRA_SURVEY_GEOPLACE = "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_geoplace";

    /**
     * Maximum age of a device fix for it to count as the sender's own position: two minutes,
     * 120,000,000,000 ns, compared against elapsed-realtime clocks.
     */
    public static final long maxLocationAgeNanos = TimeUnit.MINUTES.toNanos(2);

    static {
        successCode = 0;
    }

    public ReportJobIntentService() {
        super();
    }

    /**
     * Queues an incident report for this service.
     */
    public static void enqueueIncidentReport(
            @NonNull MainActivity activity,
            @NonNull LatLon position,
            @Nullable Float heading,
            @Nullable Float speed,
            @NonNull String body,
            final long timestamp
    ) {
        // The application context is used so the queued work holds no reference to the activity.
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, ReportJobIntentService.class);
        intent.setAction(ACTION_INCIDENT);
        {
            // Heading and speed are added only when known; the handler uses hasExtra to turn a
            // missing key back into null, so the -1 default it passes is never returned.
            intent.putExtra(EXTRA_PARAM_POSITION, position);
            if (heading != null) {
                intent.putExtra(EXTRA_PARAM_HEADING, heading.floatValue());
            }
            if (speed != null) {
                intent.putExtra(EXTRA_PARAM_SPEED, speed.floatValue());
            }
            intent.putExtra(EXTRA_PARAM_BODY, body);
            // The subject is fixed here; the ACTION_INCIDENT branch sends whatever subject the
            // extra holds.
            intent.putExtra(EXTRA_PARAM_SUBJECT, "#instant#");
            intent.putExtra(EXTRA_PARAM_TIMESTAMP, timestamp);

        }

        // Both enqueue helpers pass this same job id, as JobIntentService expects one id per
        // service class.
        enqueueWork(context, ReportJobIntentService.class, 2147471647, intent);
    }

    /**
     * Queues a survey report for this service.
     */
    public static void enqueueSurveyReport(
            @NonNull Context context
            , @NonNull LatLon position
            , @NonNull String subject
            , @NonNull String body
            , final long timestamp
            , @Nullable String poiId
    ) {
        // Uses the application context so a caller such as an activity is not kept alive by the
        // queued work.
        Context context_ = context.getApplicationContext();
        Intent intent = new Intent(context_, ReportJobIntentService.class);
        intent.setAction(ACTION_SURVEY);
        {
            intent.putExtra(EXTRA_PARAM_POSITION, position);
            intent.putExtra(EXTRA_PARAM_SUBJECT, subject);
            intent.putExtra(EXTRA_PARAM_BODY, body);
            intent.putExtra(EXTRA_PARAM_TIMESTAMP, timestamp);
            // A null or empty poiId is left out, which makes the survey branch skip its result
            // broadcast.
            if (!TextUtils.isEmpty(poiId)) {
                intent.putExtra(EXTRA_PARAM_POIID, poiId);
            }
        }

        enqueueWork(context_, ReportJobIntentService.class, 2147471647, intent);
    }

    /**
     * Dispatches on the intent action. Each branch rebuilds its inputs from the extras and calls
     * sendCustomerReport or a helper. The branches differ in where the sender's own position comes
     * from and in which broadcast, if any, carries the result.
     */
    @Override
    public final void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (ACTION_REPORT.equals(action)) {
            LatLon position = (LatLon) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_POSITION, LatLon.class);
            // -1 marks a missing pending-report id; it is passed through unchanged into the
            // failure bundle.
            long pendingReportId = intent.getLongExtra(EXTRA_PARAM_PENDING_REPORT_ID, -1);
            String svId = intent.getStringExtra(EXTRA_PARAM_SV_ID);
            // The bearing stays null when absent instead of taking the -1 placeholder, which is
            // only a required argument of getFloatExtra.
            Float svBearing = intent.hasExtra(EXTRA_PARAM_SV_BEARING)
                    ? intent.getFloatExtra(EXTRA_PARAM_SV_BEARING, -1)
                    : null;
            int subjectPos = intent.getIntExtra(EXTRA_PARAM_SUBJECT_POS, -1);
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            long createdTime = intent.getLongExtra(EXTRA_PARAM_CREATED, 0);
            Location location = (Location) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_LOCATION, Location.class);

            // Without a report position the job ends silently; no broadcast is sent.
            if (position == null) {
                return;
            }

            LatLon ownPosition;
            Float speed;
            Float bearing;
            {
                // A fix is used only if it is younger than maxLocationAgeNanos. For example, a fix
                // taken 90 s ago gives own position, speed and bearing, while one taken 3 min ago
                // leaves all three null.
                if ((location != null) && (((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) < maxLocationAgeNanos))) {
                    ownPosition = new LatLon(location.getLatitude(), location.getLongitude());

                    if (location.hasSpeed()) {
                        speed = location.getSpeed();
                    } else {
                        speed = null;
                    }

                    if (location.hasBearing()) {
                        bearing = location.getBearing();
                    } else {
                        bearing = null;
                    }
                } else {
                    ownPosition = null;
                    speed = bearing = null;
                }
            }

            RouteRepository repository = RouteRepository.getInstance2();
            // The created time is sent separately from the report timestamp here, unlike the other
            // branches, which send the timestamp twice.
            int result = repository.sendCustomerReport(position, svBearing, subject, body, timestamp, createdTime, ownPosition, speed, bearing);
            // On failure, every field needed to retry is copied into a Bundle; svId and svBearing
            // are put only when present, so receivers must check for them.
            if (result != successCode) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(BUNDLE_PENDING_REPORT_POSITION, position);
                bundle.putLong(BUNDLE_PENDING_REPORT_ID, pendingReportId);
                if (svId != null) {
                    bundle.putString(BUNDLE_PENDING_REPORT_SV_ID, svId);
                }
                if (svBearing != null) {
                    bundle.putFloat(BUNDLE_PENDING_REPORT_SV_BEARING, svBearing);
                }
                bundle.putLong(BUNDLE_PENDING_REPORT_TIMESTAMP, timestamp);
                bundle.putInt(BUNDLE_PENDING_REPORT_SUBJECT_POS, subjectPos);
                bundle.putString(BUNDLE_PENDING_REPORT_SUBJECT, subject);
                bundle.putString(BUNDLE_PENDING_REPORT_BODY, body);

                // The failure broadcast carries both the result code and the retry bundle.
                Intent intent_ = new Intent(BROADCAST_EVENT)
                        .putExtra(BROADCAST_EXTRA_REPORT_RESULT, result)
                        .putExtra(BROADCAST_EXTRA_REPORT_BUNDLE, bundle);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
            } else {
                // On success only the result code is broadcast, so receivers can tell success from
                // failure by whether the bundle is present.
                Intent intent_ = new Intent(BROADCAST_EVENT)
                        .putExtra(BROADCAST_EXTRA_REPORT_RESULT, result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
            }
        } else if (ACTION_VOICE_TRANSCRIPTION.equals(action)) {
            LatLon position = (LatLon) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_POSITION, LatLon.class);
            Float heading = intent.hasExtra(EXTRA_PARAM_HEADING)
                    ? intent.getFloatExtra(EXTRA_PARAM_HEADING, -1)
                    : null;
            Float speed = intent.hasExtra(EXTRA_PARAM_SPEED)
                    ? intent.getFloatExtra(EXTRA_PARAM_SPEED, -1)
                    : null;
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);

            RouteRepository repository = RouteRepository.getInstance2();
            // The report position also serves as the sender's own position, with the caller's
            // speed and heading; the timestamp fills both the report and created times.
            int result = repository.sendCustomerReport(position, null, "Voice",
                    body,
                    timestamp,
                    timestamp,
                    position,
                    speed,
                    heading);
            if (result != successCode) {
                // A failed voice report is handed to TripStatsJobIntentService for storage, with
                // subject fields left null.
                TripStatsJobIntentService.enqueueInsertFailedReport(this, position, null, null, null, timestamp, 0, body);
            }

            {
                // The TTS broadcast is sent whatever the result, carrying 0 on success or the
                // failure code.
                Intent intent_ = new Intent(TTS_BROADCAST_EVENT)
                        .putExtra(TTS_EXTRA_VOICE_REPORT_ERROR, result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
            }
        } else if (ACTION_SURVEY.equals(action)) {
            LatLon position = (LatLon) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_POSITION, LatLon.class);
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            String poiId = intent.getStringExtra(EXTRA_PARAM_POIID);

            LatLon ownPosition;
            {
                // The last known location is used without the two-minute age check that
                // ACTION_REPORT applies.
                Location location = Application.getLastLocation();
                if (location != null) {
                    ownPosition = new LatLon(location.getLatitude(), location.getLongitude());
                } else {
                    ownPosition = null;
                }
            }

            RouteRepository repository = RouteRepository.getInstance2();
            // Survey reports carry no sender speed or bearing.
            int result = repository.sendCustomerReport(position, null, subject, body, timestamp, timestamp, ownPosition, null, null);
            // The result is broadcast only for surveys tied to a point of interest, together with
            // its id so receivers can match it.
            if (!TextUtils.isEmpty(poiId)) {
                Intent intent_ = new Intent(BROADCAST_EVENT)
                        .putExtra(BROADCAST_EXTRA_SURVEY_REPORT_RESULT, result)
                        .putExtra(BROADCAST_EXTRA_SURVEY_REPORT_POIID, poiId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
            }
        } else if (ACTION_INCIDENT.equals(action)) {
            final LatLon position = (LatLon) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_POSITION, LatLon.class);
            Float heading = intent.hasExtra(EXTRA_PARAM_HEADING)
                    ? intent.getFloatExtra(EXTRA_PARAM_HEADING, -1)
                    : null;
            Float speed = intent.hasExtra(EXTRA_PARAM_SPEED)
                    ? intent.getFloatExtra(EXTRA_PARAM_SPEED, -1)
                    : null;
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);

            RouteRepository repository = RouteRepository.getInstance2();
            // Incident reports use the queued position as the sender's own position; this branch
            // sends no broadcast.
            int result = repository.sendCustomerReport(position, null, subject, body, timestamp, timestamp, position, speed, heading);
        } else if (ACTION_SURVEY_PARKING_AVAILABILITY.equals(action)) {
            final String questionOptionId = intent.getStringExtra(EXTRA_PARAM_QUESTION_OPTION_ID);
            final GeoPlace geoPlace = (GeoPlace) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_GEOPLACE, GeoPlace.class);
            // Both extras are required; if either is missing, nothing is submitted and no
            // broadcast is sent.
            if ((geoPlace != null) && (questionOptionId != null)) {
                submitParkingSurvey(geoPlace, questionOptionId);
            }
        } else if (ACTION_VOICE_RECORDING.equals(action)) {
            upload_voice_recording(intent);
        }
    }

    /**
     * Walks every cached recording accepted by IncidentReportFilter, not just the requested one.
     * For each file it parses time, position, speed and heading from the name, transcribes the
     * audio, sends the text as a "Voice" report and deletes the file when that succeeds. The
     * requested file, named by EXTRA_PARAM_BODY, decides the single TTS broadcast at the end.
     */
    private void upload_voice_recording(@NonNull Intent intent) {
        final String imagePath = intent.getStringExtra(EXTRA_PARAM_BODY);
        // Stays null unless the requested file is found; null means no broadcast at the end.
        Integer errorValue = null;

        final File cacheDir = this.getCacheDir();
        // listFiles returns null if the directory cannot be read, in which case nothing is
        // processed.
        final File[] cacheRecordings = cacheDir.listFiles(new IncidentReportFilter());
        if (cacheRecordings != null) {
            for (final File recording : cacheRecordings) {
                final String currentImagePath = recording.getName();
                // Matches the file named in the intent; only that file's outcome is reported.
                boolean isImage = currentImagePath.equals(imagePath);
                if (isImage) {
                    // Starting code for the requested file; it stays 1 when that file is skipped
                    // because it is too old, no token is available, the request fails or a parse
                    // error occurs.
                    errorValue = 1;
                }

                // Drops the first 15 characters and the ".awb" extension, leaving the
                // underscore-separated fields.
                final String fileNameWithoutExt = recording.getName().subSequence(15, currentImagePath.lastIndexOf(".awb")).toString();

                // Expected fields, in order: timestamp ms, latitude, longitude, speed, heading.
                // For example, "1000_1.5_2.5_null_90" gives timestamp 1000, position (1.5, 2.5),
                // speed null and heading 90.0.
                String[] fileNameSegments = fileNameWithoutExt.split("_");
                // At least five fields are needed; shorter names skip the try block and reach the
                // delete after it.
                if (fileNameSegments.length > 4) {
                    LatLon photoPos;
                    long imageTimestamp = 0, photoDate = 0;
                    Float heading = null;
                    Float speed = null;

                    FileInputStream fileInputStream = null;
                    ByteArrayOutputStream bloStream = null;
                    Base64OutputStream base64Stream = null;
                    try {
                        imageTimestamp = Long.parseLong(fileNameSegments[0]);
                        photoDate = imageTimestamp;
                        // Recordings older than MapConstants.FIVE_DAYS_MS are deleted unsent.
                        if ((photoDate + MapConstants.FIVE_DAYS_MS) < System.currentTimeMillis()) {
                            //noinspection ResultOfMethodCallIgnored
                            recording.delete();
                            continue;
                        }
                        double photoLat = Double.parseDouble(fileNameSegments[1]);
                        double photoLon = Double.parseDouble(fileNameSegments[2]);
                        photoPos = new LatLon(photoLat, photoLon);

                        // The literal "null" in a field means the value was unknown; any other
                        // non-numeric text throws NumberFormatException and the file is deleted by
                        // the catch.
                        heading = "null".equals(fileNameSegments[4]) ? null : Float.parseFloat(fileNameSegments[4]);
                        speed = "null".equals(fileNameSegments[3]) ? null : Float.parseFloat(fileNameSegments[3]);

                        final AccessToken accessToken = AccessTokenFetcher.fetchAccessToken(this, AccessTokenFetcher.cloudScopes);
                        // Without a token the file is kept, so a later run can try it again.
                        if (accessToken == null) {
                            continue;
                        }

                        fileInputStream = new FileInputStream(recording);
                        bloStream = new ByteArrayOutputStream();
                        // NO_WRAP keeps the Base64 text on one line, without line breaks, for the
                        // JSON "content" field.
                        base64Stream = new Base64OutputStream(bloStream, Base64.NO_WRAP);
                        byte[] buf = new byte[16384];
                        for (; ; ) {
                            int read = fileInputStream.read(buf);
                            if (read <= 0) break;
                            base64Stream.write(buf, 0, read);
                        }
                        // Closing the Base64 stream flushes its last encoded bytes into bloStream;
                        // reading the buffer before this could lose the tail of the data.
                        base64Stream.close();
                        JSONObject jsonOut = new JSONObject();
                        // From API 33 the buffer is decoded with the Charset overload; older levels use
                        // the charset-name overload of ByteArrayOutputStream.toString. Base64
                        // output is ASCII, so both give the same text.
                        if (Build.VERSION.SDK_INT >= 33) {
                            jsonOut.put("content", bloStream.toString(StandardCharsets.UTF_8));
                        } else {
                            jsonOut.put("content", bloStream.toString(StandardCharsets.UTF_8.name()));
                        }
                        bloStream.close();
                        fileInputStream.close();

                        // Tells the recognizer the audio is AMR-WB at 16000 Hz in US English; the
                        // values must match how the recordings were encoded.
                        JSONObject configIn = new JSONObject();
                        configIn.put("languageCode", "en-US");
                        configIn.put("encoding", "AMR_WB");
                        configIn.put("sampleRateHertz", 16000);

                        JSONObject requestIn = new JSONObject();
                        requestIn.put("config", configIn);
                        requestIn.put("audio", jsonOut);

                        final HttpFetcher httpFetcher = new HttpFetcher();
                        // The OAuth token is sent as a bearer header; the body is the JSON request
                        // built above.
                        httpFetcher.headers.entries.add(new NameValuePair("Authorization", "Bearer " + accessToken.tokenValue));
                        httpFetcher.headers.entries.add(new NameValuePair("Content-Type", "application/json"));
                        httpFetcher.addUrl("https://speech.googleapis.com/v1/speech:recognize");
                        httpFetcher.usePost = true;
                        httpFetcher.postBody = requestIn.toString();
                        // A 60 s read timeout leaves room for recognizing a whole recording, while
                        // a 5 s connect timeout lets unreachable runs fail fast.
                        httpFetcher.connectTimeout = 5_000;
                        httpFetcher.readTimeout = 60_000;
                        httpFetcher.doInput = true;
                        httpFetcher.validator = new EventContext(19);

                        // A failed request keeps the file for a later run.
                        if (!httpFetcher.execute()) {
                            continue;
                        }
                        final String json = httpFetcher.getText();

                        JSONObject jsonIn = new JSONObject(json);
                        // A response without "results" is treated as a recording with no speech
                        // and deleted below.
                        JSONArray jsonResults = jsonIn.optJSONArray("results");
                        if (jsonResults != null) {
                            StringBuilder builder = new StringBuilder();
                            // Takes only the first alternative of each result and joins non-empty
                            // transcripts with ".  ". For example, "road closed" and "left lane"
                            // become "road closed.  left lane".
                            for (int i = 0; i < jsonResults.length(); i++) {
                                JSONObject result1 = jsonResults.optJSONObject(i);
                                if (result1 != null) {
                                    JSONArray alternatives = result1.optJSONArray("alternatives");
                                    if (alternatives != null) {
                                        JSONObject result2 = alternatives.optJSONObject(0);
                                        if (result2 != null) {
                                            String transcript = result2.optString("transcript");
                                            if (!TextUtils.isEmpty(transcript)) {
                                                if (builder.length() > 0) {
                                                    builder.append(".  ");
                                                }
                                                builder.append(transcript);
                                            }
                                        }
                                    }
                                }
                            }
                            // Only non-empty text is sent; the recording's own timestamp fills
                            // both the report and created times.
                            if (builder.length() > 0) {
                                final String body = builder.toString();

                                RouteRepository repository = RouteRepository.getInstance2();
                                int result = repository.sendCustomerReport(photoPos, null, "Voice",
                                        body, photoDate, photoDate,
                                        photoPos,
                                        speed,
                                        heading);
                                // For the requested file, the send result replaces the starting
                                // code 1, so 0 reports success.
                                if (isImage) {
                                    errorValue = result;
                                }
                                // The file is deleted only after a successful send; on failure it
                                // stays for the next run.
                                if (result == 0) {
                                    //noinspection ResultOfMethodCallIgnored
                                    recording.delete();
                                }
                                continue;
                            }
                        }
                        //
                        // This voice recorder file did not contain any text. Delete it.
                        //
                        //noinspection ResultOfMethodCallIgnored
                        recording.delete();
                        // Code 9 tells the receiver that the requested recording held no
                        // recognizable speech.
                        if (isImage) {
                            errorValue = 9;
                        }
                        continue;
                    } catch (IOException | NumberFormatException | JSONException ignored) {
                        //noinspection ResultOfMethodCallIgnored
                        recording.delete();
                        // Unreadable files, bad name fields and malformed JSON all lead to
                        // deletion so they are not retried forever.
                        continue;
                    } finally {
                        // Releases the streams when an exception skipped the closes inside the
                        // try; close errors are ignored.
                        if (base64Stream != null) {
                            try {
                                base64Stream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (bloStream != null) {
                            try {
                                bloStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                //
                // File name lacks the expected fields
                //
                //noinspection ResultOfMethodCallIgnored
                recording.delete();
            }
        }
        // Exactly one broadcast, and only when the requested file was among the cached recordings.
        if (errorValue != null) {
            Intent broadcastIntent = new Intent(TTS_BROADCAST_EVENT)
                    .putExtra(TTS_EXTRA_VOICE_REPORT_ERROR, errorValue.intValue());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Posts the chosen answer for a place and broadcasts a result code together with the GeoPlace.
     * Codes: -1 when the place has no poiId, 0 for status "200", -5 for "402", -2 for any other
     * status, and 2 when the request fails or the reply is not JSON. On 0 or -5 it also checks the
     * place's comments for one from the owner.
     */
    public final void submitParkingSurvey(@NonNull GeoPlace geoPlace, @NonNull String questionOptionId) {
        int resultCode;

        final String poiId = geoPlace.poiId;
        // An empty poiId skips all network work but still broadcasts -1.
        if (TextUtils.isEmpty(poiId)) {
            resultCode = -1;
        } else {
            RouteRepository repository = RouteRepository.getInstance2();
            // Blocking HTTP on the main thread is refused with an exception; the check applies
            // only once there is a poiId to submit.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // Several URLs are registered with the fetcher; the request is a POST of form
            // parameters.
            final HttpFetcher surveyFetcher = new HttpFetcher();
            surveyFetcher.addUrl("https://primary.example/scripts/str-survey.php");
            surveyFetcher.addUrl("https://mirror-a.example/scripts/str-survey.php");
            surveyFetcher.usePost = true;
            // A 500 ms connect timeout keeps an unreachable host from stalling the job.
            surveyFetcher.connectTimeout = 500;
            surveyFetcher.readTimeout = 6_000;
            surveyFetcher.doInput = true;
            surveyFetcher.addParam("Action", "SubmitSurveyData");
            surveyFetcher.addParam("page", "ParkingSpaceSurvey");
            // The hashed serial identifies the device to the survey endpoint.
            surveyFetcher.addParam("serial", repository.getHashedSerial("ttt"));
            surveyFetcher.addParam("poi_id", poiId);
            surveyFetcher.addParam("question_option_id", questionOptionId);
            // The unused answer fields are sent as empty strings, since the answer is given only
            // by question_option_id.
            surveyFetcher.addParam("answer_numeric", "");
            surveyFetcher.addParam("answer_text", "");
            surveyFetcher.addParam("answer_yn", "");
            surveyFetcher.addParam("unit_of_measure_id", "");
            if (surveyFetcher.execute()) {
                String surveyJson = surveyFetcher.getText();
                GpsUtils.logDebug(surveyJson);
                try {
                    String status = new JSONObject(surveyJson).getString("status");
                    // The status is read as a string; a missing "status" key throws JSONException
                    // and yields code 2.
                    if ("200".equals(status)) {
                        resultCode = 0;
                    } else if ("402".equals(status)) {
                        resultCode = -5;
                    } else {
                        resultCode = -2;
                    }
                } catch (JSONException e) {
                    // Code 2 covers both an unparseable reply and a failed request.
                    resultCode = 2;
                }
            } else {
                resultCode = 2;
            }
        }

        // The broadcast is built now so the owner check below can add its flag before it is sent.
        Intent intent = new Intent(BROADCAST_EVENT)
                .putExtra(BROADCAST_EXTRA_SURVEY_PARKING_AVAILABILITY_RESULT, resultCode)
                .putExtra(BROADCAST_EXTRA_SURVEY_GEOPLACE, geoPlace);

        // The comment lookup runs only after an accepted answer: result 0, or -5 for status "402".
        if ((resultCode == successCode) || (resultCode == -5)) {
            //
            // If the owner has already commented on this place, ask not to request a review.
            //
            final HttpFetcher httpFetcher = new HttpFetcher();
            // A GET request for the place's comments only, with several URLs registered with the
            // fetcher.
            httpFetcher.addUrl("https://primary.example/places/index.php");
            httpFetcher.addUrl("https://mirror-a.example/places/index.php");
            httpFetcher.addUrl("https://mirror-b.example/places/index.php");
            httpFetcher.usePost = false;
            httpFetcher.addParam("id", poiId);
            httpFetcher.addParam("commentsOnly", "1");
            httpFetcher.addParam("serial", RouteRepository.getInstance2().getHashedSerial("ttt"));
            httpFetcher.connectTimeout = 500;
            httpFetcher.readTimeout = 6_000;
            httpFetcher.doInput = true;

            if (httpFetcher.execute()) {
                try {
                    JSONObject jsonIn = new JSONObject(httpFetcher.getText());
                    // Any status other than 200, or a missing "details" or "comments" key, leaves
                    // the flag unset; JSON errors are ignored.
                    final int resultValue = jsonIn.getInt("status");
                    if (resultValue == 200) {
                        jsonIn = jsonIn.getJSONObject("details");
                        JSONArray jsonComments = jsonIn.getJSONArray("comments");
                        final int commentsCount = jsonComments.length();
                        if (commentsCount > 0) {
                            for (int i = 0; i < commentsCount; i++) {
                                jsonIn = jsonComments.getJSONObject(i);
                                // One owner comment (owner == 1) is enough to set the flag; the
                                // loop stops at the first match.
                                if (jsonIn.optInt("owner") == 1) {
                                    intent.putExtra(BROADCAST_EXTRA_SURVEY_REPORT_DO_NOT_REQUEST_REVIEW, true);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // The result is broadcast on every path, including -1 and the network failures.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
