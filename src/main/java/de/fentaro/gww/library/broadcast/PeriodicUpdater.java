package de.fentaro.gww.library.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.library.LibraryPreferenceStorage;

public class PeriodicUpdater
{
    public static final int INTENT_PERIODIC_ID = 1;
    public static final String PERIODIC_ACTION = "de.fentaro.gww.action.periodic";

    private static final String LOG_TAG = "";

    /**
     * Last timestamp of a periodic update in milliseconds
     */
    private static long lastPUpdate = 0;

    /**
     * Update interval in ms
     */
    private static int updateMillis = -1;

    /**
     * Periodic update pending intent
     */
    private static PendingIntent periodicIntent;

    public static void setLastUpdateTimestamp(long timestamp)
    {
        PeriodicUpdater.lastPUpdate = timestamp;
    }

    /**
     * Update interval synced with the settings
     */
    public static void updateInterval(Context context)
    {
        updateMillis = LibraryPreferenceStorage.getUpdateInterval(context) * 1000;
    }

    /**
     * Return the pending intent of the periodic update call via broadcast
     */
    public static PendingIntent getPeriodicIntent(Context context)
    {
        // Create pending intent for periodic update
        if (periodicIntent == null)
        {
            periodicIntent = PendingIntent.getBroadcast(context, PeriodicUpdater.INTENT_PERIODIC_ID,
                    new Intent(context, PeriodicAndWakeBroadcastReceiver.class).setAction(PERIODIC_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return periodicIntent;
    }

    /**
     * Schedules a repeating intent for periodic update broadcast
     */
    public static void schedulePeriodic(Context context)
    {
        // Get connection to the AlarmManager Service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, 0,  PeriodicUpdater.getPeriodicUpdateInterval(context), PeriodicUpdater.getPeriodicIntent(context));

        ALog.d(LOG_TAG, "Scheduled periodic update intent from now on.");
    }

    private static long getPeriodicUpdateInterval(Context context)
    {
        // Lazily read the interval from the settings (seconds to ms)
        if (updateMillis == -1)
        {
            updateMillis = LibraryPreferenceStorage.getUpdateInterval(context) * 1000;
        }
        return updateMillis;
    }

    /**
     * Cancel a periodic update intent
     */
    public static void cancelPeriodic(Context context)
    {
        // Get connection to the AlarmManager Service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PeriodicUpdater.getPeriodicIntent(context));

        ALog.d(LOG_TAG, "Canceled periodic update intent");
    }
}
