package de.fentaro.gww.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.activities.SettingsActivity;
import de.fentaro.gww.library.sql.DatabaseUpdater;
import de.fentaro.gww.widget.render.WidgetRemoteViewsFactoryService;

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
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final AppTestSupport app = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
    private int widgetId;

    @Before
    public void setUp() {
        // noon today, so the appointments of AppTestSupport.data() fall on fixed days
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        interval(127);
        widgetId = widgets.createWidget(Widget.class, R.layout.user_not_verified);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        app.stopServer();
    }

    private void interval(int weekDays) {
        PreferenceStorage.storeData(app.ctx, app.ctx.getString(R.string.key_gw_day_start), 0);
        PreferenceStorage.storeData(app.ctx, app.ctx.getString(R.string.key_gw_day_end), 1440);
        PreferenceStorage.storeData(app.ctx, app.ctx.getString(R.string.key_gw_week_days), weekDays);
    }

    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        AppTestSupport.await(() -> true);
    }

    private View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void syncAndWait() {
        int ended = AppTestSupport.endedSyncs().size();
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().size() > ended);
    }

    @Test
    public void drawsEachStateFromTheProvider() throws Exception {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        view(R.id.unv_container).performClick();
        AppTestSupport.await(() -> true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        app.signIn();
        interval(0);
        broadcast(new Intent(Constants.LOGIN_ACTION).putExtra(Constants.EXTRA_LOGIN_STATUS, true));
        assertNotNull(view(R.id.ias_container));

        interval(127);
        broadcast(new Intent(Constants.ACTIVE_STATE_ACTION).putExtra(Constants.EXTRA_ACTIVE_STATE_STATUS, true));
        view(R.id.nld_iv_click_trigger).performClick();
        syncAndWait();
        AppTestSupport.await(() -> view(R.id.act_txt_header) != null);

        assertEquals("N\u00e4chster Termin:", text(R.id.act_txt_header));
        assertEquals("Kundentermin", text(R.id.act_txt_app_name));
        assertEquals("5", text(R.id.act_txt_time));
        assertEquals("MIN", text(R.id.act_txt_time_unit));
        assertEquals(View.VISIBLE, view(R.id.act_progress_first).getVisibility() == View.VISIBLE
                ? View.VISIBLE : view(R.id.act_progress_second).getVisibility());
        assertEquals(TickService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void listShowsTodayThenDayHeadersWithOneRowForEmptyDays() throws Exception {
        app.signIn();
        DatabaseUpdater.fetchAppointments(app.ctx);
        syncAndWait();

        RemoteViewsService service = Robolectric.buildService(WidgetRemoteViewsFactoryService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        List<Integer> layouts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            layouts.add(factory.getViewAt(i).getLayoutId());
        }
        assertEquals(List.of(R.layout.list_item, R.layout.list_item_day_header, R.layout.list_item_no_appointments,
                R.layout.list_item_day_header, R.layout.list_item,
                R.layout.list_item_day_header, R.layout.list_item_no_appointments), layouts);

        View item = factory.getViewAt(4).apply(app.ctx, null);
        assertEquals("Messe", ((TextView) item.findViewById(R.id.list_item_txt_title)).getText().toString());
        View range = factory.getViewAt(5).apply(app.ctx, null);
        assertTrue(((TextView) range).getText().toString().contains(" - "));
    }
}
