/*
 * Drives SettingsActivity through its preferences and checks the values stored, the broadcasts
 * sent and the alarms set as a result. The helpers click a preference by its key resource and list
 * the actions of the broadcasts the Robolectric application has seen. They also read stored ints
 * with -1 standing for a missing key, and set a time through the TimePickerDialog that a
 * preference opens. The tests cover signing out, the week-day and day start and end dialogs with
 * their validation, the update interval and the notification switches.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.activities.SettingsActivity;
import de.fentaro.gww.library.activities.SignInActivity;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final AppTestSupport app = new AppTestSupport();
    private SettingsActivity activity;

    @After
    public void tearDown() {
        app.stopServer();
    }

    /**
     * Looks up the preference by the string behind the key resource and clicks it on the
     * preference screen as a tap would. Depending on the preference, this opens its dialog or
     * toggles it.
     */
    private Preference click(int key) {
        Preference p = activity.findPreference(activity.getString(key));
        p.performClick(activity.getPreferenceScreen());
        return p;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /**
     * -1 marks a key that was never written.
     */
    private int stored(int key) {
        return PreferenceStorage.getInt(app.ctx, app.ctx.getString(key), -1);
    }

    private void setTime(int key, int hour, int minute) {
        click(key);
        // Takes the latest dialog, so the click just before must have opened the picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming with the positive button is what stores the time; updateTime only changes the
        // dialog.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> true);
    }

    @Test
    public void signedInUserRefreshesAndSignsOut() throws Exception {
        app.signIn();
        SyncTest.sync(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Angemeldet als Max Mustermann",
                activity.findPreference(activity.getString(R.string.key_gw_user_login_status)).getSummary());

        click(R.string.key_gw_refresh_data);
        // Refresh starts a sync at once, which the updating flag shows before the await waits for
        // the sync to end.
        assertTrue(SyncTest.updateOperation().isUpdating);
        AppTestSupport.await(() -> !SyncTest.updateOperation().isUpdating);

        click(R.string.key_gw_user_login_status);
        assertFalse(UserCredentials.hasUserCredentials(app.ctx));
        // Besides removing the credentials, signing out resets the update timestamp to -1 and
        // deletes every stored appointment.
        assertEquals(-1L, PreferenceStorage.getLong(app.ctx, app.ctx.getString(R.string.key_update_timestamp), 0));
        assertEquals(0, GWWSQLUtil.getAllAppointments(GWWContentProvider.getDataSource(app.ctx)
                .getAllAppointmentsCursor(null, null, null)).size());
        assertTrue(broadcasts().contains(Constants.LOGIN_ACTION));
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeIntervalDialogsStoreValidValuesOnly() throws Exception {
        // active all day on the checked week days, so today's box decides the state
        app.interval(127, 0, 1440);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Joda numbers days from 1 for Monday to 7, so subtracting one gives both today's list row
        // and today's bit.
        int today = DateTime.now().getDayOfWeek() - 1;
        click(R.string.key_gw_week_days);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // the row is drawn (which shows its stored check) before it is tapped
        days.getListView().getAdapter().getView(today, null, days.getListView());
        days.getListView().performItemClick(null, today, today);
                days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> true);
        // 127 - (1 << today) is every day but today. On a Wednesday, today is 2 and the stored
        // mask is 127 - 4 = 123.
        assertEquals(127 - (1 << today), stored(R.string.key_gw_week_days));
        assertTrue(broadcasts().contains(Constants.ACTIVE_STATE_ACTION));
        // With today unchecked the state turns inactive, which the summary shows, and a new alarm
        // is scheduled for the change.
        assertEquals(activity.getString(R.string.pref_inactive_state_description),
                activity.findPreference(activity.getString(R.string.key_active_state_description)).getSummary());
        assertNotNull(shadowOf(activity.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());

        setTime(R.string.key_gw_day_start, 8, 30);
        // 8:30 is stored as a minute of the day, 8 * 60 + 30 = 510.
        assertEquals(510, stored(R.string.key_gw_day_start));
        setTime(R.string.key_gw_day_end, 8, 30);
        // An end equal to the start is refused with a toast, and the previous end, 1440 from
        // app.interval, stays stored.
        assertEquals(activity.getString(R.string.day_end_before_start), ShadowToast.getTextOfLatestToast());
        assertEquals(1440, stored(R.string.key_gw_day_end));
        setTime(R.string.key_gw_day_end, 17, 0);
        // 17:00 is 17 * 60 = 1020 minutes and lies after the start, so it is kept.
        assertEquals(1020, stored(R.string.key_gw_day_end));
        setTime(R.string.key_gw_day_start, 17, 0);
        assertEquals(activity.getString(R.string.day_start_after_end), ShadowToast.getTextOfLatestToast());
        // A start equal to the end is refused the same way, and 510 stays stored.
        assertEquals(510, stored(R.string.key_gw_day_start));
    }

    @Test
    public void newUpdateIntervalIsUsedForTheNextAlarms() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((android.preference.ListPreference) activity.findPreference(activity.getString(R.string.pref_key_update_interval)))
                .getOnPreferenceChangeListener().onPreferenceChange(
                        activity.findPreference(activity.getString(R.string.pref_key_update_interval)), "900");
        // The listener was called with 900, which the next periodic alarm uses as seconds: 900 *
        // 1000 = 900000 ms.
        app.interval(127, 0, 1440);
        de.fentaro.gww.library.broadcast.PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(app.ctx);
        assertEquals(900000, shadowOf(activity.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void eachNotificationSwitchBroadcastsTheChange() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] switches = {R.string.key_gw_has_notification, R.string.key_gw_notification_vibrate, R.string.key_gw_notification_sound};
        // Each click toggles its switch once, and each toggle is announced with one
        // NOTIFICATION_STATE_CHANGED broadcast. The sound switch ends up on.
        for (int key : switches) {
            click(key);
        }
        assertTrue(PreferenceStorage.getBoolean(app.ctx, app.ctx.getString(R.string.key_gw_notification_sound)));
        assertEquals(3, broadcasts().stream().filter(Constants.NOTIFICATION_STATE_CHANGED::equals).count());
    }
}
