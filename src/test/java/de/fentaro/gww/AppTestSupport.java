package de.fentaro.gww;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.ActiveIntervalManager;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.sql.DatabaseUpdater;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.library.UserCredentials;
import de.fentaro.gww.library.networking.RestServiceConnector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;

import gwrest.GwRestServer;

/**
 * Shared test set-up: the app's static state reset between tests (Robolectric keeps one class
 * loader for all tests), the GW REST stand-in with appointments around now, and waiting for the
 * app's background requests.
 */
public class AppTestSupport {

    public static final String LOGIN = "max";
    public static final String PASSWORD = "geheim";

    public final Context ctx = RuntimeEnvironment.getApplication();
    public GwRestServer server;
    public int port;

    public AppTestSupport() {
        // Statics are reset before the provider starts, so the provider comes up against cleared
        // singletons.
        resetStatics();
        // Android creates the app's content provider when the process starts, Robolectric on
        // first use: start it as the process would.
        ctx.getContentResolver().acquireContentProviderClient(Constants.AUTHORITY).release();
    }

    /** Appointments of OID1: one starting in 5 minutes, one in 2 days; one of OID2 only. */
    public static List<String> data() {
        // Seconds and millis are zeroed, so a run at 10:07:42 puts APP-SOON at 10:12:00.
        DateTime now = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        // A mutable copy, because Arrays.asList is fixed-size and tests add or remove lines.
        return new ArrayList<>(Arrays.asList(
                "user|max|geheim|OID1|Max Mustermann|ADR-MAX|max@example.org",
                "user|erika|passwort|OID2|Erika Musterfrau|ADR-ERIKA|erika@example.org",
                "resource|RES-1|Raum 1",
                "address|ADR-KUNDE|Hans|Kunde|hans@kunde.example|+49 40 1",
                "appointment|APP-SOON|" + now.plusMinutes(5) + "|" + now.plusMinutes(65) + "|false|Kundentermin|Raum 1|OID1,OID2,RES-1",
                "appointment|APP-LATER|" + now.plusDays(2) + "|" + now.plusDays(2).plusHours(1) + "|false|Messe|Hamburg|OID1",
                "appointment|APP-OTHER|" + now.plusHours(2) + "|" + now.plusHours(3) + "|false|Urlaub|-|OID2",
                "dossier|APP-SOON|ADR-KUNDE"));
    }

    public String startServer(List<String> lines) throws Exception {
        server = new GwRestServer(lines);
        // On the first start port is 0. Restarts pass the last port back, so the URL stored at
        // sign-in still points at the server.
        port = server.start(port);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in with the data and stores max's credentials as the sign-in screen does. */
    public void signIn() throws Exception {
        signIn(data());
    }

    public void signIn(List<String> lines) throws Exception {
        startServer(lines);
        // A one-element array, because the callback lambda can only capture effectively final
        // locals.
        final JUser[] self = new JUser[1];
        RestServiceConnector.getUserSelf(LOGIN, PASSWORD, url(), u -> self[0] = u, ctx, ErrorManagement.addOperation());
        await(() -> self[0] != null);
        // Credentials are stored only once the server has answered, together with the user it
        // returned.
        UserCredentials.storeData(ctx, LOGIN, PASSWORD, url(), self[0]);
    }

    /** Stores the active interval: the week-day mask and the day's start and end in minutes. */
    public void interval(int weekDays, int start, int end) {
        // Stored as ints, so they must be read with getInt. For example, interval(127, 0, 1440)
        // sets seven day bits and the whole day, 0 to 24 * 60 minutes.
        PreferenceStorage.storeData(ctx, ctx.getString(R.string.key_gw_week_days), weekDays);
        PreferenceStorage.storeData(ctx, ctx.getString(R.string.key_gw_day_start), start);
        PreferenceStorage.storeData(ctx, ctx.getString(R.string.key_gw_day_end), end);
        // Drops the cached interval so the next state read uses the values just stored.
        ActiveIntervalManager.invalidate();
    }

    /** Fetches one address as the app does and waits for its answer. */
    public SAddress fetchAddress(String gguid) {
        final SAddress[] result = new SAddress[1];
        // A separate flag, because null is a valid answer for an unknown address and cannot mark
        // "not answered yet".
        final boolean[] answered = new boolean[1];
        new DatabaseUpdater().fetchAddress(ctx, gguid, a -> {
            result[0] = a;
            answered[0] = true;
        });
        await(() -> answered[0]);
        return result[0];
    }

    /** The manual flags of the update-ended broadcasts sent so far, one per finished sync. */
    public static List<Boolean> endedSyncs() {
        List<Boolean> manual = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The broadcast list keeps growing through the whole test, so callers compare sizes or
            // look for a flag.
            if (i.getAction().equals(Constants.UPDATE_ACTION) && i.getBooleanExtra(Constants.UPDATE_ENDED, false)) {
                manual.add(i.getBooleanExtra(Constants.UPDATE_MANUAL, false));
            }
        }
        return manual;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks queued so far, where the app delivers its callbacks; the
            // sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Static fields only: the field is read with a null instance.
     */
    public static Object get(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The app keeps its singletons in static fields; each test starts from a fresh process. */
    private static void resetStatics() {
        set(UserCredentials.class, "instance", null);
        set(de.fentaro.gww.library.GWWContentProvider.class, "gwwDataSource", null);
        de.fentaro.gww.library.ActiveIntervalManager.invalidate();
        ((de.fentaro.gww.library.sql.DatabaseUpdater.UpdateOperation)
                get(de.fentaro.gww.library.sql.DatabaseUpdater.class, "appointmentOperation")).isUpdating = false;
        set(de.fentaro.gww.library.broadcast.PeriodicUpdater.class, "periodicIntent", null);
        set(de.fentaro.gww.library.broadcast.PeriodicUpdater.class, "updateMillis", -1);
        set(de.fentaro.gww.library.broadcast.WakeAlarmManager.class, "wakeIntent", null);
        set(de.fentaro.gww.library.broadcast.WakeAlarmManager.class, "nextWakeUp", null);
        set(de.fentaro.gww.library.plugin.pebble.GWPebbleDataReceiver.class, "old", null);
        ((List<?>) get(de.fentaro.gww.library.plugin.pebble.GWPebbleDataReceiver.class, "msgs")).clear();
        de.fentaro.gww.widget.Widget.invalidateState(null);
        set(de.fentaro.gww.widget.data.AppointmentManager.class, "instance", null);
        set(de.fentaro.gww.widget.NotificationManager.class, "instance", null);
        // Every cached renderer module is dropped, so each test builds them anew.
        for (String modul : new String[] {"toRender", "noUserModul", "noLocalDataModul", "inactiveModul", "activeModul"}) {
            set(de.fentaro.gww.widget.render.WidgetRenderer.class, modul, null);
        }
        de.fentaro.gww.client_lib.util.ALog.clear();
    }
}
