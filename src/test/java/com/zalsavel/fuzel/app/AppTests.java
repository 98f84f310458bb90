package com.zalsavel.fuzel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the main looper run while the local backend and the app's tasks answer on
 * other threads, screens started as Android starts them and followed by the intents they send, a
 * new user on the backend, and the screens' clean-up between tests (TestApp resets Parse).
 */
public final class AppTests {
    public static final String PASSWORD = "secret-1";

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppTests() {
    }

    /** Runs what the main looper has due, its clock held. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by a frame (20 ms), for layout frames and delayed posts. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper, its clock running on, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(30000, condition);
    }

    /** Runs the main looper, its clock running on, until the condition holds. */
    public static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Idles the main looper, its clock held, until the condition holds (20 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(20000, condition);
    }

    /** Idles the main looper, its clock held, until the condition holds. */
    public static void idleUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** A JPEG photo of one colour, as a camera leaves one on the device. */
    public static File writePhoto(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The launcher's intent, from the manifest, as Android starts the app. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The screen, created and resumed as Android starts it, and ended by {@link #tearDown()}. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /** The controller of a screen started as {@link #start} starts it, to take it through its lifecycle. */
    public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    /** The controller of a screen started here. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here");
    }

    /** The intent of the screen {@code from} started next, which is a {@code type}. */
    public static Intent next(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen {@code from} started next, built from its intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, next(from, type));
    }

    /** The next service the app started that {@code which} takes; those started before it are passed over. */
    public static Intent waitForService(final Predicate<Intent> which) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (next != null && which.test(next)) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A new user, signed up on the local backend and signed in. */
    public static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        String email = "user-" + UUID.randomUUID() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.signUp();
        return user;
    }

    /**
     * A request to the local backend with its master key (the app cannot make these), and its
     * answer; empty when it is refused, as a query on a field the class has no yet.
     */
    public static String backend(String method, String path, String body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("X-Parse-Application-Id", "collage-app");
        request.setRequestProperty("X-Parse-Master-Key", "collage-master-key");
        if (body != null) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", "application/json");
            request.getOutputStream().write(body.getBytes("UTF-8"));
        }
        if (request.getResponseCode() / 100 != 2) {
            return "";
        }
        try (Scanner in = new Scanner(request.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** The activity's fragment of the type, or null. */
    public static <T extends Fragment> T findFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Forgets the singletons' instances, as a new process starts without them. */
    public static void newProcess(Class<?>... singletons) throws Exception {
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Takes the screens started here through pause, stop and destroy, as Android ends them. */
    public static void tearDown() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
    }
}
