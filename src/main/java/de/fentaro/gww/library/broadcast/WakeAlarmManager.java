package de.fentaro.gww.library.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.library.ActiveIntervalManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * This class helps in scheduling wake and sleep intents and alarms.
 */
public class WakeAlarmManager
{
    private static final int WAKE_OFFSET_MILLIS = 10000;
    private static final int DAY_MILLIS = 86400000;
    private static final int MINUTE_MILLIS = 60000;
    private static final int SECOND_MILLIS = 1000;

    private static final String LOG_TAG = "";
    /**
     * Wake alarms use this
     */
    public static final String WAKE_ACTION = "de.fentaro.gww.action.wake";

    public static final int INTENT_WAKE_ID = 1;

    /**
     * Wake pending intent
     */
    private static PendingIntent wakeIntent;

    /**
     * Next time of wake from last sleep time
     */
    private static DateTime nextWakeUp;

    /**
     * Return the next wake from last sleep time;
     */
    public static DateTime getNextWakeUp()
    {
        return nextWakeUp;
    }

    /**
     * Cancel the wake intent
     */
    public static void cancelWakeUp(Context context)
    {
        // Get connection to the AlarmManager Service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(WakeAlarmManager.getWakeIntent(context));

        ALog.d(LOG_TAG, "Canceled wake intent");
    }

    /**
     * Get the pending intent of waking the update functionality
     */
    private static PendingIntent getWakeIntent(Context context)
    {
        // Create pending intent for wake
        if (wakeIntent == null)
        {
            wakeIntent = PendingIntent.getBroadcast(context, WakeAlarmManager.INTENT_WAKE_ID, new Intent(context, PeriodicAndWakeBroadcastReceiver.class).setAction(WAKE_ACTION), 0);
        }
        return wakeIntent;
    }

    /**
     * Schedules an intent for waking up at the begin of the next active interval.
     */
    public static void scheduleWakeUp(Context context)
    {
        ActiveIntervalManager.ActiveInterval activeInterval = ActiveIntervalManager.getActiveInterval(context);

        DateTime nowDateTime = new DateTime(DateTimeZone.getDefault());
        int currentDayIndex = nowDateTime.getDayOfWeek() - 1;
        int nowTimeInMinutes = nowDateTime.getMinuteOfDay();

        // Look from today + 7 days (-> today next week)
        int selectedDayIndex = -1;
        int addedDays = 0;
        for (addedDays = 0; addedDays <= 7; addedDays++)
        {
            // Get next day index
            int currentIndex = currentDayIndex + addedDays;
            currentIndex = currentIndex > 6 ? currentIndex - 7 : currentIndex;

            // Check if the current day is active
            if (activeInterval.days[currentIndex])
            {
                // Check the time if it is this day
                if (addedDays == 0)
                {
                    // Check if time of today is before the end time
                    if (nowTimeInMinutes < activeInterval.endTimeInMinutes)
                    {
                        selectedDayIndex = currentIndex;
                        break;
                    }
                } else
                {
                    selectedDayIndex = currentIndex;
                    break;
                }
            }
        }

        // If we have not found a day, there would be no wake up.
        if (selectedDayIndex == -1)
        {
            // Cancel the alarm
            WakeAlarmManager.cancelWakeUp(context);
            // Delete the next wake up
            nextWakeUp = null;
            return;
        }

        // Check if the found selected day is today (not today next week)
        int millisToAlarm = 0;
        if (addedDays == 0)
        {
            // Wake up today is time until the starting hour of the interval
            millisToAlarm = (activeInterval.startTimeInMinutes - nowTimeInMinutes) * MINUTE_MILLIS;

        } else
        {
            // Minutes left of today plus the minutes until the start time on the selected day
            int leftMinutesOfDay = DateTimeConstants.MINUTES_PER_DAY - nowTimeInMinutes + activeInterval.startTimeInMinutes;

            int daysToAdd = addedDays - 1;

            millisToAlarm = daysToAdd * DAY_MILLIS + leftMinutesOfDay * MINUTE_MILLIS;
        }

        // Set the alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Add a small offset and round down to full minutes (ex. we have 54:25, then we wake up at 54:00 + offset rounding).
        long timestampOfWakeUp = System.currentTimeMillis() + millisToAlarm + WAKE_OFFSET_MILLIS;
        timestampOfWakeUp = (timestampOfWakeUp / MINUTE_MILLIS) * MINUTE_MILLIS;
        alarmManager.set(AlarmManager.RTC, timestampOfWakeUp, WakeAlarmManager.getWakeIntent(context));

        nextWakeUp = new DateTime(timestampOfWakeUp, DateTimeZone.getDefault());

        ALog.d(LOG_TAG, "Scheduled next wake for :" + nextWakeUp.toString());
    }
}
