package com.zalsavel.fuzel.app;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.store.data.PFAchievement;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.zalsavel.fuzel.store.data.PFHomeBanner;
import com.zalsavel.fuzel.store.data.PFNotification;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.zalsavel.fuzel.store.data.PFPromotion;

import unnamed.FilterHolder;
import unnamed.FilterProcessor;
import unnamed.AdConfig;
import unnamed.AnalyticsTracker;
import unnamed.AppEnvironment;
import unnamed.AppGlobals;
import unnamed.AppProvider;
import unnamed.AppPrefs;
import unnamed.AppBitmapPools;
import unnamed.Config;
import unnamed.GenericTask;
import unnamed.ImageCacheService;
import unnamed.KeyValueStore;
import unnamed.Migration;
import unnamed.MigrationManager;
import unnamed.MediaStorage;
import unnamed.PhotoManager;
import unnamed.ServerAppConfig;
import unnamed.SessionConfig;
import unnamed.TwitterShare;

/**
 * The application (the manifest's application class). It starts the services the screens rely
 * on: the local database, the Parse backend with Facebook and Twitter sign-in, the cache and
 * config statics, pending upgrade migrations and the remote app and ad configs.
 */
public class App extends BaseNABApp implements AppProvider {
    private static final String TAG = "App";

    private static AnalyticsTracker tracker;

    public static App getInstance() {
        return (App) BaseNABApp.getInstance();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static synchronized AnalyticsTracker getTracker() {
        if (tracker == null) {
            tracker = new AnalyticsTracker();
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Tasks deliver their results through a handler on this (main) thread
        GenericTask.prepareHandler();
        // Process-wide statics the caches, renderers and the camera read
        AppGlobals.appContext = this;
        AppGlobals.mediaStore = new MediaStorage();
        SessionConfig.appContext = this;
        AppEnvironment.init(this, ImageCacheService.getInstance(), PhotoManager.getInstance());
        AppGlobals.imageSource = ImageCacheService.getInstance();
        AppGlobals.resourceLoader = AppBitmapPools.getInstance();
        // The filter the photo loaders apply to a photo's edit state (BitmapUtils.applyTransformation)
        FilterHolder.filter = FilterProcessor.getInstance();
        Config.loadResources(this);

        ActiveAndroid.initialize(this);

        initParse();
        FacebookSdk.sdkInitialize(this);
        ParseFacebookUtils.initialize(this);
        ParseTwitterUtils.initialize(TwitterShare.getConsumerKey(), TwitterShare.getConsumerSecret());

        runMigrations();

        // The endpoint it stores is used from the next start on
        new ServerAppConfig.SyncAppConfigTask(ServerAppConfig.getInstance()).executeCompat();
        // fetchAdConfig fills the instance, so it is created first
        AdConfig.getInstance();
        AdConfig.fetchAdConfig();
    }

    /**
     * The server is the one ServerAppConfig last stored, else the one the app ships with. The
     * application id and client key come from string resources.
     */
    private void initParse() {
        ParseObject.registerSubclass(PFPackage.class);
        ParseObject.registerSubclass(PFCollage.class);
        ParseObject.registerSubclass(PFHomeBanner.class);
        ParseObject.registerSubclass(PFNotification.class);
        ParseObject.registerSubclass(PFPromotion.class);
        ParseObject.registerSubclass(PFAchievement.class);

        String server = KeyValueStore.getString("parse-server-endpoint", getString(R.string.parse_server_endpoint));
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(server)
                .enableLocalDataStore()
                .build());
        // Registers this device for the pushes PushReceiver handles
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    /**
     * After an upgrade, runs the migrations between the stored and the installed version code on
     * a worker thread, then stores the installed one.
     */
    private void runMigrations() {
        final MigrationManager migrationManager = MigrationManager.getInstance(this);
        if (!migrationManager.needsMigration()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Migration migration : migrationManager.getPendingMigrations()) {
                    Crashlytics.log(Log.INFO, TAG, "Migrating: " + migration.getDescription());
                    migration.migrate();
                }
                AppPrefs.setVersionCode(migrationManager.versionCode);
            }
        }, "PostInstallationWorker").start();
    }
}
