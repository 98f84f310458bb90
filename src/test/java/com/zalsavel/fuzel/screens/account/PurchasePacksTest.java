package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.account.AccountTests.dialog;
import static com.zalsavel.fuzel.screens.account.AccountTests.fill;
import static com.zalsavel.fuzel.screens.account.AccountTests.press;
import static com.zalsavel.fuzel.screens.account.AccountTests.signUp;
import static com.zalsavel.fuzel.screens.account.AccountTests.start;
import static com.zalsavel.fuzel.screens.account.AccountTests.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.challenge_template.purchase_packs.PurchasePacksActivity;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountManager;
import unnamed.StoreManager;
import unnamed.UserPackageManager;

/** Buying packs with credits (J12): the cloud functions of the local backend decide. */
@RunWith(RobolectricTestRunner.class)
public class PurchasePacksTest {

    @After
    public void tearDown() {
        AccountTests.tearDown();
    }

    @Test
    public void buysAPackOwnsItAfterSigningInAgainAndCannotBuyPastItsCredits() throws Exception {
        final AccountManagerActivity account = AccountManagerActivityTest.openAccount();
        String email = signUp(account);
        waitFor(AccountManagerActivityTest.profileShown(account));
        // The store as the app loads it; then the packs of a challenge collage, as
        // TemplateSharingFragment opens them: 102 costs 60 credits, 202 costs 80
        AssetStoreTest.loadStore(202);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchasePacksActivity.class);
        intent.putExtra("packs", new ArrayList<>(Arrays.asList(102, 202)));
        final PurchasePacksActivity packs = start(PurchasePacksActivity.class, intent);

        buy(packs, 102);
        Intent download = AssetStoreTest.waitForDownload(102);
        assertEquals(0, download.getIntExtra("task-type", -1));
        assertEquals(60, AccountManager.getCredit());

        // Tapped again: the server's "You already have this package" counts as owned, with no
        // second charge and no error, and the pack downloads again
        Dialog before = dialog();
        buy(packs, 102);
        AssetStoreTest.waitForDownload(102);
        assertEquals(60, AccountManager.getCredit());
        assertSame(before, dialog());

        // 80 credits for 60 left: the server's refusal is shown and nothing is spent
        buy(packs, 202);
        waitForDialog(before, "Not enough credits");
        assertEquals(60, AccountManager.getCredit());

        // Signed out and in again, the account still owns the pack
        packs.finish();
        account.findViewById(R.id.btn_sign_out).performClick();
        Dialog signIn = dialog();
        fill(signIn, email, AppTests.PASSWORD);
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        waitFor(AccountManagerActivityTest.profileShown(account));
        assertEquals("You have 60 credits",
                ((TextView) account.findViewById(R.id.txt_credits)).getText().toString());
        UserPackageManager.getInstance().syncUserPackages(true);
        boolean owned = false;
        for (PFPackage pack : StoreManager.getPurchasedPackages()) {
            owned |= pack.getPackageId() == 102;
            assertTrue(pack.getPackageId() != 202);
        }
        assertTrue(owned);
    }

    /** Taps the price button of the pack's row. */
    private static void buy(final PurchasePacksActivity packs, final int packageId) throws Exception {
        final RecyclerView list = (RecyclerView) packs.findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountTests.row(list, packageId) != null;
            }
        });
        AccountTests.row(list, packageId).itemView.findViewById(R.id.btn_download).performClick();
    }
}
