/*
 * Builds analytics payloads from event name, locale, device, app version and stored session
 * values, and posts them as form parameters to the server's emit endpoint through the app's shared
 * Volley request queue. getPayload assembles the common fields, emitEventMessage adds a message
 * and hands the map to emitEvent, and the response handler writes the returned install_id into the
 * session manager, so later payloads carry it. The base URL and version live in static fields set
 * by the constructor, so an instance must be constructed before any event is emitted.
 */
package me.ixdavio.iqtest.helper;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.ixdavio.iqtest.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages analytics events.
 */

public class AnalyticsManager {

    private static final String LOGGING_TAG = AnalyticsManager.class.getSimpleName();

    // Actions
    private static final String ACTION_EMIT = "/analytics/emit";

    /**
     * Static although assigned in the constructor, so a second instance overwrites the base URL
     * seen by every instance.
     */
    private static String _apiUrlBase;
    private static String _versionInfo;

    public AnalyticsManager(String apiUrlBase) {
        _apiUrlBase = apiUrlBase;
        // Sent as app_version with every payload.
        _versionInfo = "32:1.0";
    }

    /**
     * Sends an analytics event with a message.
     */
    public boolean emitEventMessage(String event, String message) {
        Map<String, String> payload = getPayload(event);
        payload.put("message", message);
        return emitEvent(payload);
    }

    /**
     * Sends an analytics event.
     */
    public boolean emitEvent(final Map<String, String> payload) {

        try {
            Log.d(LOGGING_TAG, "Emitting event [event=" +
                    payload.get("event") + "].");

            // The request is only queued here and its result arrives later, so the boolean
            // returned below says nothing about delivery.
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    _apiUrlBase + ACTION_EMIT, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    Log.d(LOGGING_TAG, "Analytics emit [resp=" + response + "].");
                    try {
                        JSONObject jResp = new JSONObject(response);
                        // getInt throws JSONException when install_id is missing or not numeric,
                        // so such a response leaves the stored install id unchanged.
                        int appInstallId = jResp.getInt("install_id");
                        AppController.getSessionManager().setInstallId(appInstallId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOGGING_TAG, "Analytics emit [error=" + error.getMessage() + "].");
                }
            }) {

                // Volley form-encodes this map as the POST body, so the caller's map is sent as it
                // stands when the request runs.
                @Override
                protected Map<String, String> getParams() {
                    return payload;
                }
            };
            AppController.getInstance().addToRequestQueue(strReq, "emit_event");
        } catch (Exception e) {
            Log.d(LOGGING_TAG, "Error emitting analytics event [e=" + e + "].");
        }
        return true;
    }

    /**
     * Creates an analytics payload.
     */
    public Map<String, String> getPayload(String event) {

        Map<String, String> payload = new HashMap<String, String>();

        // Determine event
        payload.put("event", event);

        // Locale information
        Locale locale = getCurrentLocale();
        payload.put("locale", locale.getLanguage());
        payload.put("country", locale.getCountry());

        // Device
        payload.put("device", Build.MODEL);
        payload.put("device_os", "android");
        payload.put("device_version", Build.VERSION.RELEASE);

        // App information
        payload.put("app_version", _versionInfo);

        // Unique parameters
        if (AppController.getSessionManager().isInstalled()) {
            payload.put("gaid", AppController.getSessionManager().getGaid());
        }
        int installId = AppController.getSessionManager().getInstallId();
        // The stored default is -1 until a server response supplies an id, so the field is left
        // out until then; a stored 0 is left out too.
        if (installId > 0) {
            payload.put("install_id", String.valueOf(installId));
        }

        // Logged in user
        if (AppController.getSessionManager().isLoggedIn()) {
            payload.put("user_id", String.valueOf(AppController.getSessionManager().getUserId()));
        }
        return  payload;
    }

    /**
     * Returns current locale.
     */
    @TargetApi(24)
    private Locale getCurrentLocale() {
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field, which is why the method carries
        // @TargetApi(24).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return AppController.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else{
            return AppController.getInstance().getResources().getConfiguration().locale;
        }
    }
}
