/*
 * Drives the text-to-speech settings screen: it applies rate and pitch changes to the shared
 * engine, writes readable summaries, and routes clicks to dialogs, a voice picker, system speech
 * settings or a store page. onResume registers this fragment as the preference change listener and
 * replays three keys so the summaries match stored values, and onPause unregisters it. The static
 * helpers decide, once per device on API level 35, whether to force the preferred-engine switch
 * on, and loadPreferences uses the same check to swap which of two entries is visible. Stored
 * values of the wrong type are caught and the affected switch is reset to its default.
 */
package app.settings;

import app.geo.GeoUtils;
import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.UiHelpers;
import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.ui2.DialogActionListener;
import app.ui2.BackgroundTask;

import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.Locale;

public class TtsSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Returns true at once when isSamsungOnAndroid15 holds; otherwise it reads the stored switch,
     * defaulting to false. A non-boolean stored value, or a non-int cached flag inside the helper,
     * raises ClassCastException and yields false.
     */
    public static boolean shouldPreferGoogleTts(Context context) {
        try {
            if (isSamsungOnAndroid15(context)) {
                return true;
            }
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_PREFER_GOOGLE_TTS3", false);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Caches a three-state int: -1 means not yet checked, 1 means match and 0 means no match. The
     * first call on API level 35 tests the manufacturer string (case-sensitive), stores the
     * result, and on a match also forces PREFS_PREFER_GOOGLE_TTS3 to true; later calls only read
     * the cache. On any other API level it returns false and writes nothing.
     */
    public static boolean isSamsungOnAndroid15(Context context) {
        if (Build.VERSION.SDK_INT != 35) {
            return false;
        }
        SharedPreferences appPreferences = GpsUtils.getAppPreferences(context);
        int i = appPreferences.getInt("PREFS_SAMSUNG_ON_ANDROID_15", -1);
        if (i == -1) {
            i = Build.MANUFACTURER.contains("samsung") ? 1 : 0;
            GpsUtils.getAppPreferences(context).edit().putInt("PREFS_SAMSUNG_ON_ANDROID_15", i).apply();
            if (i == 1) {
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_PREFER_GOOGLE_TTS3", true).apply();
            }
        }
        return i == 1;
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        String key = preference.getKey();
        switch (key) {
            case "PREFS_VOICE_SPEECH_RATE":
            case "PREFS_VOICE_PITCH":
                // Rate and pitch are seekbars whose values arrive through
                // onSharedPreferenceChanged, so returning true here only consumes the click.
                return true;
            case "PREFS_SPEECH_RESET":
                if (activity != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.preferences_tts_reset_title);
                    alertDialogBuilder.setMessage(R.string.preferences_tts_reset_summary);
                    // The positive button is handled by DialogActionListener; Cancel just
                    // dismisses the dialog.
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogActionListener(this, 11));
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(alertDialogBuilder.create());
                    return true;
                }
                return true;
            case "PREFS_VOICE_LANGUAGE21":
                if (isAdded()) {
                    FragmentManager parentFragmentManager = getParentFragmentManager();
                    FragmentTransaction transaction = UiHelpers.createTransaction(parentFragmentManager, parentFragmentManager);
                    transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                    transaction.replace(R.id.fragment_container, new VoiceSelectionFragment(), key);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // When attached, the voice picker is pushed onto the back stack; when not
                    // attached, it falls through to the system speech settings screen instead.
                    // Both paths break out so super still runs.
                    break;
                }
                try {
                    startActivity(new Intent().setAction("com.android.settings.TTS_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                } catch (ActivityNotFoundException e) {
                    // A device without that settings screen ignores the click.
                    break;
                }
            case "PREFS_SPEECH_EXAMPLE":
                if (activity != null) {
                    TextToSpeechService.speakText(activity, 0, getString(R.string.preferences_tts_example));
                    return true;
                }
                return true;
            case "PREFS_SAMSUNG_TTS_ISSUE":
                if (activity != null) {
                    try {
                        // With no current engine name, it sends the user to a store page through
                        // the store app; with an engine present, it opens the system speech
                        // settings. A missing activity for either intent is ignored.
                        if (TextUtils.isEmpty(TextToSpeechService.currentEngineName)) {
                            startActivity(new Intent().setAction("android.intent.action.VIEW").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")).setPackage("com.android.vending"));
                            return true;
                        }
                        startActivity(new Intent().setAction("com.android.settings.TTS_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } catch (ActivityNotFoundException e2) {
                        return true;
                    }
                }
                return true;
            default:
                break;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregisters in onPause to mirror the registration in onResume, so no change callback
        // reaches the fragment while it is paused.
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if (preferences != null) {
            Preference preference = findPreference("PREFS_PREFER_GOOGLE_TTS3");
            if (preference != null && preference.isVisible()) {
                // Summary providers are attached only to visible entries, and loadPreferences
                // hides one of these two on matching devices, so that device gets only the
                // provider for the issue entry.
                preference.setSummaryProvider(new TtsSummaryProvider(this, 0));
            }
            Preference preference2 = findPreference("PREFS_SAMSUNG_TTS_ISSUE");
            if (preference2 != null && preference2.isVisible()) {
                preference2.setSummaryProvider(new TtsSummaryProvider(this, 1));
            }
            preferences.registerOnSharedPreferenceChangeListener(this);
            // Registration happens first, then the three keys are replayed by hand, because the
            // listener fires only on later changes and these summaries are not set from XML.
            onSharedPreferenceChanged(preferences, "PREFS_VOICE_SPEECH_RATE");
            onSharedPreferenceChanged(preferences, "PREFS_VOICE_PITCH");
            onSharedPreferenceChanged(preferences, "PREFS_VOICE_LANGUAGE21");
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // The handler does nothing when the fragment has no activity or the key does not belong to
        // this screen.
        Context activity = getActivity();
        if (activity != null) {
            Preference findPreference = findPreference(str);
            if (findPreference != null) {
                try {
                    switch (str) {
                        case "PREFS_USE_TTS":
                            // The dialog is shown only when the switch turns off; the default true
                            // means a missing value counts as on.
                            if (!sharedPreferences.getBoolean(str, true)) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setTitle(R.string.toast_confirmed);
                                alertDialogBuilder.setMessage(R.string.preferences_use_tts_disabled_info);
                                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                GpsUtils.showDialog(alertDialogBuilder.create());
                                return;
                            }
                            return;
                        case "PREFS_REDUCE_ANNOUNCEMENTS":
                            sharedPreferences.getBoolean(str, false);
                            return;
                        case "PREFS_VOICE_SPEECH_RATE":
                            // Example: a stored 12 maps to "Faster" and a speech rate of 1.2; a
                            // stored 10 maps to "Normal" and 1.0. The switch covers 7 through 13,
                            // and any other value leaves "n/a".
                            int i = sharedPreferences.getInt(str, 10);
                            int y = GeoUtils.clamp(i, 7, 13);
                            String str2 = "n/a";
                            switch (y) {
                                case 7:
                                    str2 = "Slowest";
                                    break;
                                case 8:
                                    str2 = "Slower";
                                    break;
                                case 9:
                                    str2 = "Slow";
                                    break;
                                case 10:
                                    str2 = "Normal";
                                    break;
                                case 11:
                                    str2 = "Fast";
                                    break;
                                case 12:
                                    str2 = "Faster";
                                    break;
                                case 13:
                                    str2 = "Fastest";
                                    break;
                            }
                            findPreference.setSummary(str2);
                            float f = y / 10.0f;
                            TextToSpeech textToSpeech = TextToSpeechService.textToSpeech;
                            if (textToSpeech != null) {
                                textToSpeech.setSpeechRate(f);
                            }
                            // If the bounded value differs from the stored one, the seekbar is
                            // moved to it, which stores the new value and runs this case again
                            // with matching numbers.
                            if (y != i && findPreference instanceof SeekBarPreference) {
                                ((SeekBarPreference) findPreference).setValue(y);
                                return;
                            }
                            return;
                        case "PREFS_VOICE_PITCH":
                            // Example: a stored 12 gives pitch 1.2, shown as "1.2", or "1,2" in a
                            // locale with a decimal comma, because the format uses the default
                            // locale.
                            float f2 = sharedPreferences.getInt(str, 10) / 10.0f;
                            String format = String.format(Locale.getDefault(), "%.1f", Float.valueOf(f2));
                            // getString inserts a plain marker, then TextUtils.replace swaps the
                            // marker for the highlighted CharSequence; formatting the styled text
                            // in directly would turn it into a String and drop its spans.
                            findPreference.setSummary(TextUtils.replace(getString(R.string.preferences_tts_pitch_summary, "##!@@!##"), new String[]{"##!@@!##"}, new CharSequence[]{GpsUtils.highlightText(format, format, SettingsPrefs.LARGE_SIZE_SPAN)}));
                            TextToSpeech textToSpeech2 = TextToSpeechService.textToSpeech;
                            if (textToSpeech2 != null) {
                                textToSpeech2.setPitch(f2);
                                return;
                            }
                            return;
                        case "PREFS_USE_MAX_VOL":
                            boolean z = sharedPreferences.getBoolean(str, false);
                            // The service is told about the new max-volume state at once. If max
                            // volume is on but SettingsPrefs.isVolumeAudible says the device
                            // volume is not audible, the mute flag is stored as true.
                            activity.startService(new Intent(activity.getApplicationContext(), TextToSpeechService.class).putExtra("EXTRA_SPEAK_STREAM", 3).putExtra("EXTRA_SPEAK_MAX_VOL", z));
                            if (z && !SettingsPrefs.isVolumeAudible(activity)) {
                                GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_VOLUME_IS_MUTE", true).apply();
                                return;
                            }
                            return;
                        case "PREFS_VOICE_LANGUAGE21":
                            Voice currentVoice = TextToSpeechService.currentVoice();
                            if (currentVoice != null) {
                                // The summary reads like "English (United States) [voice name]";
                                // without a current voice the summary is left unchanged.
                                findPreference.setSummary(currentVoice.getLocale().getDisplayName() + " [" + currentVoice.getName() + "]");
                                return;
                            }
                            Locale locale = null;
                            if (TextToSpeechService.textToSpeech != null && (currentVoice = TextToSpeechService.currentVoice()) != null) {
                                locale = currentVoice.getLocale();
                            }
                            if (locale != null) {
                                findPreference.setSummary(locale.getDisplayName());
                                return;
                            }
                            return;
                        case "PREFS_PREFER_GOOGLE_TTS3":
                            // A local broadcast goes out first, then BackgroundTask is posted to
                            // the main thread one second later with these preferences and the
                            // activity.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.tts").putExtra("com.albetia.smarttruckroute4.au.services.tts.extra_event", 2));
                            new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(this, sharedPreferences, activity, 1), 1000L);
                            sharedPreferences.getBoolean(str, true);
                            return;
                        default:
                            return;
                    }
                } catch (ClassCastException unused) {
                    // The stored value has an unexpected type: reset the switch
                    switch (str) {
                        case "PREFS_PREFER_GOOGLE_TTS3":
                        case "PREFS_REDUCE_ANNOUNCEMENTS":
                            ((SwitchPreference) findPreference).setChecked(false);
                            break;
                        case "PREFS_USE_TTS":
                            ((SwitchPreference) findPreference).setChecked(true);
                            break;
                        case "PREFS_USE_MAX_VOL":
                            ((SwitchPreference) findPreference).setChecked(false);
                            // The service is also told that max volume is off, so it matches the
                            // reset switch.
                            activity.startService(new Intent(activity.getApplicationContext(), TextToSpeechService.class).putExtra("EXTRA_SPEAK_STREAM", 3).putExtra("EXTRA_SPEAK_MAX_VOL", false));
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        // The title is set only while the activity is still usable; setting it on a finishing or
        // missing activity is skipped.
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        activity.setTitle(R.string.preferences_tts_title);
    }

    @Override
    public final void loadPreferences() {
        // The check runs before inflation because on its first run it may store
        // PREFS_PREFER_GOOGLE_TTS3 as true.
        boolean isSamsungOnAndroid15 = isSamsungOnAndroid15(requireContext());
        addPreferencesFromResource(R.xml.preferences_tts);
        if (isSamsungOnAndroid15) {
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            if (preferences != null) {
                Preference findPreference = findPreference("PREFS_SAMSUNG_TTS_ISSUE");
                if (findPreference != null) {
                    // On matching devices the issue entry replaces the preferred-engine switch,
                    // which is hidden only if the issue entry exists.
                    findPreference.setVisible(true);
                    Preference findPreference2 = findPreference("PREFS_PREFER_GOOGLE_TTS3");
                    if (findPreference2 != null) {
                        findPreference2.setVisible(false);
                    }
                }
            }
        }
    }
}
