/*
 * Keeps one lazily created ServerAppConfig and a background task that syncs app settings from a
 * JSON endpoint into KeyValueStore. When a response arrives, the task stores the parse server
 * endpoint if present and stamps the sync time. A null response is only logged and leaves the
 * store untouched.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

import org.json.JSONObject;

public final class ServerAppConfig {
    private static ServerAppConfig sharedInstance;

    public static synchronized ServerAppConfig getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ServerAppConfig();
        }
        return sharedInstance;
    }

    public static final class SyncAppConfigTask extends ContextAsyncTask {
        ServerAppConfig config;

        public SyncAppConfigTask(ServerAppConfig config) {
            super(null);
            this.config = config;
        }

        @Override
        public final Object runInBackground(Object[] objects) throws Exception {
            JSONObject resJson = HttpUtils.fetchJson(App.getAppContext().getString(R.string.app_config_endpoint));
            if (resJson == null) {
                Crashlytics.log(Log.WARN, "ServerAppConfig", "Could not sync app config");
            } else {
                // The key is optional; without it the stored endpoint keeps its earlier value.
                if (resJson.has("parseServerEndpoint")) {
                    KeyValueStore.setString("parse-server-endpoint", resJson.getString("parseServerEndpoint"));
                }
                Crashlytics.log(Log.INFO, "ServerAppConfig", "Synced app config");
                // Written for any non-null response, in milliseconds since the epoch.
                KeyValueStore.setLong("app-config-last-sync", System.currentTimeMillis());
            }
            // The config given at construction is returned whether or not the sync succeeded.
            return config;
        }
    }
}
