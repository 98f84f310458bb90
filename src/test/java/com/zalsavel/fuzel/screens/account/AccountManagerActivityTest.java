/*
 * Drives the account screen end to end against the local backend: it opens the screen from the
 * launcher's drawer or directly, signs up a fresh user with the AccountTests dialog helpers, then
 * signs out and back in after two refused passwords. openAccount and profileShown are
 * package-visible because the credit and pack purchase tests reuse them. Each test ends in
 * AccountTests.tearDown, so the signed-in user and the billing flag do not carry into the next
 * test.
 */
package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.account.AccountTests.dialog;
import static com.zalsavel.fuzel.screens.account.AccountTests.fill;
import static com.zalsavel.fuzel.screens.account.AccountTests.follow;
import static com.zalsavel.fuzel.screens.account.AccountTests.press;
import static com.zalsavel.fuzel.screens.account.AccountTests.signUp;
import static com.zalsavel.fuzel.screens.account.AccountTests.start;
import static com.zalsavel.fuzel.screens.account.AccountTests.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountManager;

/** Signing up, in and out on the account screen (J16), against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

    @After
    public void tearDown() {
        // Signs out and resets the billing flag shared with the other account tests.
        AccountTests.tearDown();
    }

    /** The intent of ChallengeBrowserActivity's account menu item. */
    static AccountManagerActivity openAccount() {
        return start(AccountManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity.class));
    }

    /**
     * Sign-in finishes in the background, so callers poll this with waitFor instead of checking it
     * once.
     */
    static Callable<Boolean> profileShown(final AccountManagerActivity account) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sign-out button only exists once the profile layout is shown, so its
                // presence means a user is signed in.
                return account.findViewById(R.id.btn_sign_out) != null;
            }
        };
    }

    /** From the launcher, as Android starts the app: the drawer's account row. */
    static AccountManagerActivity openAccountFromTheDrawer() {
        MainActivity main = start(MainActivity.class, AppTests.launcher());
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.drawer_container).findViewById(R.id.recycler_view);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these two calls findViewHolderForAdapterPosition(0) would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 600, 2000);
        // Row 0 of the drawer is the account row.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // MainActivity only records the intent it started, so follow builds the account screen
        // from it.
        return follow(main, AccountManagerActivity.class);
    }

    @Test
    public void signsUpSeesTheSignUpCreditsSignsOutAndInAgain() throws Exception {
        AccountManagerActivity account = openAccountFromTheDrawer();
        // Leaves the user signed in with the sign-up credits.
        String email = signUp(account);
        waitFor(profileShown(account));
        assertEquals(email, ((TextView) account.findViewById(R.id.profile_name)).getText().toString());
        // A new account shows 120 credits.
        assertEquals("You have 120 credits",
                ((TextView) account.findViewById(R.id.txt_credits)).getText().toString());

        // Signing out asks for a sign-in again: an empty password, then a wrong one, are refused
        account.findViewById(R.id.btn_sign_out).performClick();
        // Signing out takes effect at once, before the sign-in dialog is even answered.
        assertFalse(AccountManager.isLoggedIn());
        Dialog signIn = dialog();
        // Fields are filled in view order, email first, and here the password is left empty.
        fill(signIn, email, "");
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        // Passing the sign-in dialog makes the wait accept only a newer dialog, not the one still
        // on top.
        Dialog error = waitForDialog(signIn, "password is required.");
        press(error, DialogInterface.BUTTON_POSITIVE);
        // After the error is dismissed, the latest dialog is the sign-in dialog shown again.
        signIn = dialog();
        fill(signIn, email, "not-" + AppTests.PASSWORD);
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        error = waitForDialog(signIn, "Invalid username/password.");
        assertFalse(AccountManager.isLoggedIn());

        press(error, DialogInterface.BUTTON_POSITIVE);
        signIn = dialog();
        fill(signIn, email, AppTests.PASSWORD);
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        waitFor(profileShown(account));
        // The Parse username is the email the account was created with.
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals("You have 120 credits",
                ((TextView) account.findViewById(R.id.txt_credits)).getText().toString());

        // The caller reloads the store for the new account
        account.finish();
        // The test expects result code 99 after a sign-in.
        assertEquals(99, shadowOf(account).getResultCode());
    }

    @Test
    public void signOutIsBlockedWithTheReasonTheCanvasGives() throws Exception {
        // The intent of the asset browser's account item (1001) while a collage uses paid packs
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity.class);
        String reason = RuntimeEnvironment.getApplication().getString(R.string.msg_not_allowed_to_sign_out_purchased_items);
        // These three extras disable sign-out, give the text to show, and list package 102 as in
        // use.
        intent.putExtra("sign-out-disabled", true);
        intent.putExtra("sign-out-reason", reason);
        intent.putExtra("using-package-ids", new ArrayList<>(Arrays.asList(102)));
        AccountManagerActivity account = start(AccountManagerActivity.class, intent);
        signUp(account);
        waitFor(profileShown(account));

        // The button stays disabled even for a signed-in user, and the reason text is shown beside
        // it.
        assertFalse(account.findViewById(R.id.btn_sign_out).isEnabled());
        TextView shownReason = (TextView) account.findViewById(R.id.txt_sign_out_reason);
        assertEquals(View.VISIBLE, shownReason.getVisibility());
        assertEquals(reason, shownReason.getText().toString());
    }

    @Test
    public void declinedSignInClosesTheScreen() {
        AccountManagerActivity account = openAccount();
        // Declining the first sign-in dialog closes the screen at once.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(account.isFinishing());
        // The declined screen still finishes with RESULT_OK, so the caller takes no failure path.
        assertEquals(AccountManagerActivity.RESULT_OK, shadowOf(account).getResultCode());
    }
}
