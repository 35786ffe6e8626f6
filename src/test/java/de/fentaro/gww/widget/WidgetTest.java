/*
 * Drives the Widget app-widget provider through its states with Joda's clock fixed at noon, so the
 * fixture appointments fall at fixed offsets from now. The tests sign in, sync and send
 * broadcasts, then inspect the results. They read the drawn RemoteViews through
 * ShadowAppWidgetManager and the list rows through WidgetRemoteViewsFactoryService's factory. They
 * also look at the started activities and services and the posted notifications. setUp makes every
 * day active and creates one widget. tearDown puts Joda back on the system clock, because the
 * fixed time is static and would otherwise carry into later tests.
 */
package de.fentaro.gww.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.library.activities.SettingsActivity;
import de.fentaro.gww.library.sql.DatabaseUpdater;
import de.fentaro.gww.widget.render.WidgetRemoteViewsFactoryService;
import de.fentaro.gww.widget.render.WidgetRenderer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final AppTestSupport app = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
    /**
     * Id of the widget created in setUp; view() reads its latest drawing.
     */
    private int widgetId;

    @Before
    public void setUp() {
        // noon today, so the appointments of AppTestSupport.data() fall on fixed days
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        interval(127);
        // The widget starts with the user_not_verified layout, and the later broadcasts redraw it.
        widgetId = widgets.createWidget(Widget.class, R.layout.user_not_verified);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        app.stopServer();
    }

    /** Active all day on the given week days. */
    private void interval(int weekDays) {
        app.interval(weekDays, 0, 1440);
    }

    /**
     * Writes straight into the default shared preferences, not through the settings screen. The
     * tests send NOTIFICATION_STATE_CHANGED themselves where the widget has to notice a change.
     */
    private void switchOn(int key, boolean on) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(app.ctx.getString(key), on).commit();
    }

    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        // The condition is already true, so the await only lets the broadcast be handled before
        // the widget is inspected.
        AppTestSupport.await(() -> true);
    }

    private View view(int id) {
        // Looks the view up in the views last drawn for widgetId, so it always sees the latest
        // update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Runs start and waits until the sync that it starts has ended. */
    private void syncAfter(Runnable start) {
        // Counts the ended syncs before start runs, so the wait is for a new sync rather than an
        // earlier one.
        int ended = AppTestSupport.endedSyncs().size();
        start.run();
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().size() > ended);
    }

    private void signInAndSync() throws Exception {
        app.signIn();
        syncAfter(() -> DatabaseUpdater.fetchAppointments(app.ctx));
    }

    @Test
    public void drawsEachStateFromTheProvider() throws Exception {
        // Before sign-in the widget shows the not-verified layout, and tapping its container opens
        // the settings.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        view(R.id.unv_container).performClick();
        AppTestSupport.await(() -> true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        app.signIn();
        // Signed in but with no active day, the login broadcast draws the layout that holds
        // ias_container.
        interval(0);
        broadcast(new Intent(Constants.LOGIN_ACTION).putExtra(Constants.EXTRA_LOGIN_STATUS, true));
        assertNotNull(view(R.id.ias_container));

        interval(127);
        broadcast(new Intent(Constants.ACTIVE_STATE_ACTION).putExtra(Constants.EXTRA_ACTIVE_STATE_STATUS, true));
        // Tapping the click trigger starts a sync, and once it ends the active layout with its
        // header appears.
        syncAfter(() -> view(R.id.nld_iv_click_trigger).performClick());
        AppTestSupport.await(() -> view(R.id.act_txt_header) != null);

        assertEquals("N\u00e4chster Termin:", text(R.id.act_txt_header));
        assertEquals("Kundentermin", text(R.id.act_txt_app_name));
        // At noon the next appointment starts in 5 minutes, shown as a number and a unit in
        // separate views.
        assertEquals("5", text(R.id.act_txt_time));
        assertEquals("MIN", text(R.id.act_txt_time_unit));
        assertEquals(View.VISIBLE, view(R.id.act_progress_second).getVisibility());
        assertEquals(55, ((android.widget.ProgressBar) view(R.id.act_progress_second)).getProgress());
        // The active state starts TickService.
        assertEquals(TickService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    /** The intent that the active state hands the list as its adapter. */
    private static Intent listAdapterIntent() throws ReflectiveOperationException {
        // Reads WidgetRenderer's private activeModul and that object's private listServiceIntent
        // by reflection.
        Object modul = AppTestSupport.get(WidgetRenderer.class, "activeModul");
        java.lang.reflect.Field field = modul.getClass().getDeclaredField("listServiceIntent");
        field.setAccessible(true);
        return (Intent) field.get(modul);
    }

    @Test
    public void listShowsTodayThenDayHeadersWithOneRowForEmptyDays() throws Exception {
        signInAndSync();
        // full redraws hand the list the same adapter intent each time
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        String adapterData = listAdapterIntent().getDataString();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // Equal data strings mean that both full redraws point the list at the same adapter
        // intent.
        assertEquals(adapterData, listAdapterIntent().getDataString());

        RemoteViewsService service = Robolectric.buildService(WidgetRemoteViewsFactoryService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        List<Integer> layouts = new ArrayList<>();
        // Collects the layout of every row the factory offers, in order.
        for (int i = 0; i < factory.getCount(); i++) {
            layouts.add(factory.getViewAt(i).getLayoutId());
        }
        // Seven rows: today's appointment, then for each of the next three days a header followed
        // by either its appointments or one no-appointments row.
        assertEquals(List.of(R.layout.list_item, R.layout.list_item_day_header, R.layout.list_item_no_appointments,
                R.layout.list_item_day_header, R.layout.list_item,
                R.layout.list_item_day_header, R.layout.list_item_no_appointments), layouts);

        // Row 4 is the appointment under the second day header.
        View item = factory.getViewAt(4).apply(app.ctx, null);
        assertEquals("Messe", ((TextView) item.findViewById(R.id.list_item_txt_title)).getText().toString());
        View range = factory.getViewAt(5).apply(app.ctx, null);
        // Row 5 is the third day header, whose text holds a range joined by " - ".
        assertTrue(((TextView) range).getText().toString().contains(" - "));
    }

    @Test
    public void showOptionsBroadcastOpensTheInfoDialogAndCancelClosesIt() throws Exception {
        signInAndSync();

        // An id without a stored appointment starts nothing.
        broadcast(new Intent(app.ctx, Widget.class).setAction(Widget.ITEM_SHOW_OPTIONS).putExtra(Widget.ITEM_GUUID, "APP-NONE"));
        assertNull(shadowOf(application).getNextStartedActivity());
        broadcast(new Intent(app.ctx, Widget.class).setAction(Widget.ITEM_SHOW_OPTIONS).putExtra(Widget.ITEM_GUUID, "APP-SOON"));
        // A known id shows its keyword as a toast and starts InfoDialog.
        assertEquals("Kundentermin", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(InfoDialog.class.getName(), started.getComponent().getClassName());

        InfoDialog activity = Robolectric.buildActivity(InfoDialog.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Choose an action", shadowOf(dialog).getTitle().toString());
        // Cancelling the dialog finishes the activity.
        dialog.cancel();
        AppTestSupport.await(() -> true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listItemClickWritesTheGbtFileAndDummyActivityViewsIt() throws Exception {
        signInAndSync();

        broadcast(new Intent(app.ctx, Widget.class).setAction(Widget.ACTION_LIST_ITEM_CLICKED).putExtra(Widget.ITEM_GUUID, "APP-NONE"));
        assertNull(shadowOf(application).getNextStartedActivity());
        broadcast(new Intent(app.ctx, Widget.class).setAction(Widget.ACTION_LIST_ITEM_CLICKED).putExtra(Widget.ITEM_GUUID, "APP-SOON"));
        // Clicking a list item writes the appointment to gbt/appointment.gbt under the app's files
        // directory, with CRLF line ends.
        String gbt = new String(java.nio.file.Files.readAllBytes(new java.io.File(app.ctx.getFilesDir(), "gbt/appointment.gbt").toPath()));
        assertTrue(gbt.contains("Caption=Kundentermin\r\n"));
        assertTrue(gbt.contains("|F|=Guid/nAPP-SOON/n"));

        Intent toDummy = shadowOf(application).getNextStartedActivity();
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, toDummy).setup().get();
        Intent view = shadowOf(dummy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/gbt", view.getType());
        // DummyActivity views that file through its file-provider content URI, grants read
        // permission on it, and then finishes.
        assertEquals("content://de.fentaro.gww.gbt_fileprovider/gbt/appointment.gbt", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(dummy.isFinishing());

        // With checkActivities(true), starting an activity that nothing resolves throws. The
        // second DummyActivity therefore cannot view the file, shows the not-installed toast and
        // still finishes.
        shadowOf(application).checkActivities(true);
        dummy = Robolectric.buildActivity(DummyActivity.class, toDummy).setup().get();
        assertEquals(app.ctx.getString(R.string.lbl_gw_app_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(dummy.isFinishing());
    }

    private void tickAt(int minutesAfterNoon) {
        // Moves the fixed clock to noon plus the given minutes and sends the minute tick.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).plusMinutes(minutesAfterNoon).getMillis());
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
    }

    private android.app.Notification reminder() {
        List<android.app.Notification> all = shadowOf(application.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        // The first posted notification, or null when none is shown.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void minuteTicksMoveAppointmentsAndTheReminderFollows() throws Exception {
        // Switches reminders, sound and vibration on before sign-in, so that the sync's first
        // redraw already uses them.
        for (int key : new int[] {R.string.key_gw_has_notification, R.string.key_gw_notification_sound, R.string.key_gw_notification_vibrate}) {
            switchOn(key, true);
        }
        signInAndSync();
        Robolectric.buildService(TickService.class).create();
        de.fentaro.gww.widget.data.AppointmentManager appointments = de.fentaro.gww.widget.data.AppointmentManager.getInstance(app.ctx);

        // the sync's redraw announced the appointment; a tick without a change stays silent
        android.app.Notification first = reminder();
        assertEquals("Beginnt in 5 Minuten", first.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The first reminder plays a sound, vibrates and is ongoing.
        assertNotNull(first.sound);
        assertTrue((first.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((first.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        tickAt(1);
        assertEquals("Beginnt in 4 Minuten", reminder().extras.getString(android.app.Notification.EXTRA_TEXT));
        // Updating the same reminder a minute later is silent.
        assertNull(reminder().sound);

        tickAt(10);
        // Starting at 12:05, the appointment is running by 12:10, and no reminder is shown while
        // it runs.
        assertEquals("Kundentermin", appointments.getActive().get(0).keyword);
        assertNull(reminder());
        tickAt(60);
        // At 13:00 it ends in 5 minutes, that is at 13:05, and the end reminder sounds again.
        assertEquals("Endet in 5 Minuten", reminder().extras.getString(android.app.Notification.EXTRA_TEXT));
        assertNotNull(reminder().sound);
        tickAt(70);
        // By 13:10 it is over: one appointment is still in the data, none is active and the
        // reminder is gone.
        assertEquals(1, appointments.getData().size());
        assertTrue(appointments.getActive().isEmpty());
        assertNull(reminder());

        // leaving the active state stops the ticks
        while (shadowOf(application).getNextStoppedService() != null) {
            continue;
        }
        interval(0);
        // With no active day, the inactive broadcast stops TickService.
        broadcast(new Intent(Constants.ACTIVE_STATE_ACTION).putExtra(Constants.EXTRA_ACTIVE_STATE_STATUS, false));
        assertEquals(TickService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchingRemindersOffOrRemovingTheWidgetCancelsThem() throws Exception {
        switchOn(R.string.key_gw_has_notification, true);
        signInAndSync();
        Robolectric.buildService(TickService.class).create();
        tickAt(0);
        // Reminders are on but sound and vibration are not, so the reminder has neither.
        assertNull(reminder().sound);
        assertEquals(0, reminder().defaults & android.app.Notification.DEFAULT_VIBRATE);

        switchOn(R.string.key_gw_has_notification, false);
        // Turning reminders off and broadcasting the change removes the reminder; turning them
        // back on brings it back.
        broadcast(new Intent(Constants.NOTIFICATION_STATE_CHANGED));
        assertNull(reminder());

        switchOn(R.string.key_gw_has_notification, true);
        broadcast(new Intent(Constants.NOTIFICATION_STATE_CHANGED));
        assertNotNull(reminder());
        // Disabling the widget cancels the reminder, yet the next tick posts it again.
        broadcast(new Intent(app.ctx, Widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(reminder());

        tickAt(1);
        assertNotNull(reminder());
        // A logout broadcast cancels the reminder as well.
        broadcast(new Intent(Constants.LOGIN_ACTION).putExtra(Constants.EXTRA_LOGIN_STATUS, false));
        assertNull(reminder());
    }
}
