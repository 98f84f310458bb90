package com.zalsavel.common.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Locale;

import unnamed.LanguageUtils;
import unnamed.UrlResolver;
import unnamed.VersionInfo;

/**
 * Base of the application class. It holds what the whole process shares: the application
 * context, the one event bus, the Facebook callback manager and the client that builds the
 * ping URLs. It also applies the language chosen in the app over the system one.
 */
public abstract class BaseNABApp extends Application {
    private static final String TAG = "BaseNABApp";

    /**
     * Set in attachBaseContext, before any ContentProvider or static block can ask for it.
     */
    private static BaseNABApp instance;

    /**
     * The process-wide bus. Subscribers run on the main thread: a post from another thread is
     * handed on to the main looper.
     */
    private static final Bus eventBus = new MainThreadBus();

    private static CallbackManager callbackManager;

    private UrlResolver apiClient;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applyLanguage(getResources());
    }

    /**
     * A system configuration change brings the system locale back, so the app's language is
     * applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLanguage(getResources());
    }

    public static BaseNABApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    /**
     * The one callback manager shared by the Facebook login and share dialogs. An activity hands
     * its results to it (BaseFacebookActivity).
     */
    public static synchronized CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /**
     * Builds the ping URLs of the app's service, such as the "user last updated" date of a user.
     */
    public final synchronized UrlResolver getApiClient() {
        if (apiClient == null) {
            apiClient = new VersionInfo();
        }
        return apiClient;
    }

    public final void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public final void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    /**
     * Called after LanguageUtils stored a new language: the resources take it at once and the UI
     * is started again from the launcher, so that every screen shows the new language.
     */
    public void onLanguageChanged() {
        applyLanguage(getResources());
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            Crashlytics.log(Log.WARN, TAG, "No launcher activity to restart");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Puts the stored language ("en", or with a region as "pt-rBR", "pt-BR" or "zh_TW") into the
     * default locale and into the given resources.
     */
    public static void applyLanguage(Resources resources) {
        String language = LanguageUtils.getLanguage();
        String[] parts = language.split("-r|[-_]", 2);
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Otto bus that delivers on the main thread. Registration may happen on any thread.
     */
    static final class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
