/*
 * Drives QuizActivity from start to finish under Robolectric against the in-process BackendServer:
 * it signs a user up, steps through the question screens and checks what each one shows. Each quiz
 * screen opens from the intent the previous screen started. A test therefore chains the intent
 * returned by answer into open, and after the last question it launches one more QuizActivity,
 * which hands over to ScoreActivity. Quiz length is set per test through a running experiment,
 * which the @After hook clears. Emails and phones get a System.nanoTime suffix so each test's
 * records are new to the shared backend.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.toast;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taplytics.sdk.Taplytics;

import backend.BackendServer;

import me.ixdavio.iqtest.helper.InviteManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @After
    public void stopExperiments() {
        // Undoes the quiz_question_length experiment that some tests set, so a later test doesn't
        // start with a shortened quiz.
        Taplytics.clearRunningExperiments();
    }

    /** Opens the quiz screen and waits for its question. */
    private static QuizActivity open(Intent intent, String description) throws Exception {
        return shows(launch(QuizActivity.class, intent), description);
    }

    /** Waits for the quiz screen's question. */
    private static QuizActivity shows(final QuizActivity quiz, final String description) throws Exception {
        // The Callable compares the description line with the expected label, for example
        // "Question 3 of 10". It is handed to waitFor so the screen is returned only once the
        // server's question is showing, not while the screen is still empty.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return description.equals(((TextView) quiz.findViewById(R.id.quiz_question_description)).getText().toString());
            }
        });
        return quiz;
    }

    /** Chooses the answer in the row and submits it; answers the next quiz screen's intent. */
    private static Intent answer(QuizActivity quiz, int rowId) throws Exception {
        // The row is clicked before submit because choosing is what sets the submit button's tag,
        // which the first test shows is null until an answer is chosen.
        quiz.findViewById(rowId).performClick();
        quiz.findViewById(R.id.submit_answer).performClick();
        // Robolectric only records a started activity instead of running it. The next screen's
        // intent is therefore returned, and the caller opens that screen itself.
        return waitForStarted(QuizActivity.class);
    }

    @Test
    public void fullQuizEndsOnTheServersScoreWhichStaysLocked() throws Exception {
        // The nanoTime suffix makes the email new on each run, so the sign-up never meets an
        // account that already has it.
        AppTestSupport.signUp("Quinn", "quinn" + System.nanoTime() + "@example.com");
        // Only the first screen gets a plain intent; every later screen uses the intent the
        // previous one started.
        Intent next = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
        for (int i = 1; i <= 10; i++) {
            QuizActivity quiz = open(next, "Question " + i + " of 10");
            if (i == 1) {
                // no inviter and no timer: both lines hidden; a second tap unchooses the answer
                assertEquals(View.GONE, quiz.findViewById(R.id.install_parent_text).getVisibility());
                assertEquals(View.GONE, quiz.findViewById(R.id.quiz_timer).getVisibility());
                quiz.findViewById(R.id.answer_2).performClick();
                assertEquals("12", quiz.findViewById(R.id.submit_answer).getTag());
                // Moves the main looper a second forward so work posted by the first tap has run
                // before the second tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                quiz.findViewById(R.id.answer_2).performClick();
                assertNull(quiz.findViewById(R.id.submit_answer).getTag());
            }
            // Question 4 carries a font size of 16 sp. In pixels that is 16 times scaledDensity,
            // for example 32 at a scaled density of 2, and it is checked within half a pixel.
            if (i == 4) {
                TextView question = quiz.findViewById(R.id.quiz_question);
                assertEquals(16 * quiz.getResources().getDisplayMetrics().scaledDensity, question.getTextSize(), 0.5f);
            }
            // Question 7 is graphical: its picture is shown, and answer 4 is an image with its
            // text view hidden.
            if (i == 7) {
                ImageView graphic = quiz.findViewById(R.id.quiz_question_graphic);
                assertEquals(View.VISIBLE, graphic.getVisibility());
                assertNotNull(graphic.getDrawable());
                ImageView answerGraphic = quiz.findViewById(R.id.quiz_answer_graphic_4);
                assertEquals(View.VISIBLE, answerGraphic.getVisibility());
                assertNotNull(answerGraphic.getDrawable());
                assertEquals(View.GONE, quiz.findViewById(R.id.quiz_answer_4).getVisibility());
            }
            // Every question is answered with answer 1, so the score depends only on which
            // questions have answer 1 as the right one.
            next = answer(quiz, R.id.answer_1);
        }
        // One more quiz screen after the tenth answer finds the quiz complete and opens the score
        // screen instead of a question.
        launch(QuizActivity.class, next);
        waitForStarted(ScoreActivity.class);

        // the first answers are right for questions 4 and 10 only: 70 + 60 * 2 / 10
        assertEquals("82", AppController.getSessionManager().getIqScore());
        ScoreActivity score = launch(ScoreActivity.class, null);
        // The score stays hidden until it is unlocked, and the unlock button is expected to lead
        // to the invite page.
        assertEquals(View.GONE, score.findViewById(R.id.iq_score).getVisibility());
        score.findViewById(R.id.unlock_score_button).performClick();
        waitForStarted(PreInvitePage.class);
    }

    @Test
    public void timedQuestionThatRunsOutIsSkipped() throws Exception {
        // Shortens this test's quiz to three questions. The @After hook removes the experiment
        // again.
        Taplytics.setRunningExperiment("short quiz", "three questions", Collections.<String, Object>singletonMap("quiz_question_length", 3));
        AppTestSupport.signUp("Tim", "tim" + System.nanoTime() + "@example.com");
        Intent next = answer(open(new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class), "Question 1 of 3"), R.id.answer_1);
        next = answer(open(next, "Question 2 of 3"), R.id.answer_2);

        // leaving the timed question with Back stops its timer: nothing is sent, no screen opens
        ActivityController<QuizActivity> left = Robolectric.buildActivity(QuizActivity.class, next).setup();
        shows(left.get(), "Question 3 of 3").onBackPressed();
        left.pause().stop().destroy();
        // 22 seconds of looper time runs past the 20-second timer. The short real sleep and the
        // idle after it give any background request time to post its result before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started, so the intent in next still opens question 3, and it is opened
        // again below.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        QuizActivity timed = open(next, "Question 3 of 3");
        TextView timer = timed.findViewById(R.id.quiz_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The fresh screen's timer starts from 20.
        assertEquals("seconds remaining: 20", timer.getText().toString());
        timed.findViewById(R.id.answer_1).performClick();
        // Runs the timer out while answer 1 is chosen but not yet sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals("Time is up!", timer.getText().toString());
        // the answer chosen in time but submitted after it is not sent as well
        timed.findViewById(R.id.submit_answer).performClick();

        // The time running out started the next QuizActivity itself. That screen is launched from
        // the started intent and moves on to the score screen.
        launch(QuizActivity.class, waitForStarted(QuizActivity.class));
        waitForStarted(ScoreActivity.class);
        // one right of three, the skipped one counted wrong
        assertEquals("90", AppController.getSessionManager().getIqScore());
        // No toast at all, so the late submit raised no error message either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverTroubleIsShownAndTheAnswerCanBeSentAgain() throws Exception {
        // a session user the server doesn't know: its error shows, not an empty quiz
        AppController.getSessionManager().setUserInfo(987654, "Una", "Known");
        // User id 987654 was never registered with the server, so the quiz request is refused.
        launch(QuizActivity.class, null);
        assertEquals("Unknown user", toast());

        AppTestSupport.signUp("Sam", "sam" + System.nanoTime() + "@example.com");
        Intent quiz = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
        // The connection error text is read from the app's resources, so the check holds whatever
        // its wording.
        String noConnection = RuntimeEnvironment.getApplication().getString(R.string.error_connection);
        // While down, the backend answers every request with 503. The finally block brings it back
        // even if the assertion fails, since every later test shares the same server.
        BackendServer.get().setDown(true);
        try {
            launch(QuizActivity.class, quiz);
            assertEquals(noConnection, toast());
        } finally {
            BackendServer.get().setDown(false);
        }

        // two screens of one question; the answer that fails to reach the server can be sent again
        QuizActivity first = open(quiz, "Question 1 of 10");
        QuizActivity second = open(quiz, "Question 1 of 10");
        second.findViewById(R.id.answer_2).performClick();
        View submit = second.findViewById(R.id.submit_answer);
        BackendServer.get().setDown(true);
        try {
            // This send fails while the server is down.
            submit.performClick();
            assertEquals(noConnection, toast());
        } finally {
            BackendServer.get().setDown(false);
        }
        // The button is enabled after the failure, so the same answer can be sent again.
        assertTrue(submit.isEnabled());

        // once the other screen has answered, the server refuses it, and says why
        answer(first, R.id.answer_1);
        // The retry now reaches the server, which refuses it because the first screen's answer has
        // moved the quiz past that question.
        submit.performClick();
        assertEquals("Question 1 is not the current question", toast());
        // The button stays enabled after a refusal, just as after the connection failure.
        assertTrue(submit.isEnabled());
    }

    @Test
    public void invitedTakerSeesHowTheInviterAnsweredAndScored() throws Exception {
        // A two-question quiz, so one right answer scores 70 + 60 × 1 / 2 = 100, the score Bea is
        // shown for Ivy.
        Taplytics.setRunningExperiment("short quiz", "two questions", Collections.<String, Object>singletonMap("quiz_question_length", 2));
        Intent quiz = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);

        // the inviter gets the first question right and the second wrong, then invites a friend
        AppTestSupport.signUp("Ivy", "ivy" + System.nanoTime() + "@example.com");
        // The invite is tied to this phone's install id, so the test waits until one has been
        // assigned before Ivy starts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppController.getSessionManager().getInstallId() > 0;
            }
        });
        // Answer 3 is Ivy's right answer to question 1, and answer 1 is her wrong answer to
        // question 2.
        Intent next = answer(open(quiz, "Question 1 of 2"), R.id.answer_3);
        launch(QuizActivity.class, answer(open(next, "Question 2 of 2"), R.id.answer_1));
        waitForStarted(ScoreActivity.class);
        // A unique phone lets the wait below pick this invite out of those left by earlier tests.
        final String phone = "555-" + System.nanoTime();
        AppController.getInviteManager().sendInvites(new ArrayList<InviteManager.PendingInvite>(
                Collections.singletonList(new InviteManager.PendingInvite("Bea", phone))));
        // The Callable returns null until the backend holds an invite with this phone, and then
        // returns that invite's id.
        String inviteId = waitFor(new Callable<String>() {
            @Override
            public String call() {
                for (Map<String, String> invite : BackendServer.get().getInvites()) {
                    if (invite.get("phone").equals(phone)) {
                        return invite.get("id");
                    }
                }
                return null;
            }
        });

        // the friend installs from the invite on a phone of her own
        RuntimeEnvironment.getApplication().getSharedPreferences("IQTestPreferences", 0).edit().clear().commit();
        // Sets the invite id as the install referrer would, before sign-up, so Bea's quiz is
        // linked to Ivy's invite.
        AppController.getSessionManager().setInviteId(Integer.parseInt(inviteId));
        AppTestSupport.signUp("Bea", "bea" + System.nanoTime() + "@example.com");
        QuizActivity first = open(quiz, "Question 1 of 2");
        // Each question shows how the inviter answered it; here question 1 was right.
        assertEquals("Ivy got this one right", ((TextView) first.findViewById(R.id.install_parent_text)).getText().toString());
        QuizActivity second = open(answer(first, R.id.answer_1), "Question 2 of 2");
        assertEquals("Ivy got this one wrong", ((TextView) second.findViewById(R.id.install_parent_text)).getText().toString());
        launch(QuizActivity.class, answer(second, R.id.answer_1));
        waitForStarted(ScoreActivity.class);

        // The message comes back with Bea's finished quiz, is kept in the session and is then
        // shown on the score screen.
        assertEquals("Ivy scored 100", AppController.getSessionManager().getInviterMessage());
        TextView message = launch(ScoreActivity.class, null).findViewById(R.id.inviter_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Ivy scored 100", message.getText().toString());
    }
}
