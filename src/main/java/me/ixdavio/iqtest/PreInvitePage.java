/*
 * Offers three choices: pay, invite contacts or decline. Paying consumes any outstanding
 * purchases, gets a buy intent bundle from the billing manager and starts its PendingIntent for a
 * result. Inviting starts ContactInvite for a result, and declining simply opens NoThanks.
 * onActivityResult maps each returned request code to a score method in the session manager and
 * then opens ScoreActivity. The paid path first shows a full-screen thanks dialog and consumes the
 * purchase token.
 */
package me.ixdavio.iqtest;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixdavio.iqtest.helper.BillingManager;
import me.ixdavio.iqtest.helper.IQActivity;
import me.ixdavio.iqtest.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PreInvitePage extends IQActivity
{
    /**
     * Both request codes and BillingManager.BILLING_IAP_REQUEST are matched in the single switch
     * in onActivityResult, so they must stay distinct.
     */
    private static final int SECOND_CHANCE_INVITE_REQUEST = 1;
    private static final int CONTACT_INVITE_REQUEST = 2;

    private static final String LOGGING_TAG = PreInvitePage.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_invite_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The toolbar is installed as the action bar and then hidden, so the screen shows no title
        // bar.
        if (actionBar != null)
            actionBar.hide();

        RelativeLayout purchaseButton = (RelativeLayout) findViewById(R.id.purchase_button);
        RelativeLayout inviteFriendsButton = (RelativeLayout) findViewById(R.id.invite_button);
        TextView noThanksButton = (TextView) findViewById(R.id.no_thanks_button);

        purchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(LOGGING_TAG, "Purchase button clicked");
                AppController.getAnalyticsManager().emitEventMessage("click", "Pre invite page purchase button");
                try {
                    // Consuming comes before asking for the buy intent; in Play Billing an owned,
                    // unconsumed item cannot be bought again.
                    AppController.getBillingManager().consumeOutstandingPurchases();
                    Bundle buyIntentBundle = AppController.getBillingManager().getBuyIntentBundle();
                    // "BUY_INTENT" is the bundle key under which Play Billing returns the
                    // PendingIntent that launches its purchase screen.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The request code sends the purchase outcome to the BILLING_IAP_REQUEST
                    // branch. The empty fill-in intent and zero flags leave the PendingIntent
                    // unchanged.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            BillingManager.BILLING_IAP_REQUEST,
                            new Intent(),
                            0,
                            0,
                            0);
                } catch (Exception e) {
                    // Any failure in the three steps above ends up here, for example a missing
                    // bundle entry. It is only logged and reported with the purchase bundle
                    // string; the user sees nothing.
                    Log.d(LOGGING_TAG, "Purchase error [e=" + e + "].");
                    AppController.getAnalyticsManager().emitEventMessage("purchase", "Error starting purchase [e=" + e + ", bundle=" + AppController.getTaplyticsManager().getPurchaseBundleString() + "].");
                }
            }
        });

        inviteFriendsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(LOGGING_TAG, "Invite button clicked");
                AppController.getAnalyticsManager().emitEventMessage("click", "Pre invite page invite button");
                Intent intent = new Intent(getBaseContext(), ContactInvite.class);
                // Started for a result, so its outcome reaches the CONTACT_INVITE_REQUEST branch
                // below.
                startActivityForResult(intent, CONTACT_INVITE_REQUEST);
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(LOGGING_TAG, "No thanks button clicked");
                AppController.getAnalyticsManager().emitEventMessage("click", "Pre invite page no thanks button");
                Intent intent = new Intent(getBaseContext(), NoThanks.class);
                // Started without a request code, so nothing comes back to onActivityResult from
                // this path.
                startActivity(intent);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // -------- Activity results for invite and billing flows --------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case CONTACT_INVITE_REQUEST:
            {
                Log.d(LOGGING_TAG, "Finished contact invite activity result [request=" + requestCode + ", result=" + resultCode + "]");
                // Any result other than cancel counts as invited, including both RESULT_OK and
                // RESULT_FIRST_USER.
                if (resultCode != RESULT_CANCELED)
                {
                    AppController.getSessionManager().setIqScoreMethod(SessionManager.SCORE_METHOD_INVITED);
                    Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case SECOND_CHANCE_INVITE_REQUEST:
            {
                Log.d(LOGGING_TAG, "Finished second chance activity result [request=" + requestCode + ", result=" + resultCode + "]");
                // Only RESULT_FIRST_USER gives the invited-all method. Every other result, cancel
                // included, gives plain invited, and the score screen opens in all cases.
                if (resultCode == RESULT_FIRST_USER) {
                    AppController.getSessionManager().setIqScoreMethod(SessionManager.SCORE_METHOD_INVITED_ALL);
                } else {
                    AppController.getSessionManager().setIqScoreMethod(SessionManager.SCORE_METHOD_INVITED);
                }
                Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
                startActivity(intent);
                break;
            }
            case BillingManager.BILLING_IAP_REQUEST: {
                // A missing response code extra reads as 0. It is only logged; success is decided
                // by resultCode.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.d(LOGGING_TAG, "Billing intent completed [response=" + responseCode + ", purchase=" + purchaseData + ", signature=" + dataSignature + "].");
                if (resultCode == RESULT_OK) {
                    try {
                        // The purchase data must be JSON with productId and purchaseToken. If
                        // either is missing, a JSONException skips setting the paid method, the
                        // dialog and consumption.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        AppController.getAnalyticsManager().emitEventMessage("purchase", "IAP success [sku=" + sku + ", data=" + purchaseData + "].");
                        Log.d(LOGGING_TAG, "Purchased sku [sku=" + sku + ", data=" + purchaseData + "].");
                        // The paid method is stored before the dialog opens, so ScoreActivity
                        // already sees it when the button is tapped.
                        AppController.getSessionManager().setIqScoreMethod(SessionManager.SCORE_METHOD_PAID);
                        // Full-screen dialog with no title; the score screen opens only after "see
                        // my score" is tapped.
                        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.purchase_thanks);
                        TextView seeMyScoreButton = (TextView) dialog.findViewById(R.id.see_my_score_button);
                        seeMyScoreButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                                Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
                                startActivity(intent);
                            }
                        });
                        // show() does not wait for the user, so the token is consumed right after
                        // the dialog appears, before the button is tapped.
                        dialog.show();
                        // mark the purchase as consumed
                        AppController.getBillingManager().consumePurchaseToken(token);
                    } catch (JSONException e) {
                        Log.e(LOGGING_TAG, "Error with purchase json decode [data=" + purchaseData + "].");
                        e.printStackTrace();
                        AppController.getAnalyticsManager().emitEventMessage("purchase", "Error purchase json [e=" + e + ", code=" + resultCode + "].");
                    }
                } else {
                    // Failed or canceled purchases are only logged and reported; the score method
                    // stays as it was and no screen opens.
                    AppController.getAnalyticsManager().emitEventMessage("purchase", "IAP fail [data=" + purchaseData + ", code=" + resultCode + "].");
                    Log.d(LOGGING_TAG, "Error with purchase flow [data=" + purchaseData + ", code=" + resultCode + "].");
                }
                break;
            }
            default:
                break;
        }
        // This log runs for every request code, including unknown ones that the default case
        // ignores.
        Log.d(LOGGING_TAG, "Quiz activity result [request=" + requestCode + ", result=" + resultCode + "]");
    }
}
