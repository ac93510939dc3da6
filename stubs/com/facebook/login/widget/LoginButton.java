/*
 * Stand-in for the Facebook SDK's LoginButton: a plain button. A tap runs the app's own click
 * listener, then signs in the account on the device (its token becomes current and the callback
 * gets onSuccess) or, with none there, calls onCancel.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> _callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        // The stand-in account grants whatever is asked.
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (_callback != null) {
            // Unlike the SDK's button: no login screen or activity result; sign-in is immediate.
            AccessToken token = AccessToken.signInDeviceAccount();
            if (token != null) {
                _callback.onSuccess(new LoginResult(token));
            } else {
                _callback.onCancel();
            }
        }
        return true;
    }
}
