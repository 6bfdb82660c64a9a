/*
 * Sets up a settings screen: onCreate runs the language step and then inflates R.xml.preferences,
 * and the change listener is registered in onResume and removed in onPause, so it only reacts to
 * changes while the screen is in front.
 */
package ralmetix.AndroidHelper.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ralmetix.AndroidHelper.R;

/**
 * Settings screen built from xml/preferences. It listens to preference changes while shown and
 * applies a newly chosen language.
 */
public abstract class RalmetixPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the language step is done before any preference view is
		// inflated.
		PreferenceHelper.applyLanguage(this, "language");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, mirroring onResume, so no change callback reaches a
		// paused screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("language".equals(key)) {
			PreferenceHelper.applyLanguage(this, "language");
		}
	}
}
