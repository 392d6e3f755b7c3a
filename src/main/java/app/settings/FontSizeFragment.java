/*
 * Shows the font-size preference screen from its XML resource, with a list item decoration and a
 * fixed title. On resume it turns the stored font scale into a position from 0 to 4. One second
 * later, on the main thread, it hands that position and the count 5 to a VoiceSelectRunnable. Each
 * preference click also schedules a DelayedAction 300 ms later, then falls through to the default
 * click handling.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import tasks.DelayedAction;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import app.tasks.VoiceSelectRunnable;

import com.albetia.smarttruckroute4.R;

public class FontSizeFragment extends BasePreferenceFragment
{
    @Override
    public final boolean onPreferenceTreeClick(@NonNull final Preference pref)
    {
        // The runnable goes through the main looper with a delay, so super's click handling below
        // finishes first and the DelayedAction runs about 300 ms later.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new DelayedAction(this, 24);
        handler.postDelayed(runnable, 300);

        return super.onPreferenceTreeClick(pref);
    }

    @Override
    public final void loadPreferences()
    {
        addPreferencesFromResource(R.xml.sst_font_size_preferences);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getListView().addItemDecoration(new ContextHolder(view.getContext()));

        Activity activity = getActivity();
        // The title is set only while the hosting activity still exists.
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle("Font Size");
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        Context context = getContext();

        // Stays null when the fragment has no context, and then nothing is posted.
        Integer i = null;
        if (context != null) {
            float s = SettingsFragment.getFontScale(context);

            // These are exact float comparisons: only 0.85, 1.15, 1.3 and 1.45 map to positions 0,
            // 2, 3 and 4. Any other scale, such as 1.0, lands on position 1.
            if (s == 0.85F) {
                i = 0;
            }
            else if (s == 1.15F) {
                i = 2;
            }
            else if (s == 1.3F) {
                i = 3;
            }
            else if (s == 1.45F) {
                i = 4;
            }
            else {
                i = 1;
            }
        }

        if (i != null) {
            int index = i;
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new VoiceSelectRunnable(index, 5, this);
            handler.postDelayed(runnable, 1000);
        }
    }
}
