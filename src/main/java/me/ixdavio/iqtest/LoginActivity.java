/*
 * Handles the email log-in screen. onCreate inflates the layout chosen by getLayoutId and wires
 * the submit button to submit(). submit checks the fields with hasEmptyField, puts the field texts
 * into a params map and hands it to postUser. postUser POSTs the map to the API base URL plus an
 * action through AppController's Volley queue. On success it stores the returned user in the
 * session and replaces this screen with QuizActivity; a server-reported error is shown as a toast.
 * Subclasses override getLayoutId and submit and reuse the other two methods.
 */
package me.ixdavio.iqtest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import me.ixdavio.iqtest.helper.IQActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email log in. RegistrationActivity extends it with its own fields and action.
 */
public class LoginActivity extends IQActivity {

    private static final String LOGGING_TAG = LoginActivity.class.getSimpleName();

    protected EditText _emailView;
    protected EditText _passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is overridable, so a subclass's layout is inflated here; the lookups below
        // need that layout to contain email, password and submit_button views.
        setContentView(getLayoutId());

        _emailView = (EditText) findViewById(R.id.email);
        _passwordView = (EditText) findViewById(R.id.password);

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    protected void submit() {
        // No request is sent while any field is empty; the error marks set by hasEmptyField stay
        // on the fields.
        if (hasEmptyField(_emailView, _passwordView)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", _emailView.getText().toString());
        params.put("password", _passwordView.getText().toString());
        postUser("/user/login", params);
    }

    /**
     * Marks each empty field as an error; true when there was one.
     */
    protected boolean hasEmptyField(EditText... fields) {
        boolean empty = false;
        // Every field is checked rather than stopping at the first empty one, so all empty fields
        // are marked at once; with email empty and password filled, only email is marked and the
        // result is true.
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.error_field_required));
                empty = true;
            }
        }
        return empty;
    }

    /**
     * Posts the params to the user action; on success stores the user and opens the quiz.
     */
    protected void postUser(String action, final Map<String, String> params) {
        // The action is appended as is, so "/user/login" is joined directly after the base URL
        // string resource.
        final String api_url = AppController.getApiUrlBase() + action;

        StringRequest strReq = new StringRequest(Request.Method.POST, api_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(LOGGING_TAG, "User Response: " + response);

                try {
                    // The body must be JSON with a boolean "error"; when false, a "user" object
                    // with id, first_name and last_name; when true, an "error_msg". A missing key
                    // or a non-JSON body throws JSONException, which is only printed: no toast and
                    // no navigation.
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean("error")) {
                        JSONObject user = jObj.getJSONObject("user");
                        AppController.getSessionManager().setUserInfo(user.getInt("id"), user.getString("first_name"), user.getString("last_name"));

                        Intent intent = new Intent(getBaseContext(), QuizActivity.class);
                        startActivity(intent);
                        // Finishing takes the log-in screen off the back stack, so Back from the
                        // quiz does not return here.
                        finish();
                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user gets no message.
                Log.e(LOGGING_TAG, "User Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams to form-encode the POST body; the map is final so the
                // anonymous subclass can capture it.
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, "req_user");
    }
}
