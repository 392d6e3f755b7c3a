/*
 * Builds the summary text for two text-to-speech preferences, chosen by kind. Both read the engine
 * name from TextToSpeechService.currentEngineName, strip a leading "com." and insert the result
 * into string resources of the owning fragment.
 */
package app.settings;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class TtsSummaryProvider implements Preference.SummaryProvider {

    /**
     * 0 selects the enable switch summary; every other value selects the engine choice summary.
     */
    public final int kind;
    public final TtsSettingsFragment owner;

    public TtsSummaryProvider(TtsSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final CharSequence provideSummary(Preference preference) {
        TtsSettingsFragment fragment = owner;
        String result;
        switch (kind) {
        case 0: {
            SwitchPreference pref = (SwitchPreference)preference;
            String engineLabel = TextToSpeechService.currentEngineName;
            if (!TextUtils.isEmpty(engineLabel)) {
                // The check uses the full name, so it must run before the prefix is removed.
                // Example: "com.example.tts" is shown as "example.tts".
                boolean isGoogle = "com.google.android.tts".equals(engineLabel);
                engineLabel = engineLabel.replaceFirst("^com\\.", "");
                if (pref.isChecked()) {
                    result = fragment.getString(R.string.tts_preference_enabled_on, engineLabel);
                } else {
                    result = fragment.getString(R.string.tts_preference_enabled_off, engineLabel);
                    // When that one engine is in use, the switch is off and can be changed, an
                    // ActionRunnable with code 6 is posted on the main looper after 200 ms; this
                    // happens on each summary request made in that state.
                    if (isGoogle && pref.isEnabled()) {
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new ActionRunnable(pref, 6), 200L);
                    }
                }
            } else {
                // With no known engine name the summary only tells whether the switch is checked.
                if (pref.isChecked()) {
                    result = fragment.getString(R.string.tts_preference_enabled_on_unknown);
                } else {
                    result = fragment.getString(R.string.tts_preference_enabled_off_unknown);
                }
            }
            break;
        }
        default: {
            // The choice summary has two lines: a fixed heading, then either the engine line or an
            // "unknown" line when the name is null or empty.
            StringBuilder summaryBuilder = new StringBuilder(
                    fragment.getString(R.string.tts_preference_choice));
            summaryBuilder.append("\n");
            String engineLabel = TextToSpeechService.currentEngineName;
            if (TextUtils.isEmpty(engineLabel)) {
                summaryBuilder.append(fragment.getString(R.string.tts_preference_choice_summary_unknown));
            } else {
                engineLabel = engineLabel.replaceFirst("^com\\.", "");
                summaryBuilder.append(fragment.getString(R.string.tts_preference_choice_summary, engineLabel));
            }
            result = summaryBuilder.toString();
            break;
        }
        }
        return result;
    }

}
