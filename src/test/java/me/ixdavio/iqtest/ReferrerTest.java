/*
 * Sends Play install-referrer broadcasts and checks how the app reads them into the session as a
 * virality level and an invite id. It also checks that the raw referrer is reported to the
 * in-process backend as a google_referrer event. A third test checks that the install id the
 * backend answers is stored and sent with later events.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import me.ixdavio.iqtest.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    /** Play's referrer broadcast, to this app. */
    private static void sendReferrer(String referrer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is addressed to this app's own package, so only this app's receiver gets it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // -1 means no invite id has been read yet.
                return AppController.getSessionManager().getInviteId() != -1;
            }
        });
    }

    /** Waits for the backend to record the event with this message, and answers it. */
    private static Map<String, String> recorded(final String event, final String message) throws Exception {
        return waitFor(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                // Returns null until an event with this name and message shows up, and then
                // returns that event's parameters.
                for (Map<String, String> recorded : BackendServer.get().getEvents()) {
                    if (recorded.get("event").equals(event) && recorded.get("message").equals(message)) {
                        return recorded;
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void referrerSetsViralityAndInviteAndKeepsTheViralHeader() throws Exception {
        // Percent-encoded, this reads v=2|i=15.
        sendReferrer("v%3D2%7Ci%3D15");
        SessionManager session = AppController.getSessionManager();
        assertEquals(2, session.getVirality());
        assertEquals(15, session.getInviteId());
        // The recorded message is the referrer as received, still encoded.
        recorded("google_referrer", "v%3D2%7Ci%3D15");

        HomePage home = launch(HomePage.class, null);
        // A viral install shows a logo header other than the non-viral default.
        assertNotEquals(home.getString(R.string.default_logo_header_message_non_viral),
                ((TextView) home.findViewById(R.id.logo_header)).getText().toString());
    }

    @Test
    public void inviteIdWithoutViralityCountsAsLevelOne() throws Exception {
        // With no v part, virality counts as 1.
        sendReferrer("i%3D7");
        assertEquals(1, AppController.getSessionManager().getVirality());
        assertEquals(7, AppController.getSessionManager().getInviteId());
    }

    @Test
    public void answeredInstallIdIsStoredAndSentWithTheNextEvent() throws Exception {
        // The first event goes out with no install id yet; the answer carries a new one, which the
        // app stores.
        AppController.getAnalyticsManager().emitEventMessage("probe", "first " + System.nanoTime());
        int installId = waitFor(new Callable<Integer>() {
            @Override
            public Integer call() {
                int installId = AppController.getSessionManager().getInstallId();
                // null stands for "not assigned yet" while the stored id is 0 or below.
                return installId > 0 ? installId : null;
            }
        });
        String second = "second " + System.nanoTime();
        AppController.getAnalyticsManager().emitEventMessage("probe", second);
        // The second event carries the stored id as its install_id parameter.
        assertEquals(String.valueOf(installId), recorded("probe", second).get("install_id"));
    }
}
