/*
 * Writes one debug and one error line through ALog, opens the log screen and checks that its list
 * shows both. The error shows its message parts joined by a comma under the GW_LOGGER tag,
 * followed by the exception. The clear button leaves one placeholder line and empties every file
 * in the app's files directory. The submit button only shows a toast.
 */
package de.fentaro.gww.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.library.activities.AlogActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    private final AppTestSupport app = new AppTestSupport();

    @Test
    public void showsTodaysLinesClearsAndSubmits() {
        ALog.d("TEST", "first line");
        // Passes the message as two parts, so the expected text shows how the parts are joined.
        ALog.e(new IllegalStateException("boom"), "second", "line");
        AlogActivity activity = Robolectric.buildActivity(AlogActivity.class).setup().get();
        ListAdapter lines = ((ListView) activity.findViewById(R.id.lst_log)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            all.append(lines.getItem(i)).append('\n');
        }
        // The whole log text doubles as the failure message, so a failing run shows what was
        // listed.
        assertTrue(all.toString(), all.toString().contains("D TEST first line"));
        assertTrue(all.toString().contains("E GW_LOGGER second,line"));
        assertTrue(all.toString().contains("IllegalStateException: boom"));

        activity.findViewById(R.id.btn_clear).performClick();
        lines = ((ListView) activity.findViewById(R.id.lst_log)).getAdapter();
        assertEquals(1, lines.getCount());
        assertEquals("No log entries found.", lines.getItem(0));
        // Every file in the files directory is checked, not only the log files.
        File[] files = app.ctx.getFilesDir().listFiles();
        for (File f : files) {
            assertEquals(0, f.length());
        }

        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("Not implemented yet.", ShadowToast.getTextOfLatestToast());
    }
}
