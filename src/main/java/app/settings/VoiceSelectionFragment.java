/*
 * Lists installed offline voices of the current voice's language as radio rows and applies the one
 * the user taps to the shared speech engine. loadPreferences fills two parallel structures: a
 * sorted list that sets row order, and a name-to-voice map used to resolve clicks. Every row
 * shares one key and carries its voice name as its value. onPreferenceTreeClick looks that name
 * up, sets the voice and speaks. onResume finds the current voice's position in the sorted list
 * and posts VoiceSelectRunnable with that index.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.sort.VoiceComparator;
import app.ui.ContextHolder;
import app.tasks.VoiceSelectRunnable;

import com.albetia.common.widget.RadioButtonPreference;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class VoiceSelectionFragment extends BasePreferenceFragment {
    /**
     * Voice name to Voice, used to turn a clicked row's value back into a voice.
     */
    public final HashMap voicesByName = new HashMap();
    /**
     * Filtered voices in VoiceComparator order; row order and the index used by onResume both come
     * from this list.
     */
    public final ArrayList voices = new ArrayList();

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // All voice rows share this key, so the radio row's value, which holds the voice name,
        // tells them apart.
        if ("PREFS_VOICE_LANGUAGE21".equals(preference.getKey()) && (preference instanceof RadioButtonPreference)) {
            Voice voice = (Voice) this.voicesByName.get(((RadioButtonPreference) preference).value);
            if (voice != null) {
                TextToSpeech textToSpeech = TextToSpeechService.textToSpeech;
                if (textToSpeech != null) {
                    textToSpeech.setVoice(voice);
                }
                TextToSpeechService.speakText(preference.getContext(), 0, null);
            }
        }
        // ActionRunnable is posted 300 ms later on the main thread for every click, not only for
        // voice rows.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 7), 300L);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Voice currentVoice = TextToSpeechService.currentVoice();
        if (currentVoice != null) {
            // Only the first equal voice is used; when there is no current voice or it is not in
            // the list, nothing is posted.
            for (int i = 0; i < this.voices.size(); i++) {
                if (((Voice) this.voices.get(i)).equals(currentVoice)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new VoiceSelectRunnable(i, 7, this), 1000L);
                    return;
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        Activity activity = getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        activity.setTitle("Voice Selection");
    }

    @Override
    public final void loadPreferences() {
        Locale locale;
        // The language filter below compares against the current voice's locale, or the device
        // default locale when no voice is active.
        Voice currentVoice = TextToSpeechService.currentVoice();
        if (currentVoice != null) {
            locale = currentVoice.getLocale();
        } else {
            locale = Locale.getDefault();
        }
        TextToSpeech textToSpeech = TextToSpeechService.textToSpeech;
        Set<Voice> set = null;
        if (textToSpeech != null) {
            try {
                // A failed voice query leaves set null, which becomes an empty set, so the screen
                // then shows no voice rows.
                set = textToSpeech.getVoices();
            } catch (NullPointerException | IllegalArgumentException unused) {
            }
        }
        if (set == null) {
            set = new HashSet<>();
        }
        Iterator<Voice> it = set.iterator();
        while (it.hasNext()) {
            Voice next = it.next();
            // Only installed, offline voices of the current language
            if (next.getLocale().getISO3Language().equals(locale.getISO3Language()) && !next.isNetworkConnectionRequired() && !next.getFeatures().contains("notInstalled")) {
                this.voices.add(next);
                this.voicesByName.put(next.getName(), next);
            }
        }
        Collections.sort(this.voices, new VoiceComparator(2));
        // Rows are added after the XML so they appear after any entries the resource declares.
        addPreferencesFromResource(R.xml.preferences_voice_selection);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Context context = preferenceScreen.getContext();
        for (Object item : this.voices) {
            Voice voice = (Voice) item;
            RadioButtonPreference radioButtonPreference = new RadioButtonPreference(context);
            radioButtonPreference.setTitle(voice.getLocale().getDisplayName() + " [" + voice.getName() + "]");
            radioButtonPreference.setKey("PREFS_VOICE_LANGUAGE21");
            radioButtonPreference.value = voice.getName();
            preferenceScreen.addPreference(radioButtonPreference);
        }
    }
}
