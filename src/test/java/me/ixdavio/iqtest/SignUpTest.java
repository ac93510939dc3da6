/*
 * Covers the ways into the app from HomePage: Facebook login with an account set on the device,
 * email sign-up through RegistrationActivity, and email log-in through LoginActivity. Each way
 * ends on QuizActivity when it succeeds. setUserId(-1) logs the session out between steps, and the
 * @After hook removes any Facebook account and token.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.toast;
import static me.ixdavio.iqtest.AppTestSupport.type;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.facebook.AccessToken;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void signOutOfFacebook() {
        // Both are cleared so a later test doesn't start with a Facebook user.
        AccessToken.putAccountOnDevice(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebookNewUserSeesWelcomeThenQuizAndReturnsStraightToQuiz() throws Exception {
        // A unique Facebook id makes the backend create a new user, which is what brings up the
        // welcome dialog.
        String fbid = "fb-" + System.nanoTime();
        AccessToken.putAccountOnDevice(new JSONObject().put("id", fbid).put("name", "Ada Lovelace")
                .put("first_name", "Ada").put("last_name", "Lovelace").put("email", fbid + "@example.com"));

        HomePage home = launch(HomePage.class, null);
        home.findViewById(R.id.fb_login).performClick();

        // The Callable returns the latest dialog, which is null until one is shown.
        Dialog welcome = waitFor(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                return ShadowDialog.getLatestDialog();
            }
        });
        int userId = AppController.getSessionManager().getUserId();
        assertTrue(userId > 0);
        assertEquals("Ada Lovelace", AppController.getSessionManager().getUserName());
        welcome.findViewById(R.id.continue_button).performClick();
        waitForStarted(QuizActivity.class);

        // the token is current at the next start: the same user logs in, with no welcome
        AppController.getSessionManager().setUserId(-1);
        launch(HomePage.class, null);
        waitForStarted(QuizActivity.class);
        assertEquals(userId, AppController.getSessionManager().getUserId());
        // The latest dialog is still the same object, so no new welcome appeared.
        assertSame(welcome, ShadowDialog.getLatestDialog());

        // the profile request fails (the account is gone from the phone): the home page stays
        AccessToken.putAccountOnDevice(null);
        AppController.getSessionManager().setUserId(-1);
        launch(HomePage.class, null);
        // Runs posted work so the failed profile request has settled before the check that no
        // screen was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emailSignUpOpensQuiz() throws Exception {
        HomePage home = launch(HomePage.class, null);
        home.findViewById(R.id.email_sign_in_button).performClick();
        waitForStarted(RegistrationActivity.class);

        // AppTestSupport.signUp returns the new user id.
        int userId = AppTestSupport.signUp("Grace", "grace" + System.nanoTime() + "@example.com");
        assertTrue(userId > 0);
        // signUp is given only the first name, so the last name "Tester" comes from signUp itself.
        assertEquals("Grace Tester", AppController.getSessionManager().getUserName());
    }

    @Test
    public void emptyFieldIsMarkedAndNothingIsSent() throws Exception {
        RegistrationActivity registration = launch(RegistrationActivity.class, null);
        type(registration, R.id.first_name, "Alan");
        type(registration, R.id.email, "alan@example.com");
        type(registration, R.id.password, "secret");
        // The last name is left empty.
        registration.findViewById(R.id.submit_button).performClick();

        assertNotNull(((EditText) registration.findViewById(R.id.last_name)).getError());
        assertNull(((EditText) registration.findViewById(R.id.first_name)).getError());
        // The sleep and idle give a request, had one gone out, time to finish before the checks.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(AppController.getSessionManager().isLoggedIn());
    }

    @Test
    public void logInAndWrongPassword() throws Exception {
        String email = "linus" + System.nanoTime() + "@example.com";
        int userId = AppTestSupport.signUp("Linus", email);
        // -1 logs the session out while the account stays on the backend.
        AppController.getSessionManager().setUserId(-1);

        HomePage home = launch(HomePage.class, null);
        home.findViewById(R.id.already_registered_link).performClick();
        waitForStarted(LoginActivity.class);

        // launch opens a fresh LoginActivity, since the one the link started is only recorded.
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, email);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.submit_button).performClick();
        // The backend's refusal is shown as a toast, and nobody is logged in.
        assertEquals("Wrong email or password", toast());
        assertFalse(AppController.getSessionManager().isLoggedIn());

        // The correct password here is the one signUp registered with.
        type(login, R.id.password, "secret");
        login.findViewById(R.id.submit_button).performClick();
        waitForStarted(QuizActivity.class);
        assertEquals(userId, AppController.getSessionManager().getUserId());
    }
}
