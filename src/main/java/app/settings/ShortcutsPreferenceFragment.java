/*
 * Settings screen for three shortcut slots and a set of side-menu toggles. loadPreferences tints
 * each side-menu icon with one accent color and hides the ELD report entry. onResume writes each
 * slot's summary from its stored code and starts listening for preference changes, and onPause
 * stops listening. Clicking a slot opens ShortcutAssignFragment for that key on the back stack.
 * The change listener switches on any side-menu toggle whose stored value turns out not to be a
 * boolean.
 */
package app.settings;

import com.albetia.smarttruckroute4.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.core.content.ContextCompat;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.common.UiHelpers;
import app.ui.ContextHolder;

/**
 * Listens for preference changes only between onResume and onPause. Changes made while
 * ShortcutAssignFragment covers this screen are therefore not handled here; the summaries are
 * rebuilt on return instead.
 */
public class ShortcutsPreferenceFragment extends BasePreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onResume()
	{
		super.onResume();
		
		// androidx PreferenceManager returns null here when a preference data store is in use. In
		// that case no summaries are written and no listener is registered.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		
		if (prefs != null)
		{
			Preference pref;
			
			// Summaries are rebuilt on every resume, so a value picked in ShortcutAssignFragment
			// shows up as soon as the user comes back.
			for (String shortcutListPref : new String[] {"PREFS_ASSIGN_SHORTCUT_1", "PREFS_ASSIGN_SHORTCUT_2", "PREFS_ASSIGN_SHORTCUT_3"})
			{
				pref = findPreference(shortcutListPref);
				
				if (pref != null)
				{
					// A slot that was never set reads as "0" and gets the not-assigned label.
					String value = prefs.getString(shortcutListPref, "0");
					
					String shortcutString;
					// Codes with no case here, such as "0", "3" or anything unexpected, fall to
					// the default. For example, "3" shows the shortcut-not-assigned message.
					switch (value)
					{
						case "1":
							shortcutString = getString(R.string.menu);
							break;
						
						case "2":
							shortcutString = getString(R.string.goto_label);
							break;
						
						case "4":
							shortcutString = getString(R.string.cache_weather);
							break;
						
						case "5":
							shortcutString = getString(R.string.report_chat);
							break;
						
						case "6":
							shortcutString = getString(R.string.report_speed_trap_summary);
							break;
						
						default:
							shortcutString = getString(R.string.shortcut_not_assigned_message);
					}
					
					// highlight the label in the summary
					pref.setSummary(GpsUtils.highlightText(getString(R.string.pref_shortcuts_summary, shortcutString), shortcutString, new StyleSpan(Typeface.BOLD)));
				}
			}
			
			// Registered after the summaries are filled and removed again in onPause, so the
			// registration follows the fragment's resumed state.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		
		if (prefs != null)
		{
			// Keeps change callbacks from reaching this fragment while it is paused or replaced.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onViewCreated( View view, Bundle bundle )
	{
		super.onViewCreated(view, bundle);
		
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
		
		Activity activity = getActivity();
		
		// The title is set only when the activity check passes.
		if (!GpsUtils.isActivityGone(activity))
			activity.setTitle(R.string.preference_header_shortcuts);
	}
	
	@Override
	public void loadPreferences()
	{
		addPreferencesFromResource(R.xml.shortcuts_pref);
		
		Context context = getContext();
		
		if (context != null)
		{
			// One color for every side-menu icon. SRC_IN keeps each drawable's shape and replaces
			// its colors with this tint.
			int tintColor = ContextCompat.getColor(context, R.color.accent_light_blue);
			Preference pref;
			
			// Each lookup is null-checked, so a key absent from the XML is skipped instead of
			// failing.
			pref = findPreference("PREFS_SHOW_SIDE_MENU_BUILDINGS");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_buildings_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_POIS");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_cars_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_SATELLITE");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_satellite_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_TERRAIN");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_terrain_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_TRAFFIC");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_traffic_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_lightbulb_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_ODO_REPORT");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_stopwatch_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			// This entry is hidden instead of tinted. Its key is still listed in the change
			// listener below.
			pref = findPreference("PREFS_SHOW_SIDE_MENU_ELD_REPORT");
			if (pref != null)
				pref.setVisible(false);
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_ITINERARIES");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_itineraries_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_route_details_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_VIA");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_via_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_fullscreen_zoom_route_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_high_wind_alerts_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_cancel_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_OPEN_MENU");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_open_menu_blue, tintColor, PorterDuff.Mode.SRC_IN));
			
			pref = findPreference("PREFS_SHOW_SIDE_MENU_EXIT");
			if (pref != null)
				pref.setIcon(GpsUtils.getTintedDrawable(context, R.drawable.ic_exit_blue, tintColor, PorterDuff.Mode.SRC_IN));
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick( Preference preference )
	{
		// When the activity check fails, no navigation happens, but the default click handling
		// still runs.
		if (!GpsUtils.isActivityGone(getActivity()))
		{
			switch (preference.getKey())
			{
				case "PREFS_ASSIGN_SHORTCUT_1":
				case "PREFS_ASSIGN_SHORTCUT_2":
				case "PREFS_ASSIGN_SHORTCUT_3":
				{
					// isAdded guards getParentFragmentManager, which throws when the fragment is
					// not attached.
					if (isAdded())
					{
						String key = preference.getKey();
						Bundle args = new Bundle();
						// ShortcutAssignFragment reads this argument as its prefsKey, so it
						// decides which slot the chosen value is saved under.
						args.putString("PREFS_ASSIGN_SHORTCUT_KEY", key);
						
						FragmentManager fm = getParentFragmentManager();
						androidx.fragment.app.FragmentTransaction fragmentTransaction = UiHelpers.createTransaction(fm, fm);
						fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						Fragment fragment = new ShortcutAssignFragment();
						fragment.setArguments(args);
						// The slot key doubles as the fragment tag. addToBackStack lets the pop
						// posted through FragmentTask return to this screen.
						fragmentTransaction.replace(R.id.fragment_container, fragment, key);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					
					break;
				}
			}
		}
		
		return super.onPreferenceTreeClick(preference);
	}
	
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
	{
		// Null or empty keys are skipped; newer Android versions report a null key when
		// preferences are cleared.
		if (!TextUtils.isEmpty(key))
		{
			try
			{
				// Only side-menu toggle keys are probed. Slot keys and any other keys pass through
				// without a read.
				switch (key)
				{
					case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
					case "PREFS_SHOW_SIDE_MENU_EXIT":
					case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
					case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
					case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
					case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
					case "PREFS_SHOW_SIDE_MENU_VIA":
					case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
					case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
					case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
					case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
					case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
					case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
					case "PREFS_SHOW_SIDE_MENU_TERRAIN":
					case "PREFS_SHOW_SIDE_MENU_SATELLITE":
					case "PREFS_SHOW_SIDE_MENU_POIS":
					{
						// throws ClassCastException if the stored value is not a boolean
						sharedPreferences.getBoolean(key, true);
					}
				}
			}
			catch (ClassCastException e)
			{
				// Reached only for a side-menu key whose stored value is not a boolean, because
				// the probe read above is the sole source of ClassCastException.
				Preference pref = findPreference(key);
				
				// A non-switch preference, or a key missing from this screen, is left alone. For
				// example, a string stored under PREFS_SHOW_SIDE_MENU_VIA fails the probe, and
				// that switch is set to on.
				if (pref instanceof SwitchPreference)
				{
					switch (key)
					{
						case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
						case "PREFS_SHOW_SIDE_MENU_EXIT":
						case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
						case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
						case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
						case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
						case "PREFS_SHOW_SIDE_MENU_VIA":
						case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
						case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
						case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
						case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
						case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
						case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
						case "PREFS_SHOW_SIDE_MENU_TERRAIN":
						case "PREFS_SHOW_SIDE_MENU_SATELLITE":
						case "PREFS_SHOW_SIDE_MENU_POIS":
							
							((SwitchPreference) pref).setChecked(true);
					}
				}
			}
		}
	}
}
