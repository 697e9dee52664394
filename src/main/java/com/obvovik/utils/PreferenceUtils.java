package com.obvovik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One store for the app's small settings: the default SharedPreferences of the package.
 */
public class PreferenceUtils {
	private static PreferenceUtils instance;

	public static synchronized PreferenceUtils getInstance() {
		if (instance == null) {
			instance = new PreferenceUtils();
		}
		return instance;
	}

	public SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// "isFirst" is written true once the app has been started
	public boolean isFirstRun(SharedPreferences prefs) {
		return prefs.getBoolean("isFirst", false);
	}

	public void putBoolean(SharedPreferences prefs, String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	// "" when the key is absent
	public static String getPrefString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}
}
