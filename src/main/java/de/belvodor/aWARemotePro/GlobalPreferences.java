/*
 * Shows the settings built from R.xml.preferences. While the screen is in the foreground, it
 * listens on their shared preferences, so any change to any key calls
 * MainActivity.refreshSettings. getStringFromPreferences reads one value from the default shared
 * preferences, falling back to the given default.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen. Every change is handed on to the open main screen at once.
 */
public class GlobalPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is added in onResume and removed in onPause, so it runs only while this
		// screen is visible and is not left attached after it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		MainActivity.refreshSettings();
	}

	public static String getStringFromPreferences(Context c, String key, String defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getString(key, defaultValue);
	}
}
