package com.zalsavel.fuzel.screens.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;

import unnamed.AccountManager;
import unnamed.AppPrefs;

/**
 * The Pro Pack screen: buys the Pro Pack, the special layouts, the one-time offer or the removal
 * of ads through in-app billing (FZBaseAccountActivity, PurchaseManager). A product the account
 * owns is shown as owned. The screen can be seen signed out; buying asks for a sign-in. Its
 * callers (request 1589) get RESULT_OK once the Pro Pack or the special layouts are owned.
 */
public class PropackActivity extends FZBaseAccountActivity {

    private Button proPackButton;
    private Button layoutsButton;
    private Button oneTimeOfferButton;
    private Button removeAdsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.propack_title);
        View content = getLayoutInflater().inflate(R.layout.activity_propack,
                (ViewGroup) findViewById(R.id.fragment_container), true);

        proPackButton = (Button) content.findViewById(R.id.btn_pro_pack);
        layoutsButton = (Button) content.findViewById(R.id.btn_special_layouts);
        oneTimeOfferButton = (Button) content.findViewById(R.id.btn_one_time_offer);
        removeAdsButton = (Button) content.findViewById(R.id.btn_remove_ads);
        proPackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(AppPrefs.getProPackId());
            }
        });
        layoutsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(AppPrefs.getLayoutsPackageId());
            }
        });
        oneTimeOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOneTimeOffer();
            }
        });
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAds();
            }
        });
        refreshFragment();
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void refreshFragment() {
        if (proPackButton == null) {
            return;
        }
        showOwned(proPackButton, R.string.propack_title, AccountManager.isEnabled());
        showOwned(layoutsButton, R.string.propack_special_layouts, AccountManager.hasSpecialLayouts());
        showOwned(oneTimeOfferButton, R.string.propack_one_time_offer, AccountManager.hasOneTimeOffer());
        showOwned(removeAdsButton, R.string.propack_remove_ads, AccountManager.hasRemoveAds());
        if (AccountManager.isEnabled() || AccountManager.hasSpecialLayouts()) {
            setResult(RESULT_OK);
        }
    }

    private void showOwned(Button button, int nameId, boolean owned) {
        button.setEnabled(!owned);
        button.setText(owned ? getString(R.string.propack_owned, getString(nameId)) : getString(nameId));
    }
}
