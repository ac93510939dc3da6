/*
 * Stand-in for the Facebook SDK's GraphRequest: a "me" request answers, on the main thread, the
 * requested fields of the account on the device whose id the token carries.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK, no network call is made: the request reads the device account, and an id
 * mismatch gives a null object with no error.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken _accessToken;
    private final GraphJSONObjectCallback _callback;
    private Bundle _parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        _accessToken = accessToken;
        _callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                JSONObject account = AccessToken.getDeviceAccount();
                if (account != null && account.optString("id").equals(_accessToken.getUserId())) {
                    me = new JSONObject();
                    try {
                        for (String field : _parameters.getString("fields", "id,name").split(",")) {
                            if (account.has(field)) {
                                me.put(field, account.get(field));
                            }
                        }
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
                }
                _callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
