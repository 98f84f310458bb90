package com.zalsavel.fuzel.app;

import android.app.ActivityManager;
import android.graphics.Bitmap;

import bolts.Task;

import com.parse.ParseTestReset;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

/**
 * The application Robolectric starts in tests (it picks "Test" + the manifest's class): the real
 * App, with Parse's process-wide state reset after each test, as a new process would have it. The
 * host has no Google Play services, so the Facebook SDK's advertising-id service can't be bound.
 * The device is a phone with 2 GB: Robolectric reports no memory, which the app takes for a
 * low-memory device, with bitmap pools too small to show a screenful of thumbnails.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // Robolectric's native graphics look up the NIO buffer classes at their first use of a
        // buffer, from whichever thread: from the app's background threads that lookup has now
        // and then failed and aborted the test JVM. The first use is made here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L << 20;
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Parse work a test left running ends first: once Parse is reset, the callbacks it posts
        // would land in the next test's start. What it posts before is dropped with the test.
        ThreadPoolExecutor background = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 100; i++) {
            quiet = background.getActiveCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        ParseTestReset.reset();
    }
}
