/*
 * Stand-in for the Facebook SDK's LoginResult.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Unlike the SDK's, it holds no granted or denied permissions.
 */
public class LoginResult {

    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
