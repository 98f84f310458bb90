package com.zalsavel.fuzel.screens.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.common.holder.UndownloadedPackViewHolder;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountManager;
import unnamed.InAppBillingHelper;
import unnamed.StoreManager;

/**
 * What the account tests share: screens started as the app starts them, waiting for the local
 * backend, the account dialogs, and the clean-up between tests (TestApp resets Parse).
 */
final class AccountTests {
    static final String PASSWORD = "secret-1";

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AccountTests() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Granted at install on a device: Parse's saveEventually queue checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The screen that {@code from} started next, built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    static void tearDown() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
        InAppBillingHelper.testPaid = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Also lets the looper's clock run on, for layout frames and delayed posts
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a new dialog showing the text, and returns it. */
    static Dialog waitForDialog(final Dialog previous, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != previous && dialog().isShowing() && text(dialog()).contains(text);
            }
        });
        return dialog();
    }

    static void fill(Dialog dialog, String... values) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) {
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
        assertTrue(text(signIn).contains(screen.getString(R.string.sign_in_with_facebook)));
        press(signIn, DialogInterface.BUTTON_NEUTRAL);
        Dialog signUp = dialog();
        String email = "h13-" + UUID.randomUUID() + "@example.com";
        fill(signUp, email, PASSWORD);
        press(signUp, DialogInterface.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.isLoggedIn() && AccountManager.getCredit() > 0;
            }
        });
        return email;
    }

    /** The store as the app loads it (packages and banners, refreshed from the backend). */
    static void loadStore() throws Exception {
        assertTrue(StoreManager.getInstance().loadStoreData(17, false, true));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StoreManager.getInstance().loading && StoreManager.getInstance().packages != null
                        && StoreManager.getInstance().getPackageById(202) != null;
            }
        });
    }

    static UndownloadedPackViewHolder row(RecyclerView list, int packageId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof UndownloadedPackViewHolder
                    && ((UndownloadedPackViewHolder) holder).position == packageId) {
                return (UndownloadedPackViewHolder) holder;
            }
        }
        return null;
    }

    /** The package download handed to the background service. */
    static Intent waitForDownload(final int packageId) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (next != null && next.getComponent().getClassName().equals(FuzelBackgroundService.class.getName())
                        && next.getIntExtra("package-id", -1) == packageId) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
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
