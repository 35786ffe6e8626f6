package de.fentaro.gww.client_lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.util.State;
import de.fentaro.gww.client_lib.util.Util;
import de.fentaro.gww.library.ActiveIntervalManager;
import de.fentaro.gww.library.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientHelpersTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void tearDown() {
        app.stopServer();
    }

    /**
     * The cached active interval is dropped first, so the state is worked out from the interval
     * preferences as they are stored right now.
     */
    private State state() {
        ActiveIntervalManager.invalidate();
        return State.cursorToState(app.ctx.getContentResolver().query(Constants.RETRIEVE_STATE_URI, null, null, null, null));
    }

    @Test
    public void settingsOpenTriggerSyncsAndStateFollowsTheProvider() throws Exception {
        Util.showGlobalSettings(app.ctx);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("de.fentaro.gww.library", started.getComponent().getPackageName());

        assertEquals(State.notLoggedIn, state());
        app.signIn();
        // 127 has all seven low bits set, and 0 to 1440 minutes is a full day, so any moment falls
        // in the interval.
        app.interval(127, 0, 1440);
        assertEquals(State.noLocalData, state());

        Util.sendTriggerUpdateBroadcast(app.ctx);
        // Passes only once a finished sync flagged as manual has been broadcast.
        AppTestSupport.await(() -> AppTestSupport.endedSyncs().contains(true));
        assertEquals(State.active, state());

        // A mask of 0 selects no week day, so the state is inactive even though data is stored.
        app.interval(0, 0, 1440);
        assertEquals(State.inactive, state());
    }
}
