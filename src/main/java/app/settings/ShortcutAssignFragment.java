/*
 * Shows radio-button choices for one shortcut slot, whose preference key arrives in the fragment
 * arguments. loadPreferences reads the slot's stored code into shortcutIndex and copies it to
 * PREFS_ASSIGN_SHORTCUT. onResume then scrolls to that entry after one second. A click saves the
 * chosen value under the slot key and, 300 ms later, FragmentTask pops back to the previous
 * screen.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import com.albetia.common.widget.RadioButtonPreference;

import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.ui.ContextHolder;
import java.util.Objects;

public class ShortcutAssignFragment extends BasePreferenceFragment
{	
	/**
	 * Slot key from the PREFS_ASSIGN_SHORTCUT_KEY argument; it stays null when no arguments were
	 * set.
	 */
	public String prefsKey;
	/**
	 * List position to scroll to, parsed from the slot's stored string.
	 */
	public int shortcutIndex;
	
	@Override
	public void loadPreferences()
	{
		addPreferencesFromResource(R.xml.shortcut_assign);
		
		Context context = getContext();
		
		if (context != null)
		{
			Bundle arguments = getArguments();
			
			if (arguments != null)
			{
				prefsKey = arguments.getString("PREFS_ASSIGN_SHORTCUT_KEY");
			}
			
			SharedPreferences prefs = GpsUtils.getAppPreferences(context);
			String value = null;
			
			try
			{
				// A missing key yields "0". A non-numeric string such as "x" lands in the
				// NumberFormatException branch and gives index 0.
				value = prefs.getString(prefsKey, "0");
				
				shortcutIndex = Integer.parseInt(Objects.requireNonNull(value));
				
				// "3" is reset to "0"
				if (shortcutIndex == 3)
				{
					shortcutIndex = 0;
					value = "" + shortcutIndex;
				}
				
				// Only the shared copy is rewritten here; the slot key keeps its stored value,
				// even "3".
				prefs.edit().putString("PREFS_ASSIGN_SHORTCUT", value).apply();
			}
			catch (NumberFormatException e)
			{
				shortcutIndex = 0;
				prefs.edit().putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
			}
			catch (ClassCastException | NullPointerException e)
			{
				shortcutIndex = 0;
				prefs.edit().putString(prefsKey, "0").putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
			}
		}
	}
	
	@Override
	public void onViewCreated( View view, Bundle bundle )
	{
		super.onViewCreated(view, bundle);
		
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		
		Activity activity = getActivity();
		
		if (!GpsUtils.isActivityGone(activity))
			activity.setTitle(R.string.pref_assign_shortcut_title);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Position 0 is already the top of the list, so no scroll is posted for it.
		if (shortcutIndex > 0)
		{
			new Handler(Looper.getMainLooper()).postDelayed(new FragmentTask(this, 0), 1000);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick( Preference preference )
	{
		Context context = getContext();
		
		if (context != null)
		{
			RadioButtonPreference shortcutPref = (RadioButtonPreference) preference;
			
			GpsUtils.getAppPreferences(context).edit().putString(prefsKey, shortcutPref.value).apply();
		}
		
		// Posted even when the context is null, so the screen still closes after a click.
		new Handler(Looper.getMainLooper()).postDelayed(new FragmentTask(this, 1), 300);
		
		return super.onPreferenceTreeClick(preference);
	}
}
