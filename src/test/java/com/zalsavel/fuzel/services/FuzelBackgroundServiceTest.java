/*
 * Two checks of FuzelBackgroundService. The first makes three folders in the collages directory,
 * gives only one of them a fuzel.json and starts MainActivity. It takes the service intent
 * MainActivity started, checks its DETECT_FACES task type and runs it through a built service.
 * Once the service stops itself, the folders without fuzel.json must be gone and the other kept.
 * The second test reaches the private handler by reflection and blocks it with a latch. It then
 * queues a META_POPULATE request and a CANCEL_META_POPULATE request and expects no META_POPULATE
 * message left.
 */
package com.zalsavel.fuzel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.screens.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.CacheDirectories;

/** J27: the start's cleanup task clears the collage folders left without a collage. */
@RunWith(RobolectricTestRunner.class)
public class FuzelBackgroundServiceTest {

    @Test
    public void launchCleansUpJunkCollageFoldersAndKeepsSavedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File collages = new File(CacheDirectories.getInstance().getCollagesDir(app, null));
        File junk = new File(collages, "left-behind");
        File challenge = new File(collages, "challenge_abc");
        File saved = new File(collages, "kept");
        for (File dir : new File[]{junk, challenge, saved}) {
            // mkdirs returns true only for new folders, so leftovers from an earlier run fail
            // here.
            assertTrue(dir.mkdirs());
        }
        // The fuzel.json marks this folder as a saved collage that the cleanup must keep.
        assertTrue(new File(saved, "fuzel.json").createNewFile());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the first service start MainActivity queued; the test expects it to be this
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FuzelBackgroundService.class.getName(), started.getComponent().getClassName());
        // The default -1 makes a missing task type fail the comparison.
        assertEquals(FuzelBackgroundService.TaskType.DETECT_FACES, started.getIntExtra("task-type", -1));

        ServiceController<FuzelBackgroundService> service =
                Robolectric.buildService(FuzelBackgroundService.class, started).create().startCommand(0, 1);
        // The cleanup stops the service when it is done
        AppTests.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // The challenge_ folder is removed just like the junk one, since neither holds a
        // fuzel.json.
        assertTrue(!junk.exists() && !challenge.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void aCancelledPhotoLeavesTheQueueUnread() throws Exception {
        FuzelBackgroundService service = Robolectric.buildService(FuzelBackgroundService.class).create().get();
        // Reflection because the field is private.
        Field field = FuzelBackgroundService.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(service);
        // Keeps the handler busy, so the photo waits in the queue
        CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks on the latch, so requests sent after it stay queued behind it.
        handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Each request carries its own copy of the photo, as intents do
        for (int type : new int[]{FuzelBackgroundService.TaskType.META_POPULATE,
                FuzelBackgroundService.TaskType.CANCEL_META_POPULATE}) {
            // A separate LocalPhoto for each request, so the cancel has to match an equal photo,
            // not the same object.
            Intent intent = new Intent().putExtra("task-type", type)
                    .putExtra("local-image", (Parcelable) new LocalPhoto("/sdcard/DCIM/beach.jpg", 1));
            // The task type is also passed as the start id.
            service.onStartCommand(intent, 0, type);
        }
        // hasMessages looks up queued messages by their what code; it is false only if the cancel
        // removed the pending request.
        assertFalse(handler.hasMessages(FuzelBackgroundService.TaskType.META_POPULATE));
        // Releases the blocked task so the handler is free again after the test.
        busy.countDown();
    }
}
