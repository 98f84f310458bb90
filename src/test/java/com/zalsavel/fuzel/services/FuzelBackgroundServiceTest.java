package com.zalsavel.fuzel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.screens.activities.MainActivity;

import java.io.File;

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
            assertTrue(dir.mkdirs());
        }
        assertTrue(new File(saved, "fuzel.json").createNewFile());

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FuzelBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(FuzelBackgroundService.TaskType.DETECT_FACES, started.getIntExtra("task-type", -1));

        ServiceController<FuzelBackgroundService> service =
                Robolectric.buildService(FuzelBackgroundService.class, started).create().startCommand(0, 1);
        // The cleanup stops the service when it is done
        AppTests.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(!junk.exists() && !challenge.exists());
        assertTrue(saved.exists());
    }
}
