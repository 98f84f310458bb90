/*
 * Drives the account screens end to end. A guest signs up, a store is loaded, and a pack is bought
 * through AssetStoreTest. The restore screen, opened from the account screen, must then list that
 * pack and download it with its Download all button. Shared account state is reset after each test
 * by AccountTests.tearDown.
 */
package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.account.AccountTests.follow;
import static com.zalsavel.fuzel.screens.account.AccountTests.signUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.account.restore_purchases.RestorePurchasesActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restoring purchases (J15): packs the account owns but this device lacks are downloaded again. */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {

    @After
    public void tearDown() {
        AccountTests.tearDown();
    }

    @Test
    public void restoresAPackTheAccountBoughtElsewhere() throws Exception {
        AccountManagerActivity account = AccountManagerActivityTest.openAccount();
        signUp(account);
        // Waits until sign-up has finished and the profile shows before the store is loaded and
        // the purchase made.
        waitFor(AccountManagerActivityTest.profileShown(account));
        AssetStoreTest.loadStore(202);
        // Bought on another device: the same cloud purchase, with nothing downloaded here
        AssetStoreTest.purchase(402);

        account.findViewById(R.id.btn_restore_purchases).performClick();
        RestorePurchasesActivity restore = follow(account, RestorePurchasesActivity.class);
        final RecyclerView list = (RecyclerView) restore.findViewById(R.id.recycler_view);
        // The restore list fills asynchronously, so this polls until a row for pack 402 exists
        // before the Download all button is looked up.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountTests.row(list, 402) != null;
            }
        });
        list.findViewById(R.id.btn_download_all).performClick();
        AssetStoreTest.waitForDownload(402);

        account.finish();
        // Finishing the account screen exposes the result code it set, which is expected to be 99.
        assertEquals(99, shadowOf(account).getResultCode());
    }
}
