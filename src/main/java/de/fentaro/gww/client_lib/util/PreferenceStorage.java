package de.fentaro.gww.client_lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Static access to the app's default shared preferences, the same file the settings screen
 * writes. Ints and longs are stored apart, so a value is read back with the getter of its type.
 */
public class PreferenceStorage {

	/**
	 * Every call reads the app's default preferences file, so values stored here and by the
	 * settings screen share one key space.
	 */
	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return preferences(context).getLong(key, defaultValue);
	}

	/**
	 * False when the key was never stored.
	 */
	public static boolean getBoolean(Context context, String key) {
		return preferences(context).getBoolean(key, false);
	}

	/**
	 * Null when the key was never stored.
	 */
	public static String getString(Context context, String key) {
		return preferences(context).getString(key, null);
	}

	public static void storeData(Context context, String key, int value) {
		// commit() writes before it returns, so a read straight after this call sees the new
		// value.
		preferences(context).edit().putInt(key, value).commit();
	}

	public static void storeData(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).commit();
	}

	public static void storeData(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	/**
	 * All entries go through one editor and one commit, so they are written together.
	 */
	public static void storeData(Context context, HashMap<String, String> values) {
		SharedPreferences.Editor editor = preferences(context).edit();
		for (Map.Entry<String, String> e : values.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}

	/**
	 * Returns only the keys that are stored, so the caller can tell a complete set by its size.
	 */
	public static HashMap<String, String> retrieveData(Context context, String[] keys) {
		SharedPreferences prefs = preferences(context);
		HashMap<String, String> values = new HashMap<String, String>();
		for (String key : keys) {
			// The contains check leaves unstored keys out of the map. Every key asked for must
			// hold a string: getString throws ClassCastException when the key holds an int or
			// long.
			if (prefs.contains(key)) {
				values.put(key, prefs.getString(key, null));
			}
		}
		return values;
	}

	/**
	 * Removing a key that was never stored does nothing; all removals share one commit.
	 */
	public static void clearData(Context context, String[] keys) {
		SharedPreferences.Editor editor = preferences(context).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
