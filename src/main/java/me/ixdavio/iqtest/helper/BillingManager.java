/*
 * Binds to the Play Store in-app billing service (API version 3) on construction and keeps the
 * typed binder once the connection callback fires, then uses it to request a buy intent for a
 * configured product, consume one purchase token on a worker thread, and consume every owned
 * in-app item. Binding is asynchronous, so _billingService stays null until onServiceConnected
 * runs and becomes null again on disconnect; callers need the connection up first because the
 * methods call it directly. Consumption results and errors are reported as iap_purchase analytics
 * events, and onDestroy pairs with the bind made in the constructor.
 */
package me.ixdavio.iqtest.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import me.ixdavio.iqtest.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for everything Billing related.
 */
public class BillingManager  {

    public static final int BILLING_IAP_REQUEST = 1001;

    private static final String LOGGING_TAG = BillingManager.class.getSimpleName();
    private Context _context;
    private IInAppBillingService _billingService = null;

    private ServiceConnection _billingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Log.d(LOGGING_TAG, "Billing service is connected.");
            // asInterface wraps the raw binder in the typed AIDL proxy used by every billing call
            // below.
            _billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public BillingManager(Context context) {
        _context = context;
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package restricts the bind to the Play Store app's billing service.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this connection
        // is bound.
        _context.bindService(serviceIntent, _billingServiceConnection, Context.BIND_AUTO_CREATE);

        Log.d(LOGGING_TAG, "Started billing manager [package=" +
                _context.getPackageName() + "].");
    }

    public void onDestroy() {

        if (_billingServiceConnection != null) {
            // Call once per instance: Android throws IllegalArgumentException when unbinding a
            // connection that is no longer bound.
            _context.unbindService(_billingServiceConnection);
        }
    }

    public Bundle getBuyIntentBundle() throws RemoteException {

        // Arguments are API version 3, this app's package, the SKU from the configuration manager,
        // item type inapp and a null developer payload; the returned Bundle holds the response
        // code and the purchase intent.
        return _billingService.getBuyIntent(3, _context.getPackageName(),
                AppController.getTaplyticsManager().getPurchaseBundleString(),
                "inapp", null);
    }

    /**
     * Consumes a purchase token in the background.
     */
    public void consumePurchaseToken(final String token) {
        // Runs off the caller's thread because consumePurchase is a blocking IPC call; its
        // response code is not read, so the success event is emitted whenever no RemoteException
        // occurs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _billingService.consumePurchase(3, _context.getPackageName(), token);
                    AppController.getAnalyticsManager().emitEventMessage("iap_purchase",
                            "Consumed IAP [token=" + token + "].");
                } catch (RemoteException e) {
                    Log.d(LOGGING_TAG, "Problem consuming IAP [token=" + token +
                    ", e=" + e + "].");
                }
            }
        }).start();
    }

    /**
     * Consumes any outstanding purchases that were not consumed correctly.
     */
    public void consumeOutstandingPurchases() {
        try {
            Bundle ownedItems = null;
            try {
                // On RemoteException ownedItems stays null, and the check below returns after
                // logging.
                ownedItems = _billingService.getPurchases(3, _context.getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                AppController.getAnalyticsManager().emitEventMessage("iap_purchase",
                        "Error getting iap items [e=" + e + "].");
                e.printStackTrace();
            }

            if (ownedItems == null) {
                Log.d(LOGGING_TAG, "No items owned to consume.");
                return;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 is the billing API's OK result; any other code ends the method
            // without consuming anything.
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);

                    Log.d(LOGGING_TAG, "json  = " + purchaseData);

                    // Each entry is a JSON purchase record; one that fails to parse is skipped and
                    // the loop moves on to the next.
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        final String sku = jo.getString("productId");
                        final String token = jo.getString("purchaseToken");

                        try {
                            // Consumed synchronously on the calling thread, unlike
                            // consumePurchaseToken, and the response code is only reported in the
                            // event.
                            int consumeResponse = _billingService.consumePurchase(3,
                                    _context.getPackageName(), token);

                            AppController.getAnalyticsManager().emitEventMessage("iap_purchase",
                                    "Consuming purchase [sku=" + sku + ", data=" + purchaseData +
                                            ", response=" + consumeResponse + "].");

                        } catch (RemoteException e) {
                            Log.d(LOGGING_TAG, "exception in consumption [e=" + e + "].");

                            AppController.getAnalyticsManager().emitEventMessage("iap_purchase",
                                    "Error consuming purchase [sku=" + sku + ", data=" +
                                            purchaseData + ", e=" + e + "].");
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            AppController.getAnalyticsManager().emitEventMessage("iap_purchase",
                    "Error consuming outstanding purchases [e=" + e + "].");
        }
    }
}
