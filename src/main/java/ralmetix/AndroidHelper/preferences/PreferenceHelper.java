/*
 * Static helpers that read and write typed values in the app's default SharedPreferences, plus one
 * that applies a stored language code to the context's resources. Every call fetches the default
 * preferences afresh from the given Context, so no state is kept between calls. Writers commit
 * synchronously and return the commit result. Readers return a fixed default (empty string, false
 * or 0) when the key is absent or the read throws, and print the stack trace instead of passing
 * the exception on.
 */
package ralmetix.AndroidHelper.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PreferenceHelper {

	// Apply Language Setting
	public static void applyLanguage(Context context, String settingKey) {
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		Configuration cfg = new Configuration();
		// A missing key and a stored empty value both yield "", which skips the update and leaves
		// the current locale as it is.
		String chosenLocale = sp.getString(settingKey, "");
		if (!chosenLocale.equals("")) {
			// The stored string is used as the language code, so "de" gives Locale("de"); only
			// locale is set on the new Configuration before it is pushed to the resources.
			cfg.locale = new Locale(chosenLocale);
			context.getResources().updateConfiguration(cfg, null);
		}
	}

	public static boolean editPreference(Context context, String preferenceName, String preferenceValue) {
		try {
			boolean result = false;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEdit = sp.edit();
				prefEdit.putString(preferenceName, preferenceValue);
				// commit() writes synchronously and returns whether the write succeeded; an
				// exception before or during it leaves result false. The other overloads follow
				// the same pattern with the matching put method.
				result = prefEdit.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		} finally {
		}
	}

	public static boolean editPreference(Context context, String preferenceName, int preferenceValue) {
		try {
			boolean result = false;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEdit = sp.edit();
				prefEdit.putInt(preferenceName, preferenceValue);
				result = prefEdit.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		} finally {
		}
	}

	public static boolean editPreference(Context context, String preferenceName, long preferenceValue) {
		try {
			boolean result = false;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEdit = sp.edit();
				prefEdit.putLong(preferenceName, preferenceValue);
				result = prefEdit.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		} finally {
		}
	}

	public static boolean editPreference(Context context, String preferenceName, float preferenceValue) {
		try {
			boolean result = false;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEdit = sp.edit();
				prefEdit.putFloat(preferenceName, preferenceValue);
				result = prefEdit.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		} finally {
		}
	}

	public static boolean editPreference(Context context, String preferenceName, boolean preferenceValue) {
		try {
			boolean result = false;
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEdit = sp.edit();
				prefEdit.putBoolean(preferenceName, preferenceValue);
				result = prefEdit.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		} finally {
		}
	}

	public static String getPreferenceStringValue(Context context, String preferenceName) {
		String value = "";
		try {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// An absent key gives "", so callers cannot tell a missing value from a stored empty
			// string.
			value = sp.getString(preferenceName, "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	public static boolean getPreferenceBooleanValue(Context context, String preferenceName) {
		boolean value = false;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			value = sp.getBoolean(preferenceName, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	public static int getPreferenceIntegerValue(Context context, String preferenceName) {
		int value = 0;
		SharedPreferences sp = null;
		try {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			// getInt throws ClassCastException when the key holds a non-int value; the catch then
			// retries it as a string, so a stored "42" yields 42, while an unparseable string
			// leaves 0.
			value = sp.getInt(preferenceName, 0);
		} catch (Exception ex) {
			try {
				value = Integer.parseInt(sp.getString(preferenceName, "0"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}

		return value;
	}

	public static int getPreferenceIntegerValue(Context context, String preferenceName, Integer defaultValue) {
		int value = 0;
		SharedPreferences sp = null;
		try {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			value = sp.getInt(preferenceName, defaultValue);
		} catch (Exception e) {

			try {
				// Reached when getInt fails: a string value is parsed, with defaultValue's text
				// used if the key is absent; if this parse also fails, value stays 0 rather than
				// defaultValue.
				value = Integer.parseInt(sp.getString(preferenceName,
						defaultValue.toString()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		return value;
	}

	public static float getPreferenceFloatValue(Context context, String preferenceName) {
		float value = 0;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Float.parseFloat("0.0") is just 0f, so an absent key gives 0.
			value = sp.getFloat(preferenceName, Float.parseFloat("0.0"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	public static long getPreferenceLongValue(Context context, String preferenceName) {
		long value = 0;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			value = sp.getLong(preferenceName, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}
}
