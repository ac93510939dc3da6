/*
 * Shows one quiz question per activity instance and sends the user's answer to the server.
 * onCreate binds the views, gives each of the five answer rows a 1 to 5 index tag and starts
 * GetQuestionTask, which queues a Volley POST whose response goes to processQuestionResponse. That
 * method either stores the final score in the session manager and opens ScoreActivity, or fills in
 * the question, up to five answer rows, an optional countdown and the progress bar. Tapping a row
 * copies its answer id tag onto the submit view. Submitting, or the timer running out, runs
 * AnswerQuestionTask, which on success starts a fresh QuizActivity for the next question and
 * finishes this one. _userQuizId, _questionId and _countDownTimer are shared between these steps.
 */
package me.ixdavio.iqtest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import me.ixdavio.iqtest.helper.IQActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz load/answer implementation.
 */
public class QuizActivity extends IQActivity {

    /** App tag for debugging **/
    private static final String LOGGING_TAG = QuizActivity.class.getSimpleName();

    /** handle quiz progress **/
    private ProgressBar _quizProgressBar;

    /**
     * Created and started once, at the end of onCreate, after every view and listener is in place.
     */
    private GetQuestionTask _getQuestionTask = null;

    // quiz timer
    private CountDownTimer _countDownTimer;

    /**
     * Bound once in onCreate from activity_quiz. Each of the five answer rows has a container, a
     * text view and an image view, and a filled row shows only one of the two.
     */
    private TextView _questionView = null;
    private ImageView _questionGraphicView = null;
    private TextView _quizQuestionTextView = null;
    private TextView _quizInstallParentTextView = null;
    private TextView _quizTimerTextView = null;
    private LinearLayout _answer1Container = null;
    private LinearLayout _answer2Container = null;
    private LinearLayout _answer3Container = null;
    private LinearLayout _answer4Container = null;
    private LinearLayout _answer5Container = null;
    private TextView _answer1View = null;
    private TextView _answer2View = null;
    private TextView _answer3View = null;
    private TextView _answer4View = null;
    private TextView _answer5View = null;
    private TextView _submitAnswerView = null;
    private ImageView _answer1ImageView = null;
    private ImageView _answer2ImageView = null;
    private ImageView _answer3ImageView = null;
    private ImageView _answer4ImageView = null;
    private ImageView _answer5ImageView = null;
    /**
     * The question panel, which slides in from the right once a question has been rendered.
     */
    private RelativeLayout _questionLayoutView = null;

    /**
     * Both stay -1 until processQuestionResponse reads them from the server. Each
     * AnswerQuestionTask copies them when it is built, so later changes do not alter a request
     * already made.
     */
    private int _userQuizId = -1;
    private int _questionId = -1;

    /**
     * Binds views, sets up listeners and tags, and only then starts the question fetch, because
     * the response handler writes into all of these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before any findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_quiz);

        _quizProgressBar = (ProgressBar) findViewById(R.id.quiz_progress_bar);

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar is installed as the support action bar and then hidden, so no title bar
        // shows on the quiz screen.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        _questionView             = (TextView)  findViewById(R.id.quiz_question);
        _quizQuestionTextView     = (TextView)  findViewById(R.id.quiz_question_description);
        _quizInstallParentTextView = (TextView) findViewById(R.id.install_parent_text);
        _quizTimerTextView        = (TextView)  findViewById(R.id.quiz_timer);
        _questionGraphicView      = (ImageView) findViewById(R.id.quiz_question_graphic);
        _answer1Container         = (LinearLayout) findViewById(R.id.answer_1);
        _answer2Container         = (LinearLayout) findViewById(R.id.answer_2);
        _answer3Container         = (LinearLayout) findViewById(R.id.answer_3);
        _answer4Container         = (LinearLayout) findViewById(R.id.answer_4);
        _answer5Container         = (LinearLayout) findViewById(R.id.answer_5);
        _answer1View              = (TextView)  findViewById(R.id.quiz_answer_1);
        _answer2View              = (TextView)  findViewById(R.id.quiz_answer_2);
        _answer3View              = (TextView)  findViewById(R.id.quiz_answer_3);
        _answer4View              = (TextView)  findViewById(R.id.quiz_answer_4);
        _answer5View              = (TextView)  findViewById(R.id.quiz_answer_5);
        _answer1ImageView         = (ImageView) findViewById(R.id.quiz_answer_graphic_1);
        _answer2ImageView         = (ImageView) findViewById(R.id.quiz_answer_graphic_2);
        _answer3ImageView         = (ImageView) findViewById(R.id.quiz_answer_graphic_3);
        _answer4ImageView         = (ImageView) findViewById(R.id.quiz_answer_graphic_4);
        _answer5ImageView         = (ImageView) findViewById(R.id.quiz_answer_graphic_5);
        _submitAnswerView  = (TextView) findViewById(R.id.submit_answer);
        _questionLayoutView       = (RelativeLayout) findViewById(R.id.new_question);

        // Support Material Design answer button effects
        if (Build.VERSION.SDK_INT >= 22) {
            FrameLayout answer1Marker = (FrameLayout) findViewById(R.id.answer_1_marker);
            answer1Marker.setBackground(getDrawable(R.drawable.answer_right_border));
            FrameLayout answer2Marker = (FrameLayout) findViewById(R.id.answer_2_marker);
            answer2Marker.setBackground(getDrawable(R.drawable.answer_right_border));
            FrameLayout answer3Marker = (FrameLayout) findViewById(R.id.answer_3_marker);
            answer3Marker.setBackground(getDrawable(R.drawable.answer_right_border));
            FrameLayout answer4Marker = (FrameLayout) findViewById(R.id.answer_4_marker);
            answer4Marker.setBackground(getDrawable(R.drawable.answer_right_border));
            FrameLayout answer5Marker = (FrameLayout) findViewById(R.id.answer_5_marker);
            answer5Marker.setBackground(getDrawable(R.drawable.answer_right_border));
        }

        // set up click listener for answers, will handle answer selection and graphical indication of
        // selection as well as preparing selected answer ID for submission.
        View.OnClickListener answerClickListener = new View.OnClickListener() {
            // One listener serves all five rows. It tells them apart by the TAG_INDEX set later in
            // onCreate and reads the answer id from TAG_ANSWER_ID.
            @Override
            public void onClick(View v) {

                Log.d(LOGGING_TAG, "Clicked answer [tag=" + v.getTag(R.id.TAG_ANSWER_ID) + "].");

                // Null when the row was not filled for this question, or when the tags were
                // cleared after a timeout. In both cases the tap does nothing.
                if (v.getTag(R.id.TAG_ANSWER_ID) == null) {
                    return;
                }

                // TAG_INDEX is stored as an Integer from 1 to 5, so it unboxes directly to the row
                // number used by getAnswerContainer.
                int index = (int)v.getTag(R.id.TAG_INDEX);

                // disable and reset markers for other answer choices
                for (int i=1; i<=5; i++) {

                    // Only one row may look selected at a time, so every other row whose marker is
                    // still at all visible is faded out and gets its letter back.
                    if (i != index) {

                        LinearLayout container = getAnswerContainer(i);
                        View marker = container.findViewWithTag("marker");
                        // Marker alpha doubles as the selection state. A row that is part-way
                        // through fading also counts and is faded again.
                        if (marker.getAlpha() > 0.0f) {
                            marker.animate().alpha(0.0f);

                            View letter = container.findViewWithTag("letter");
                            letter.animate().alpha(1.0f);
                        }
                    }
                }

                LinearLayout container = getAnswerContainer(index);
                View marker = container.findViewWithTag("marker");

                // An alpha of exactly 0 means unselected, so the tap selects the row. Any other
                // value, including a marker still fading in, makes this tap a deselect.
                if (marker.getAlpha() == 0.0f) {
                    // select answer
                    marker.animate().alpha(1.0f);

                    View letter = container.findViewWithTag("letter");
                    letter.animate().alpha(0.0f);

                    Log.d(LOGGING_TAG, "Setting answer [tag=" + v.getTag(R.id.TAG_ANSWER_ID) + "].");

                    // reveal submission button
                    _submitAnswerView.setTag(v.getTag(R.id.TAG_ANSWER_ID));
                    // The submit view's plain tag holds the chosen answer id string, and its click
                    // handler reads only that tag, not its alpha.
                    _submitAnswerView.animate().alpha(1.0f);
                }
                else {

                    // disable selection
                    marker.animate().alpha(0.0f);

                    View letter = container.findViewWithTag("letter");
                    letter.animate().alpha(1.0f);

                    // hide submission button
                    Log.d(LOGGING_TAG, "Clearing answer tag");
                    // With the tag cleared, a later tap on submit is ignored by its null check.
                    _submitAnswerView.setTag(null);
                    _submitAnswerView.animate().alpha(0.0f);
                }

            }
        };

        // Sends the answer whose id the answer listener last put in this view's tag.
        _submitAnswerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is null when no row is selected or after the timer's onFinish has
                // cleared it.
                if (v.getTag() != null) {

                    v.setEnabled(false);
                    // The tag is the answer id string taken from the JSON "id" field, so it must
                    // be numeric. The button stays disabled unless the answer fails, which
                    // blocks a double submission.
                    AnswerQuestionTask answerQuestionTask = new AnswerQuestionTask(_userQuizId, _questionId, Integer.parseInt((String)v.getTag()), false);
                    // Runs the task's background step once. That step only queues the HTTP
                    // request, and the result arrives through the Volley listeners.
                    answerQuestionTask.execute((Void) null);
                }

            }
        });

        // Each row shares the same listener, which tells the rows apart by the index tags set
        // next.
        _answer1Container.setOnClickListener(answerClickListener);
        _answer2Container.setOnClickListener(answerClickListener);
        _answer3Container.setOnClickListener(answerClickListener);
        _answer4Container.setOnClickListener(answerClickListener);
        _answer5Container.setOnClickListener(answerClickListener);

        // These indices must match getAnswerContainer's mapping, because the listener uses them to
        // find the row's marker and letter.
        _answer1Container.setTag(R.id.TAG_INDEX, 1);
        _answer2Container.setTag(R.id.TAG_INDEX, 2);
        _answer3Container.setTag(R.id.TAG_INDEX, 3);
        _answer4Container.setTag(R.id.TAG_INDEX, 4);
        _answer5Container.setTag(R.id.TAG_INDEX, 5);

        // Started last, because processQuestionResponse writes to the views and tags set up above.
        _getQuestionTask = new GetQuestionTask();
        _getQuestionTask.execute((Void) null);

    }

    /**
     * Maps 1 to 4 to their own rows. Any other value, whether 5, 0 or a negative, falls to the
     * default and returns row 5.
     */
    private LinearLayout getAnswerContainer(int i) {

        LinearLayout container;

        switch (i) {

            case 1:
                container = _answer1Container;
                break;
            case 2:
                container = _answer2Container;
                break;
            case 3:
                container = _answer3Container;
                break;
            case 4:
                container = _answer4Container;
                break;
            default:
                container = _answer5Container;
                break;
        }

        return container;
    }

    /**
     * Clears the text and drawables of all five answers. setImageResource(0) removes the image.
     * Rows become INVISIBLE, keeping their layout space, while the images become GONE.
     */
    private void resetAnswerText() {

        // reset answer text
        _answer1View.setText("");
        _answer2View.setText("");
        _answer3View.setText("");
        _answer4View.setText("");
        _answer5View.setText("");

        // reset answer graphics
        _answer1ImageView.setImageResource(0);
        _answer1ImageView.setVisibility(View.GONE);
        _answer2ImageView.setImageResource(0);
        _answer2ImageView.setVisibility(View.GONE);
        _answer3ImageView.setImageResource(0);
        _answer3ImageView.setVisibility(View.GONE);
        _answer4ImageView.setImageResource(0);
        _answer4ImageView.setVisibility(View.GONE);
        _answer5ImageView.setImageResource(0);
        _answer5ImageView.setVisibility(View.GONE);

        // hide answer choice rows
        _answer1Container.setVisibility(View.INVISIBLE);
        _answer2Container.setVisibility(View.INVISIBLE);
        _answer3Container.setVisibility(View.INVISIBLE);
        _answer4Container.setVisibility(View.INVISIBLE);
        _answer5Container.setVisibility(View.INVISIBLE);

    }

    /**
     * Removes each row's answer id so the answer listener ignores taps on it. TAG_INDEX is left
     * untouched.
     */
    private void resetAnswerTags() {
        _answer1Container.setTag(R.id.TAG_ANSWER_ID, null);
        _answer2Container.setTag(R.id.TAG_ANSWER_ID, null);
        _answer3Container.setTag(R.id.TAG_ANSWER_ID, null);
        _answer4Container.setTag(R.id.TAG_ANSWER_ID, null);
        _answer5Container.setTag(R.id.TAG_ANSWER_ID, null);
    }

    /**
     * Turns the server's JSON into one of three outcomes: an error toast, a finished quiz, or a
     * rendered question. A missing required key throws JSONException, which is caught only at the
     * end, so rendering stops at that step and keeps whatever was already updated.
     */
    public void processQuestionResponse(String response) {


        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);
            // getBoolean throws if "error" is absent or not a boolean, sending control straight to
            // the catch below.
            Boolean error = jObj.getBoolean("error");

            if (error) {
                // Error in quiz attempt/new question
                String errorMessage = jObj.getString("error_msg");
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
            else {
                // A finished quiz needs no question data. The score fields are saved to the
                // session manager before this screen is replaced.
                if (jObj.getBoolean("completed")) {
                    // user quiz has been completed
                    Log.d(LOGGING_TAG, "Quiz is completed");

                    // store quiz result info into session manager
                    String score = jObj.getString("score");
                    Boolean scoreAvailable = jObj.getBoolean("score_available");
                    int userQuizId = jObj.getInt("user_quiz_id");
                    AppController.getSessionManager().setIqScore(score);
                    AppController.getSessionManager().setIqScoreAvailable(scoreAvailable);
                    AppController.getSessionManager().setUserQuizId(userQuizId);

                    // inviter_message is optional. When it is absent, getString throws, and the
                    // catch lets the quiz still move on to the score screen.
                    try {
                        // check for inviter message
                        String inviterMessage = jObj.getString("inviter_message");
                        if (inviterMessage != null) {
                            AppController.getSessionManager().setInviterMessage(inviterMessage);
                        }
                    }
                    catch (Exception e) {
                        // no inviter message present
                    }

                    // finish() takes the quiz screen off the back stack, so Back from the score
                    // screen does not return to it.
                    Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    // quiz is not yet complete; proceed with new question
                    JSONObject question = jObj.getJSONObject("question");
                    // Kept in fields so that the submit handler and the timer can build an
                    // AnswerQuestionTask for this question.
                    _questionId = question.getInt("id");
                    int quizId = question.getInt("quiz_id");
                    _userQuizId = jObj.getInt("user_quiz_id");
                    Boolean isGraphical = question.getBoolean("is_graphical");
                    // For a JSON null, org.json's getString yields the text "null", which is why
                    // the check below compares against that string.
                    String image_url = question.getString("image_url");

                    // update question graphic
                    if (isGraphical && image_url != null && !image_url.equals("null")) {
                        String questionResourceName = "me.ixdavio.iqtest:drawable/quiz_" + quizId + "_question_" + _questionId;
                        int questionDrawableResourceId = getResources().getIdentifier(questionResourceName, null, null);
                        _questionGraphicView.setImageResource(questionDrawableResourceId);
                        _questionGraphicView.setVisibility(View.VISIBLE);

                        // reset question text positioning
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _questionView.getLayoutParams();
                        // LayoutParams.removeRule needs API 17. On older versions, setting the
                        // rule's anchor to 0 turns it off the same way.
                        if (Build.VERSION.SDK_INT >= 17) {
                            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }
                        else {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        }

                        // With no question text the question view is hidden, so the graphic is
                        // anchored above the timer instead. Otherwise it sits above the question
                        // text.
                        RelativeLayout.LayoutParams graphicLp = (RelativeLayout.LayoutParams) _questionGraphicView.getLayoutParams();
                        String questionText = question.getString("question");
                        if (questionText.isEmpty()) {

                            graphicLp.addRule(RelativeLayout.ABOVE, R.id.quiz_timer);
                            _questionView.setVisibility(View.GONE);
                        }
                        else {

                            graphicLp.addRule(RelativeLayout.ABOVE, R.id.quiz_question);
                        }
                    }

                    // handle timed questions
                    Boolean timed = jObj.getBoolean("timed");
                    if (timed) {
                        Log.d(LOGGING_TAG, "Starting timer");
                        _quizTimerTextView.setVisibility(View.VISIBLE);

                        // The extra second offsets integer division in onTick. With timer_seconds
                        // 30 the timer runs 31000 ms, and a tick at 30500 ms left shows 30.
                        final int numSeconds = jObj.getInt("timer_seconds");

                        // build the countdown timer and assign it to our running timer
                        _countDownTimer = new CountDownTimer((numSeconds + 1) * 1000L, 1000L) {
                            public void onTick(long millisUntilFinished) {
                                _quizTimerTextView.setText("seconds remaining: " + millisUntilFinished / 1000);
                            }

                            // time is up, submit a blank answer and load new question
                            public void onFinish() {
                                // Runs once when the countdown ends, and always sends an answer,
                                // selected or not.
                                resetAnswerTags();
                                _submitAnswerView.setTag(null);
                                _quizTimerTextView.setText("Time is up!");

                                // Answer id 0 with skipped=true marks a timed-out question. The
                                // tags were cleared first, so taps on the old rows and on submit
                                // are ignored while the request is in flight.
                                AnswerQuestionTask answerQuestionTask = new AnswerQuestionTask(_userQuizId, _questionId, 0, true);
                                answerQuestionTask.execute((Void) null);
                            }

                        }.start();
                    }
                    else {
                        // hide the quiz timer
                        _quizTimerTextView.setVisibility(View.GONE);
                        // Without a timer, the question text is pinned to the bottom of the panel
                        // instead of sitting above the timer view.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _questionView.getLayoutParams();
                        if (Build.VERSION.SDK_INT >= 17) {
                            lp.removeRule(RelativeLayout.ABOVE);
                        }
                        else {
                            lp.addRule(RelativeLayout.ABOVE, 0);
                        }
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    }

                    // show inviter answer status, if any
                    String inviterAnswerStatus = jObj.getString("inviter_answer_status");

                    if (inviterAnswerStatus != null && inviterAnswerStatus.length() > 0 && !inviterAnswerStatus.equals("null")) {

                        _quizInstallParentTextView.setText(inviterAnswerStatus);
                        _quizInstallParentTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        _quizInstallParentTextView.setText("");
                        _quizInstallParentTextView.setVisibility(View.GONE);
                    }

                    // update question content
                    _questionView.setText(question.getString("question"));
                    // font_size is optional. isNull is true both when it is absent and when it is
                    // JSON null, and the value is applied in sp.
                    if (!question.isNull("font_size")) {
                        int resizeTextSize = question.getInt("font_size");
                        _questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, resizeTextSize);
                        Log.d(LOGGING_TAG, "Adjusting font [size=" + resizeTextSize + "].");
                    }

                    // The view's height and Layout are only known after layout, so the overflow
                    // check waits for the next global layout pass.
                    ViewTreeObserver vto = _questionView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = _questionView.getViewTreeObserver();
                            // Removed on its first call, so the check and any shrink happen at
                            // most once per question. The relayout caused by the new size is not
                            // checked again.
                            obs.removeOnGlobalLayoutListener(this);

                            // The line at the view's bottom edge is found from the scroll offset.
                            // If that line's bottom lies below the view's height, the text
                            // overflows.
                            int h = _questionView.getHeight();
                            int y = _questionView.getScrollY();

                            Layout l = _questionView.getLayout();
                            if (l != null) {
                                int start = l.getLineForVertical(y);
                                int last = l.getLineForVertical(y + h);

                                if (_questionView.getHeight() < l.getLineBottom(last)) {
                                    Log.d(LOGGING_TAG, "Text is truncated [h=" + _questionView.getHeight() + ", last=" + last + ", bottom=" + l.getLineBottom(last) + ", textsize=" + _questionView.getTextSize()
                                            + ", sp=" + _questionView.getTextSize() / getBaseContext().getResources().getDisplayMetrics().scaledDensity + "].");
                                    // truncated, shrink the text
                                    int resizeTextSize = (int)((_questionView.getTextSize() / getBaseContext().getResources().getDisplayMetrics().scaledDensity) * 0.8);
                                    _questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, resizeTextSize);
                                }
                            }

                        }
                    });

                    // The description line shown with the question, also a required key.
                    _quizQuestionTextView.setText(jObj.getString("quiz_question_text"));

                    // reset answer text and tags
                    resetAnswerText();
                    resetAnswerTags();

                    // reveal available answer choices and update answer details
                    JSONArray answersData = jObj.getJSONArray("answers");
                    // Array positions 0 to 4 map to rows 1 to 5. The switch has no case beyond 4,
                    // so further answers are skipped.
                    for (int i=0; i<answersData.length(); i++) {

                        String answer = answersData.getJSONObject(i).getString("text");
                        // Kept as a string in the row tag, and parsed to an int only when submit
                        // is pressed.
                        final String answerId = answersData.getJSONObject(i).getString("id");

                        switch (i) {

                            case 0:
                                updateAnswerView(isGraphical, _answer1Container, _answer1View, _answer1ImageView, answer, answerId, i, _questionId, quizId);
                                break;
                            case 1:
                                updateAnswerView(isGraphical, _answer2Container, _answer2View, _answer2ImageView, answer, answerId, i, _questionId, quizId);
                                break;
                            case 2:
                                updateAnswerView(isGraphical, _answer3Container, _answer3View, _answer3ImageView, answer, answerId, i, _questionId, quizId);
                                break;
                            case 3:
                                updateAnswerView(isGraphical, _answer4Container, _answer4View, _answer4ImageView, answer, answerId, i, _questionId, quizId);
                                break;
                            case 4:
                                updateAnswerView(isGraphical, _answer5Container, _answer5View, _answer5ImageView, answer, answerId, i, _questionId, quizId);
                                break;
                        }
                    }

                    // update the progress bar
                    int progress = jObj.getInt("progress");

                    ProgressBarAnimation anim = new ProgressBarAnimation(_quizProgressBar, _quizProgressBar.getProgress(), progress);
                    anim.setDuration(500);
                    _quizProgressBar.startAnimation(anim);

                    // animate in new question
                    _questionLayoutView.setTranslationX(_questionLayoutView.getWidth());
                    _questionLayoutView.animate()
                            .alpha(1.0f)
                            .translationX(0)
                            .setDuration(500);

                }

            }

        } catch (JSONException e) {
            // Any JSON error is only printed, and the screen keeps whatever this method had
            // updated before the failing key.
            e.printStackTrace();
        }
    }

    /**
     * Fills one answer row, showing either its bundled drawable or its text, then tags the row
     * with its answer id and makes it visible. The drawable name uses a 1-based position: quizId
     * 3, questionId 17 and i 0 give "quiz_3_answer_17_1".
     */
    void updateAnswerView(Boolean isGraphical, LinearLayout container, TextView tView, ImageView iView, String answer, String answerId, int i, int questionId, int quizId) {
        if (isGraphical) {
            String answerResourceName = "me.ixdavio.iqtest:drawable/quiz_" + quizId + "_answer_" + questionId + "_" + (i+1);
            int answerDrawableResourceId = getResources().getIdentifier(answerResourceName, null, null);
            iView.setImageResource(answerDrawableResourceId);
            iView.setVisibility(View.VISIBLE);
            tView.setVisibility(View.GONE);
        }
        else {
            tView.setText(answer);
            tView.setVisibility(View.VISIBLE);
            iView.setVisibility(View.GONE);
        }
        container.setTag(R.id.TAG_ANSWER_ID, answerId);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Whatever the request or result code, any result delivered here sends the user to the score
     * screen and closes the quiz.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOGGING_TAG, "Quiz activity result [request=" + requestCode + ", result=" + resultCode + "]");

        // go to scores
        Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Cancels the countdown so that it cannot fire after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // a timer left running would send a skipped answer and open a new quiz screen
        if (_countDownTimer != null) {
            _countDownTimer.cancel();
        }
    }

    /**
     * Captures the ids, answer and skipped flag at construction. Its fields shadow the outer
     * fields of the same names, so getParams sends the values copied here.
     */
    public class AnswerQuestionTask extends AsyncTask<Void, Void, Boolean> {

        private final int _userQuizId;
        private final int _questionId;
        private final int _answerId;
        private final boolean _skipped;

        AnswerQuestionTask(int userQuizId, int questionId, int answerId, boolean skipped) {
            _userQuizId = userQuizId;
            _questionId = questionId;
            _answerId = answerId;
            _skipped = skipped;
        }

        /**
         * Only builds and queues the POST. The outcome is handled in the listeners, and this
         * method returns false on every path.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(LOGGING_TAG, "Attempting answer");

            try {

                // unset the original countdowntimer
                if (_countDownTimer != null) {
                    _countDownTimer.cancel();
                    _countDownTimer = null;
                }

                String api_url = AppController.getApiUrlBase() + "/quiz/answer";

                // Tag used to cancel the request
                String tag_string_req = "answer_get";

                // Volley encodes the map from getParams as form fields in the POST body.
                StringRequest strReq = new StringRequest(Request.Method.POST,
                        api_url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(LOGGING_TAG, "Answer Response: " + response);

                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(response);
                            Boolean error = jObj.getBoolean("error");

                            // Each question gets its own activity instance. The new one fetches
                            // the next question in its onCreate, and finish() removes this one.
                            if (!error) {

                                // Answer accepted, proceed to load new question
                                Intent intent = new Intent(getBaseContext(), QuizActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                // Error submitting answer
                                String errorMessage = jObj.getString("error_msg");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                // Re-enables the submit view that its click handler disabled, so
                                // the user can try again.
                                _submitAnswerView.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // handle exceptions
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOGGING_TAG, "Answer Error: " + error.getMessage());
                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                        // As above, a network failure re-enables submit for another try.
                        _submitAnswerView.setEnabled(true);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to quiz answer url
                        Map<String, String> params = new HashMap<String, String>();
                        // The captured answer id is 0 with skipped "true" when the timer ran out.
                        params.put("user_id", String.valueOf(AppController.getSessionManager().getUserId()));
                        params.put("user_quiz_id", String.valueOf(_userQuizId));
                        params.put("question_id", String.valueOf(_questionId));
                        params.put("answer_id", String.valueOf(_answerId));
                        params.put("skipped", String.valueOf(_skipped));

                        return params;
                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);


            }
            catch (Exception e) {
                Log.d(LOGGING_TAG, "Error attempting answer POST");
                return false;
            }

            return false;
        }

    }

    /**
     * Fetches the current question, or the finished-quiz result, from the server once.
     */
    public class GetQuestionTask extends AsyncTask<Void, Void, Boolean> {

        GetQuestionTask() {

        }

        /**
         * Queues the POST and returns false on every path. The response is handled entirely in the
         * listeners.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(LOGGING_TAG, "Attempting question get");

            try {

                String api_url = AppController.getApiUrlBase() + "/quiz/get";

                // Tag used to cancel the request
                String tag_string_req = "quiz_get";

                StringRequest strReq = new StringRequest(Request.Method.POST,
                        api_url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(LOGGING_TAG, "Quiz get [response=" + response + "].");
                        // Every successful HTTP response, including one whose JSON reports an
                        // error, is passed to processQuestionResponse.
                        processQuestionResponse(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOGGING_TAG, "Quiz Error: " + error.getMessage());
                        // No retry follows, so the answer rows stay hidden until the screen is
                        // opened again.
                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                    }
                }) {

                    // Sends the user, the invite, the requested quiz length and the install id,
                    // all read from app-wide managers at send time.
                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to post url
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", String.valueOf(AppController.getSessionManager().getUserId()));
                        params.put("invite_id", String.valueOf(AppController.getSessionManager().getInviteId()));
                        params.put("requested_quiz_length", String.valueOf(AppController.getTaplyticsManager().getQuizLength()));
                        params.put("install_id", String.valueOf(AppController.getSessionManager().getInstallId()));

                        return params;
                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);


            }
            catch (Exception e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

        }

    }

    /**
     * Moves a ProgressBar between two values over the animation's duration by setting its progress
     * on each frame.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear interpolation over the interpolated time. From 20 to 40 at time 0.5, this
            // gives 30, and the cast truncates any fraction.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }

}
