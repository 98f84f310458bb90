/*
 * Hosts the credit-purchase fragment and turns its selections into actions. Each of the three pack
 * callbacks calls purchaseCredits with a package id read from AppPrefs. The offers callback shows
 * the placement's content only if it is ready; otherwise it shows a message. The activity listens
 * to that placement. When its content is dismissed, it requests the next content and asks the
 * fragment to reload the credit balance. refreshFragment also updates the fragment's profile
 * views.
 */
package com.zalsavel.fuzel.screens.account.credit_purchase;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import unnamed.AppPrefs;

public class CreditPurchaseActivity extends FZBaseAccountActivity implements CreditPurchaseFragment.PurchaseListener {

    /**
     * This holds the fragment found or created in onCreate. Other callbacks check it for null
     * before using it.
     */
    CreditPurchaseFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.ab_title_credit_purchase);
        // A null bundle means a fresh start, so the fragment is created and added. After
        // recreation the fragment manager restores it, and it is looked up by the same tag.
        if (savedInstanceState == null) {
            fragment = CreditPurchaseFragment.newInstance();
            addFragment(fragment, CreditPurchaseFragment.class.getSimpleName());
        } else {
            fragment = (CreditPurchaseFragment) findFragmentByTag(CreditPurchaseFragment.class.getSimpleName());
        }
        // listener is a plain field and is not restored with the fragment, so it is set again on
        // both paths.
        fragment.listener = this;
    }

    @Override
    public final void onPack199Selected() {
        purchaseCredits(AppPrefs.get199CreditsPackageId());
    }

    @Override
    public final void onPack499Selected() {
        purchaseCredits(AppPrefs.get499CreditsPackageId());
    }

    @Override
    public final void onPack699Selected() {
        purchaseCredits(AppPrefs.get699CreditsPackageId());
    }

    @Override
    public final void onCheckOutOffersSelected() {
        // offerPlacement belongs to the base activity. showContent is called only when it exists
        // and reports ready content.
        if (offerPlacement != null && offerPlacement.isContentReady()) {
            offerPlacement.showContent();
        } else {
            showMessage(R.string.no_offer_available);
        }
    }

    @Override
    protected final void refreshFragment() {
        super.refreshFragment();
        if (fragment != null) {
            fragment.updateProfileViews();
        }
    }

    @Override
    protected final TJPlacementListener createPlacementListener() {
        // Request results are only logged. Ready, show, purchase and reward events are ignored,
        // and only dismissal triggers work.
        return new TJPlacementListener() {
            @Override
            public final void onRequestSuccess(final TJPlacement placement) {
                Crashlytics.log(Log.DEBUG, "TapJoy", "Request success");
            }

            @Override
            public final void onRequestFailure(final TJPlacement placement, final TJError error) {
                Crashlytics.log(Log.DEBUG, "TapJoy", "Request failure: " + error.message);
            }

            @Override
            public final void onContentReady(final TJPlacement placement) {}

            @Override
            public final void onContentShow(final TJPlacement placement) {}

            @Override
            public final void onContentDismiss(final TJPlacement placement) {
                // This requests fresh content right away, so a later tap on the offers button may
                // find it ready. The balance is refreshed because the offer may have changed it.
                offerPlacement.requestContent();
                if (fragment != null) {
                    fragment.refreshCredits();
                }
            }

            @Override
            public final void onPurchaseRequest(final TJPlacement placement, final TJActionRequest request, final String productId) {
            }

            @Override
            public final void onRewardRequest(final TJPlacement placement, final TJActionRequest request, final String itemId, final int quantity) {
            }
        };
    }
}
