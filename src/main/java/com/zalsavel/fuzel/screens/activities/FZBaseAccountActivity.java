package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.credit_purchase.CreditPurchaseActivity;

import java.lang.ref.WeakReference;

import unnamed.AccountManager;
import unnamed.AppPrefs;
import unnamed.Purchase;
import unnamed.PurchaseManager;

/**
 * Base of the app's account screens: on top of signing in, it buys the app's in-app products
 * (credits, remove-ads, the one-time offer) through PurchaseManager, opens the credit screen and
 * holds the offer wall placement of the screens that show one.
 */
public abstract class FZBaseAccountActivity extends BaseAccountActivity
        implements PurchaseManager.SetupListener, PurchaseManager.PurchaseListener, PurchaseManager.InventoryListener {
    private static final String TAG = "FZBaseAccountActivity";

    private static final String OFFERWALL_PLACEMENT = "Offerwall";
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * The offer wall; only on screens whose createPlacementListener gives a listener.
     */
    protected TJPlacement offerPlacement;

    private PurchaseManager purchaseManager;
    private boolean billingReady;
    private String pendingSku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TJPlacementListener placementListener = createPlacementListener();
        if (placementListener != null) {
            offerPlacement = new TJPlacement(this, OFFERWALL_PLACEMENT, placementListener);
            offerPlacement.requestContent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchaseManager != null && requestCode == PURCHASE_REQUEST_CODE) {
            purchaseManager.helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (purchaseManager != null) {
            purchaseManager.helper.dispose();
            purchaseManager = null;
        }
        super.onDestroy();
    }

    /**
     * The listener of the offer wall placement; none by default, so no placement is made.
     */
    protected TJPlacementListener createPlacementListener() {
        return null;
    }

    /* Account */

    @Override
    public void onUserLoggedIn(ParseUser user) {
        super.onUserLoggedIn(user);
        refreshAccountInfo();
    }

    @Override
    public void onUserLoggedOut(ParseUser user) {
        super.onUserLoggedOut(user);
        refreshAccountInfo();
    }

    /**
     * Shows the account as it is now: credits, owned products, and the menu that depends on them.
     */
    public void refreshAccountInfo() {
        supportInvalidateOptionsMenu();
        refreshFragment();
    }

    /**
     * Lets the screen's fragment show the account's new state.
     */
    protected void refreshFragment() {
    }

    /* In-app products */

    protected void purchaseCredits(String sku) {
        startPurchase(sku);
    }

    public void removeAds() {
        startPurchase(AppPrefs.getRemoveAdsPackageId());
    }

    public void showOneTimeOffer() {
        startPurchase(AppPrefs.getOneTimeOfferPackageId());
    }

    public void showEarnCredits() {
        startActivity(new Intent(this, CreditPurchaseActivity.class));
    }

    /**
     * Buys one product. Products go on the account, so a sign-in comes first. The billing helper
     * is set up and the owned products are checked once per screen before the first purchase.
     */
    protected void startPurchase(String sku) {
        if (!AccountManager.isLoggedIn()) {
            showSignInRequiredDialog();
            return;
        }
        pendingSku = sku;
        showLoadingResource(R.string.loading_purchasing);
        if (purchaseManager == null) {
            purchaseManager = new PurchaseManager(this);
            purchaseManager.setSetupListener(this);
            purchaseManager.setPurchaseListener(this);
            purchaseManager.inventoryListener = new WeakReference<PurchaseManager.InventoryListener>(this);
            purchaseManager.helper.startSetup(purchaseManager.setupFinishedCallback);
        } else if (billingReady) {
            launchPendingPurchase();
        }
    }

    private void launchPendingPurchase() {
        String sku = pendingSku;
        pendingSku = null;
        if (sku == null || purchaseManager == null) {
            hideLoading();
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        String payload = user != null ? user.getObjectId() : "";
        try {
            purchaseManager.helper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE,
                    purchaseManager.purchaseFinishedCallback, payload);
        } catch (IllegalStateException e) {
            purchaseManager.logException("Cannot start the purchase of " + sku, e);
            onPurchaseError(e.getMessage());
        }
    }

    @Override
    public void onSetupSuccess() {
        // Owned products are restored first; the purchase follows when the inventory is in
        purchaseManager.verifyPurchases();
    }

    @Override
    public void onSetupFailure() {
        purchaseManager = null;
        pendingSku = null;
        hideLoading();
        showMessage(R.string.toast_purchase_failed);
    }

    @Override
    public void onInventoryLoaded() {
        billingReady = true;
        refreshAccountInfo();
        launchPendingPurchase();
    }

    @Override
    public void onInventoryError(String message) {
        Crashlytics.log(Log.WARN, TAG, "Inventory not loaded: " + message);
        billingReady = true;
        launchPendingPurchase();
    }

    @Override
    public void onPurchased(Purchase purchase) {
        hideLoading();
        refreshCredits();
    }

    @Override
    public void onPurchaseRestored() {
        hideLoading();
        refreshCredits();
    }

    @Override
    public void onPurchaseCancelled() {
        hideLoading();
    }

    @Override
    public void onPurchaseError(String message) {
        hideLoading();
        showErrorMessage(message, null);
    }

    /**
     * Fetches the user again, whose credits and products the purchase changed.
     */
    private void refreshCredits() {
        AccountManager.fetchCurrentUser(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (!isFinishing()) {
                    refreshAccountInfo();
                }
            }
        });
    }
}
