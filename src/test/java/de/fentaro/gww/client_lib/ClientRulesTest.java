/*
 * Feeds hand-built JSON strings, MatrixCursors and fixed dates straight into the client-library
 * classes, with no server or provider involved. Each test asserts how the parsers, cursor readers,
 * date helpers and failure tracking classify or convert that input. The object helper builds the
 * JSON envelope every parser here reads. No test depends on another or on stored state.
 */
package de.fentaro.gww.client_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import de.fentaro.gww.client_lib.json.JAddress;
import de.fentaro.gww.client_lib.json.JAppointment;
import de.fentaro.gww.client_lib.json.JDossierEntry;
import de.fentaro.gww.client_lib.json.JParticipant;
import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.client_lib.util.State;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing, cursor, date and failure rules that sync, lists and the widget rest on. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

    /**
     * The fields JSON is inserted as given and the id is always G1; when type is null the
     * objectType key is left out, e.g. object("TASK", "{}") gives
     * {"id":"G1","objectType":"TASK","fields":{}}.
     */
    private static String object(String type, String fields) {
        return "{\"id\":\"G1\"," + (type == null ? "" : "\"objectType\":\"" + type + "\",") + "\"fields\":" + fields + "}";
    }

    @Test
    public void appointmentsNeedTheirTypeAndDatesAndWholeDaysStartAtMidnight() {
        // A wrong object type, a missing END_DT and text that is not JSON each make the
        // appointment invalid.
        assertFalse(new JAppointment(object("TASK", "{\"START_DT\":\"2026-12-14T09:00:00+01:00\",\"END_DT\":\"2026-12-14T10:00:00+01:00\"}")).isValid());
        assertFalse(new JAppointment(object("APPOINTMENT", "{\"START_DT\":\"2026-12-14T09:00:00+01:00\"}")).isValid());
        assertFalse(new JAppointment("not json").isValid());

        DateTimeZone zone = DateTimeZone.getDefault();
        // A whole-day appointment given as starting at 01:30 local time is expected to get a start
        // one hour earlier, at 00:30 in the same zone.
        DateTime start = new DateTime(2026, 12, 14, 1, 30, zone);
        JAppointment whole = new JAppointment(object("APPOINTMENT", "{\"START_DT\":\"" + start + "\",\"END_DT\":\""
                + start.plusDays(1) + "\",\"WHOLEDAY\":\"true\"}"));
        assertTrue(whole.isValid());
        assertEquals(new DateTime(2026, 12, 14, 0, 30, zone), whole.startDate);
        // Keyword and location that are absent from the fields come back as empty strings, not
        // null.
        assertEquals("", whole.keyWord);
        assertEquals("", whole.location);

        // An appointment without dates is dropped, so the list is empty; a JSON object where an
        // array is expected gives null instead of an empty list.
        ArrayList<JAppointment> list = JAppointment.appointmentsFromJson("[" + object("APPOINTMENT", "{}") + "]");
        assertEquals(0, list.size());
        assertNull(JAppointment.appointmentsFromJson("{}"));
    }

    @Test
    public void usersParticipantsDossiersAndAddressesKeepTheirRules() {
        // A user is valid only with an OID; without an address field, addressGGUID stays null.
        assertFalse(new JUser(object(null, "{\"DISPLAYNAME\":\"Max\"}")).isValid());
        JUser user = new JUser(object(null, "{\"DISPLAYNAME\":\"Max\",\"OID\":\"7\"}"));
        assertTrue(user.isValid());
        assertNull(user.addressGGUID);

        String participants = "[" + object(null, "{\"PARTICIPANTGGUID\":\"7\",\"DISPLAYNAME\":\"Max\",\"TYPE\":\"USER\",\"OID\":\"7\"}") + ","
                + object(null, "{\"PARTICIPANTGGUID\":\"R\",\"DISPLAYNAME\":\"Raum\",\"TYPE\":\"Resource\"}") + ","
                + object(null, "{\"PARTICIPANTGGUID\":\"X\",\"DISPLAYNAME\":\"?\",\"TYPE\":\"GROUP\"}") + "]";
        // Of the three entries, the GROUP participant is left out; the one typed "Resource" is
        // read as a resource, and usersFromJson keeps only the USER entry.
        ArrayList<JParticipant> parsed = JParticipant.participantsFromJson(participants);
        assertEquals(2, parsed.size());
        assertEquals(JParticipant.ParticipantType.resource, parsed.get(1).pType);
        assertEquals(1, JParticipant.usersFromJson(participants).size());

        // Built from JSONObjects rather than a string; a dossier entry whose fields hold GGUID1
        // alone is expected to be invalid.
        assertFalse(new JDossierEntry(new JSONObject(java.util.Map.of("id", "D", "fields",
                new JSONObject(java.util.Map.of("GGUID1", "A"))))).isValid());

        assertFalse(new JAddress(object("APPOINTMENT", "{}")).isValid());
        JAddress address = new JAddress(object("ADDRESS", "{\"NAME\":\"Kunde\",\"MAILFIELDSTR3\":\"c\",\"MAILFIELDSTR1\":\"a\"}"));
        // With only NAME present, the name is expected as " Kunde" with a leading space.
        assertEquals(" Kunde", address.getName());
        // Mail entries carry the number of their MAILFIELDSTR field and come sorted by it, so
        // MAILFIELDSTR1 is first even though it follows MAILFIELDSTR3 in the JSON.
        assertEquals(1, address.getEmails().get(0).index);
        // asArray places each value at its index and fills gaps with null: indexes 1 and 3 give a
        // length of 4. With no phones the array is empty.
        assertArrayEquals(new String[] {null, "a", null, "c"}, JAddress.IndexedString.asArray(address.getEmails()));
        assertEquals(0, JAddress.IndexedString.asArray(address.getPhones()).length);
    }

    @Test
    public void cursorsAreReadByColumnPosition() {
        // Row values are given in the column order the reader expects: id, GGUID, start and end
        // millis, whole-day flag as an int, keyword, location. A flag of 1 reads as a whole-day
        // appointment.
        MatrixCursor appointments = new MatrixCursor(SAppointment.ALL_APPOINTMENT_COLUMNS);
        appointments.addRow(new Object[] {1L, "G1", 1000L, 2000L, 1, "Termin", "Ort"});
        appointments.addRow(new Object[] {2L, "G2", 3000L, 4000L, 0, "Zwei", ""});
        SAppointment first = GWWSQLUtil.getAppointment(appointments);
        assertTrue(first.wholeDay);
        assertEquals(2000L, first.end.getMillis());
        // getAllAppointments still returns both rows after getAppointment has read the first, and
        // it closes the cursor. A null cursor gives null, and so does an empty cursor passed to
        // getAppointment.
        assertEquals(2, GWWSQLUtil.getAllAppointments(appointments).size());
        assertTrue(appointments.isClosed());
        assertNull(GWWSQLUtil.getAllAppointments(null));
        assertNull(GWWSQLUtil.getAppointment(new MatrixCursor(SAppointment.ALL_APPOINTMENT_COLUMNS)));

        MatrixCursor addresses = new MatrixCursor(SAddress.ALL_ADDRESS_COLUMNS);
        // Each column holds "v" plus its own index, so each asserted value shows its source
        // column. mail[0] comes from column 4, and phone[0] to phone[9] come from columns 11 to
        // 20. Columns 0 and 3 hold longs because they are read as numbers.
        Object[] row = new Object[SAddress.ALL_ADDRESS_COLUMNS.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = "v" + i;
        }
        row[0] = 5L;
        row[3] = 0L;
        addresses.addRow(row);
        SAddress address = GWWSQLUtil.getAddress(addresses);
        assertEquals("v4", address.mail[0]);
        assertEquals("v11", address.phone[0]);
        assertEquals("v20", address.phone[9]);

        // A state cursor with no rows gives null. When signed in with timestamp -1, the state is
        // noLocalData if active and inactive otherwise.
        assertNull(State.cursorToState(new MatrixCursor(new String[] {"logged_in", "is_active", "update_timestamp"})));
        assertEquals(State.noLocalData, State.setState(true, true, -1));
        assertEquals(State.inactive, State.setState(true, false, -1));
    }

    @Test
    public void durationsAndDayChecks() {
        // All times are built at 10:00 today, so the outputs can be compared exactly. A same-day
        // range reads "10:00 - 11:00". A whole-day entry reads in German. An entry three days
        // ahead gets its date followed by two spaces and the times with no spaces around the dash.
        // A multi-day entry shows its start time and end date.
        DateTime today = DateTime.now().withTime(10, 0, 0, 0);
        SAppointment timed = new SAppointment(1, "G", "K", "", today, today.plusHours(1), false);
        assertEquals("10:00 - 11:00", DateUtil.getAppointmentDuration(timed, true));
        assertEquals("ganzt\u00e4gig", DateUtil.getAppointmentDuration(new SAppointment(1, "G", "K", "", today, today, true), false));
        SAppointment later = new SAppointment(1, "G", "K", "", today.plusDays(3), today.plusDays(3).plusHours(1), false);
        assertEquals(DateUtil.dateAsString(later.start) + "  10:00-11:00", DateUtil.getAppointmentDuration(later, false));
        SAppointment multi = new SAppointment(1, "G", "K", "", today, today.plusDays(2), false);
        assertEquals("10:00 - " + DateUtil.dateAsString(multi.end), DateUtil.getAppointmentDuration(multi, false));

        DateTime newYear = new DateTime(2027, 1, 1, 12, 0);
        // Only the day counts. New Year's noon lies between two days before and one day after, but
        // not in a span that starts the following day.
        assertTrue(DateUtil.isDateOnlyInInterval(newYear, newYear.minusDays(2), newYear.plusDays(1)));
        assertFalse(DateUtil.isDateOnlyInInterval(newYear, newYear.plusDays(1), newYear.plusDays(3)));
        assertEquals("2027-01-01", DateUtil.dateAsRestQueryDate(newYear));
        assertEquals("07", DateUtil.leadingZero(7));
    }

    @Test
    public void onlyNoFailureCountsAsSuccess() {
        // A fresh operation has not failed. Setting an exception marks it failed. copy takes over
        // the id. clear resets it to success. Setting the reason to NotSet by hand also counts as
        // failed.
        ErrorManagement.Operation operation = ErrorManagement.addOperation();
        assertFalse(operation.hasFailed());
        operation.setException(ErrorManagement.FailureReason.HttpFailureStatus, "404");
        assertTrue(operation.hasFailed());
        ErrorManagement.Operation copy = ErrorManagement.addOperation();
        copy.copy(operation);
        assertEquals(operation.id, copy.id);
        operation.clear();
        assertFalse(operation.hasFailed());
        operation.failureReason = ErrorManagement.FailureReason.NotSet;
        assertTrue(operation.hasFailed());
    }
}
