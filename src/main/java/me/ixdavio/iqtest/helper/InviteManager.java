/*
 * Sends a batch of pending invites, each a name and phone number, to the server's invite-create
 * endpoint as one form-encoded POST through the app's shared Volley queue. The body also carries
 * the stored GAID and install id, the SMS text and invite attributes from the configuration
 * manager, and a fixed SMS method name. The server's response and errors are only logged, and
 * sendInvites returns true as soon as the work is handed to a new thread.
 */
package me.ixdavio.iqtest.helper;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.ixdavio.iqtest.AppController;

/**
 * Manager for invites.
 */

public class InviteManager {

    private static final String LOGGING_TAG = InviteManager.class.getSimpleName();

    // Actions
    private static final String API_ACTION_INVITE_CREATE = "/invite/create";
    private static final String API_ACTION_SMS_SENT = "/invite/sent";
    private static final String API_ACTION_SMS_DELIVERED = "/invite/delivered";
    private static final String API_ACTION_SMS_SEND_ERROR = "/invite/send_error";

    // SMS_MESSAGE_TYPE
    private static final int SMS_MESSAGE_TYPE_SENT = 0;
    private static final int SMS_MESSAGE_TYPE_DELIVERED = 1;

    private static final int MAX_SIZE = 100;

    private Context _context;
    private String _apiUrlBase;

    public InviteManager(Context context, String apiUrlBase) {
        Log.d(LOGGING_TAG, "Started invite processor.");
        _context = context;
        _apiUrlBase = apiUrlBase;
    }

    /**
     * Sends the given invites to the server in the background.
     */
    public boolean sendInvites(final ArrayList<PendingInvite> invites) {

        // The new thread only builds and queues the request; Volley performs the network call
        // asynchronously and runs the listeners itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOGGING_TAG, "Starting new thread.");

                StringRequest strReq = new StringRequest(Request.Method.POST,
                        _apiUrlBase + API_ACTION_INVITE_CREATE, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(LOGGING_TAG, "Invitation created [resp=" +
                                response + "].");
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOGGING_TAG, "Invite create error [error=" +
                                error.getMessage() + "].");
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();

                        // Add GAID
                        params.put("gaid", AppController.getSessionManager().getGaid());

                        // Add install_id
                        params.put("install_id", String.valueOf(AppController.
                                getSessionManager().getInstallId()));

                        // Add invite names and phone numbers
                        for (int i = 0; i < invites.size(); ++i) {

                            PendingInvite invite = invites.get(i);
                            params.put("invitee_names[" + i + "]", invite.getName());
                            params.put("invitee_phones[" + i + "]", invite.getPhone());
                        }

                        // Add SMS message
                        params.put("sms_message",
                                AppController.getTaplyticsManager().getSmsInviteMessage());

                        // Add Taplytics data
                        params.put("invite_attributes",
                                AppController.getTaplyticsManager().generateInviteAttributes());

                        // Set the SMS service to use
                        params.put("sms_method", "hookmobile");
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(strReq, "sms_invite_create");
            }
        }).start();

        return true;
    }

    /**
     * Name and phone for one invite, set only in the constructor and read when the request body is
     * built.
     */
    public static class PendingInvite {
        private String _name;
        private String _phone;

        public PendingInvite(String name, String phone) {
            _name = name;
            _phone = phone;
        }

        public String getName() {
            return _name;
        }

        public String getPhone() {
            return _phone;
        }
    }
}
