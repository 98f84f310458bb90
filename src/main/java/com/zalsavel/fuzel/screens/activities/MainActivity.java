package com.zalsavel.fuzel.screens.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.localization.LanguageSettingsFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.fragments.HomeFragment;
import com.zalsavel.fuzel.screens.fragments.MainDrawerFragment;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import unnamed.AppPrefs;
import unnamed.DeepLinkRouter;
import unnamed.SupportMailer;
import unnamed.ToolRegistry;

/**
 * The launcher: the home screen (HomeFragment) under the toolbar, and the navigation drawer
 * (MainDrawerFragment) whose rows it carries out. Its callers say why they open it with the extra
 * "mode": 1 back from a challenge collage that was saved, 2 from a notification (its
 * "notification-action" is opened as a link), 3 to open the challenge "initial-challenge-id". The
 * deep link "home" brings the same extras as strings. It is an account screen that needs no sign-in,
 * so the account links its banners and notifications open (sign in, earn credits...) act here.
 */
public class MainActivity extends FZBaseAccountActivity implements MainDrawerFragment.MenuCallbacks {
    private static final String TAG = "MainActivity";

    static final int MODE_CHALLENGE_SAVED = 1;
    static final int MODE_NOTIFICATION = 2;
    static final int MODE_OPEN_CHALLENGE = 3;

    private static final String HOME_TAG = "HomeFragment";
    private static final String DRAWER_TAG = "MainDrawerFragment";
    private static final String LANGUAGE_TAG = "LanguageSettingsFragment";

    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    HomeFragment homeFragment;
    MainDrawerFragment drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        // The screen BaseNABActivity laid out becomes the content of a drawer layout.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        drawerLayout = new DrawerLayout(this);
        drawerLayout.addView(screen, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout drawer = new FrameLayout(this);
        drawer.setId(R.id.drawer_container);
        drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.main_drawer_width),
                ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
        setContentView(drawerLayout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            addFragment(homeFragment, HOME_TAG);
            drawerFragment = new MainDrawerFragment();
            manager.beginTransaction().add(R.id.drawer_container, drawerFragment, DRAWER_TAG).commit();
            // The home fragment is attached before a mode opens a challenge from it.
            manager.executePendingTransactions();
        } else {
            homeFragment = (HomeFragment) findFragmentByTag(HOME_TAG);
            drawerFragment = (MainDrawerFragment) findFragmentByTag(DRAWER_TAG);
        }
        drawerFragment.callbacks = this;

        // The Done action shows while the language list is up.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });

        // The tools come with the templates HomeFragment installs on the first run; on the
        // later starts they are loaded here.
        if (AppPrefs.isAssetUnpacked()) {
            ToolRegistry.getInstance().loadTools();
        }

        if (savedInstanceState == null) {
            // Junk collage folders and the folders queued for deletion go in the background
            FuzelBackgroundService.startFaceDetection();
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected boolean isToolbarVisible() {
        return true;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    /**
     * Carries out the caller's "mode". An int from the app's own callers, a string from the deep
     * link "home"; no mode or another one just shows home.
     */
    void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Object mode = extras.get("mode");
        int value = 0;
        if (mode instanceof Integer) {
            value = (Integer) mode;
        } else if (mode instanceof String) {
            try {
                value = Integer.parseInt((String) mode);
            } catch (NumberFormatException e) {
                Crashlytics.log(Log.WARN, TAG, "Unknown mode " + mode);
            }
        }
        drawerLayout.closeDrawers();
        switch (value) {
            case MODE_CHALLENGE_SAVED:
                // The collage went to the challenge; home shows the collages left.
                break;
            case MODE_NOTIFICATION:
                String action = extras.getString("notification-action");
                if (action != null) {
                    DeepLinkRouter.getInstance().open(this, action);
                }
                break;
            case MODE_OPEN_CHALLENGE:
                homeFragment.openChallenge(extras.getString("initial-challenge-id"));
                break;
        }
    }

    /* Drawer rows */

    @Override
    public void onAccountSelected() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, AccountManagerActivity.class));
    }

    @Override
    public void onLanguageSelected() {
        drawerLayout.closeDrawers();
        if (findFragmentByTag(LANGUAGE_TAG) == null) {
            addFragment(LanguageSettingsFragment.newInstance(), LANGUAGE_TAG, true);
        }
    }

    /**
     * The app's page in the Play Store app, else on the Play Store web site.
     */
    @Override
    public void onRateSelected() {
        drawerLayout.closeDrawers();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void onFeedbackSelected() {
        drawerLayout.closeDrawers();
        SupportMailer.sendSupportEmail(this);
    }

    @Override
    public void onAboutSelected() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, AboutUsActivity.class));
    }

    /* Language list: Done and Back apply the choice */

    private LanguageSettingsFragment getLanguageFragment() {
        Fragment fragment = findFragmentByTag(LANGUAGE_TAG);
        return fragment != null && fragment.isAdded() && !fragment.isRemoving()
                ? (LanguageSettingsFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getLanguageFragment() != null) {
            getMenuInflater().inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LanguageSettingsFragment languageFragment = getLanguageFragment();
        if (item.getItemId() == R.id.action_done && languageFragment != null) {
            languageFragment.onDoneClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
