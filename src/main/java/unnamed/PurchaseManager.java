package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase manager handles all purchase interactions with the helper.
 */
public final class PurchaseManager {

    public interface SetupListener {
        void onSetupSuccess();
        void onSetupFailure();
    }

    public interface PurchaseListener {
        void onPurchased(Purchase purchase);
        void onPurchaseCancelled();
        void onPurchaseError(String message);
        void onPurchaseRestored();
    }

    public interface InventoryListener {
        void onInventoryLoaded();
        void onInventoryError(String message);
    }

    // True if debug logging is enabled
    boolean debugEnabled = false;

    /** The helper object that handles actual In-App Purchases */
    public InAppBillingHelper helper;

    /** Weak reference to the current activity that owns this purchase manager */
    public WeakReference<Activity> activityRef;

    WeakReference<PurchaseListener> purchaseListener;

    WeakReference<SetupListener> setupListener;

    public WeakReference<InventoryListener> inventoryListener;

    WeakReference<Object> callbackRef;

    /** A list of all SKUs we can purchase */
    private static final List<String> skus = Arrays.asList(new String[]{
            AppPrefs.getProPackId(),
            AppPrefs.getLayoutsPackageId(),
            AppPrefs.getOneTimeOfferPackageId(),
            AppPrefs.getRemoveAdsPackageId(),
            AppPrefs.get199CreditsPackageId(),
            AppPrefs.get499CreditsPackageId(),
            AppPrefs.get699CreditsPackageId()
    });

    /**
     * Creates a purchase manager for the given activity
     * @param activity the activity that's using the purchase manager (must implement
     *                 SetupListener interface)
     */
    public PurchaseManager(Activity activity) {
        // Set-up In-App Billing helper
        activityRef = new WeakReference<>(activity);
        if (helper == null) {
            // Decode the client token
            String token = XorDecoder.decodeXor(VersionInfo.getSigningSalt(), VersionInfo.getClientToken());
            token = XorDecoder.decodeXor(VersionInfo.getSecretKey(), token);

            helper = new InAppBillingHelper(activity.getApplicationContext(), token);
        }

        boolean debugBuild = VersionInfo.isDebugBuild();
        helper.checkNotDisposed();
        helper.debugLogging = debugBuild;

        // Make sure the activity implements SetupListener
        if (!(activity instanceof SetupListener)) {
            throw new IllegalArgumentException("Activity must implement OnSetupListener");
        }
    }

    /**
     * Starts verification of purchases
     */
    public void verifyPurchases() {
        try {
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkSetupDone("queryInventory");
            helper.flagStartAsync("refresh inventory");

            // Query the inventory on a background thread
            helper.queryInventoryAsync(skus, this.inventoryFinishedCallback, handler);
        } catch (IllegalStateException e) {
            logException("Cannot verify purchases", e);

            // Notify error occurred
            notifyInventoryError(e.getMessage());
        }
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = new WeakReference<>(listener);
    }

    public void setSetupListener(SetupListener listener) {
        this.setupListener = new WeakReference<>(listener);
    }

    /**
     * Notifies the purchase listener about error occurred during purchase
     * @param error the error message
     */
    public void notifyPurchaseError(String error) {
        if (purchaseListener != null && purchaseListener.get() != null) {
            purchaseListener.get().onPurchaseError(error);
        }
    }

    /**
     * Notifies the listener that an item was purchased successfully.
     * @param purchase details about the purchase
     */
    private void notifyPurchased(Purchase purchase) {
        if (purchaseListener != null && purchaseListener.get() != null) {
            purchaseListener.get().onPurchased(purchase);
        }
    }

    /**
     * Notifies the listener about loading the inventory error
     * @param error the error message
     */
    private void notifyInventoryError(String error) {
        if (inventoryListener != null && inventoryListener.get() != null) {
            inventoryListener.get().onInventoryError(error);
        }
    }

    /**
     * Developer payload is not checked; every purchase passes.
     */
    private boolean isPayloadValid(Purchase purchase) {
        return true;
    }

    /**
     * Triggered when the check inventory request gets completed.
     */
    private InAppBillingHelper.QueryInventoryListener inventoryFinishedCallback
            = new InAppBillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            logInfo("Query inventory finished. Inventory: " + inventory + ", result: " + result);

            // Verify construction was done properly
            if (helper == null || activityRef.get() == null) {
                logError("Querying inventory failed because helper was disposed");

                // Notify error occurred
                notifyInventoryError("Purchase helper was disposed");
                return;
            }

            // Verify result is success
            if (result.isSuccess()) {
                // query successful; go over the items and verify
                for (String sku : skus) {
                    if (inventory.purchaseMap.containsKey(sku)) {
                        Purchase purchase = inventory.purchaseMap.get(sku);
                        if (isPayloadValid(purchase)) {
                            switch (purchase.purchaseState) {
                                case 0:
                                    applyPurchase(purchase);
                                    break;
                                case 1:
                                case 2:
                                    erasePurchase(purchase);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            erasePurchase(purchase);
                        }
                    }
                }

                // Notify listener about loading inventory
                if (inventoryListener != null && inventoryListener.get() != null) {
                    inventoryListener.get().onInventoryLoaded();
                }
            } else {
                logError("Querying inventory failed: " + result);

                // Notify error occurred
                notifyInventoryError(result.message);
            }
        }
    };

    /**
     * Triggered when an inventory refresh finishes; only touches the generic callback reference.
     */
    private InAppBillingHelper.QueryInventoryListener inventoryRefreshCallback
            = new InAppBillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            logInfo("Query inventory finished. Inventory: " + inventory + ", result: " + result);

            // Verify construction was done properly
            if (helper == null || activityRef.get() == null) {
                logError("Querying inventory failed because helper was disposed");
                if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get();
                }
                return;
            }

            if (result.isSuccess()) {
                if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get();
                }
            } else {
                logError("Querying inventory failed: " + result);
                if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get();
                }
            }
        }
    };

    /**
     * Triggered when the setup In-App Billing helper finishes.
     */
    public InAppBillingHelper.SetupFinishedListener setupFinishedCallback
            = new InAppBillingHelper.SetupFinishedListener() {
        @Override
        public void onIabSetupFinished(BillingResult result) {
            logInfo("Setup finished. Result: " + result);

            // Verify construction was done properly
            if (helper == null || activityRef.get() == null) {
                logError("In-app Purchase setup failed because helper was disposed");
                // Notify listener about setup failure
                if (setupListener != null && setupListener.get() != null) {
                    setupListener.get().onSetupFailure();
                }
                return;
            }

            // Verify result is success
            if (result.isSuccess()) {
                logInfo("In-app Purchase setup successfully.");
                // Notify listener about setup success
                if (setupListener != null && setupListener.get() != null) {
                    setupListener.get().onSetupSuccess();
                }
            } else {
                // There was a problem.
                logError("In-app Purchase setup failed: " + result);

                // Notify listener about setup failure
                if (setupListener != null && setupListener.get() != null) {
                    setupListener.get().onSetupFailure();
                }
            }
        }
    };

    /**
     * Triggered when a purchase flow finishes.
     */
    public InAppBillingHelper.PurchaseFinishedListener purchaseFinishedCallback
            = new InAppBillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            logInfo("Purchase finished. Purchase: " + purchase + ", result: " + result);

            // Verify construction was done properly
            if (helper == null || activityRef.get() == null) {
                logError("Purchase failed because helper was disposed");

                // Notify error occurred
                notifyPurchaseError("Purchase helper was disposed");
                return;
            }

            int response = result.response;
            String sku = "[unknown]";
            if (purchase != null) {
                sku = purchase.sku;
            }

            if (result.isSuccess()) {
                if (isPayloadValid(purchase)) {
                    logInfo("Purchase successfully!! Processing purchase.");
                    applyPurchase(purchase);
                    if (sku.equals(AppPrefs.getProPackId()) || sku.equals(AppPrefs.getLayoutsPackageId())) {
                        notifyPurchased(purchase);
                    }
                } else {
                    logError("Developer payload is invalid. Someone is hacking!!!");
                    erasePurchase(purchase);
                    notifyPurchaseError("Purchase info mismatched");
                }
            } else if (response == 7 && isPayloadValid(purchase)) {
                // The item is already owned; restore it
                logInfo("Restoring purchase " + sku);
                applyPurchase(purchase);
                if (purchaseListener != null && purchaseListener.get() != null) {
                    purchaseListener.get().onPurchaseRestored();
                }
            } else if (response == -1005) {
                logInfo("User has cancelled purchasing " + sku);
                if (purchaseListener != null && purchaseListener.get() != null) {
                    purchaseListener.get().onPurchaseCancelled();
                }
            } else {
                logInfo("Purchase failed: " + result.message);
                notifyPurchaseError(result.message);
            }
        }
    };

    /**
     * Apply purchase information and grant the item
     * @param purchase information about the product purchased
     */
    private void applyPurchase(Purchase purchase) {
        String name = purchase.sku;

        logInfo("Applying purchase " + name);

        // Get purchase information
        boolean isItemConsumable = name.equals(AppPrefs.get199CreditsPackageId()) ||
                                    name.equals(AppPrefs.get499CreditsPackageId()) ||
                                        name.equals(AppPrefs.get699CreditsPackageId());

        if (isItemConsumable) {
            // If user has purchased credits then we mark the user as a customer
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (!(currentUser != null && currentUser.getBoolean("androidPurchasedCredits"))) {
                if (ParseUser.getCurrentUser() != null) {
                    ParseUser.getCurrentUser().put("androidPurchasedCredits", true);
                }
                AccountManager.saveUser();
            }

            // This is a consumable product; we apply and consume the purchase to give the user
            // credits
            logInfo("Consuming purchase " + name);
            helper.checkNotDisposed();
            helper.checkSetupDone("consume");
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            Handler handler = new Handler();
            helper.flagStartAsync("consume");
            helper.consumeAsync(purchases, consumeFinishedCallback, handler);
        } else {
            if (name.equals(AppPrefs.getProPackId())) {
                // Upgrade to Pro Pack if we haven't already
                if (!AccountManager.isEnabled()) {
                    AccountManager.setProPackOwned(true);
                    logInfo("Pro Pack has been enabled");
                }
            } else if (name.equals(AppPrefs.getLayoutsPackageId())) {
                // Upgrade to Special Layouts
                if (!AccountManager.hasSpecialLayouts()) {
                    AccountManager.setSpecialLayoutsOwned(true);
                    logInfo("Special Layout has been enabled");
                }
            } else if (name.equals(AppPrefs.getOneTimeOfferPackageId())) {
                if (!AccountManager.hasOneTimeOffer()) {
                    AccountManager.setOneTimeOfferOwned(true);
                    logInfo("One time offer has been purchased");
                }
            } else if (name.equals(AppPrefs.getRemoveAdsPackageId())) {
                // Upgrade to Remove Ads
                if (!AccountManager.hasRemoveAds()) {
                    AccountManager.setRemoveAdsOwned(true);
                    logInfo("Removing ads has been enabled");
                }
            } else {
                logError("Unrecognized sku " + name);
            }

            AppPrefs.getBuildType();
            notifyPurchased(purchase);
        }
    }

    private boolean verifyPurchase(Purchase purchase) {
        boolean verified = false;

        if (purchase == null) {
            return false;
        }

        if (!verified) {
            Map<String, Object> params = new HashMap<>();
            params.put("app", App.getContext().getPackageName());
            params.put("productId", purchase.sku);
            params.put("purchaseToken", purchase.token);
            params.put("developerPayload", purchase.payload);
            try {
                String result = ParseCloud.callFunction("verifyAndroidReceipt", params);

                // Log to Crashlytics
                String logMessage = "verify Parse: " + result;
                if (debugEnabled) {
                    Crashlytics.log(Log.DEBUG, "FuzelMerchant", logMessage);
                }

                if (result.equals("purchased")) {
                    verified = true;
                }
            } catch (ParseException e) {
                verified = false;

                e.printStackTrace();
            }
        }

        return verified;
    }

    /**
     * Rolls back a purchase on the backend and revokes the granted item.
     * @param purchase the purchase to erase
     */
    private void erasePurchase(Purchase purchase) {
        String sku = purchase.sku;
        logInfo("Erasing purchase " + sku);
        Map<String, Object> params = new HashMap<>();
        params.put("sku", purchase.sku);
        ParseCloud.callFunctionInBackground("androidRollbackPurchase", params);
        if (sku.equals(AppPrefs.getProPackId())) {
            // Erase Pro Pack
            if (AccountManager.isEnabled()) {
                AccountManager.setProPackOwned(false);
                AccountManager.saveUser();
                logInfo("Pro Pack has been disabled");
            }
        } else if (sku.equals(AppPrefs.getLayoutsPackageId())) {
            // Erase Special Layouts
            if (AccountManager.hasSpecialLayouts()) {
                AccountManager.setSpecialLayoutsOwned(false);
                AccountManager.saveUser();
                logInfo("Special Layout has been disabled");
            }
        } else if (sku.equals(AppPrefs.getOneTimeOfferPackageId())) {
            // Erase One Time Offer
            if (AccountManager.hasOneTimeOffer()) {
                AccountManager.setOneTimeOfferOwned(false);
                AccountManager.saveUser();
                logInfo("One time offer has been disabled");
            }
        } else if (sku.equals(AppPrefs.getRemoveAdsPackageId())) {
            // Erase Remove Ads
            if (AccountManager.hasRemoveAds()) {
                AccountManager.setRemoveAdsOwned(false);
                AccountManager.saveUser();
                logInfo("Removing ads has been disabled");
            }
        }
    }

    /**
     * Callback that is triggered when a consumption request is completed.
     */
    private InAppBillingHelper.ConsumeFinishedListener consumeFinishedCallback
            = new InAppBillingHelper.ConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            logInfo("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Verify construction was done properly
            if (helper == null || activityRef.get() == null) {
                logError("Consuming purchase failed because helper was disposed");

                // Notify error occurred
                notifyPurchaseError("Purchase helper was disposed");
                return;
            }

            if (result.isSuccess()) {
                // Successfully consumed
                logInfo("Consumed purchase " + purchase.sku + " successfully!");

                // Notify listener
                notifyPurchased(purchase);
            } else {
                logError("Consuming purchase " + purchase.sku + " failed: " + result);

                // Notify error occurred
                notifyPurchaseError(result.message);
            }
        }
    };

    /**
     * Logs an info message to Crashlytics log.
     * @param message information message to log
     */
    public void logInfo(String message) {
        if (debugEnabled) {
            Crashlytics.log(Log.INFO, "FuzelMerchant", message);
        }
    }

    /**
     * Logs an error message to Crashlytics log at warning level.
     * @param message information message to log
     */
    private void logError(String message) {
        if (debugEnabled) {
            Crashlytics.log(Log.WARN, "FuzelMerchant", message);
        }
    }

    /**
     * Logs a message together with an exception.
     * @param message information message to log
     * @param e the exception to log
     */
    public void logException(String message, Throwable e) {
        if (debugEnabled) {
            Logger.logWarningWithError("FuzelMerchant", message, e);
        }
    }
}
