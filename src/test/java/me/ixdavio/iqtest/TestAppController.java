/*
 * Extends AppController so each Robolectric application start first has the local backend on the
 * api_url_base port and a bindable billing service. A server that fails to start aborts onCreate
 * with an IllegalStateException. The billing service object stays reachable through a static
 * field.
 */
package me.ixdavio.iqtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.InAppBillingServiceStandIn;

import backend.BackendServer;

/**
 * Robolectric's Application for tests and the start: puts the backend replacement and the
 * billing stand-in in place before AppController starts.
 */
public class TestAppController extends AppController {

    /**
     * Replaced on each onCreate; it is static and package-visible so tests in this package can
     * reach the current one.
     */
    static InAppBillingServiceStandIn billingService;

    @Override
    public void onCreate() {
        try {
            BackendServer.start(Uri.parse(getString(R.string.api_url_base)).getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        billingService = new InAppBillingServiceStandIn(this);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // From here on, Robolectric connects any bindService call with this intent to
        // billingService.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billingService);
        // Called last, so the app's own start-up finds the server and the billing binding ready.
        super.onCreate();
    }
}
