package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAddress;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressFetchTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void tearDown() {
        app.stopServer();
    }

    @Test
    public void fetchInsertsThenUpdatesTheSameRow() throws Exception {
        app.signIn();
        SAddress first = app.fetchAddress("ADR-KUNDE");
        assertEquals("Hans Kunde", first.name);
        assertEquals("hans@kunde.example", first.mail[0]);
        assertEquals("+49 40 1", first.phone[0]);

        app.stopServer();
        List<String> data = AppTestSupport.data();
        // This line reuses ADR-KUNDE with a new last name, an empty mail and two phones, so the
        // second fetch sees changed data.
        data.add("address|ADR-KUNDE|Hans|Kunde-Neu||+49 40 1,+49 40 2");
        app.startServer(data);
        SAddress second = app.fetchAddress("ADR-KUNDE");
        // An equal row id together with a table count of 1 shows that the row was updated, not
        // inserted again. The empty mail field comes back as "" rather than null.
        assertEquals(first.id, second.id);
        assertEquals("Hans Kunde-Neu", second.name);
        assertEquals("+49 40 2", second.phone[1]);
        assertEquals("", second.mail[0]);
        assertEquals(1, GWWSQLUtil.getAllAddresses(app.ctx.getContentResolver()
                .query(Constants.ADDRESSES_URI, null, null, null, null)).size());
    }

    @Test
    public void unknownAddressGivesNull() throws Exception {
        app.signIn();
        assertNull(app.fetchAddress("ADR-UNKNOWN"));
    }
}
