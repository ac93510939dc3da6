/*
 * Handles a broadcast carrying an install referrer string: the raw string is first sent as a
 * google_referrer analytics event, then decoded into key/value pairs whose v and i entries are
 * stored in the session as virality level and invite id. Other keys are only logged. Decoding
 * failures are reported as an error analytics event instead of being thrown, and the referrer
 * event has already gone out by then.
 */
package me.ixdavio.iqtest.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import me.ixdavio.iqtest.AppController;

/**
 * Receives messages from wherever into the app.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    private static final String LOGGING_TAG = AnalyticsReceiver.class.getSimpleName();
    private static final String KEY_VIRALITY_LEVEL = "v";
    private static final String KEY_INVITE_ID = "i";

    @Override
    public void onReceive(Context context, Intent intent) {

        // For Google Install referral
        String referrerString = intent.getStringExtra("referrer");
        Log.d(LOGGING_TAG, "Received referrer string [s=" + referrerString + "].");
        // A broadcast without a referrer extra is ignored, with no analytics event.
        if (referrerString == null) {
            return;
        }

        // Send the whole referrer string as an analytics event to record
        AppController.getAnalyticsManager().emitEventMessage("google_referrer", referrerString);

        try {

            // Parse the GET data from the partially URL-decoded string
            Map<String, String> getParams = getHashMapFromQuery(referrerString);
            for (Map.Entry<String, String> entry : getParams.entrySet()) {

                // val is reset for each entry, so a value that fails to parse is stored as 0; for
                // example v=abc stores virality 0.
                int val = 0;
                switch(entry.getKey()) {

                    // Virality level
                    case KEY_VIRALITY_LEVEL:
                        try {
                            val = Integer.parseInt(entry.getValue());
                        } catch (Exception e) {}
                        AppController.getSessionManager().setVirality(val);
                        Log.d(LOGGING_TAG, "Virality level [v=" + val + "].");
                        break;

                    // Invite ID
                    case KEY_INVITE_ID:
                        try {
                            val = Integer.parseInt(entry.getValue());
                        } catch (Exception e) {}
                        AppController.getSessionManager().setInviteId(val);

                        // An invite id without a virality level counts as level 1
                        if (AppController.getSessionManager().getVirality() == 0) {
                            AppController.getSessionManager().setVirality(1);
                        }
                        Log.d(LOGGING_TAG, "Invite id [i=" + val + "].");
                        break;

                    default:
                        Log.d(LOGGING_TAG, "Tag/value [k=" + entry.getKey() + ", v=" +
                                entry.getValue() + "].");
                        break;
                }
            }
        } catch (UnsupportedEncodingException uee) {
            AppController.getAnalyticsManager().emitEventMessage("error",
                    "Error parsing Google referrer [e=" + uee + "].");
        } catch (IllegalArgumentException iae) {
            AppController.getAnalyticsManager().emitEventMessage("error",
                    "Error parsing Google referrer [e=" + iae + "].");
        }
    }

    /**
     * Returns a hashmap from the URL GET string.
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // The whole string is URL-decoded once before splitting on '|' rather than '&', then each
        // key and value is decoded again; for example v%3D2%7Ci%3D15 becomes v=2|i=15 and yields
        // {v=2, i=15}. A stray '%' left after the first pass makes the second decode throw
        // IllegalArgumentException, which onReceive catches.
        String pairs[] = URLDecoder.decode(query, "UTF-8").split("\\|");
        for (String pair : pairs) {
            // Only the first '=' splits a pair, so k=a=b gives key k and value a=b; segments
            // without '=' are skipped.
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            // LinkedHashMap keeps referrer order, which the i/v rule in onReceive depends on; a
            // repeated key keeps its last value but its first position.
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
