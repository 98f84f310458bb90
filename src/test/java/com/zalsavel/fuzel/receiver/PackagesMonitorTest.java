package com.zalsavel.fuzel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J28: the system's package broadcasts go to the manifest's PackagesMonitor, which hands them to
 * its service; each one bumps "packages-version".
 */
@RunWith(RobolectricTestRunner.class)
public class PackagesMonitorTest {

    @Test
    public void eachPackageBroadcastBumpsThePackagesVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED}) {
            // Delivered as the system does: to the receiver the manifest names for it
            Intent broadcast = new Intent(action, Uri.parse("package:com.example.other"));
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
            assertEquals(action, 1, receivers.size());
            BroadcastReceiver receiver = (BroadcastReceiver)
                    Class.forName(receivers.get(0).activityInfo.name).newInstance();
            receiver.onReceive(app, broadcast);

            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(action + " starts the monitor's service", started);
            assertEquals(PackagesMonitor.AsyncService.class.getName(), started.getComponent().getClassName());
            assertEquals("com.example.other", started.getData().getSchemeSpecificPart());
            Robolectric.buildService(PackagesMonitor.AsyncService.class, started).create().get()
                    .onHandleIntent(started);
        }
        // An unset version counts as 1, and each broadcast adds one.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("packages-version", 0));
    }
}
