/*
 * Decides whether the current local time lies in the configured active window. getActiveInterval
 * builds an ActiveInterval from the stored start minute, end minute and weekday bit mask and
 * caches it in a static field. isActive checks today's day and minute against that cache, and
 * invalidate clears it so the next call re-reads the preferences.
 */
package de.fentaro.gww.library;

import android.content.Context;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ActiveIntervalManager {
	private static final String LOG_TAG = "Active_Interval_Manager";
	private static ActiveInterval active;

	public static ActiveInterval getActiveInterval(final Context context) {
		// Read once, so that an invalidate from another thread cannot make this return null.
		ActiveInterval result = active;
		if (result == null) {
			boolean[] days = new boolean[7];
			int startTimeInMinutes = LibraryPreferenceStorage.getDayStartTime(context);
			int endTimeInMinutes = LibraryPreferenceStorage.getDayEndTime(context);
			int value = LibraryPreferenceStorage.getWeekDays(context);
			for (int i = 0; i < days.length; i++) {
				// Bit i of the mask marks day i; with the default mask 31 the flags 1, 2, 4, 8 and
				// 16 all match, so days 0 to 4 are set.
				int flag = (int) Math.pow(2, i);
				if ((flag & value) == flag) {
					days[i] = true;
				}
			}
			active = result = new ActiveInterval(days, startTimeInMinutes, endTimeInMinutes);
		}
		return result;
	}

	public static boolean isActive(final Context context) {
		ActiveInterval active = getActiveInterval(context);
		DateTime now = new DateTime(DateTimeZone.getDefault());
		int minuteOfDay = now.getMinuteOfDay();
		// Joda numbers Monday 1 to Sunday 7, so index 0 is Monday.
		int dayOfWeek = now.getDayOfWeek() - 1;
		boolean inInterval = false;
		if (active.days[dayOfWeek]) {
			// Start is inclusive and end exclusive: with 360 and 1320, minute 1319 is active and
			// 1320 is not.
			if (minuteOfDay >= active.startTimeInMinutes && minuteOfDay < active.endTimeInMinutes) {
				Log.d(LOG_TAG, "Checked interval. WITHIN an active interval...");
				inInterval = true;
			}
		}
		return inInterval;
	}

	public static void invalidate() {
		active = null;
	}

	public static class ActiveInterval {
		public final boolean[] days;
		public final int startTimeInMinutes;
		public final int endTimeInMinutes;

		public ActiveInterval(boolean[] days, int startTimeInMinutes, int endTimeInMinutes) {
			this.days = days;
			this.startTimeInMinutes = startTimeInMinutes;
			this.endTimeInMinutes = endTimeInMinutes;
		}
	}
}
