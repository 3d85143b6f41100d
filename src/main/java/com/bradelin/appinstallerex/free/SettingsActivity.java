/*
 * Settings screen built from R.xml.settings. It picks its theme from the background_color
 * preference and recreates itself when that preference changes, so a new light or dark choice
 * applies at once.
 */
package com.bradelin.appinstallerex.free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = AppLog.truncateTag("SettingsActivity");

	private SharedPreferences prefs;
	private String backgroundColor;

	private boolean isDarkTheme() {
		return backgroundColor.equals("dark");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate inflates any views, so preferences are read
		// first; a missing value defaults to light.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		backgroundColor = prefs.getString("background_color", "light");

		if (isDarkTheme()) {
			setTheme(R.style.AppTheme_Dark_NoActionBar);
		} else {
			setTheme(R.style.AppTheme_Light_NoActionBar);
		}

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the destroyed activity receives no further
		// change callbacks.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("background_color")) {
			AppLog.logDebug(TAG, "KEY_BACKGROUND_COLOR Changed!");
			recreate();
		}
	}
}
