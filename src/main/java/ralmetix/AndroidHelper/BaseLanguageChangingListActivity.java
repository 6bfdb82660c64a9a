package ralmetix.AndroidHelper;

import android.app.ListActivity;
import android.os.Bundle;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;

/**
 * List activity that shows itself in the language chosen in the "language" preference and calls
 * the subclass hooks around onCreate, onResume and onPause.
 */
public abstract class BaseLanguageChangingListActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PreferenceHelper.applyLanguage(this, "language");
		beforeCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		afterCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		beforeResume();
		super.onResume();
		afterResume();
	}

	@Override
	protected void onPause() {
		beforePause();
		super.onPause();
		afterPause();
	}

	protected abstract void beforeCreate(Bundle savedInstanceState);
	protected abstract void afterCreate(Bundle savedInstanceState);
	protected abstract void beforeResume();
	protected abstract void afterResume();
	protected abstract void beforePause();
	protected abstract void afterPause();
}
