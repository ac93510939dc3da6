/*
 * Sign-up variant of LoginActivity. It swaps the layout, requires first and last name as well as
 * email and password, adds the session's gaid and any stored invite id, and posts everything to
 * the register action, so success and failure are handled as in log-in.
 */
package me.ixdavio.iqtest;

import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign up: the log in form with a first and last name, posted to /user/register.
 */
public class RegistrationActivity extends LoginActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_registration;
    }

    @Override
    protected void submit() {
        // The name fields are looked up on each submit, because the base class keeps references
        // only to email and password.
        EditText firstNameView = (EditText) findViewById(R.id.first_name);
        EditText lastNameView = (EditText) findViewById(R.id.last_name);
        if (hasEmptyField(firstNameView, lastNameView, _emailView, _passwordView)) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("first_name", firstNameView.getText().toString());
        params.put("last_name", lastNameView.getText().toString());
        params.put("email", _emailView.getText().toString());
        params.put("password", _passwordView.getText().toString());
        params.put("gaid", AppController.getSessionManager().getGaid());

        // -1 means the session holds no invite, so invite_id is left out of the request; any other
        // id is sent as a decimal string.
        if (AppController.getSessionManager().getInviteId() != -1) {
            params.put("invite_id", String.valueOf(AppController.getSessionManager().getInviteId()));
        }
        postUser("/user/register", params);
    }
}
