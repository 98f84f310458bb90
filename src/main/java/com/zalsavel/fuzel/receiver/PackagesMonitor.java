/*
 * Hands each received broadcast, retargeted to the nested IntentService, to a background worker.
 * The worker adds one to an integer in the default shared preferences on every broadcast, so the
 * stored value grows by one per handled intent.
 */
package com.zalsavel.fuzel.receiver;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PackagesMonitor extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reusing the incoming intent keeps its action and data, which onHandleIntent reads.
        intent.setClass(context, AsyncService.class);
        context.startService(intent);
    }

    public static class AsyncService extends IntentService {

        public AsyncService() {
            super("FuzelPackagesMonitorAsync");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key reads as 1, so the first handled broadcast stores 2.
            int key = prefs.getInt("packages-version", 1);
            prefs.edit().putInt("packages-version", key + 1).apply();

            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
        }
    }
}
