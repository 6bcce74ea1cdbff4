package com.caltatia.android.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the in-app billing client. The store is not here, so it answers unpaid: setup
 * succeeds, inventories hold no purchases and no SKU details, and every purchase fails as
 * cancelled. Only a test's own call to setOwnedForTest or setPriceForTest changes that; nothing in
 * the program calls them. Callbacks run on the main looper.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Set<String> ownedSkus = new HashSet<String>();
    private static final Map<String, String> prices = new HashMap<String, String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Both arguments are ignored; the real helper keeps the context and key for its service
     * connection.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: makes the store report the SKU as owned, or not. */
    public static synchronized void setOwnedForTest(String sku, boolean owned) {
        if (owned)
            ownedSkus.add(sku);
        else
            ownedSkus.remove(sku);
    }

    /** For tests only: gives the SKU a price in the store, or none for null. */
    public static synchronized void setPriceForTest(String sku, String price) {
        if (price == null)
            prices.remove(sku);
        else
            prices.put(sku, price);
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /**
     * Reports success without binding to any billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        startAsync("refresh inventory");
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : ownedSkus)
                inv.purchases.put(sku, new Purchase(sku));
            if (querySkuDetails && moreSkus != null)
                for (String sku : moreSkus)
                    if (prices.containsKey(sku))
                        inv.skuDetails.put(sku, new SkuDetails(prices.get(sku)));
        }
        post(new Runnable() {
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * No purchase screen opens. The listener gets success only for an SKU set as owned, and
     * user-cancelled for any other SKU, instead of waiting for handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        startAsync("launchPurchaseFlow");
        final boolean owned;
        synchronized (IabHelper.class) {
            owned = ownedSkus.contains(sku);
        }
        post(new Runnable() {
            public void run() {
                asyncInProgress = false;
                if (owned)
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }

    /**
     * Always false, whereas the real helper handles a result carrying its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void startAsync(String operation) {
        if (disposed || !setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        asyncInProgress = true;
        if (debugLog)
            Log.d(debugTag, "Starting async operation: " + operation);
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed)
                    callback.run();
            }
        });
    }
}
