package com.zalsavel.common.base;

import android.content.Intent;

import com.zalsavel.common.app.BaseNABApp;

/**
 * Base of the screens that sign in or share through Facebook: the results of the Facebook
 * activities go to the app's shared callback manager, which hands them to the waiting login or
 * share callback.
 */
public abstract class BaseFacebookActivity extends BaseNABActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseNABApp.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
