/*
 * Signs a new user up, opens the credit purchase screen from the account screen, and checks the
 * balance stays at 120 and the user is not marked while billing answers unpaid. It then checks
 * that the offer wall shows its no-offer toast. With InAppBillingHelper.testPaid set, buying a
 * card marks the user as a customer.
 */
package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.account.AccountTests.dialog;
import static com.zalsavel.fuzel.screens.account.AccountTests.follow;
import static com.zalsavel.fuzel.screens.account.AccountTests.signUp;
import static com.zalsavel.fuzel.screens.account.AccountTests.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.parse.ParseUser;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.credit_purchase.CreditPurchaseActivity;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.InAppBillingHelper;

/** Buying and earning credits (J13): billing and the offer wall through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CreditPurchaseTest {

    @After
    public void tearDown() {
        // Also turns testPaid off again for the next test.
        AccountTests.tearDown();
    }

    @Test
    public void creditPacksStayUnboughtAndTheOfferWallHasNoOffers() throws Exception {
        AccountManagerActivity account = AccountManagerActivityTest.openAccount();
        signUp(account);
        waitFor(AccountManagerActivityTest.profileShown(account));
        account.findViewById(R.id.btn_get_credits).performClick();
        final CreditPurchaseActivity credits = follow(account, CreditPurchaseActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Prices arrive after the billing query, so the test waits for the $1.99 label
                // before tapping.
                return "$1.99".equals(((TextView) credits.findViewById(R.id.txt_credits_199)).getText().toString());
            }
        });
        assertEquals("You have 120 credits",
                ((TextView) credits.findViewById(R.id.txt_credits)).getText().toString());

        // Captured so the wait below accepts only a newer dialog.
        Dialog before = dialog();
        credits.findViewById(R.id.card_199).performClick();
        waitForDialog(before, "Item unavailable");
        assertEquals(120, AccountManager.getCredit());
        // The refused purchase neither adds credits nor marks the user as a customer.
        assertFalse(ParseUser.getCurrentUser().getBoolean("androidPurchasedCredits"));

        credits.findViewById(R.id.btn_check_out_offers).performClick();
        assertEquals(credits.getString(R.string.no_offer_available), ShadowToast.getTextOfLatestToast());

        // Paid (test code only), credits are consumed and the user is marked as a customer
        InAppBillingHelper.testPaid = true;
        AppTests.idle(); // the next frame: the cards take one tap at a time
        // A different card from the refused one.
        credits.findViewById(R.id.card_499).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The customer flag is set in the background, so the test polls the current user.
                return ParseUser.getCurrentUser().getBoolean("androidPurchasedCredits");
            }
        });
    }
}
