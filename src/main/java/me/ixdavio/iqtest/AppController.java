/*
 * Builds the app's shared helpers once, in onCreate, and keeps them in static fields so every
 * screen reaches them through the static getters. The helpers are the session, analytics,
 * Taplytics, billing and invite managers. It also owns a single Volley queue, created on first
 * use, which tags and runs each request handed to addToRequestQueue. getApiUrlBase reads a string
 * resource through the stored instance. Because of that, the getters and the URL lookup give
 * usable values only after onCreate has run.
 */
package me.ixdavio.iqtest;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import me.ixdavio.iqtest.helper.AnalyticsManager;
import me.ixdavio.iqtest.helper.BillingManager;
import me.ixdavio.iqtest.helper.InviteManager;
import me.ixdavio.iqtest.helper.SessionManager;
import me.ixdavio.iqtest.helper.TaplyticsManager;

/**
 * The application: holds the one Volley queue and the helpers every screen calls.
 */
public class AppController extends Application {

    /**
     * Set in onCreate; getApiUrlBase dereferences it, so a call before onCreate throws
     * NullPointerException.
     */
    private static AppController _instance;

    private static SessionManager _sessionManager;
    private static AnalyticsManager _analyticsManager;
    private static TaplyticsManager _taplyticsManager;
    private static BillingManager _billingManager;
    private static InviteManager _inviteManager;

    private RequestQueue _requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before the helpers are built, because the analytics and invite managers
        // are given getApiUrlBase(), which reads through _instance.
        _instance = this;

        // The session comes first: the others read it as they start or send.
        _sessionManager = new SessionManager(this);
        _analyticsManager = new AnalyticsManager(getApiUrlBase());
        _taplyticsManager = new TaplyticsManager(this);
        _billingManager = new BillingManager(this);
        _inviteManager = new InviteManager(this, getApiUrlBase());
    }

    public static synchronized AppController getInstance() {
        return _instance;
    }

    public static String getApiUrlBase() {
        return _instance.getString(R.string.api_url_base);
    }

    public static SessionManager getSessionManager() {
        return _sessionManager;
    }

    public static AnalyticsManager getAnalyticsManager() {
        return _analyticsManager;
    }

    public static TaplyticsManager getTaplyticsManager() {
        return _taplyticsManager;
    }

    public static BillingManager getBillingManager() {
        return _billingManager;
    }

    public static InviteManager getInviteManager() {
        return _inviteManager;
    }

    public synchronized <T> void addToRequestQueue(Request<T> request, String tag) {
        // The queue is made lazily on the first request; the method is synchronized, so two
        // threads calling at once cannot each build a queue.
        if (_requestQueue == null) {
            _requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // The tag groups requests (LoginActivity uses "req_user"), so Volley's cancelAll(tag) can
        // drop them together.
        request.setTag(tag);
        _requestQueue.add(request);
    }
}
