/*
 * Checks that DatabaseUpdater.fetchAppointments loads the signed-in user's appointments from the
 * fixture server into the content provider, stamps the update time and announces the start and end
 * of the sync. It also checks that a later sync replaces the stored rows, while a failed one keeps
 * them. The static helpers are shared with SettingsTest.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.sql.DatabaseUpdater;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void tearDown() {
        app.stopServer();
    }

    static DatabaseUpdater.UpdateOperation updateOperation() {
        // Reads DatabaseUpdater's private static appointmentOperation field through
        // AppTestSupport.get, which is how the tests see whether a sync is running or has failed.
        return (DatabaseUpdater.UpdateOperation) AppTestSupport.get(DatabaseUpdater.class, "appointmentOperation");
    }

    /** Runs one sync to its end; true when it succeeded. */
    static boolean sync(AppTestSupport app) {
        // fetchAppointments answers 0 when it starts a sync; without a sign-in it answers 6, as
        // noSyncWithoutSignIn checks.
        assertEquals(0, DatabaseUpdater.fetchAppointments(app.ctx));
        AppTestSupport.await(() -> !updateOperation().isUpdating);
        return !updateOperation().hasFailed;
    }

    private List<String> storedKeywords() {
        List<String> keywords = new ArrayList<>();
        for (SAppointment a : GWWSQLUtil.getAllAppointments(app.ctx.getContentResolver()
                .query(Constants.APPOINTMENTS_URI, null, null, null, "start_date"))) {
            keywords.add(a.keyword);
        }
        return keywords;
    }

    @Test
    public void syncStoresTheUsersNextWeekAndReplacesItOnTheNextSync() throws Exception {
        app.signIn();
        assertTrue(sync(app));
        assertEquals(List.of("Kundentermin", "Messe"), storedKeywords());
        long stamp = PreferenceStorage.getLong(app.ctx, app.ctx.getString(R.string.key_update_timestamp), -1);
        // The stamp must lie within the last minute, so this sync wrote it.
        assertTrue(stamp > System.currentTimeMillis() - 60000);

        List<Boolean> ended = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals(Constants.UPDATE_ACTION)) {
                ended.add(i.getBooleanExtra(Constants.UPDATE_ENDED, false));
            }
        }
        // One sync sends two UPDATE_ACTION broadcasts, first with UPDATE_ENDED false and then with
        // it true.
        assertEquals(List.of(false, true), ended);

        app.stopServer();
        List<String> data = AppTestSupport.data();
        // Dropping the APP-LATER line removes that appointment from the restarted server, so the
        // next sync must remove it locally as well.
        data.removeIf(l -> l.startsWith("appointment|APP-LATER"));
        app.startServer(data);
        assertTrue(sync(app));
        assertEquals(List.of("Kundentermin"), storedKeywords());
    }

    @Test
    public void failedSyncKeepsTheStoredAppointments() throws Exception {
        app.signIn();
        assertTrue(sync(app));
        app.stopServer();
        // With the server gone the sync fails, and the rows of the first sync stay.
        assertTrue(!sync(app));
        assertEquals(List.of("Kundentermin", "Messe"), storedKeywords());
    }

    @Test
    public void noSyncWithoutSignIn() {
        assertEquals(6, DatabaseUpdater.fetchAppointments(app.ctx));
    }
}
