/*
 * Exercises the static RestServiceConnector requests against the server that AppTestSupport starts
 * from its fixture data, and checks both the parsed answers and the failures. Every request goes
 * through the call helper. The helper hands the request a recording callback and blocks until that
 * callback has run. It also keeps the returned ErrorManagement.Operation in a field, so failure
 * assertions can read its reason and message after the call.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.json.JAddress;
import de.fentaro.gww.client_lib.json.JParticipant;
import de.fentaro.gww.client_lib.json.JResource;
import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.util.Callback;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.library.networking.RestServiceConnector;

import java.util.ArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestCallsTest {

    /**
     * Each test gets its own support object, and tearDown stops its server so that no server
     * outlives a test.
     */
    private final AppTestSupport app = new AppTestSupport();
    /**
     * Overwritten by every call, so it only holds the operation of the most recent request;
     * failure assertions must directly follow the call they check.
     */
    private ErrorManagement.Operation operation;

    @After
    public void tearDown() {
        app.stopServer();
    }

    /** Starts one call with a callback that records its answer, and waits for that answer. */
    private <T> T call(Function<Callback<T>, ErrorManagement.Operation> request) {
        // One-element arrays let the lambda store the answer, since captured locals must be
        // effectively final.
        final Object[] result = new Object[1];
        // The answered flag is kept apart from the result because a failed request answers null,
        // which the result alone could not tell from no answer yet.
        final boolean[] answered = new boolean[1];
        operation = request.apply(value -> {
            result[0] = value;
            answered[0] = true;
        });
        // Waits on the flag rather than on the result, since null is a valid answer.
        AppTestSupport.await(() -> answered[0]);
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    @Test
    public void eachCallHandsOnItsParsedObjects() throws Exception {
        String url = app.startServer(AppTestSupport.data());
        String u = AppTestSupport.LOGIN;
        String p = AppTestSupport.PASSWORD;

        JUser user = call(cb -> RestServiceConnector.getUser(app.ctx, u, p, url, cb, "OID2"));
        assertEquals("Erika Musterfrau", user.displayName);
        assertEquals("ADR-ERIKA", user.addressGGUID);

        JResource resource = call(cb -> RestServiceConnector.getResource(app.ctx, u, p, url, cb, "RES-1"));
        assertEquals("Raum 1", resource.displayName);

        ArrayList<JParticipant> participants = call(cb -> RestServiceConnector.getParticipants(app.ctx, "APP-SOON", u, p, url, cb));
        assertEquals(3, participants.size());
        assertEquals(JParticipant.ParticipantType.resource, participants.get(2).pType);
        assertEquals("OID2", participants.get(1).relatedGGUID);

        ArrayList<JAddress> dossier = call(cb -> RestServiceConnector.getDossierAddresses(app.ctx, u, p, "APP-SOON", url, cb));
        assertEquals(1, dossier.size());
        assertEquals("Hans Kunde", dossier.get(0).getName());
        // APP-LATER has no dossier addresses, so the answer is an empty list rather than null. The
        // explicit type witness is needed because the generic call cannot infer its type when
        // chained into size().
        assertEquals(0, this.<ArrayList<JAddress>>call(cb -> RestServiceConnector.getDossierAddresses(app.ctx, u, p, "APP-LATER", url, cb)).size());
    }

    @Test
    public void refusedCallsGiveNullWithTheReason() throws Exception {
        String url = app.startServer(AppTestSupport.data());

        // A wrong password is refused with status 401. The callback then receives null, the reason
        // is HttpFailureStatus and the message holds only the status code.
        assertNull(this.<JUser>call(cb -> RestServiceConnector.getUser(app.ctx, "max", "falsch", url, cb, "OID2")));
        assertEquals(ErrorManagement.FailureReason.HttpFailureStatus, operation.failureReason);
        assertArrayEquals(new String[] {"401"}, operation.message);

        assertNull(this.<JResource>call(cb -> RestServiceConnector.getResource(app.ctx, "max", "geheim", url, cb, "RES-NONE")));
        assertArrayEquals(new String[] {"404"}, operation.message);

        // With the server stopped the request cannot connect, which is reported as NetworkingError
        // rather than as an HTTP status.
        app.stopServer();
        assertNull(this.<ArrayList<JParticipant>>call(cb -> RestServiceConnector.getParticipants(app.ctx, "APP-SOON", "max", "geheim", url, cb)));
        assertEquals(ErrorManagement.FailureReason.NetworkingError, operation.failureReason);
    }
}
