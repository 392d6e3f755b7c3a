/*
 * Runs a started Android service that owns one shared TextToSpeech engine and speech recognizer,
 * and provides static helpers that turn navigation text into speakable words and broadcast it.
 * Callers use speakText or sendSilence. These rewrite text with the regex patterns and with the
 * abbreviation, state-name and road-name maps loaded from string-array resources, then send a
 * local broadcast on TTS_INTENT, which reaches ttsReceiver once onInit has registered it.
 * onStartCommand creates the engine, and its asynchronous onInit callback applies the saved voice,
 * rate and pitch, then reports success or failure through the caller's Messenger. The maps are
 * static and are read or rebuilt only while holding lock.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.broadcast.ServiceResultReceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;

import app.map.util.GpsUtils;
import app.location.service.SpeechRecognitionListener;
import app.location.service.CommentTextWatcher;
import app.settings.SettingsPrefs;
import app.settings.TtsSettingsFragment;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service is started only, never bound; clients pass a Messenger in the start intent and receive
 * the engine-initialisation result on it.
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Action of the local broadcasts that speakText and sendSilence send, and the only action
     * ttsReceiver is registered for.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT = "com.albetia.smarttruckroute4.au.services.tts";
    /**
     * Integer extra that selects the request kind: speakText sends 0 (speak) and sendSilence sends
     * 1 (silence).
     */
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT_EVENT = "com.albetia.smarttruckroute4.au.services.tts.extra_event";
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT_SPEAK_TEXT = "com.albetia.smarttruckroute4.au.services.tts.extra_speak_text";
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT_SPEAK_QMODE = "com.albetia.smarttruckroute4.au.services.tts.extra_speak_qmode";
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT_SILENCE_DURATION = "com.albetia.smarttruckroute4.au.services.tts.extra_silence_duration";
    @SuppressWarnings("WeakerAccess")
    public static final String TTS_INTENT_SILENCE_QMODE = "com.albetia.smarttruckroute4.au.services.tts.extra_silence_qmode";

    /**
     * Splits a token into its leading word characters and trailing non-word characters, e.g.
     * "main," gives "main" and ",". A token with punctuation inside, such as "i-95", does not
     * match and is kept whole.
     */
    public static final Pattern wordPattern = Pattern.compile("^(\\w*)(\\W*)$",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern highwayPattern = Pattern.compile("^(\\D{2}|\\D{3}|I|M)-(\\D*?\\d+\\D*?\\d*)(?:-(ALT|BL|BR|BYP|CONN|LOOP|SCENIC|TOLL|TPKE|TRUCK))?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches MO routes whose name has no digits, e.g. "mo-hh" gives "mo" and "hh"; digit routes
     * never reach it because highwayPattern is tried first and matches them.
     */
    public static final Pattern moRoutePattern = Pattern.compile("^(MO)-(\\D+?)(?:-(ALT|BL|BR|BYP|CONN|LOOP|SCENIC|TOLL|TPKE|TRUCK))?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Splits a route number: exactly three digits give groups 1 and 2 (first digit, last two), any
     * other digit run gives group 3, and one trailing non-digit, non-space character is group 4.
     * "287" gives "2","87"; "1234" gives group 3 "1234"; "10a" gives "10" plus "a".
     */
    public static final Pattern routeNumberPattern = Pattern.compile("^(?:(\\d)(\\d{2})|(\\d+))([^\\d\\s])?$");
    /**
     * Matches a whole string ending in "E Ave" or "E Avenue", optionally followed by a compass
     * point; group 1 is the "E Ave" part that speakText rewrites.
     */
    public static final Pattern eAvenuePattern = Pattern.compile("^(?:.*\\s+)?(E\\s+(?:AVE|AVENUE))(?:\\s+(?:N|NE|E|SE|S|SW|W|NW))?$",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern drMartinPattern = Pattern.compile("^.*(DR)\\s+MARTIN.*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches text containing "exit", digits and one non-digit, non-space character directly after
     * them; group 1 is that character, e.g. the "b" in "exit 12b".
     */
    public static final Pattern exitPattern = Pattern.compile("^(?:.*\\s+)?exit\\s+\\d+([^\\d\\s])[,.]*(?:\\s+.*)?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole token of "cr-" followed by one to three non-digit characters, e.g. "cr-ab";
     * group 1 holds those characters.
     */
    public static final Pattern crPattern = Pattern.compile("^CR-([^\\d\\s]{1,3})$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the whole "County Rd"/"County Road" phrase plus one to three following non-digit
     * characters, and group 2 is just those characters, e.g. "County Rd AB" gives "AB".
     */
    public static final Pattern countyRoadPattern = Pattern.compile("^(?:.*\\s+)?(County\\s+(?:Rd|Road)\\s+([^\\d\\s]{1,3}))(?:\\s+.*)*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Guards the three static maps; loadAbbreviations, lookupExpansion, speakText and the
     * lifecycle methods all take it, so a reader never sees a map that is only partly filled.
     */
    public static final Object lock = new Object();

    /**
     * Audio stream used for speech; onCreate sets it to STREAM_MUSIC and a start intent may
     * override it, and speechParams is kept in step with it.
     */
    public static int streamType;
    public static Bundle speechParams;

    /**
     * Raw HashMaps keyed by the first part of each "key|value" resource entry; values are cast
     * back to String where read.
     */
    public static HashMap abbreviations;
    public static HashMap stateNames;
    public static HashMap roadNames;

    /**
     * Static so the static helpers can reach the engine; set in onStartCommand and shut down and
     * cleared in onDestroy.
     */
    public static TextToSpeech textToSpeech;
    public static SpeechRecognizer speechRecognizer;
    public static String currentEngineName;
    public static LatLon currentLocation;
    /**
     * Recording state is cleared together by stopRecording; currentLocation decides whether a
     * finished recording is uploaded.
     */
    public static Float recordedLatitude;
    public static Float recordedLongitude;
    public static long recordingStartMillis;
    public static MediaRecorder mediaRecorder = null;
    public static String recordingPath = null;

    /**
     * Receives the TTS_INTENT broadcasts; it is registered only after successful initialisation in
     * onInit and unregistered in onDestroy.
     */
    public final ServiceResultReceiver ttsReceiver = new ServiceResultReceiver(this, 25);
    /**
     * Installed as the engine's utterance progress listener in onInit; if installing it fails,
     * initialisation is reported as failed.
     */
    public final CommentTextWatcher progressListener = new CommentTextWatcher(this);
    public final SpeechRecognitionListener recognitionListener = new SpeechRecognitionListener(this);

    /**
     * Taken from each start intent and used once by onInit to report the initialisation result.
     */
    public Messenger replyMessenger;
    public boolean maxVolume;
    public Integer pendingStatus;

    /**
     * Deletes the file at recordingPath, ignoring whether the delete succeeds, and clears the path
     * so a second call does nothing.
     */
    public static void deleteRecording() {
        if (recordingPath != null) {
            final File fileToDelete = new File(recordingPath);
            //noinspection ResultOfMethodCallIgnored
            fileToDelete.delete();
            recordingPath = null;
        }
    }

    /**
     * Maps both cases of a, e, n, s, v and w to fixed spoken tokens; any other character comes
     * back as itself, so 'b' gives "b" and ',' gives ",".
     */
    public static String spellLetter(char c) {
        String token;
        switch (c) {
            default:
                token = String.valueOf(c);
                break;
            case 'a':
                token = "A";
                break;
            case 'A':
                token = "A";
                break;
            case 'e':
                token = "ii";
                break;
            case 'E':
                token = "ii";
                break;
            case 'n':
                token = "ɛn";
                break;
            case 'N':
                token = "ɛn";
                break;
            case 's':
                token = "ɛs";
                break;
            case 'S':
                token = "ɛs";
                break;
            case 'v':
                token = "vi";
                break;
            case 'V':
                token = "vi";
                break;
            case 'w':
                token = "double-u";
                break;
            case 'W':
                token = "double-u";
                break;
        }
        return token;
    }

    /**
     * Returns a two-element array: slot 0 is the expansion of key and slot 1 the expansion of
     * nextKey. stateNames is searched before roadNames, and nextKey is looked up only in the map
     * where key was found. Both slots stay null if the maps are not loaded or key is in neither.
     * Keys are lowercased first, so only lowercase map keys can be hit.
     */
    public static String[] lookupExpansion(String key, String nextKey) {
        String[] tokens;
        synchronized (lock) {
            tokens = new String[]{ null, null };
            if (stateNames != null && roadNames != null) {
                key = key.toLowerCase(Locale.getDefault());
                if (stateNames.containsKey(key)) {
                    tokens[0] = (String) stateNames.get(key);
                    if (nextKey != null) {
                        nextKey = nextKey.toLowerCase(Locale.getDefault());
                        tokens[1] = (String) stateNames.get(nextKey);
                    }
                } else if (roadNames.containsKey(key)) {
                    tokens[0] = (String) roadNames.get(key);
                    if (nextKey != null) {
                        nextKey = nextKey.toLowerCase(Locale.getDefault());
                        tokens[1] = (String) roadNames.get(nextKey);
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Rebuilds all three maps from resources under lock. Each entry is split on "|", and only
     * entries with exactly two parts are kept, so "rt|route" is stored while an entry without a
     * bar or with two bars is skipped. A duplicate key keeps the later value.
     */
    public static void loadAbbreviations(final Context context) {
        synchronized (lock) {
            Resources resources = context.getResources();

            abbreviations = new HashMap();
            String[] stringArray = resources.getStringArray(R.array.abbreviations);
            for (int i = 0, j = stringArray.length; i < j; i++) {
                String[] tokens = stringArray[i].split("\\|");
                if (tokens.length == 2) {
                    abbreviations.put(tokens[0], tokens[1]);
                }
            }

            stateNames = new HashMap();
            stringArray = resources.getStringArray(R.array.state_names);
            for (int i = 0, j = stringArray.length; i < j; i++) {
                String[] tokens = stringArray[i].split("\\|");
                if (tokens.length == 2) {
                    stateNames.put(tokens[0], tokens[1]);
                }
            }

            roadNames = new HashMap();
            stringArray = resources.getStringArray(R.array.road_names);
            for (int i = 0, j = stringArray.length; i < j; i++) {
                String[] tokens = stringArray[i].split("\\|");
                if (tokens.length == 2) {
                    roadNames.put(tokens[0], tokens[1]);
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void sendSilence(Context context, long duration, int queueMode) {
        if (SettingsPrefs.isUseTts(context)) {
            if (duration < 0) { return; }
            final Intent i = new Intent(TTS_INTENT)
                    .putExtra(TTS_INTENT_EVENT, 1)
                    .putExtra(TTS_INTENT_SILENCE_DURATION, duration)
                    .putExtra(TTS_INTENT_SILENCE_QMODE, queueMode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * Runs the whole text-rewriting pipeline and broadcasts the result with event 0. Nothing is
     * sent when the TTS setting is off. A null text skips rewriting and is broadcast as a null
     * extra.
     */
    public static void speakText(Context context, int queueMode, String text) {
        CharSequence charSequence = text;
        if (SettingsPrefs.isUseTts(context)) {
            if (charSequence != null) {
                final StringBuilder builder = new StringBuilder();
                Matcher matcher;
                CharSequence replacement;
                // Whole-string rewrites run before lowercasing, while the original case is still
                // present for TextUtils.replace to find the captured text.
                if ((matcher = eAvenuePattern.matcher(charSequence)).matches() &&
                        matcher.groupCount() > 0) {
                    replacement = "E-Avenue";
                    charSequence = TextUtils.replace(charSequence,
                            new String[]{ matcher.group(1) }, new CharSequence[]{ replacement });
                }
                // A "DR" directly before "MARTIN" is read as the title, so the captured "DR" is
                // replaced with "DOCTOR".
                if ((matcher = drMartinPattern.matcher(charSequence)).matches() &&
                        matcher.groupCount() > 0) {
                    replacement = "DOCTOR";
                    charSequence = TextUtils.replace(charSequence,
                            new String[]{ matcher.group(1) }, new CharSequence[]{ replacement });
                }
                // "County Rd AB" becomes "County Road, A B,"; the commas around the spelled
                // letters make the engine pause.
                if ((matcher = countyRoadPattern.matcher(charSequence)).matches() &&
                        matcher.groupCount() > 0) {
                    String roadString = matcher.group(2);
                    if (!TextUtils.isEmpty(roadString)) {
                        StringBuilder spelledLetters = new StringBuilder("County Road,");

                        for (int index = 0, count = roadString.length(); index < count; index++) {
                            final char c = roadString.charAt(index);
                            spelledLetters.append(" " + spellLetter(c));
                        }
                        spelledLetters.append(",");
                        replacement = spelledLetters.toString();

                        charSequence = TextUtils.replace(charSequence,
                                new String[]{ matcher.group(1) }, new CharSequence[]{ replacement });
                    }
                }
                // Lowercasing here means every later map lookup and the "us" test use lowercase
                // keys. The split is on single spaces, so a double space yields an empty token
                // that adds one extra space to the output.
                String[] tokens = charSequence.toString().toLowerCase().split(" ");

                // Loads the maps if any is missing, then keeps holding lock for the whole token
                // loop so a reload cannot swap the maps mid-sentence.
                synchronized (lock) {
                    if (stateNames == null || roadNames == null || abbreviations == null) {
                        loadAbbreviations(context);
                    }

                    for (int i = 0, count = tokens.length; i < count; i++) {
                        String punctuation = null;
                        String token = tokens[i];
                        // "w/" is read as "with"
                        if ("w/".equals(token)) { token = "with"; }
                        // Trailing punctuation is set aside so the bare word is looked up, then
                        // appended again after the expanded token.
                        if ((matcher = wordPattern.matcher(token)).find()) {
                            token = matcher.group(1);
                            punctuation = matcher.group(2);
                        }
                        // Expand token if it's an abbreviation, or spell it out if short
                        if (token != null) {
                            // Highway tokens are rebuilt from three parts: the spoken prefix, the
                            // route number and the optional suffix, e.g. "us-287-byp" becomes the
                            // prefix, then "2 87", then the expansion of "byp".
                            if ((matcher = highwayPattern.matcher(token)).find()) {
                                // process state or country code
                                String stateCode = matcher.group(1);
                                if (stateCode != null) {
                                    // eliminate possibility that state is "US"
                                    if (!"us".equals(stateCode) && stateNames.containsKey(stateCode)) {
                                        token = (String) stateNames.get(stateCode) + " ";
                                    } else if (abbreviations.containsKey(stateCode)) {
                                        token = (String) abbreviations.get(stateCode) + " ";
                                    } else {
                                        // An unknown prefix is spelled letter by letter, each
                                        // letter followed by a space, so "qx" becomes "q x ".
                                        String spelledLetters = "";
                                        for (int index = 0, length = stateCode.length(); index < length; index++) {
                                            final char c = stateCode.charAt(index);
                                            spelledLetters += spellLetter(c) + " ";
                                        }
                                        token = spelledLetters;
                                    }
                                }
                                // process route number
                                String routeNumber = matcher.group(2);
                                if (routeNumber != null) {
                                    Matcher numberMatcher = routeNumberPattern.matcher(routeNumber);
                                    if (numberMatcher.find()) {
                                        String firstDigit = numberMatcher.group(1);
                                        String lastTwoDigits = numberMatcher.group(2);
                                        String allDigits = numberMatcher.group(3);
                                        String trailingLetter = numberMatcher.group(4);
                                        // Three-digit routes are read as digit plus pair, "287" as
                                        // "2 87", while other lengths keep all their digits; a
                                        // trailing letter is spelled, so "10a" ends as "10 A".
                                        if (!TextUtils.isEmpty(allDigits)) {
                                            token += allDigits;
                                        } else {
                                            token += firstDigit;
                                            token += " ";
                                            token += lastTwoDigits;
                                        }
                                        if (!TextUtils.isEmpty(trailingLetter)) {
                                            token += " ";
                                            token += spellLetter(trailingLetter.charAt(0));
                                        }
                                    } else if (abbreviations.containsKey(routeNumber)) {
                                        token += (String) abbreviations.get(routeNumber);
                                    } else {
                                        token += routeNumber;
                                    }
                                }
                                // process special designator (BYP, SCENIC, etc)
                                String designator = matcher.group(3);
                                if (!TextUtils.isEmpty(designator)) {
                                    token += " ";
                                    if (abbreviations.containsKey(designator)) {
                                        token += (String) abbreviations.get(designator);
                                    } else {
                                        token += designator;
                                    }
                                }
                            } else if ((matcher = moRoutePattern.matcher(token)).find()) {
                                // process state or country code
                                token = (String) stateNames.get(matcher.group(1)) + " ";
                                // process 'Route' abbreviation
                                token += (String) abbreviations.get("rt") + " ";
                                // process route number
                                String routeName = matcher.group(2);
                                if (routeName != null) {
                                    // Replacing the empty string puts a space before, between and
                                    // after every character, so "hh" becomes " h h " and is read
                                    // letter by letter.
                                    token += routeName.replace("", " ");
                                }
                                // process special designator (BYP, SCENIC, etc)
                                String designator = matcher.group(3);
                                if (!TextUtils.isEmpty(designator)) {
                                    token += " ";
                                    if (abbreviations.containsKey(designator)) {
                                        token += (String) abbreviations.get(designator);
                                    } else {
                                        token += designator;
                                    }
                                }
                            } else if ((matcher = crPattern.matcher(token)).find()) {
                                String letters = matcher.group(1);
                                if (!TextUtils.isEmpty(letters)) {
                                    StringBuilder spelledLetters = new StringBuilder("c r,");
                                    for (int index = 0, count2 = letters.length(); index < count2; index++) {
                                        final char c = letters.charAt(index);
                                        spelledLetters.append(" " + spellLetter(c));
                                    }
                                    spelledLetters.append(",");
                                    token = spelledLetters.toString();
                                }
                            } else if (abbreviations.containsKey(token)) {
                                token = (String) abbreviations.get(token);
                            }
                            builder.append(token);
                            if (punctuation != null) {
                                // A trailing "/" is spoken as a sentence break by turning it into
                                // ".", and any other punctuation is kept.
                                if ("/".equals(punctuation)) {
                                    builder.append(".");
                                } else {
                                    builder.append(punctuation);
                                }
                            }
                            builder.append(" ");
                        }
                    }
                }
                // Trimming removes the final space added after the last token.
                charSequence = builder.toString().trim();
                if (!TextUtils.isEmpty(charSequence)) {
                    // Each pass splits the character after an exit number with a space and spells
                    // it: "exit 12e" becomes "exit 12 ii". The new space stops the pattern
                    // matching again, so the loop ends after the last such exit.
                    while ((matcher = exitPattern.matcher(charSequence)).matches()
                            && matcher.groupCount() > 0) {
                        final String exit = matcher.group(1);
                        if (!TextUtils.isEmpty(exit)) {
                            final int start = matcher.start(1);
                            if (start < 0) { break; }
                            final int charSequenceLength = charSequence.length();
                            // When the letter is the last character there is no tail to copy, so
                            // only the prefix, space and spelled letter are joined.
                            if (start + 1 >= charSequenceLength) {
                                charSequence = TextUtils.concat(
                                        TextUtils.substring(charSequence, 0, start),
                                        " ",
                                        spellLetter(exit.charAt(0)));
                            } else {
                                charSequence = TextUtils.concat(
                                        TextUtils.substring(charSequence, 0, start),
                                        " ",
                                        spellLetter(exit.charAt(0)),
                                        TextUtils.substring(charSequence, start + 1, charSequence.length()));
                            }
                            if (TextUtils.isEmpty(charSequence)) { break; }
                        } else { break; }
                    }
                }
            }

            // from the third phrase on, drop a phrase that repeats the one before it
            if ((charSequence != null)) {
                String[] sentences = charSequence.toString().split(" \\. ");
                if (sentences.length > 2) {
                    String newText = sentences[0] + " . " + sentences[1];
                    for (int index = 2, length = sentences.length; index < length; index++) {
                        String previous = sentences[index - 1].trim();
                        String current = sentences[index];
                        if (!previous.equals(current.trim())) {
                            newText += " . ";
                            newText += current;
                        }
                    }
                    charSequence = newText;
                }
            }

            // The broadcast carries the rewritten text and queue mode to ttsReceiver, and is
            // received only after onInit has registered it.
            final Intent i = new Intent(TTS_INTENT)
                    .putExtra(TTS_INTENT_EVENT, 0)
                    .putExtra(TTS_INTENT_SPEAK_TEXT, charSequence)
                    .putExtra(TTS_INTENT_SPEAK_QMODE, queueMode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * Stops and releases the recorder, then either deletes the file or queues it for upload when a
     * location was captured. If stop throws, the file is deleted first, so nothing is uploaded. In
     * every case the location, coordinates and start time are cleared.
     */
    public static void stopRecording(Context context, boolean delete) {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException stopException) {
                deleteRecording();
            }
            mediaRecorder.release();
            mediaRecorder = null;
            if (recordingPath != null) {
                if (delete) {
                    deleteRecording();
                } else if (currentLocation != null) {
                    Context applicationContext = context.getApplicationContext();
                    Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_recording");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_body",
                            recordingPath);
                    // Clearing recordingPath afterwards means the later delete step cannot remove
                    // a file handed to the upload job.
                    JobIntentService.enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
                }
                recordingPath = null;
            }
        }
        // Also covers a recording path left over when no recorder is active.
        if (delete) { deleteRecording(); }
        currentLocation = null;
        recordedLatitude = null;
        recordedLongitude = null;
        recordingStartMillis = 0;
    }

    /**
     * Returns null when no engine exists or getVoice throws either of the caught exceptions, so
     * callers only need a null check.
     */
    public static Voice currentVoice() {
        Voice voice = null;
        if (textToSpeech != null) {
            try {
                voice = textToSpeech.getVoice();
            } catch (NullPointerException e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return voice;
    }

    @Override
	public void onCreate() {
    	super.onCreate();

        streamType = AudioManager.STREAM_MUSIC;

        // The bundle names the audio stream for the engine; onStartCommand updates it whenever the
        // stream changes.
        speechParams = new Bundle();
        speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);

        maxVolume = false;

        // Loads the maps only if one is missing, so an earlier service instance's maps are reused.
        synchronized (lock) {
            if (stateNames == null || roadNames == null || abbreviations == null) {
                loadAbbreviations(this);
            }
        }
    }

	@Override
	public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver that onInit registered, so no new broadcasts reach this
        // instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsReceiver);

        // Clearing the static fields lets the next onStartCommand create a fresh engine and
        // recognizer.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        replyMessenger = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all extras but still makes sure the engine and recognizer exist.
        if (intent != null) {
            replyMessenger = GpsUtils.getParcelableExtraTyped(intent, "EXTRA_MESSENGER_HANDLER", Messenger.class);

            if (intent.hasExtra("EXTRA_SPEAK_STREAM")) {
                streamType = intent.getIntExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC);
                speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
            }

            if (intent.hasExtra("EXTRA_SPEAK_MAX_VOL")) {
                maxVolume = intent.getBooleanExtra("EXTRA_SPEAK_MAX_VOL", false);
            }

            // The reload extra forces a rebuild of the maps even when all three are already
            // loaded.
            synchronized (lock) {
                if (stateNames == null || roadNames == null || abbreviations == null
                        || intent.hasExtra("com.albetia.smarttruckroute4.au.services.tts.extra_speak_reload_abbreviations")) {
                    loadAbbreviations(this);
                }
            }
        }

        // The engine is created only once; its constructor returns at once and reports readiness
        // later through onInit.
        if (textToSpeech == null) {
            // When the setting prefers it, the engine package named here is requested explicitly;
            // otherwise the system default engine is used.
            if (TtsSettingsFragment.shouldPreferGoogleTts(this)) {
                textToSpeech = new TextToSpeech(this, this,
                        "com.google.android.tts");
            } else {
                textToSpeech = new TextToSpeech(this, this);
            }
        }

        // The recognizer is created only when the device offers recognition, so speechRecognizer
        // can stay null.
        if (speechRecognizer == null && SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(recognitionListener);
        }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onInit(int status) {
        // Reports to replyMessenger with what 0 on success. what -1 with arg1 -100 means the
        // progress listener could not be set, and what -1 with arg1 set to the status means the
        // engine failed to start. Errors are logged when there is no messenger or sending fails.
        if (status == TextToSpeech.SUCCESS) {
            if (textToSpeech != null && textToSpeech.setOnUtteranceProgressListener(
                    progressListener) == TextToSpeech.SUCCESS) {
                try {
                    // The engine package name is read by reflection; any reflection failure leaves
                    // currentEngineName as it was.
                    Method getCurrentEngine = Class
                            .forName("android.speech.tts.TextToSpeech")
                            .getMethod("getCurrentEngine");
                    Object currentEngine = getCurrentEngine.invoke(textToSpeech);
                    if (currentEngine instanceof String) {
                        currentEngineName = (String) currentEngine;
                    }
                } catch (ClassNotFoundException exception) { /* nop */
                } catch (NoSuchMethodException exception) { /* nop */
                } catch (IllegalAccessException exception) { /* nop */
                } catch (InvocationTargetException exception) { /* nop */
                }

                String prefVoiceId = GpsUtils.getAppPreferences(this)
                        .getString("PREFS_VOICE_LANGUAGE21", null);
                // The saved voice is matched by exact name against the engine's voices; if none
                // matches, the engine keeps its current voice.
                if (prefVoiceId != null) {
                    Set<Voice> voices = textToSpeech.getVoices();
                    if (voices != null) {
                        Iterator<Voice> i = voices.iterator();
                        while (i.hasNext()) {
                            Voice voice = i.next();
                            if (prefVoiceId.equals(voice.getName())) {
                                textToSpeech.setVoice(voice);
                                break;
                            }
                        }
                    }
                }

                // Rate and pitch are stored as integers in tenths: 10 gives 1.0 and 15 gives 1.5.
                // If the stored value is not an int, the cast fails and the default 1.0 is kept.
                float speechRate = 1;
                try {
                    speechRate = GpsUtils.getAppPreferences(this)
                            .getInt("PREFS_VOICE_SPEECH_RATE", 10) / 10.0F;
                } catch (ClassCastException e) { /* nop */ }
                textToSpeech.setSpeechRate(speechRate);

                float pitch = 1;
                try {
                    pitch = GpsUtils.getAppPreferences(this)
                            .getInt("PREFS_VOICE_PITCH", 10) / 10.0F;
                } catch (ClassCastException e) { /* nop */ }
                textToSpeech.setPitch(pitch);

                // The receiver is registered only after the engine is configured, so broadcasts
                // sent before this point are never handled.
                IntentFilter filter = new IntentFilter();
                filter.addAction(TTS_INTENT);
                LocalBroadcastManager.getInstance(this).registerReceiver(ttsReceiver, filter);

                // A null-text speak request with QUEUE_FLUSH is sent through the normal broadcast
                // path, still subject to the TTS setting.
                speakText(this, TextToSpeech.QUEUE_FLUSH, null);

                if (replyMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    try {
                        replyMessenger.send(msg);
                    } catch (RemoteException e) { /* nop */ }
                }
            } else if (replyMessenger != null) {
                Message msg = Message.obtain();
                msg.what = -1;
                msg.arg1 = -100;
                try {
                    replyMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("TextToSpeech", "TextToSpeech failed to set listener.");
                }
            } else {
                Log.e("TextToSpeech", "TextToSpeech failed to set listener.");
            }
        } else if (replyMessenger != null) {
            Message msg = Message.obtain();
            msg.what = -1;
            msg.arg1 = status;
            try {
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("TextToSpeech", "TextToSpeech failed to init with status: " + status);
            }
        } else {
            Log.e("TextToSpeech", "TextToSpeech failed to init with status: " + status);
        }
    }
}
