/*
 * Opens the Pro Pack screen while signed out, so the first tap asks for a sign-in and the test
 * signs up through it. An unpaid purchase then shows "Item unavailable" and leaves the pack
 * unowned and the button enabled. Once InAppBillingHelper.testPaid is set, the next tap owns the
 * pack and disables the button, and the screen finishes with RESULT_OK.
 */
package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.account.AccountTests.dialog;
import static com.zalsavel.fuzel.screens.account.AccountTests.press;
import static com.zalsavel.fuzel.screens.account.AccountTests.signUp;
import static com.zalsavel.fuzel.screens.account.AccountTests.start;
import static com.zalsavel.fuzel.screens.account.AccountTests.text;
import static com.zalsavel.fuzel.screens.account.AccountTests.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.PropackActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountManager;
import unnamed.InAppBillingHelper;

/** The Pro Pack screen (J14): in-app billing through the stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PropackActivityTest {

    @After
    public void tearDown() {
        AccountTests.tearDown();
    }

    @Test
    public void proPackStaysUnboughtWithTheBillingMessageAndIsOwnedOnlyWhenPaid() throws Exception {
        // As the ad rows open it (request 1589); buying asks a signed-out user to sign in first
        final PropackActivity propack = start(PropackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PropackActivity.class));
        final Button proPack = (Button) propack.findViewById(R.id.btn_pro_pack);
        // Signed out, buying shows the sign-in-required dialog before any billing happens.
        proPack.performClick();
        assertTrue(text(dialog()).contains(propack.getString(R.string.sign_in_required_detailed)));
        // Accepting it brings up the sign-in dialog that signUp expects to find.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        signUp(propack);

        Dialog before = dialog();
        proPack.performClick();
        Dialog error = waitForDialog(before, "Item unavailable");
        assertFalse(AccountManager.isEnabled());
        // The button stays enabled after the refusal, so the purchase can be retried.
        assertTrue(proPack.isEnabled());
        press(error, DialogInterface.BUTTON_POSITIVE);

        // Only test code makes the billing stand-in answer paid
        InAppBillingHelper.testPaid = true;
        // Ownership lands in the background, so the test waits for the button to turn disabled.
        proPack.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !proPack.isEnabled();
            }
        });
        assertTrue(AccountManager.isEnabled());
        // The owned state shows on the button's own label.
        assertEquals("Pro Pack: owned", proPack.getText().toString());
        propack.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(propack).getResultCode());
    }
}
