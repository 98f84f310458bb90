package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the in-app billing service behind the IAB v3 helper (IabHelper, named
 * InAppBillingHelper in this code). It answers unpaid: setup succeeds, the inventory holds nothing,
 * and every purchase flow ends with response 4 (item unavailable), the caller's failed path. No
 * key is checked or kept. Only test code may set {@link #testPaid}, which makes purchase flows
 * succeed and keeps the bought items in this helper's inventory until consumed.
 */
public class InAppBillingHelper {

    private static final String TAG = "InAppBillingHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Test code only: when true, purchase flows succeed ("paid"). Main code never sets it. */
    public static volatile boolean testPaid = false;

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public boolean debugLogging = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /** The key is accepted as the helper takes it and not used: no purchase is verified here. */
    public InAppBillingHelper(Context context, String base64PublicKey) {
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("InAppBillingHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logDebug("Illegal state for operation (" + operation + "): billing helper is not set up.");
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Connects to the billing service: always succeeds; the result comes on the main thread. */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        setupDone = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Buys one item. Unpaid (always, outside tests) the result is response 4 and no purchase;
     * with {@link #testPaid} it is success and a purchased Purchase of the SKU.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final PurchaseFinishedListener listener, final String payload) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        final BillingResult result;
        final Purchase purchase;
        if (testPaid) {
            purchase = new Purchase(sku, UUID.randomUUID().toString(), payload, 0);
            synchronized (owned) {
                owned.put(sku, purchase);
            }
            result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            purchase = null;
            result = new BillingResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    "Item unavailable: no billing service in this build");
        }
        logDebug("Purchase of " + sku + ": " + result);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Activity results of a purchase flow. This stand-in shows no store screen and ends every
     * flow in launchPurchaseFlow, so no result is its own: returns false (not handled).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Second half of the helper's queryInventoryAsync (the caller has checked the setup and
     * flagged the async start): reads the owned items on a background thread, ends the async
     * operation and posts the inventory to handler.
     */
    public void queryInventoryAsync(List<String> moreSkus, final QueryInventoryListener listener,
            final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                synchronized (owned) {
                    inventory.purchaseMap.putAll(owned);
                }
                flagEndAsync();
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(
                                    new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                                    inventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Second half of the helper's consumeAsync (the caller has checked the setup and flagged the
     * async start): consumes each purchase on a background thread, ends the async operation and
     * posts one result per purchase to handler. A purchase that is not owned gives response 8.
     */
    public void consumeAsync(final List<Purchase> purchases, final ConsumeFinishedListener listener,
            final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BillingResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    boolean consumed;
                    synchronized (owned) {
                        consumed = owned.remove(purchase.sku) != null;
                    }
                    results.add(consumed
                            ? new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.sku)
                            : new BillingResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.sku));
                }
                flagEndAsync();
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < purchases.size(); i++) {
                                listener.onConsumeFinished(purchases.get(i), results.get(i));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** Releases the helper; later calls throw IllegalStateException. */
    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
