/*
 * Holds the helpers the account tests share. start grants a permission and then hands off to
 * AppTests.start, and follow chains the two. The dialog helpers find the most recent dialog and
 * walk its view tree for visible EditTexts and TextViews. fill and text rely on that walk's
 * depth-first order, and signUp strings press, fill and waitFor together into one sign-up.
 */
package com.zalsavel.fuzel.screens.account;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.common.holder.UndownloadedPackViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountManager;
import unnamed.InAppBillingHelper;

/**
 * What the account tests share besides AppTests: screens started with the permissions a device
 * grants at install, the account dialogs, and the clean-up between tests.
 */
final class AccountTests {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private AccountTests() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Granted at install on a device: Parse's saveEventually queue checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        return AppTests.start(type, intent);
    }

    /** The screen that {@code from} started next, built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, AppTests.next(from, type));
    }

    static void tearDown() {
        AppTests.tearDown();
        // Resets the paid flag that the billing tests set, so the next test starts unpaid.
        InAppBillingHelper.testPaid = false;
    }

    static Dialog dialog() {
        // Returns the dialog shown most recently, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a new dialog showing the text, and returns it. */
    static Dialog waitForDialog(final Dialog previous, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring a dialog other than previous keeps a stale dialog with the same text
                // from ending the wait early, and isShowing excludes one that is already
                // dismissed.
                return dialog() != previous && dialog().isShowing() && text(dialog()).contains(text);
            }
        });
        return dialog();
    }

    static void fill(Dialog dialog, String... values) {
        List<EditText> fields = new ArrayList<>();
        // collect gathers fields depth-first, which is the order they sit in the dialog.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) {
            // More values than visible fields throws IndexOutOfBoundsException, and fewer values
            // leave the later fields as they were.
            fields.get(i).setText(values[i]);
        }
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static String text(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, views);
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            // One line per view, so a search for "Invalid username/password." matches inside the
            // whole dialog's text.
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Signs up a new user through the sign-in dialog the screen shows: its "Sign up" button, then
     * the sign-up dialog. Returns the user's email.
     */
    static String signUp(Activity screen) throws Exception {
        Dialog signIn = dialog();
        // The Facebook label marks this as the sign-in dialog, not a later one.
        assertTrue(text(signIn).contains(screen.getString(R.string.sign_in_with_facebook)));
        // The neutral button opens the sign-up dialog, which then becomes the latest dialog.
        press(signIn, DialogInterface.BUTTON_NEUTRAL);
        Dialog signUp = dialog();
        // A random UUID gives each run a new account on the shared backend.
        String email = "h13-" + UUID.randomUUID() + "@example.com";
        fill(signUp, email, AppTests.PASSWORD);
        press(signUp, DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // It waits for the credits as well as the login, because the balance loads after
                // sign-in.
                return AccountManager.isLoggedIn() && AccountManager.getCredit() > 0;
            }
        });
        return email;
    }

    static UndownloadedPackViewHolder row(RecyclerView list, int packageId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Compares the holder's position field with the package id, and only among the
            // children laid out now, so a row not yet bound gives null.
            if (holder instanceof UndownloadedPackViewHolder
                    && ((UndownloadedPackViewHolder) holder).position == packageId) {
                return (UndownloadedPackViewHolder) holder;
            }
        }
        return null;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        // isShown leaves out hidden views, so a hidden field cannot shift which value fill puts
        // where.
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
