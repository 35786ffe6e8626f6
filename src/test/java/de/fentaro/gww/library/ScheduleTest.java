/*
 * Checks how PeriodicAndWakeBroadcastReceiver.checkSleepOrWake turns the configured active
 * interval into exactly one alarm. When now lies inside the interval it sets a repeating
 * periodic-sync alarm. When now lies outside, it sets a wake-up alarm at the next interval start,
 * and when no week day is active it sets none. app.interval takes a week-day bit mask (127 sets
 * all seven, bit 0 being Joda's day 1, Monday) and a start and end as minutes of the day. The last
 * test checks that the periodic broadcast and the trigger broadcast each start a sync.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.library.broadcast.PeriodicAndWakeBroadcastReceiver;
import de.fentaro.gww.library.broadcast.WakeAlarmManager;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final AppTestSupport app = new AppTestSupport();
    private final ShadowAlarmManager alarms = shadowOf(app.ctx.getSystemService(AlarmManager.class));

    @After
    public void tearDown() {
        app.stopServer();
    }

    /**
     * Asserts that exactly one alarm is scheduled and returns the action of the intent that its
     * PendingIntent would send.
     */
    private String scheduledAction() {
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        return shadowOf(all.get(0).operation).getSavedIntent().getAction();
    }

    @Test
    public void insideTheIntervalARepeatingSyncIsSetOutsideAWakeUp() {
        app.interval(127, 0, 1440);
        PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(app.ctx);
        assertEquals("de.fentaro.gww.action.periodic", scheduledAction());
        // The periodic alarm repeats every 5000 ms, and while it is in use no wake-up time is
        // kept.
        assertEquals(5000, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertNull(WakeAlarmManager.getNextWakeUp());

        // every day from 00:00 to 00:00 is never active: wake at tomorrow's start
        app.interval(127, 0, 0);
        PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(app.ctx);
        assertEquals(WakeAlarmManager.WAKE_ACTION, scheduledAction());
        long tomorrow = DateTime.now().plusDays(1).withTimeAtStartOfDay().getMillis();
        long wake = WakeAlarmManager.getNextWakeUp().getMillis();
        // The wake time may land up to a minute after midnight, so the check allows a 60000 ms
        // window.
        assertTrue(wake >= tomorrow && wake <= tomorrow + 60000);
        assertEquals(wake, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // only today, from an hour ago to in an hour: wakes up again
        int now = DateTime.now().getMinuteOfDay();
        // Sets today's bit only, with start and end clamped to 0 and 1440 so the window still
        // contains now near midnight. The WAKE_ACTION broadcast then runs the same decision that
        // the wake alarm would.
        app.interval(1 << (DateTime.now().getDayOfWeek() - 1), Math.max(0, now - 60), Math.min(1440, now + 60));
        app.ctx.sendBroadcast(new Intent(WakeAlarmManager.WAKE_ACTION));
        // The condition is already true, so this await only gives the broadcast a chance to be
        // handled before the alarm is read.
        AppTestSupport.await(() -> true);
        assertEquals("de.fentaro.gww.action.periodic", scheduledAction());
    }

    @Test
    public void onlyTodayPastItsEndWakesUpTodayNextWeek() {
        // today only, from 00:00 to 00:00: today's end has always passed
        app.interval(1 << (DateTime.now().getDayOfWeek() - 1), 0, 0);
        PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(app.ctx);
        assertEquals(WakeAlarmManager.WAKE_ACTION, scheduledAction());
        // Today's window has ended and no other day is set, so the next start is the same week day
        // seven days on, at 00:00.
        long nextWeek = DateTime.now().plusDays(7).withTimeAtStartOfDay().getMillis();
        long wake = WakeAlarmManager.getNextWakeUp().getMillis();
        assertTrue(wake >= nextWeek && wake <= nextWeek + 60000);
    }

    @Test
    public void noActiveDayMeansNoAlarm() {
        app.interval(0, 0, 1440);
        PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(app.ctx);
        // With mask 0 neither an alarm nor a wake time is set, even though the hours cover the
        // whole day.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(WakeAlarmManager.getNextWakeUp());
    }

    @Test
    public void periodicAndTriggerBroadcastsStartSyncs() throws Exception {
        app.signIn();
        app.ctx.sendBroadcast(new Intent("de.fentaro.gww.action.periodic"));
        // Waits for the sync of the periodic broadcast to end before sending the trigger, so that
        // the two syncs do not overlap.
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().equals(List.of(false)));
        app.ctx.sendBroadcast(new Intent(Constants.TRIGGER_UPDATE_ACTION));
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().equals(List.of(false, true)));
    }
}
