/*
 * Drives the data-view screen and its tab activities under Robolectric. After sign-in, a sync and
 * one address fetch, the appointments tab lists max's two appointments with the soonest first, and
 * the addresses tab lists one name. The update button then syncs against server data with one
 * appointment removed, and reload shows the shorter list. With nobody signed in, confirming the
 * alert finishes the screen.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.library.activities.DataViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataViewTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void tearDown() {
        app.stopServer();
    }

    /** Robolectric's TabHost keeps each tab's intent; the tab's activity is started from it. */
    private static Activity tab(TabHost tabs, String tag) {
        // The tab's intent names the activity class, which is then built and brought up through
        // its whole lifecycle.
        Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    private static ListAdapter list(Activity tab) {
        // Both tabs show their list under the same view id.
        return ((ListView) tab.findViewById(R.id.lst_data)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void tabsListTheStoredAppointmentsAndAddresses() throws Exception {
        app.signIn();
        SyncTest.sync(app);
        app.fetchAddress("ADR-KUNDE");

        DataViewActivity activity = Robolectric.buildActivity(DataViewActivity.class).setup().get();
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        Activity appointments = tab(tabs, "tab_appointments");
        assertEquals(2, list(appointments).getCount());
        // Appointment items are SAppointment objects; Kundentermin starts in 5 minutes, so it
        // comes first.
        assertEquals("Kundentermin", ((SAppointment) list(appointments).getItem(0)).keyword);

        Activity addresses = tab(tabs, "tab_addresses");
        assertEquals(1, list(addresses).getCount());
        // Address items are the display names as strings.
        assertEquals("Hans Kunde", list(addresses).getItem(0));

        // update starts a sync, reload shows what it stored
        app.stopServer();
        java.util.List<String> data = AppTestSupport.data();
        // With APP-LATER gone, max has only APP-SOON left, so the list should shrink to one.
        data.removeIf(l -> l.startsWith("appointment|APP-LATER"));
        app.startServer(data);
        appointments.findViewById(R.id.btn_update).performClick();
        // isUpdating is still true right after the click, so the sync runs in the background;
        // waiting for it to turn false waits for the sync to end.
        assertTrue(SyncTest.updateOperation().isUpdating);
        AppTestSupport.await(() -> !SyncTest.updateOperation().isUpdating);
        appointments.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, list(appointments).getCount());
    }

    @Test
    public void withNobodySignedInTheAlertFinishesTheScreen() {
        DataViewActivity activity = Robolectric.buildActivity(DataViewActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this only runs the main looper once, letting the click's
        // queued work finish.
        AppTestSupport.await(() -> true);
        assertTrue(activity.isFinishing());
    }
}
