/*
 * Fills in the sign-in form of SignInActivity and checks what an attempt leaves behind. A
 * successful attempt stores the credentials, caches the login name and server, schedules an alarm,
 * broadcasts the login state and opens SettingsActivity. An empty field is flagged on that field
 * without storing credentials. A wrong password or an unreachable server shows its text in the
 * txtSignInMessage view.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.activities.SettingsActivity;
import de.fentaro.gww.library.activities.SignInActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final AppTestSupport app = new AppTestSupport();
    /**
     * Built and set up once per test instance, before any server is started. The server is only
     * given to the form as text with each attempt.
     */
    private final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

    @After
    public void tearDown() {
        app.stopServer();
    }

    /**
     * Sets the three fields, then presses the sign-in button, so the press sees all typed values.
     */
    private void typeAndSignIn(String server, String user, String password) {
        ((TextView) activity.findViewById(R.id.spn_login_server)).setText(server);
        ((TextView) activity.findViewById(R.id.email)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_sign_in_button).performClick();
    }

    private String awaitMessage() {
        final TextView message = (TextView) activity.findViewById(R.id.txtSignInMessage);
        // The message view only becomes visible once a result is shown, so its visibility marks
        // that the attempt has answered.
        AppTestSupport.await(() -> message.getVisibility() == View.VISIBLE);
        return message.getText().toString();
    }

    @Test
    public void signInStoresCredentialsAndOpensSettings() throws Exception {
        String url = app.startServer(AppTestSupport.data());
        typeAndSignIn(url, "max", "geheim");
        // The activity finishing marks a completed sign-in.
        AppTestSupport.await(activity::isFinishing);

        Context ctx = app.ctx;
        assertEquals("Max Mustermann", UserCredentials.getCredentials(ctx).getUsername());
        assertEquals("OID1", UserCredentials.getCredentials(ctx).getUserOID());
        // The cache of user names is stored as a JSON array string, here holding a single entry.
        assertEquals("[\"max\"]", PreferenceStorage.getString(ctx, ctx.getString(R.string.key_cache_login_usernames)));
        // Only the address is checked, because the server's port differs from run to run.
        assertTrue(PreferenceStorage.getString(ctx, ctx.getString(R.string.key_cache_login_severs)).contains("127.0.0.1"));
        assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        boolean loginBroadcast = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any login broadcast whose status extra is true counts; an intent without that extra
            // counts as false.
            loginBroadcast |= i.getAction().equals("de.fentaro.gww.action.login") && i.getBooleanExtra("extra_login_status", false);
        }
        assertTrue(loginBroadcast);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyUserNameIsRequiredAndSendsNoRequest() throws Exception {
        // Validation stops before any request, so the port in this URL is never contacted.
        typeAndSignIn("http://127.0.0.1:1", "", "geheim");
        AppTestSupport.await(() -> true);
        assertEquals(activity.getString(R.string.loginErrorFieldRequired),
                ((TextView) activity.findViewById(R.id.email)).getError().toString());
        // No request was sent, so the message view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.txtSignInMessage).getVisibility());

        // An empty server is flagged on the server field instead, and no credentials are stored.
        typeAndSignIn("", "max", "geheim");
        assertEquals(activity.getString(R.string.loginErrorFieldRequired),
                ((TextView) activity.findViewById(R.id.spn_login_server)).getError().toString());
        assertFalse(UserCredentials.hasUserCredentials(app.ctx));
    }

    @Test
    public void wrongPasswordAndMissingServerShowTheirMessages() throws Exception {
        String url = app.startServer(AppTestSupport.data());
        typeAndSignIn(url, "max", "falsch");
        assertEquals(activity.getString(R.string.loginIncorrectPassword), awaitMessage());
        assertFalse(UserCredentials.hasUserCredentials(app.ctx));

        int closedPort;
        // Binding to port 0 lets the system pick a free port. Closing the socket at once leaves a
        // port on which the sign-in cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Hides the earlier message so that awaitMessage waits for the new one instead of
        // returning the old text.
        activity.findViewById(R.id.txtSignInMessage).setVisibility(View.GONE);
        typeAndSignIn("http://127.0.0.1:" + closedPort, "max", "geheim");
        assertEquals(activity.getString(R.string.networking_error), awaitMessage());
    }
}
