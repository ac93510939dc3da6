/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in is a sign-in service that is not
 * rebuilt here): only the members the app calls, plus the account on the device that a test or
 * the start puts there. No account signs in unless one is put on the device.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static AccessToken _currentAccessToken;
    private static JSONObject _deviceAccount;

    /**
     * Only a user id; the SDK's token also holds a token string and expiry.
     */
    private final String _userId;

    AccessToken(String userId) {
        _userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return _currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        _currentAccessToken = accessToken;
    }

    /**
     * Puts a Facebook account on the device (id, name, first_name, last_name, email), or none.
     */
    public static void putAccountOnDevice(JSONObject profile) {
        _deviceAccount = profile;
    }

    static JSONObject getDeviceAccount() {
        return _deviceAccount;
    }

    /**
     * Signs the account on the device in: its token becomes current. Null when there is none.
     */
    public static AccessToken signInDeviceAccount() {
        if (_deviceAccount == null) {
            return null;
        }
        _currentAccessToken = new AccessToken(_deviceAccount.optString("id"));
        return _currentAccessToken;
    }

    public String getUserId() {
        return _userId;
    }
}
