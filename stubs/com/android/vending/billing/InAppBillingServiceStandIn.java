/*
 * Stand-in for Google Play's in-app billing service (a billing service that is not rebuilt here).
 * It answers unpaid: nothing is owned, and its buy screen answers "cancelled". Only a test's own
 * call makes the next buy a purchase (payNextBuy) or leaves an owned purchase (leaveOwnedPurchase).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static InAppBillingServiceStandIn _current;

    private final Context _context;
    /** purchase token -> purchase data, owned until consumed */
    private final Map<String, JSONObject> _owned = new LinkedHashMap<String, JSONObject>();
    private boolean _nextBuyPays = false;
    private int _purchaseCount = 0;

    public InAppBillingServiceStandIn(Context context) {
        _context = context;
        _current = this;
    }

    /** A test's own call: the next buy pays for the SKU asked. */
    public synchronized void payNextBuy() {
        _nextBuyPays = true;
    }

    /** A test's own call: leaves an owned, unconsumed purchase of the SKU; returns its token. */
    public synchronized String leaveOwnedPurchase(String sku) {
        return addPurchase(sku);
    }

    public synchronized boolean isOwned(String token) {
        return _owned.containsKey(token);
    }

    private String addPurchase(String sku) {
        String token = "token-" + (++_purchaseCount);
        try {
            _owned.put(token, new JSONObject().put("productId", sku).put("purchaseToken", token)
                    .put("packageName", _context.getPackageName()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // apiVersion, packageName, type and developerPayload are ignored; Play checks them and
        // echoes the payload in the purchase data.
        Intent buyScreen = new Intent(_context, BuyScreen.class).putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        for (JSONObject purchase : _owned.values()) {
            skus.add(purchase.optString("productId"));
            purchases.add(purchase.toString());
        }
        Bundle bundle = new Bundle();
        // No INAPP_DATA_SIGNATURE_LIST or continuation token, which Play's answer carries.
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return _owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Play's buy screen: answers with the purchase when the test paid for the next buy, else
     * "cancelled".
     */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent answer = new Intent();
            synchronized (_current) {
                if (_current._nextBuyPays) {
                    _current._nextBuyPays = false;
                    String token = _current.addPurchase(getIntent().getStringExtra("sku"));
                    // No INAPP_DATA_SIGNATURE extra, which Play adds beside the purchase data.
                    answer.putExtra("RESPONSE_CODE", RESULT_OK);
                    answer.putExtra("INAPP_PURCHASE_DATA", _current._owned.get(token).toString());
                    setResult(Activity.RESULT_OK, answer);
                } else {
                    answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                    setResult(Activity.RESULT_CANCELED, answer);
                }
            }
            finish();
        }
    }
}
