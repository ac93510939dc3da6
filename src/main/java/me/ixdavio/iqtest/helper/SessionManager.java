/*
 * Persists session and app state in one private SharedPreferences file: user identity, install id
 * and GAID, virality level and invite id from the referrer, and the quiz score with its unlock
 * method. Each setter writes through one shared Editor and calls commit, which writes
 * synchronously on the calling thread, so the matching getter sees the value at once. Getters
 * return fixed defaults for keys never written: -1 for ids, 0 for virality, false for flags, an
 * empty string for user name and GAID, and null for score, score method and inviter message.
 */
package me.ixdavio.iqtest.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {

    private static final String KEY_SCORE = "iqScore";
    private static final String KEY_SCORE_AVAILABLE = "iqScoreAvailable";
    private static final String KEY_SCORE_METHOD = "iqScoreMethod";
    private static final String KEY_INVITE_ID = "inviteId";
    private static final String KEY_INSTALL_ID = "installId";
    private static final String KEY_USER_QUIZ_ID = "userQuizId";
    private static final String KEY_INVITER_MESSAGE = "inviterMessage";
    private static final String KEY_VIRALITY = "virality";

    private static final String KEY_INSTALLED = "isInstalled";
    private static final String KEY_GAID = "gaid";

    private static final String KEY_USER_ID = "systemUserId";
    private static final String KEY_USER_NAME = "systemUserName";

    public static final String SCORE_METHOD_PAID = "paid";
    public static final String SCORE_METHOD_INVITED = "invited";
    public static final String SCORE_METHOD_INVITED_ALL = "invited-all";

    // Shared preferences file name
    private static final String PREF_NAME = "IQTestPreferences";

    private static String LOGGING_TAG = SessionManager.class.getSimpleName();

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public SessionManager(Context context) {

        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One Editor is created here and reused by every setter, each of which commits right after
        // its puts.
        editor = pref.edit();
    }

    /**
     * Sets user ID to SharedPreferences.
     */
    public void setUserId(int userId) {
        Log.d(LOGGING_TAG, "User logged in [id=" + userId + "].");

        // Any positive id stored here makes isLoggedIn return true.
        editor.putInt(KEY_USER_ID, userId);
        // commit changes
        editor.commit();
    }

    /**
     * Returns the app install id.
     */
    public int getInstallId() {
        // -1 means no server response has supplied an id yet; AnalyticsManager only sends values
        // above 0.
        return pref.getInt(KEY_INSTALL_ID, -1);
    }

    /**
     * Sets the app install id to SharedPreferences.
     */
    public void setInstallId(int installId) {
        Log.d(LOGGING_TAG, "Setting install id [id=" + installId + "].");

        editor.putInt(KEY_INSTALL_ID, installId);
        // commit changes
        editor.commit();
    }

    /**
     * Returns user ID.
     */
    public int getUserId() {
        return pref.getInt(KEY_USER_ID, -1);
    }

    /**
     * Sets user name to SharedPreferences.
     */
    public void setUserName(String name) {
        Log.d(LOGGING_TAG, "User name set [name=" + name + "].");

        editor.putString(KEY_USER_NAME, name);
        // commit changes
        editor.commit();
    }

    /**
     * Returns user name.
     */
    public String getUserName() {
        return pref.getString(KEY_USER_NAME, "");
    }

    /**
     * Set user info to SharedPreferences.
     */
    public void setUserInfo(int userId, String firstName, String lastName) {
        Log.d(LOGGING_TAG, "Setting user info [id=" + userId + ", first=" +
                firstName + ", last=" + lastName + "].");

        editor.putInt(KEY_USER_ID, userId);
        // The stored name is first and last joined by one space, so A and B store "A B"; concat
        // throws NullPointerException if either part is null.
        editor.putString(KEY_USER_NAME, firstName.concat(" ").
                concat(lastName));
        // commit changes
        editor.commit();
    }

    /**
     * Returns true if a user id has been stored.
     */
    public boolean isLoggedIn() {
        // Ids of 0 or below, including the -1 default, count as logged out.
        return pref.getInt(KEY_USER_ID, -1) > 0;
    }

    /**
     * Sets the device GAID to SharedPreferences and marks the app as installed.
     */
    public void setGaid(String gaid) {
        Log.d(LOGGING_TAG, "Initial app installed event.");
        // The installed flag is written only here, in the same commit as the GAID, so isInstalled
        // turns true once setGaid has run.
        editor.putBoolean(KEY_INSTALLED, true);
        editor.putString(KEY_GAID, gaid);
        // commit changes
        editor.commit();
    }

    /**
     * Returns GAID.
     */
    public String getGaid() {
        return pref.getString(KEY_GAID, "");
    }

    /**
     * Returns true if the GAID has been set.
     */
    public boolean isInstalled() {
        return pref.getBoolean(KEY_INSTALLED, false);
    }

    /**
     * Sets the virality level.
     */
    public void setVirality(int value) {
        editor.putInt(KEY_VIRALITY, value);
        editor.commit();
    }

    /**
     * Returns the virality level.
     */
    public int getVirality() {
        // 0 means no level set; AnalyticsReceiver relies on this to apply level 1 when an invite
        // id arrives alone.
        return pref.getInt(KEY_VIRALITY, 0);
    }

    /**
     * Sets the invite id.
     */
    public void setInviteId(int value) {
        editor.putInt(KEY_INVITE_ID, value);
        editor.commit();
    }

    /**
     * Returns the invite id.
     */
    public int getInviteId() {
        return pref.getInt(KEY_INVITE_ID, -1);
    }

    public void setIqScore(String iqScore) {
        editor.putString(KEY_SCORE, iqScore);
        editor.commit();
    }

    public String getIqScore() {
        // Returns null until a score has been stored, so callers must handle a missing score.
        return pref.getString(KEY_SCORE, null);
    }

    public void setIqScoreAvailable(boolean iqScoreAvailable) {
        editor.putBoolean(KEY_SCORE_AVAILABLE, iqScoreAvailable);
        editor.commit();
    }

    public boolean getIqScoreAvailable() {
        // False until setIqScoreAvailable(true) has been committed.
        return pref.getBoolean(KEY_SCORE_AVAILABLE, false);
    }

    public void setUserQuizId(int quiz_id) {
        editor.putInt(KEY_USER_QUIZ_ID, quiz_id);
        editor.commit();
    }

    public int getUserQuizId() {
        // -1 until a quiz id has been stored.
        return pref.getInt(KEY_USER_QUIZ_ID, -1);
    }

    public void setIqScoreMethod(String method) {
        editor.putString(KEY_SCORE_METHOD, method);
        editor.commit();
    }

    public String getIqScoreMethod() {
        return pref.getString(KEY_SCORE_METHOD, null);
    }

    public void setInviterMessage(String message) {
        editor.putString(KEY_INVITER_MESSAGE, message);
        editor.commit();
    }

    public String getInviterMessage() {
        return pref.getString(KEY_INVITER_MESSAGE, null);
    }
}
