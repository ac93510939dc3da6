/*
 * Robolectric tests of where HomePage sends a user. With no session, it stays put, shows the
 * non-viral logo header, and its terms text opens the browser at the default terms URL. With a
 * stored user, it opens the quiz exactly once and keeps that user, even when a Facebook account is
 * also signed in. The Facebook account and token are cleared after each test so the state does not
 * carry over.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @After
    public void signOutOfFacebook() {
        AccessToken.putAccountOnDevice(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void newUserSeesNonViralSignUpAndTermsOpenTheBrowser() throws Exception {
        HomePage home = launch(HomePage.class, null);
        assertEquals(home.getString(R.string.default_logo_header_message_non_viral),
                ((TextView) home.findViewById(R.id.logo_header)).getText().toString());
        // Null means HomePage started no screen on its own for a user without a session.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        home.findViewById(R.id.sign_up_tos_message).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(home.getString(R.string.default_tos_web_url), browser.getDataString());
    }

    @Test
    public void loggedInUserGoesStraightToTheQuiz() throws Exception {
        // Stores user id 7 in the session before HomePage starts.
        AppController.getSessionManager().setUserInfo(7, "Ada", "Lovelace");
        // signed in with Facebook too: still one quiz screen, for the stored user
        AccessToken.putAccountOnDevice(new JSONObject().put("id", "fb-ada").put("name", "Ada Lovelace")
                .put("first_name", "Ada").put("last_name", "Lovelace"));
        AccessToken.signInDeviceAccount();
        launch(HomePage.class, null);
        waitForStarted(QuizActivity.class);
        // The pause and idle let any late start, such as one from the Facebook sign-in, arrive so
        // the null check below can catch a second quiz screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The id is still 7, so the Facebook sign-in did not replace the stored user.
        assertEquals(7, AppController.getSessionManager().getUserId());
    }
}
