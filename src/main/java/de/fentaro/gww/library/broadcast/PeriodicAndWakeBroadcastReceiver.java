/*
 * Turns alarm and trigger broadcasts into update work. The periodic action fetches appointments.
 * The wake action checks the active interval and either wakes or sleeps. The remote trigger action
 * also fetches, passing true. wakeUp and sleep always change both schedulers together: one starts
 * the repeating update alarm and cancels the wake alarm, the other does the reverse.
 */
package de.fentaro.gww.library.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.library.ActiveIntervalManager;
import de.fentaro.gww.library.sql.DatabaseUpdater;

/**
 * Broadcast receiver which initiates data updates
 */
public class PeriodicAndWakeBroadcastReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts without an action are dropped without logging.
        if (action == null)
        {
            return;
        }

        ALog.d(LOG_TAG, "Received action: " + action);

        if (action.equals(PeriodicUpdater.PERIODIC_ACTION))
        {
            DatabaseUpdater.fetchAppointments(context);
        } else if (action.equals(WakeAlarmManager.WAKE_ACTION))
        {
            // The wake alarm may fire outside the active interval, so the interval is checked
            // again here; if it is inactive, sleep schedules the next wake.
            boolean isActive = ActiveIntervalManager.isActive(context);
            if (isActive)
            {
                wakeUp(context);
            } else
            {
                sleep(context);
            }
        } else if (action.equals(Constants.TRIGGER_UPDATE_ACTION))
        {
            ALog.d(LOG_TAG, "Update triggered remotely.");
            // The remote trigger passes true, while the periodic path uses the one-argument form.
            DatabaseUpdater.fetchAppointments(context, true);
        } else
        {
            ALog.d(LOG_TAG, "Unknown action: " + action);
        }
    }

    /**
     * Sleep (means cancel updates) for off time
     */
    public static void sleep(Context context)
    {
        // scheduleWakeUp itself cancels the wake alarm and clears the next wake time when no
        // active day is found in the coming week.
        PeriodicUpdater.cancelPeriodic(context);
        WakeAlarmManager.scheduleWakeUp(context);
    }

    /**
     * Wake (means start updates) to active time
     */
    public static void wakeUp(Context context)
    {
        // Cancelling the wake alarm keeps a wake that is still pending from calling wakeUp a
        // second time.
        PeriodicUpdater.schedulePeriodic(context);
        WakeAlarmManager.cancelWakeUp(context);
    }

    /**
     * Checks if we are in the active time. If so, wake up. If not, sleep.
     */
    public static void checkSleepOrWake(Context context)
    {
        // This applies the same decision as the wake branch, for callers outside an alarm.
        if (ActiveIntervalManager.isActive(context))
        {
            wakeUp(context);
        } else
        {
            sleep(context);
        }
    }

}
