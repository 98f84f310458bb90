/*
 * Starts MainActivity under Robolectric the way Android and its callers do, then checks what it
 * shows and what it starts. The checks cover home's banners, challenge slides and saved collages,
 * each drawer row, the language list, and the "mode" extras sent by other screens, a push
 * notification and a deep link. Most tests build the activity through startMain and read the
 * activities it asked for from the shadow's queue through next, which fails on an empty queue.
 * forgetLoadedData clears two singletons before each test and keepEnglish resets the language
 * after it, because static state outlives a single test in the same process.
 */
package com.zalsavel.fuzel.screens.activities;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.common.localization.LanguageSettingsFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.receiver.PushReceiver;
import com.zalsavel.fuzel.screens.account.credit_purchase.CreditPurchaseActivity;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.components.SlideShowView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPrefs;
import unnamed.CollageTemplate;
import unnamed.DeepLinkRouter;
import unnamed.FuzelManager;
import unnamed.LanguageUtils;
import unnamed.ProjectStorage;
import unnamed.StoreManager;

/**
 * The start, home and the drawer (J1, J2, J24, J25): the launcher as Android starts it, against
 * the local backend, and MainActivity's callers with their "mode".
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A new process: no collages and no store data loaded yet. */
    @Before
    public void forgetLoadedData() {
        // Nulling the cached collages and banners makes MainActivity load them again, so data left
        // by one test cannot satisfy another test's waits.
        FuzelManager.getInstance().fuzels = null;
        StoreManager.getInstance().homeBanners = null;
    }

    @After
    public void keepEnglish() {
        // The language test switches to "it" and "de", and resetting here keeps later tests
        // reading English strings such as "Version 1.0".
        LanguageUtils.setLanguage("en");
    }

    @Test
    public void launcherStartsAppThenHomeWithBannersChallengesAndTheNewCollageButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent launch = AppTests.launcher();
        // The launcher intent must name MainActivity itself, so the activity built from it below
        // is the one Android would start.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // First run: the bundled templates are installed
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppPrefs.isAssetUnpacked();
            }
        });
        // Banners and the challenge slides come from the backend
        final RecyclerView mainBanners = (RecyclerView) main.findViewById(R.id.main_banner_listview);
        final SlideShowView slides = (SlideShowView) main.findViewById(R.id.slide_show);
        // The banner adapter and the slide items both start out null. The wait ends only when both
        // exist, and the asserts that follow then require both to be non-empty.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mainBanners.getAdapter() != null && slides.getItems() != null;
            }
        });
        assertTrue(mainBanners.getAdapter().getItemCount() > 0);
        assertFalse(slides.getItems().isEmpty());
        // The store's geo lookup reached the service
        assertEquals("US", AppPrefs.getUserCountry());
        // No saved collage yet: the list stays hidden
        assertEquals(View.GONE, main.findViewById(R.id.collage_list_view).getVisibility());

        // A sub banner opens its link with the banner's name added
        RecyclerView subBanners = (RecyclerView) main.findViewById(R.id.sub_banner_listview);
        // findViewHolderForAdapterPosition returns only bound rows, so positions 0 and 1 need the
        // sub banner list to have been laid out during setup and idling.
        subBanners.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent promotion = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectionBrowserActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals("1", promotion.getStringExtra("promotionID"));
        assertEquals("Gold frames on sale", promotion.getStringExtra("modifiedName"));
        // The Sign in banner, home being an account screen, shows a guest the sign-in dialog
        subBanners.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The Sign in banner starts no activity, so the check is that the latest dialog is
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.fab_new_collage).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(FuzelPhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Both extras default to 0 here, so an intent that omits them fails instead of passing.
        assertEquals(1, picker.getIntExtra("pick-mode", 0));
        assertEquals(1, picker.getIntExtra("open-mode", 0));
    }

    @Test
    public void savedCollagesShowOnHomeAndOpenInMyCollages() throws Exception {
        // The template JSON is read from the source tree by a path relative to the working
        // directory, so the test has to run from the module directory.
        String layout = new String(Files.readAllBytes(
                new File("src/main/templates/styles/1/templates/3/layoutFuzels/layoutFuzel.json").toPath()), "UTF-8");
        CollageTemplate collage = new CollageTemplate().readJson(new JSONObject(layout));
        collage.fuzelId = "saved-collage";
        // saveProject's boolean result is asserted so that a failed save shows up here, not later
        // as a list that stays hidden.
        assertTrue(ProjectStorage.saveProject(collage));

        MainActivity main = startMain(new Intent());
        final View list = main.findViewById(R.id.collage_list_view);
        // The list starts GONE and must become visible once the saved project is loaded, and the
        // divider above it must be visible too.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.divider1).getVisibility());
        RecyclerView items = (RecyclerView) list.findViewById(R.id.list);
        assertEquals(1, items.getAdapter().getItemCount());

        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        Intent open = next(main);
        assertEquals(MyCollageActivity.class.getName(), open.getComponent().getClassName());
        // The defaults of -1 and true make missing extras fail: the first card must ask for
        // position 0 and say the collage was not just created.
        assertEquals(0, open.getIntExtra("initial-pos", -1));
        assertFalse(open.getBooleanExtra("after-fuzel-created", true));
    }

    @Test
    public void eachDrawerRowOpensWhatItNames() throws Exception {
        MainActivity main = startMain(new Intent());
        Application app = RuntimeEnvironment.getApplication();

        // Rows are clicked by adapter position: 0 is account, 2 rate, 3 mail and 4 about. Row 1,
        // the language list, comes last, and its fragment is then looked up by tag.
        clickRow(main, 0);
        assertEquals(AccountManagerActivity.class.getName(), next(main).getComponent().getClassName());

        clickRow(main, 2);
        Intent rate = next(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row's URI is built from the app's own package name, so the check holds for any
        // application id.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        clickRow(main, 3);
        Intent chooser = next(main);
        // Row 3 starts a chooser, and the mail intent itself is the chooser's EXTRA_INTENT,
        // checked for SENDTO with a mailto URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        clickRow(main, 4);
        Intent about = next(main);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutUs.findViewById(R.id.text)).getText().toString());

        clickRow(main, 1);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("LanguageSettingsFragment")
                instanceof LanguageSettingsFragment);

        // Signed out, the header signs in on the account screen
        View header = main.drawerFragment.getView().findViewById(R.id.header_frame);
        // While signed out, a tap on the drawer header must lead to the account screen, just as
        // row 0 does.
        header.performClick();
        assertEquals(AccountManagerActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void languageListAppliesAnotherLanguageAndClosesOnTheSameOne() throws Exception {
        MainActivity main = startMain(new Intent());
        Application app = RuntimeEnvironment.getApplication();

        // A device language that the list doesn't offer, then Done: it stays, the list closes
        LanguageUtils.setLanguage("it");
        // "it" is set before the list opens, so Done with nothing picked must remove the fragment,
        // keep "it" and start nothing.
        clickRow(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_done);
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LanguageSettingsFragment"));
        assertEquals("it", LanguageUtils.getLanguage());
        assertNull(shadowOf(main).getNextStartedActivity());
        LanguageUtils.setLanguage("en");

        // The current language, then Done: the list closes, nothing restarts
        clickRow(main, 1);
        // Picking the language already in use counts as no change, so Done closes the list without
        // a restart.
        pickLanguage(main, "en");
        shadowOf(main).clickMenuItem(R.id.action_done);
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LanguageSettingsFragment"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Another one, then Back: stored, applied, and the app starts again at the launcher
        clickRow(main, 1);
        pickLanguage(main, "de");
        // After a different language is picked, Back stores it and applies it to the application's
        // configuration. The restart is read from the application's shadow, not the activity's,
        // and must carry FLAG_ACTIVITY_CLEAR_TASK.
        main.onBackPressed();
        assertEquals("de", LanguageUtils.getLanguage());
        assertEquals(Locale.GERMAN.getLanguage(), app.getResources().getConfiguration().locale.getLanguage());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void modesFromTheCallersOpenWhatTheyAskFor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // Mode 1, after a challenge collage was saved (TemplateSharingFragment): home only
        Intent saved = new Intent(app, MainActivity.class).putExtra("mode", 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Mode 1 with these flags only shows home, so the start queue must stay empty.
        MainActivity main = startMain(saved);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Mode 2: a push's notification tapped while home is up opens its link
        new PushReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                "{\"alert\":\"Gold frames\",\"data\":{\"type\":\"PROMO\",\"extra\":{\"pid\":\"7\"}}}"));
        // The receiver posts a notification, and the saved intent of its content PendingIntent is
        // what a tap would deliver.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification pushed = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(pushed.contentIntent).getSavedIntent();
        // newIntent hands the tap to an already set-up MainActivity, as when home is in front,
        // instead of building a new activity from it.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup()
                .newIntent(tap).get();
        Intent promotion = next(main);
        assertEquals(CollectionBrowserActivity.class.getName(), promotion.getComponent().getClassName());
        // The pid "7" inside the push payload's extra object arrives as the promotionID extra.
        assertEquals("7", promotion.getStringExtra("promotionID"));
        // and one whose link is an account action acts on home
        main = startMain(new Intent().putExtra("mode", 2).putExtra("notification-action", "mhtcl://earnCredits"));
        assertEquals(CreditPurchaseActivity.class.getName(), next(main).getComponent().getClassName());

        // Mode 3 by the deep link "home", whose query gives the extras as strings
        DeepLinkRouter.getInstance().open(main, "mhtcl://home?mode=3&initial-challenge-id=ch42");
        // The router starts MainActivity with mode and initial-challenge-id from the query as
        // string extras. startMain rebuilds home from that very intent, and home must then open
        // the challenge browser with challengeID "ch42".
        Intent home = next(main);
        MainActivity reopened = startMain(home);
        Intent challenge = next(reopened);
        assertEquals(ChallengeBrowserActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals("ch42", challenge.getStringExtra("challengeID"));
    }

    private static MainActivity startMain(Intent intent) {
        // setClass overwrites any component, so a plain new Intent() and a captured intent alike
        // target MainActivity. The caller's intent object is changed in place.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity main = controller.setup().get();
        // Lets work posted during setup run before the caller inspects views or the start queue.
        idle();
        return main;
    }

    private static void clickRow(MainActivity main, int row) {
        RecyclerView menu = (RecyclerView) main.drawerFragment.getView().findViewById(R.id.recycler_view);
        // The drawer list is measured at exactly 600 px wide and at most 2000 px tall, then laid
        // out, so its rows get bound view holders. Without layout,
        // findViewHolderForAdapterPosition could return null and the click would throw.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 600, 2000);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private static void pickLanguage(MainActivity main, String language) {
        ListView list = (ListView) main.findViewById(R.id.list_view);
        String[] languages = main.getResources().getStringArray(R.array.available_languages);
        // Each entry of available_languages equal to the code is clicked at its index, so a code
        // that is absent from the array clicks nothing.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(language)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private static Intent next(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next start. Null means nothing was started and fails the assert.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
