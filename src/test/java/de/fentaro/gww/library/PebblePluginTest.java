/*
 * Checks how appointments reach a Pebble watch through PebbleKit broadcasts, with the connection
 * state supplied by a test content provider. While the watch is disconnected, a sync sends
 * nothing. A connect broadcast sends the first appointment in the window, and each answer from the
 * watch is acknowledged and followed by the next appointment. A later automatic sync sends nothing
 * more, while a manual one sends again. The default time zone is changed for the test and restored
 * afterwards.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getpebble.android.kit.util.PebbleDictionary;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.library.sql.DatabaseUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pebble.PebbleStateProvider;

@RunWith(RobolectricTestRunner.class)
public class PebblePluginTest {

    private final AppTestSupport app = new AppTestSupport();
    private final DateTimeZone zone = DateTimeZone.getDefault();

    @After
    public void tearDown() {
        // Joda's default zone is static, so it is put back for the tests that follow.
        DateTimeZone.setDefault(zone);
        app.stopServer();
    }

    /** The messages PebbleKit broadcast to the watch so far. */
    private static List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals(action)) {
                sent.add(i);
            }
        }
        return sent;
    }

    private static PebbleDictionary dictionary(Intent message) throws JSONException {
        // PebbleKit puts the message dictionary as JSON in the msg_data extra.
        return PebbleDictionary.fromJson(message.getStringExtra("msg_data"));
    }

    private static String keyword(Intent message) throws JSONException {
        // Key 2 of a sent message holds the appointment's keyword.
        return dictionary(message).getString(2);
    }

    /**
     * The count of ended syncs is taken before the sync starts, so the wait needs exactly one new
     * ended sync and is not satisfied by earlier ones.
     */
    private void sync(boolean manual) {
        int ended = AppTestSupport.endedSyncs().size();
        DatabaseUpdater.fetchAppointments(app.ctx, manual);
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().size() == ended + 1);
    }

    @Test
    public void nextEightHoursGoToTheWatchOneMessagePerAck() throws Exception {
        // the watch shows local times: UTC+05:30 has no summer time
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        // The provider's static connected flag decides what it reports; registering it under its
        // authority lets PebbleKit's connection query reach it.
        PebbleStateProvider.connected = false;
        Robolectric.setupContentProvider(PebbleStateProvider.class, PebbleStateProvider.AUTHORITY);
        List<String> data = AppTestSupport.data();
        // APP-NOON starts 3 hours from now. With Kundentermin at 5 minutes it makes two messages,
        // while APP-LATER (2 days ahead) and APP-OTHER (another user) are not sent.
        DateTime soon = DateTime.now().plusHours(3).withSecondOfMinute(0).withMillisOfSecond(0);
        data.add("appointment|APP-NOON|" + soon + "|" + soon.plusHours(1) + "|false|Mittagessen|Kantine|OID1");
        app.signIn(data);

        sync(false);
        assertEquals(0, sent("com.getpebble.action.app.SEND").size());

        PebbleStateProvider.connected = true;
        app.ctx.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_CONNECTED"));
        AppTestSupport.await(() -> sent("com.getpebble.action.app.SEND").size() == 1);
        Intent first = sent("com.getpebble.action.app.SEND").get(0);
        assertEquals("Kundentermin", keyword(first));

        PebbleDictionary answer = new PebbleDictionary();
        // The answer carries keys 0 and 1 set to 1 and reuses the first message's uuid and
        // transaction id 7.
        answer.addInt8(0, (byte) 1);
        answer.addInt8(1, (byte) 1);
        app.ctx.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", (UUID) first.getSerializableExtra("uuid"))
                .putExtra("transaction_id", 7)
                .putExtra("msg_data", answer.toJsonString()));
        AppTestSupport.await(() -> sent("com.getpebble.action.app.SEND").size() == 2);
        // The app acknowledges the answer with the same transaction id.
        assertEquals(7, sent("com.getpebble.action.app.ACK").get(0).getIntExtra("transaction_id", -1));
        assertEquals("Mittagessen", keyword(sent("com.getpebble.action.app.SEND").get(1)));
        // Key 3 holds the start in epoch seconds shifted to local time: UTC+05:30 is 5 × 3600 + 30
        // × 60 = 19800 seconds.
        assertEquals(soon.getMillis() / 1000 + 19800, (long) dictionary(sent("com.getpebble.action.app.SEND").get(1)).getInteger(3));

        sync(false);
        // An automatic sync with unchanged data sends nothing new; a manual sync sends one more
        // message.
        assertEquals(2, sent("com.getpebble.action.app.SEND").size());
        sync(true);
        assertEquals(3, sent("com.getpebble.action.app.SEND").size());
    }
}
