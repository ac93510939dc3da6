package me.ixdavio.iqtest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: waiting for the backend's answers, and the activities the app starts.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main thread's tasks until the condition holds, for at most ten seconds. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // 400 rounds of a 25 ms sleep give the ten seconds, plus whatever the idle and the check
        // take.
        for (int i = 0; i < 400; i++) {
            // Runs posted main-thread work, such as Volley delivering a response, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Only null and Boolean.FALSE mean "not yet"; any other value ends the wait and is
            // returned, even an empty string.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next activity the app starts, and checks its class. */
    static Intent waitForStarted(final Class<? extends Activity> activity) throws Exception {
        Intent intent = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is seen once.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
        assertNotNull(intent.getComponent());
        // The failure message is the class that was actually started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(activity.getName()));
        return intent;
    }

    /** Waits for a toast; answers its text, and clears it. */
    static String toast() throws Exception {
        String text = waitFor(new Callable<String>() {
            @Override
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        });
        // Cleared so the next call waits for a new toast instead of returning this one again.
        ShadowToast.reset();
        return text;
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs a new user up by email, through RegistrationActivity; answers the user id stored. */
    static int signUp(String firstName, String email) throws Exception {
        RegistrationActivity registration = launch(RegistrationActivity.class, null);
        type(registration, R.id.first_name, firstName);
        type(registration, R.id.last_name, "Tester");
        type(registration, R.id.email, email);
        type(registration, R.id.password, "secret");
        registration.findViewById(R.id.submit_button).performClick();
        // QuizActivity starts only when the backend accepts the sign up, so the id read below
        // belongs to the new user.
        waitForStarted(QuizActivity.class);
        return AppController.getSessionManager().getUserId();
    }
}
