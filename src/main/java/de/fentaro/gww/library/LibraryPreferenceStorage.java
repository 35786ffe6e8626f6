/*
 * Reads the active window from preferences: start and end as minutes of the day (defaults 360 and
 * 1320, which are 6:00 and 22:00), plus the weekday bit mask (default 31) and the update interval.
 */
package de.fentaro.gww.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.fentaro.gww.client_lib.util.PreferenceStorage;

public class LibraryPreferenceStorage extends PreferenceStorage {

	public static int getDayStartTime(Context context) {
		return getInt(context, context.getString(R.string.key_gw_day_start), 360);
	}

	public static int getDayEndTime(Context context) {
		return getInt(context, context.getString(R.string.key_gw_day_end), 1320);
	}

	public static int getWeekDays(Context context) {
		return getInt(context, context.getString(R.string.key_gw_week_days), 31);
	}

	public static int getUpdateInterval(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = preferences.getString(context.getString(R.string.pref_key_update_interval),
				String.valueOf(5));
		// The interval is stored as a string defaulting to "5", and Integer.valueOf throws
		// NumberFormatException if the stored text is not a number.
		return Integer.valueOf(value);
	}
}
