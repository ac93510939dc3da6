/*
 * Robolectric tests of buying the score unlock from PreInvitePage. The buy helper taps purchase,
 * builds the BuyScreen activity from the intent it started, and feeds that screen's result to
 * PreInvitePage's onActivityResult. The unpaid test leaves an owned purchase and expects it
 * consumed, an "IAP fail" event and no unlock. The paid test expects a thanks dialog leading to
 * ScoreActivity with method "paid", its purchase token consumed, and the score shown.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Taps purchase and lets Play's buy screen answer; answers that screen's result. */
    private static Intent buy(PreInvitePage preInvite) throws Exception {
        preInvite.findViewById(R.id.purchase_button).performClick();
        // create() alone is enough for BuyScreen to set the result read next.
        Activity buyScreen = Robolectric.buildActivity(InAppBillingServiceStandIn.BuyScreen.class,
                waitForStarted(InAppBillingServiceStandIn.BuyScreen.class)).create().get();
        Intent answer = shadowOf(buyScreen).getResultIntent();
        // The request code is read from the last recorded IntentSender request, so it matches the
        // code PreInvitePage chose.
        shadowOf(preInvite).callOnActivityResult(shadowOf(preInvite).getLastIntentSenderRequest().requestCode,
                shadowOf(buyScreen).getResultCode(), answer);
        return answer;
    }

    @Test
    public void unpaidBuyFailsAndUnlocksNothingAfterConsumingAnOwnedPurchase() throws Exception {
        // Only events added after this size are scanned, since the backend's event list is shared
        // with other tests.
        final int eventsBefore = BackendServer.get().getEvents().size();
        final InAppBillingServiceStandIn billing = TestAppController.billingService;
        // Leaves an unconsumed purchase of "iq_score_unlock"; after the buy it must no longer be
        // owned.
        final String owned = billing.leaveOwnedPurchase("iq_score_unlock");
        PreInvitePage preInvite = launch(PreInvitePage.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        buy(preInvite);
        assertEquals(false, billing.isOwned(owned));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, String> event : BackendServer.get().getEvents().subList(eventsBefore, BackendServer.get().getEvents().size())) {
                    if (event.get("message").startsWith("IAP fail")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(AppController.getSessionManager().getIqScoreMethod());
    }

    @Test
    public void paidBuyThanksOpensTheScoreAndConsumesTheToken() throws Exception {
        // Stores "117" so the score screen's text can be checked at the end.
        AppController.getSessionManager().setIqScore("117");
        final InAppBillingServiceStandIn billing = TestAppController.billingService;
        // Without this the next buy is unpaid, as in the first test.
        billing.payNextBuy();
        PreInvitePage preInvite = launch(PreInvitePage.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase token is read from the JSON in the buy screen's INAPP_PURCHASE_DATA extra.
        final String token = new JSONObject(buy(preInvite).getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        Dialog thanks = ShadowDialog.getLatestDialog();
        thanks.findViewById(R.id.see_my_score_button).performClick();
        waitForStarted(ScoreActivity.class);
        assertEquals("paid", AppController.getSessionManager().getIqScoreMethod());
        // The token is consumed asynchronously, so this polls until billing no longer owns it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !billing.isOwned(token);
            }
        });

        ScoreActivity score = launch(ScoreActivity.class, null);
        // "117" fills the score text, and the unlock button is gone because the method is "paid".
        assertEquals("Your IQ score: 117", ((TextView) score.findViewById(R.id.iq_score)).getText().toString());
        assertEquals(View.GONE, score.findViewById(R.id.unlock_score_button).getVisibility());
    }
}
