package ralmetix.AndroidHelper;

import android.app.Activity;
import android.os.Bundle;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;

/**
 * Activity that shows itself in the language chosen in the "language" preference.
 */
public abstract class BaseLanguageChangingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PreferenceHelper.applyLanguage(this, "language");
		super.onCreate(savedInstanceState);
	}
}
