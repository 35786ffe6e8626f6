package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    @Test
    public void onlyStateAnswersWhileNobodyIsSignedIn() {
        Context ctx = RuntimeEnvironment.getApplication();
        Cursor c = ctx.getContentResolver().query(Constants.RETRIEVE_STATE_URI, null, null, null, null);
        assertEquals(State.notLoggedIn, State.cursorToState(c));
        assertNull(ctx.getContentResolver().query(Constants.APPOINTMENTS_URI, null, null, null, null));
    }
}
