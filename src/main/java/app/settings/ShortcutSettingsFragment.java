/*
 * Preference screen whose onResume maps the current route type, read through
 * RoutePreferencesFragment, to a list position. It hands that position, after one second, to a
 * VoiceSelectRunnable together with the code 6. Any preference click posts an ActionRunnable with
 * code 4 after 300 ms and keeps the default click handling.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.tasks.VoiceSelectRunnable;
import app.ui.ContextHolder;

public class ShortcutSettingsFragment extends BasePreferenceFragment
{
	@Override
	public void loadPreferences()
	{
		addPreferencesFromResource(R.xml.shortcut_settings_fragment);
	}
	
	@Override
	public void onViewCreated( View view, Bundle bundle )
	{
		super.onViewCreated(view, bundle);
		
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		
		Activity activity = getActivity();
		
		if (!GpsUtils.isActivityGone(activity))
			activity.setTitle(R.string.settings_goto);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Stays null for a null context or for a route type not in the switch, and then nothing is
		// posted. For example, route type 21 gives 7 and route type 8 gives 0.
		Integer selectedId = null;
		Context context = getContext();
		
		if (context != null)
		{
			// index handed on for the current route type
			switch (RoutePreferencesFragment.getRouteType(context))
			{
				case 1: selectedId = 5; break;
				case 2: selectedId = 6; break;
				case 21: selectedId = 7; break;
				case 24: selectedId = 4; break;
				case 7: selectedId = 3; break;
				case 8: selectedId = 0; break;
				case 9: selectedId = 2; break;
				case 10: selectedId = 1; break;
			}
		}
		
		if (selectedId != null)
		{
			// A final copy of the boxed value, unboxed once before the runnable is built.
			final int itemId = selectedId;
			
			new Handler(Looper.getMainLooper()).postDelayed(new VoiceSelectRunnable(itemId, 6, this), 1000);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick( Preference preference )
	{
		// The default handling returns at once; the ActionRunnable runs 300 ms later on the main
		// thread.
		new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 4), 300);
		return super.onPreferenceTreeClick(preference);
	}
}
