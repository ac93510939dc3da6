/*
 * Landing screen that sends a signed-in user to QuizActivity and otherwise offers Facebook
 * sign-up, email registration, a login link and the terms page. A stored app session takes
 * priority; failing that, an existing Facebook access token goes straight to the Graph login. The
 * Facebook path runs from the LoginButton to its callback, reached through onActivityResult and
 * callbackManager, and then to doFacebookGraphLogin. That method fetches the profile from the
 * Graph API and posts it to the app's /user/facebook_login endpoint. A successful reply stores the
 * user in SessionManager and opens the quiz, showing a welcome dialog first for newly created
 * accounts.
 */
package me.ixdavio.iqtest;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.ixdavio.iqtest.helper.IQActivity;
import me.ixdavio.iqtest.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePage extends IQActivity {

    private static final String LOGGING_TAG = "HomePage";

    /**
     * Routes the Facebook login result back to the LoginButton callback. It is created in
     * onCreate, before any result can arrive.
     */
    private CallbackManager callbackManager;

    private View mControlsView;
    private View mContentView;

    private FrameLayout _facebookLogin;
    private LoginButton _facebookLoginButton;

    /**
     * The app-wide session from AppController: read in onCreate to decide the redirect, and
     * written after a successful backend login.
     */
    private SessionManager sessionManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOGGING_TAG, "Activity result called");

        // Without this forwarding, the LoginButton callback registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // implement sessionmanager to store user's session
        sessionManager = AppController.getSessionManager();

        // full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setContentView must come after requestWindowFeature, which Android accepts only before
        // content is set.
        setContentView(R.layout.activity_home_page);

        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);

        mContentView.setAlpha(1);

        hideUIControls();

        // A virality of 0 swaps the header for the non-viral message. The null check lets layouts
        // without that header pass.
        if(sessionManager.getVirality() == 0) {
            TextView logoHeader = (TextView) findViewById(R.id.logo_header);
            if (logoHeader != null) {
                logoHeader.setText(R.string.default_logo_header_message_non_viral);
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The background is decoded and scaled to the full display size in pixels, then drawn at
        // alpha 30 out of 255, about 12% opacity.
        Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background), size.x, size.y, true);
        ImageView iv_background = (ImageView) findViewById(R.id.iv_background);
        iv_background.setImageBitmap(bmp);
        iv_background.setImageAlpha(30);

        _facebookLogin = (FrameLayout) findViewById(R.id.fb_login);

        // redirect user to QuizActivity if user is already logged in
        if (sessionManager.isLoggedIn()) {
            // The home page is not finished here, so the rest of onCreate still runs and the page
            // stays below the quiz on the back stack.
            Intent intent = new Intent(getBaseContext(), QuizActivity.class);
            startActivity(intent);
        } else if (isFacebookLoggedIn()) {
            // redirect user to QuizActivity if user approved app permissions
            Log.d(LOGGING_TAG, "Already logged in with Facebook.");
            // An existing token skips the button and goes straight to the backend login.
            doFacebookGraphLogin(AccessToken.getCurrentAccessToken());
        }

        _facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        _facebookLoginButton.setText("Sign up");
        // Asks for the profile and email, matching the fields requested later in the Graph call.
        _facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        FrameLayout signupButton = (FrameLayout) findViewById(R.id.email_sign_in_button);
        LinearLayout registeredLink = (LinearLayout) findViewById(R.id.already_registered_link);

        // This listener only logs the click and records it in analytics.
        _facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOGGING_TAG, "Tracking Facebook login click");
                AppController.getAnalyticsManager().emitEventMessage("click", "Facebook login registration page");


            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOGGING_TAG, "Tracking signup click");
                Intent intent = new Intent(getBaseContext(), RegistrationActivity.class);
                startActivity(intent);
                AppController.getAnalyticsManager().emitEventMessage("click", "Email signup registration page");

            }
        });

        registeredLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOGGING_TAG, "Tracking registered click");
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        callbackManager = CallbackManager.Factory.create();

        // Success hands the new token to the same backend login used for a stored token. Cancel
        // and error only log, leaving the user on this page.
        _facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(LOGGING_TAG, "Facebook login success [token=" + loginResult.getAccessToken().getUserId() + "].");
                doFacebookGraphLogin(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(LOGGING_TAG, "Facebook login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(LOGGING_TAG, "Facebook login error");
            }
        });

        TextView tosSignUpNote = (TextView) findViewById(R.id.sign_up_tos_message);
        tosSignUpNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms address comes from a string resource and opens in whichever app
                // handles ACTION_VIEW for it.
                String clickUrl = getBaseContext().getString(R.string.default_tos_web_url);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * performClick runs the button's own click handling, so tapping the frame starts the same
     * Facebook login as a direct tap.
     */
    public void onClick(View v) {
        // forward clicks on the Facebook login frame to the login button
        if (v == _facebookLogin) {
            _facebookLoginButton.performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOGGING_TAG, "Resuming.");

        // Reapplied on every resume so the page goes back to full screen whenever the user
        // returns.
        hideUIControls();
    }

    /**
     * Counts as logged in whenever the SDK holds a current access token.
     */
    private boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    private void hideUIControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Low profile and fullscreen hide the status bar. Immersive sticky lets a swipe show the
        // system bars briefly before they hide again. Layout stable keeps the content size fixed
        // while the bars come and go.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Works asynchronously in two hops: the Graph "me" request, then a Volley POST queued from its
     * callback. Each failure is only logged or shown as a toast, so the user leaves this page only
     * when the server replies with error false.
     */
    private void doFacebookGraphLogin(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {

                    AppController.getAnalyticsManager().emitEventMessage("facebook_api", "Graph login Response [object=" + object + ", response=" + response.toString() + "].");

                    // the request failed: no profile, the user stays on the home page
                    if (object == null) {
                        return;
                    }

                    // getString throws JSONException when a field is missing, which ends the
                    // attempt in the outer catch before anything is posted.
                    final String fbid = object.getString("id");
                    final String name = object.getString("name");
                    final String first_name = object.getString("first_name");
                    final String last_name = object.getString("last_name");
                    // The user may withhold email. isNull is true for a missing key as well as a
                    // JSON null, and in that case the literal text "null" is posted.
                    String email = "null";

                    if (!object.isNull("email")) {
                        email = object.getString("email");
                    }

                    final String api_url = AppController.getApiUrlBase() + "/user/facebook_login";

                    // getParams runs later inside the anonymous request, and Java lets it capture
                    // only final or effectively final locals, hence this copy.
                    final String finalEmail = email;
                    StringRequest strReq = new StringRequest(Request.Method.POST, api_url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.d(LOGGING_TAG, "Login Response: " + response);

                            try {
                                JSONObject jObj = new JSONObject(response);
                                // The reply must carry a boolean "error". When false it also
                                // carries a "user" object with id, first_name and last_name; when
                                // true, error_msg is shown as a long toast.
                                boolean error = jObj.getBoolean("error");

                                if (!error) {
                                    JSONObject user = jObj.getJSONObject("user");

                                    Log.d(LOGGING_TAG, "Logging in user [user=" + user + "].");

                                    sessionManager.setUserInfo(user.getInt("id"), user.getString("first_name"), user.getString("last_name"));

                                    // An absent or false user_created marks a returning user, who
                                    // goes straight to the quiz.
                                    if (!jObj.isNull("user_created") && jObj.getBoolean("user_created")) {

                                        final Dialog dialog = new Dialog(HomePage.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                        dialog.setContentView(R.layout.welcome_dialog);

                                        TextView continueButton = (TextView) dialog.findViewById(R.id.continue_button);
                                        continueButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                dialog.dismiss();

                                                Intent intent = new Intent(getBaseContext(), QuizActivity.class);
                                                startActivity(intent);
                                            }
                                        });

                                        dialog.show();
                                    } else {
                                        Intent intent = new Intent(getBaseContext(), QuizActivity.class);
                                        startActivity(intent);
                                    }

                                } else {
                                    String errorMsg = jObj.getString("error_msg");
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {

                                // A malformed reply is only printed.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures are only logged; no message reaches the
                            // user.
                            Log.e(LOGGING_TAG, "Login Error: " + error.getMessage());
                        }
                    }) {

                        // Volley calls this to build the form body of the POST. gaid is always
                        // sent, and invite_id is added only when the session's invite id is not
                        // -1.
                        @Override
                        protected Map<String, String> getParams() {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("email", finalEmail);
                            params.put("fbid", fbid);
                            params.put("name", name);
                            params.put("first_name", first_name);
                            params.put("last_name", last_name);
                            params.put("gaid", AppController.getSessionManager().getGaid());

                            if(AppController.getSessionManager().getInviteId() != -1) {
                                params.put("invite_id", String.valueOf(AppController.getSessionManager().getInviteId()));
                            }

                            return params;
                        }

                    };

                    // Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, "req_login");

                } catch (JSONException e) {
                    // Reached when a required profile field is missing; nothing is posted.
                    Log.d(LOGGING_TAG, "Login error [e=" + e + ", msg=" + e.getMessage() + "].");
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        // The Graph API returns only the fields listed here, and they match the names read in
        // onCompleted.
        parameters.putString("fields", "id,name,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
