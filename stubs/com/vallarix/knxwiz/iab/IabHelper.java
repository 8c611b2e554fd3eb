/*
 * Stand-in for the Play in-app billing helper: there is no store here, so it answers unpaid.
 * Setup succeeds and the inventory query answers later on the main thread, as the store does; the
 * inventory holds the purchases of PURCHASES, a set that starts empty and that only test code
 * fills; every purchase fails. The public key handed over is taken and not read.
 */
package com.vallarix.knxwiz.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    static final Set<String> PURCHASES = new HashSet<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private String debugTag = "IabHelper stand-in";

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer("setup");
        mainThread.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        answer("inventory query");
        final Inventory inventory = new Inventory(PURCHASES);
        mainThread.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        answer("purchase of " + sku);
        mainThread.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
            }
        });
    }

    public void dispose() {
        mainThread.removeCallbacksAndMessages(null);
    }

    private void answer(String request) {
        if (debugLog) {
            Log.d(debugTag, request);
        }
    }
}
