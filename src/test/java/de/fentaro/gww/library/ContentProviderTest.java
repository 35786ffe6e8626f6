/*
 * Queries the app's content provider through a ContentResolver. With nobody signed in, only the
 * state URI answers, and the appointment and address URIs return null. After signing in, syncing
 * and fetching one address, the list URIs and the single-row URIs (row id appended) return the
 * stored rows. A path the provider doesn't know throws IllegalArgumentException.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.State;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    private final AppTestSupport app = new AppTestSupport();
    private final ContentResolver resolver = app.ctx.getContentResolver();

    @After
    public void tearDown() {
        app.stopServer();
    }

    @Test
    public void onlyStateAnswersWhileNobodyIsSignedIn() {
        assertEquals(State.notLoggedIn, State.cursorToState(resolver.query(Constants.RETRIEVE_STATE_URI, null, null, null, null)));
        assertNull(resolver.query(Constants.APPOINTMENTS_URI, null, null, null, null));
        assertNull(resolver.query(Uri.withAppendedPath(Constants.ADDRESSES_URI, "1"), null, null, null, null));
    }

    @Test
    public void signedInUserReadsStateAppointmentsAndAddresses() throws Exception {
        app.signIn();
        // The state URI already yields a row right after sign-in, before any sync.
        assertTrue(resolver.query(Constants.RETRIEVE_STATE_URI, null, null, null, null).moveToFirst());
        SyncTest.sync(app);
        app.fetchAddress("ADR-KUNDE");

        android.database.Cursor state = resolver.query(Constants.RETRIEVE_STATE_URI, null, null, null, null);
        state.moveToFirst();
        assertEquals(1, state.getInt(state.getColumnIndex(Constants.STATE_LOGGED_IN)));

        // Only max's appointments are stored, since APP-OTHER belongs to OID2. Sorted by
        // start_date, APP-SOON (in 5 minutes) comes first and APP-LATER (in 2 days) second.
        ArrayList<SAppointment> all = GWWSQLUtil.getAllAppointments(resolver.query(Constants.APPOINTMENTS_URI, null, null, null, "start_date"));
        assertEquals(2, all.size());
        // Appending a row id to the list URI selects that single row.
        SAppointment one = GWWSQLUtil.getAppointment(resolver.query(
                Uri.withAppendedPath(Constants.APPOINTMENTS_URI, String.valueOf(all.get(1).id)), null, null, null, null));
        assertEquals("Messe", one.keyword);
        assertEquals("APP-LATER", one.gguid);

        // Only ADR-KUNDE was fetched, so the address table holds exactly one row.
        ArrayList<SAddress> addresses = GWWSQLUtil.getAllAddresses(resolver.query(Constants.ADDRESSES_URI, null, null, null, null));
        assertEquals(1, addresses.size());
        SAddress address = GWWSQLUtil.getAddress(resolver.query(
                Uri.withAppendedPath(Constants.ADDRESSES_URI, String.valueOf(addresses.get(0).id)), null, null, null, null));
        assertEquals("ADR-KUNDE", address.gguid);

        // A path the provider does not recognise, here "tasks", is expected to throw.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://" + Constants.AUTHORITY + "/tasks"), null, null, null, null));
    }
}
