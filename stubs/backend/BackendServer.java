/*
 * A small working replacement for the app's backend (a server that can't be had here), run
 * in-process on the port of the app's api_url_base. It reads the form-encoded POSTs as the app
 * sends them and answers JSON with the keys the app reads, from state kept in memory: users,
 * quizzes and their answers, installs, invites and events. The questions come from
 * questions.json beside it, the ad images from ads/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

    private static BackendServer _instance;

    private final JSONObject _bank;
    private final Map<Integer, JSONObject> _users = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, Quiz> _quizzes = new LinkedHashMap<Integer, Quiz>();
    /** install id -> id of the user last seen on it */
    private final Map<Integer, Integer> _installUsers = new HashMap<Integer, Integer>();
    private final List<Map<String, String>> _invites = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> _events = new ArrayList<Map<String, String>>();
    private volatile boolean _down;
    private int _nextInstallId = 1;

    private static class Quiz {
        int id;
        int userId;
        int installId;
        Integer inviterId;
        int length;
        boolean completed;
        int score;
        /** question id -> answer id, 0 when skipped */
        final Map<Integer, Integer> answers = new LinkedHashMap<Integer, Integer>();
    }

    private BackendServer() throws IOException, JSONException {
        _bank = new JSONObject(new String(read(getClass().getResourceAsStream("questions.json")), StandardCharsets.UTF_8));
    }

    /**
     * Starts the server on the given port of this machine, once.
     */
    public static synchronized BackendServer start(int port) throws IOException, JSONException {
        if (_instance == null) {
            BackendServer backend = new BackendServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", backend);
            server.start();
            _instance = backend;
        }
        return _instance;
    }

    public static BackendServer get() {
        return _instance;
    }

    /** While down, every request fails with 503, as when the backend cannot be reached. */
    public void setDown(boolean down) {
        _down = down;
    }

    public synchronized List<Map<String, String>> getInvites() {
        return new ArrayList<Map<String, String>>(_invites);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(_events);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int status = 200;
        if (_down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                InputStream image = path.startsWith("/ads/") ? getClass().getResourceAsStream(path.substring(1)) : null;
                if (image == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = read(image);
                // not image/png: on the JVM, URL.getContent() turns that into an AWT ImageProducer
                type = "application/octet-stream";
            } else {
                Map<String, String> params = parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path, params);
                }
                if (answer == null) {
                    status = 404;
                    answer = error("Unknown action " + path);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = ("{\"error\":true,\"error_msg\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "/user/facebook_login":
                return facebookLogin(params);
            case "/user/register":
                return register(params);
            case "/user/login":
                return login(params);
            case "/quiz/get":
                return getQuestion(params);
            case "/quiz/answer":
                return answerQuestion(params);
            case "/analytics/emit":
                return emit(params);
            case "/invite/create":
                return createInvites(params);
            default:
                return null;
        }
    }

    private JSONObject facebookLogin(Map<String, String> params) throws JSONException {
        for (JSONObject user : _users.values()) {
            if (params.get("fbid").equals(user.optString("fbid"))) {
                return userAnswer(user, false);
            }
        }
        return userAnswer(newUser(params), true);
    }

    private JSONObject register(Map<String, String> params) throws JSONException {
        if (findByEmail(params.get("email")) != null) {
            return error("An account with this email already exists");
        }
        return userAnswer(newUser(params), true);
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        JSONObject user = findByEmail(params.get("email"));
        if (user == null || !user.optString("password").equals(params.get("password"))) {
            return error("Wrong email or password");
        }
        return userAnswer(user, false);
    }

    private JSONObject newUser(Map<String, String> params) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", _users.size() + 1);
        for (String key : new String[]{"first_name", "last_name", "email", "password", "fbid", "invite_id"}) {
            if (params.containsKey(key)) {
                user.put(key, params.get(key));
            }
        }
        _users.put(user.getInt("id"), user);
        return user;
    }

    private JSONObject findByEmail(String email) {
        for (JSONObject user : _users.values()) {
            if (email != null && email.equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userAnswer(JSONObject user, boolean created) throws JSONException {
        JSONObject answer = new JSONObject().put("error", false).put("user_created", created);
        answer.put("user", new JSONObject().put("id", user.getInt("id"))
                .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name")));
        return answer;
    }

    private JSONObject getQuestion(Map<String, String> params) throws JSONException {
        int userId = toInt(params.get("user_id"));
        if (!_users.containsKey(userId)) {
            return error("Unknown user");
        }
        int installId = toInt(params.get("install_id"));
        if (installId > 0) {
            _installUsers.put(installId, userId);
        }
        Quiz quiz = null;
        for (Quiz open : _quizzes.values()) {
            if (open.userId == userId && !open.completed) {
                quiz = open;
            }
        }
        if (quiz == null) {
            quiz = new Quiz();
            quiz.id = _quizzes.size() + 1;
            quiz.userId = userId;
            quiz.installId = installId;
            quiz.length = Math.max(1, Math.min(toInt(params.get("requested_quiz_length")), questions().length()));
            Map<String, String> invite = findInvite(toInt(params.get("invite_id")));
            if (invite != null) {
                quiz.inviterId = _installUsers.get(toInt(invite.get("install_id")));
            }
            _quizzes.put(quiz.id, quiz);
        }

        JSONObject answer = new JSONObject().put("error", false).put("user_quiz_id", quiz.id);
        if (quiz.answers.size() == quiz.length) {
            return complete(quiz, answer);
        }

        JSONObject question = questions().getJSONObject(quiz.answers.size());
        JSONObject questionOut = new JSONObject()
                .put("id", question.getInt("id"))
                .put("quiz_id", _bank.getInt("quiz_id"))
                .put("question", question.getString("question"))
                .put("is_graphical", question.has("image_url"))
                .put("image_url", question.optString("image_url", "null"))
                .put("font_size", question.has("font_size") ? question.get("font_size") : JSONObject.NULL);
        JSONArray answersOut = new JSONArray();
        JSONArray answers = question.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            answersOut.put(new JSONObject().put("id", answers.getJSONObject(i).getInt("id"))
                    .put("text", answers.getJSONObject(i).getString("text")));
        }
        return answer.put("completed", false)
                .put("question", questionOut)
                .put("timed", question.has("timer_seconds"))
                .put("timer_seconds", question.optInt("timer_seconds", 0))
                .put("inviter_answer_status", inviterAnswerStatus(quiz, question))
                .put("quiz_question_text", "Question " + (quiz.answers.size() + 1) + " of " + quiz.length)
                .put("answers", answersOut)
                .put("progress", 100 * quiz.answers.size() / quiz.length);
    }

    private JSONObject complete(Quiz quiz, JSONObject answer) throws JSONException {
        if (!quiz.completed) {
            int correct = 0;
            for (Map.Entry<Integer, Integer> given : quiz.answers.entrySet()) {
                if (given.getValue() == findQuestion(given.getKey()).getInt("correct")) {
                    correct++;
                }
            }
            quiz.score = Math.round(70 + 60f * correct / quiz.length);
            quiz.completed = true;
        }
        boolean invited = false;
        for (Map<String, String> invite : _invites) {
            invited |= toInt(invite.get("install_id")) == quiz.installId;
        }
        answer.put("completed", true).put("score", quiz.score).put("score_available", invited);
        if (quiz.inviterId != null) {
            Quiz last = lastQuiz(quiz.inviterId, true);
            String name = _users.get(quiz.inviterId).getString("first_name");
            answer.put("inviter_message", last == null ? name + " has not finished the test yet"
                    : name + " scored " + last.score);
        }
        return answer;
    }

    private String inviterAnswerStatus(Quiz quiz, JSONObject question) throws JSONException {
        Quiz inviterQuiz = quiz.inviterId == null ? null : lastQuiz(quiz.inviterId, false);
        if (inviterQuiz == null || !inviterQuiz.answers.containsKey(question.getInt("id"))) {
            return "null";
        }
        boolean right = inviterQuiz.answers.get(question.getInt("id")) == question.getInt("correct");
        return _users.get(quiz.inviterId).getString("first_name") + " got this one " + (right ? "right" : "wrong");
    }

    /** The user's latest quiz (completed ones only, when asked), or null. */
    private Quiz lastQuiz(int userId, boolean completed) {
        Quiz last = null;
        for (Quiz quiz : _quizzes.values()) {
            if (quiz.userId == userId && (quiz.completed || !completed)) {
                last = quiz;
            }
        }
        return last;
    }

    private JSONObject answerQuestion(Map<String, String> params) throws JSONException {
        Quiz quiz = _quizzes.get(toInt(params.get("user_quiz_id")));
        if (quiz == null || quiz.userId != toInt(params.get("user_id")) || quiz.completed) {
            return error("Unknown quiz");
        }
        int questionId = toInt(params.get("question_id"));
        if (quiz.answers.size() == quiz.length || questions().getJSONObject(quiz.answers.size()).getInt("id") != questionId) {
            return error("Question " + questionId + " is not the current question");
        }
        quiz.answers.put(questionId, "true".equals(params.get("skipped")) ? 0 : toInt(params.get("answer_id")));
        return new JSONObject().put("error", false);
    }

    private JSONObject emit(Map<String, String> params) throws JSONException {
        int installId = toInt(params.get("install_id"));
        if (installId <= 0) {
            installId = _nextInstallId++;
        }
        if (params.containsKey("user_id")) {
            _installUsers.put(installId, toInt(params.get("user_id")));
        }
        _events.add(params);
        return new JSONObject().put("install_id", installId);
    }

    private JSONObject createInvites(Map<String, String> params) throws JSONException {
        for (int i = 0; params.containsKey("invitee_phones[" + i + "]"); i++) {
            Map<String, String> invite = new HashMap<String, String>();
            invite.put("id", String.valueOf(_invites.size() + 1));
            invite.put("install_id", params.get("install_id"));
            invite.put("name", params.get("invitee_names[" + i + "]"));
            invite.put("phone", params.get("invitee_phones[" + i + "]"));
            invite.put("sms_message", params.get("sms_message"));
            _invites.add(invite);
        }
        return new JSONObject().put("error", false);
    }

    private Map<String, String> findInvite(int inviteId) {
        return inviteId > 0 && inviteId <= _invites.size() ? _invites.get(inviteId - 1) : null;
    }

    private JSONArray questions() throws JSONException {
        return _bank.getJSONArray("questions");
    }

    private JSONObject findQuestion(int questionId) throws JSONException {
        for (int i = 0; i < questions().length(); i++) {
            if (questions().getJSONObject(i).getInt("id") == questionId) {
                return questions().getJSONObject(i);
            }
        }
        throw new JSONException("No question " + questionId);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
