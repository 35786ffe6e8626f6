/*
 * Checks ParticipantManagement.fetch, which answers its callback once with a combined list: first
 * the entries holding a participant, then the entries holding only a dossier address. It also
 * checks that SkypeConnector.initiateSkypeUri starts a video-call view intent only when the
 * com.skype.raider package is installed.
 */
package de.fentaro.gww.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import de.fentaro.gww.AppTestSupport;
import de.fentaro.gww.widget.connectors.SkypeConnector;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectorsTest {

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void tearDown() {
        app.stopServer();
    }

    @Test
    public void participantsAreTheUsersAndTheDossierAddresses() throws Exception {
        app.signIn();
        final List<ArrayList<ParticipantManagement.AddressData>> answers = new ArrayList<>();
        ParticipantManagement.fetch(app.ctx, "APP-SOON", answers::add);
        AppTestSupport.await(() -> answers.size() == 1);
        ArrayList<ParticipantManagement.AddressData> list = answers.get(0);
        assertEquals(3, list.size());
        assertEquals("Max Mustermann", list.get(0).participant.displayName);
        assertEquals("Erika Musterfrau", list.get(1).participant.displayName);
        // The dossier entry carries an address but no participant.
        assertNull(list.get(2).participant);
        assertEquals("Hans Kunde", list.get(2).address.getName());
    }

    @Test
    public void participantsNeedASignedInUserAndWaitForBothAnswers() throws Exception {
        final List<ArrayList<ParticipantManagement.AddressData>> answers = new ArrayList<>();
        ParticipantManagement.fetch(app.ctx, "APP-SOON", answers::add);
        // Without a signed-in user the callback is never called.
        AppTestSupport.await(() -> true);
        assertTrue(answers.isEmpty());

        // the dossier and its address answer before the participants
        app.signIn();
        final List<Runnable> requests = new ArrayList<>();
        // Queues each AsyncTask instead of running it, so the test decides the order in which the
        // requests answer.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ParticipantManagement.fetch(app.ctx, "APP-SOON", answers::add);
        // Runs the second queued request. It queues one follow-up request, which the await sees as
        // the queue growing back to two.
        requests.remove(1).run();
        AppTestSupport.await(() -> requests.size() == 2);
        requests.remove(1).run();
        AppTestSupport.await(() -> true);
        // Both dossier answers are in, yet the callback still waits for the participants.
        assertTrue(answers.isEmpty());
        requests.remove(0).run();
        AppTestSupport.await(() -> answers.size() == 1);
        assertEquals(3, answers.get(0).size());
    }

    @Test
    public void skypeCallStartsOnlyWhenSkypeIsInstalled() {
        // Without the package the call is refused and no activity starts.
        assertFalse(SkypeConnector.initiateSkypeUri(app.ctx, "echo123"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PackageInfo skype = new PackageInfo();
        skype.packageName = "com.skype.raider";
        shadowOf(app.ctx.getPackageManager()).installPackage(skype);
        assertTrue(SkypeConnector.initiateSkypeUri(app.ctx, "echo123"));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("skype:echo123?call&video=true", call.getDataString());
        assertEquals("com.skype.raider.Main", call.getComponent().getClassName());
    }
}
