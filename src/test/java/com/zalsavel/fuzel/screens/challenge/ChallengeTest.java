/*
 * Plays challenges end to end against the local backend by driving real screens. openFromHome
 * reaches the challenge browser, and play or openTemplate opens a canvas. tryPack downloads the
 * challenge pack through the background service, placeStickers copies the original's stickers onto
 * the canvas, and complete, dialog and press work the progress pie's dialogs. Screens are chained
 * with follow, which waits for the intent an activity started and starts the next activity from
 * it, so each step must run after the one that launched it. StoreManager and ChallengeManager
 * state carries across steps, and tearDown clears it as a new process would.
 */
package com.zalsavel.fuzel.screens.challenge;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.signUp;
import static com.zalsavel.fuzel.app.AppTests.start;
import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.screens.canvas.MakingCollageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.widget.AppInviteDialog;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.screens.activities.ChallengeCanvasActivity;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.TemplateSharingActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_tips.ChallengeHowToWinFragment;
import com.zalsavel.fuzel.screens.challenge.dialogs.RequiredItemView;
import com.zalsavel.fuzel.screens.challenge.challenge_tips.ChallengeLayerTipsFragment;
import com.zalsavel.fuzel.screens.challenge.challenge_tips.ChallengeTipsActivity;
import com.zalsavel.fuzel.screens.challenge.past_challenge_browser.PastChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.challenge.past_challenge_browser.PastChallengeDetailActivity;
import com.zalsavel.fuzel.screens.challenge_template.purchase_packs.PurchasePacksActivity;
import com.zalsavel.fuzel.screens.components.CirclePageIndicator;
import com.zalsavel.fuzel.screens.fragments.maincanvas.ChallengeCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.TemplateCanvasFragment;
import com.zalsavel.fuzel.services.FuzelBackgroundService;
import com.zalsavel.fuzel.store.data.PFCollage;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPrefs;
import unnamed.AssetRepository;
import unnamed.ChallengeManager;
import unnamed.CollageTemplate;
import unnamed.StoreManager;

/**
 * Challenges (J17-J19) from home's "check out challenge": play one on a trial pack and claim its
 * reward once, past challenges and tips, and a challenge template edited up to its sharing screen.
 * The local backend holds the current challenge "Party Collage" (pack 102, two stickers, 50
 * credits) and the past one "Shapes Collage".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChallengeTest {

    /**
     * idle runs first so posted re-enablings finish before AppTests.tearDown resets the app.
     * newProcess then drops the loaded store and challenges, so the next test loads them afresh.
     */
    @After
    public void tearDown() throws Exception {
        // Clicks posted their re-enabling (ButterKnife's click debounce is process-wide)
        idle();
        AppTests.tearDown();
        // A new process starts without the store and challenges this one loaded
        AppTests.newProcess(StoreManager.class, ChallengeManager.class);
    }

    @Test
    public void playsTheChallengeOnATrialPackAndIsRewardedOnce() throws Exception {
        // Credits are read before playing, so the reward is checked as a difference from this
        // value.
        ParseUser user = signUp();
        int credits = user.getInt("credit");
        ChallengeBrowserActivity browser = openFromHome();
        String challengeId = browser.getIntent().getStringExtra("challengeID");
        ChallengeCanvasFragment canvas = play(browser);

        // The challenge's pack is offered to try in the sticker tool, and downloads as a trial
        tryPack(canvas.getActivity(), 102);
        assertTrue(AssetRepository.findPackage(102).isTrial());

        // The user places the original's stickers as it has them; the pie reaches complete
        placeStickers(canvas, 0, 1);
        complete(canvas);
        press(dialog(canvas, "ChallengeCompleteDialog"), R.id.btn_claim_reward);
        // The invite dialog appearing marks the claim as handled; only then is the user refetched
        // from the backend and 50 extra credits expected.
        waitFor(dialogShown(canvas, "ChallengeInviteDialog"));
        assertEquals(credits + 50, user.fetch().getInt("credit"));

        // The invite goes to Facebook's app invite, which has neither its app nor its web dialog
        // here: the error is shown, and its OK goes back to the challenge
        press(dialog(canvas, "ChallengeInviteDialog"), R.id.btn_invite_friends);
        assertFalse(AppInviteDialog.canShow());
        AlertDialog error = (AlertDialog) dialog(canvas, "error-dialog").getDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // follow takes the browser intent that the error's OK started; the challenge id in it must
        // match the one first played.
        browser = follow(canvas.getActivity(), ChallengeBrowserActivity.class);
        assertEquals(challengeId, browser.getIntent().getStringExtra("challengeID"));

        // Played and completed again: refused, no credits
        canvas = play(browser);
        placeStickers(canvas, 0, 1);
        complete(canvas);
        press(dialog(canvas, "ChallengeCompleteDialog"), R.id.btn_claim_reward);
        // The refusal shows as the error dialog, and the credit total stays at the first reward.
        waitFor(dialogShown(canvas, "error-dialog"));
        assertEquals(credits + 50, user.fetch().getInt("credit"));

        // Claiming later marks the challenge done and goes back to it
        complete(canvas);
        press(dialog(canvas, "ChallengeCompleteDialog"), R.id.txt_do_it_later);
        assertTrue(ChallengeManager.isChallengeDone(challengeId));
        follow(canvas.getActivity(), ChallengeBrowserActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressShowsTheTipsAndAWrongLayerOrderIsNotComplete() throws Exception {
        ChallengeCanvasFragment canvas = play(openFromHome());
        tryPack(canvas.getActivity(), 102);

        // "How to win" lies whole inside the dialog's window, where a finger's tap opens its page
        complete(canvas);
        // Positions are measured in the dialog window's decor view, which gives the same
        // coordinates that tap uses below.
        View window = dialog(canvas, "ChallengeProgressDialog").getDialog().getWindow().getDecorView();
        Button howTo = (Button) window.findViewById(R.id.btn_how_to);
        int[] at = new int[2];
        howTo.getLocationInWindow(at);
        assertTrue(howTo.getHeight() >= howTo.getMinHeight());
        // at[1] is the button's top in the window; its bottom edge must not lie below the window's
        // height.
        assertTrue(at[1] + howTo.getHeight() <= window.getHeight());
        // Taps the button's centre through the window, as a finger would, rather than calling
        // performClick.
        tap(window, at[0] + howTo.getWidth() / 2f, at[1] + howTo.getHeight() / 2f);
        idle();
        assertTrue(follow(canvas.getActivity(), ChallengeTipsActivity.class)
                .getSupportFragmentManager().findFragmentByTag("TipsContentFragment") instanceof ChallengeHowToWinFragment);

        // The second sticker only: the dialog lists both required stickers, that one ticked
        placeStickers(canvas, 1);
        // With only position 1 placed, the pie opens the progress dialog rather than the complete
        // dialog.
        complete(canvas);
        DialogFragment progress = dialog(canvas, "ChallengeProgressDialog");
        List<View> shown = new ArrayList<>();
        // The whole dialog tree is flattened, so RequiredItemView rows are found wherever the
        // layout nests them.
        collect(progress.getDialog().getWindow().getDecorView(), shown);
        int listed = 0;
        int ticked = 0;
        for (View v : shown) {
            if (v instanceof RequiredItemView) {
                listed++;
                ImageView status = (ImageView) v.findViewById(R.id.status_image);
                // A row counts as ticked only if its status view is visible and its image was
                // created from ic_correct.
                if (v.findViewById(R.id.status).getVisibility() == View.VISIBLE
                        && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_correct) {
                    ticked++;
                }
            }
        }
        assertEquals(2, listed);
        assertEquals(1, ticked);
        // The pie at the score: its filled half stands apart from the rest of the disc and the dialog
        View pie = progress.getView().findViewById(R.id.progressPie);
        Bitmap drawn = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(drawn));
        // Pixels at three quarters and at one quarter of the width, on the middle row, fall on
        // opposite halves of the disc. With half the pie filled, one lies in the slice and the
        // other does not, and the slice colour must also differ from the dialog's background.
        int slice = drawn.getPixel(pie.getWidth() * 3 / 4, pie.getHeight() / 2);
        assertNotEquals(drawn.getPixel(pie.getWidth() / 4, pie.getHeight() / 2), slice);
        assertNotEquals(((ColorDrawable) progress.getView().getBackground()).getColor(), slice);

        // Then the first: every sticker right but in the other order, the progress dialog with the layer tip
        placeStickers(canvas, 0);
        complete(canvas);
        press(dialog(canvas, "ChallengeProgressDialog"), R.id.txt_link_layer_tips);
        assertTrue(follow(canvas.getActivity(), ChallengeTipsActivity.class)
                .getSupportFragmentManager().findFragmentByTag("TipsContentFragment") instanceof ChallengeLayerTipsFragment);
    }

    @Test
    public void opensAPastChallengeFromTheLastPage() throws Exception {
        ChallengeBrowserActivity browser = openFromHome();
        final android.support.v4.view.ViewPager pager =
                (android.support.v4.view.ViewPager) browser.findViewById(R.id.view_pager);
        // Waits until the pager has its adapter with both pages before reading the indicator or
        // moving to the last page.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
            }
        });
        // The current page's dot is filled in a colour that shows on the light screen
        assertNotEquals(Color.WHITE, ((CirclePageIndicator) browser.findViewById(R.id.vp_indicator)).getFillColor());
        pager.setCurrentItem(1);
        // idle lets the pager settle on page 1 before its child views are read.
        idle();
        // The pager's second child is taken as page 1's view; the first preview in its container
        // opens the detail screen.
        ViewGroup previews = (ViewGroup) pager.getChildAt(1).findViewById(R.id.container);
        previews.getChildAt(0).performClick();
        final PastChallengeDetailActivity detail = follow(browser, PastChallengeDetailActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Shapes Collage".equals(((TextView) detail.findViewById(R.id.title)).getText().toString());
            }
        });

        // Back on the browser's page, its see-all button opens the full past-challenge list, which
        // is expected to hold one item.
        pager.getChildAt(1).findViewById(R.id.btn_see_all).performClick();
        final PastChallengeBrowserActivity all = follow(browser, PastChallengeBrowserActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) all.findViewById(R.id.recycler_view);
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1;
            }
        });
    }

    @Test
    public void playAskedBeforeTheChallengesAreLoadedAnswersThoughACollectionRunsMeanwhile() throws Exception {
        // Looks up the current challenge's id straight from the backend by name, without any
        // screen having loaded challenges first.
        String challengeId = ParseQuery.getQuery(PFCollage.class).whereEqualTo("collageName", "Party Collage")
                .getFirst().getObjectId();
        final CollageTemplate[] played = new CollageTemplate[1];
        ChallengeManager.ChallengeCallback callback = new ChallengeManager.ChallengeCallback() {
            @Override
            public void onDownloaded(CollageTemplate challenge, CollageTemplate project) {
                played[0] = project;
            }

            @Override
            public void onError(Throwable t) {
                // An error answer fails the test with an AssertionError.
                throw new AssertionError(t);
            }
        };
        // As the challenge page's play button asks, with only the page holding its callback
        ChallengeManager.getInstance().loadChallenge(challengeId, callback);
        // A garbage collection is forced while the load is pending; the wait below passes only if
        // the callback is still called afterwards.
        System.gc();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played[0] != null;
            }
        });
        // The project handed back must have grid cells to play on.
        assertFalse(played[0].grid.cells.isEmpty());
    }

    @Test
    public void editsTheTemplateAndSharesItWatermarkedWhileItsPackIsNotOwned() throws Exception {
        signUp();
        EditCanvasActivity editor = openTemplate(openFromHome());
        // The template came with its pack, downloaded as a trial
        assertTrue(AssetRepository.findPackage(102).isTrial());

        // performIdentifierAction runs the done item as a menu tap would, which leads to the
        // sharing screen.
        toolbar(editor).getMenu().performIdentifierAction(R.id.action_edit_done, 0);
        final TemplateSharingActivity sharing = follow(editor, TemplateSharingActivity.class);
        final View watermark = sharing.findViewById(R.id.txt_remove_wm);
        // Sharing is ready once the watermark offer is visible, saving is enabled and the preview
        // image has its entry.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watermark.getVisibility() == View.VISIBLE && sharing.findViewById(R.id.btn_save_collage).isEnabled()
                        && ((NABImageView) sharing.findViewById(R.id.image)).getEntry() != null;
            }
        });

        // Removing the watermark offers the collage's packs to buy
        watermark.performClick();
        Intent buy = shadowOf(sharing).getNextStartedActivity();
        assertEquals(PurchasePacksActivity.class.getName(), buy.getComponent().getClassName());
        // packs is read as a serializable ArrayList; contains(102) boxes the id, so it matches an
        // Integer element.
        assertTrue(((ArrayList<?>) buy.getSerializableExtra("packs")).contains(102));

        // Leaving without saving submits the collage to the challenge and reopens it from home
        final String submitted = "where=" + URLEncoder.encode("{\"collageID\":\"" + sharing.challengeId
                + "\",\"createdAt\":{\"$gt\":{\"__type\":\"Date\",\"iso\":\"" + Instant.ofEpochMilli(System.currentTimeMillis()) + "\"}}}", "UTF-8");
        toolbar(sharing).getMenu().performIdentifierAction(R.id.action_apply, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent home = shadowOf(sharing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(3, home.getIntExtra("mode", 0));
        assertEquals(sharing.challengeId, home.getStringExtra("initial-challenge-id"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // count=1&limit=0 asks only for the number of matches. A reply such as
                // {"results":[],"count":1} ends the wait, while "count":0 keeps it polling.
                String found = AppTests.backend("GET", "classes/PFUserCollage?count=1&limit=0&" + submitted, null);
                return found.contains("\"count\":") && !found.contains("\"count\":0");
            }
        });
    }

    @Test
    public void uploadsTheTemplateAsANewChallengeFromADebugBuild() throws Exception {
        ParseUser user = signUp();
        // The build's own version name makes a release build; a debug build's is "1.0-DEBUG"
        assertEquals(AppPrefs.BuildType.RELEASE, AppPrefs.getBuildType());
        Application app = RuntimeEnvironment.getApplication();
        // The version name is changed on the package manager's stored info before the editor
        // opens, so the editor sees the debug name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0-DEBUG";
        EditCanvasActivity editor = openTemplate(openFromHome());

        // The template canvas is an edit canvas: a debug build shows its upload action
        assertTrue(toolbar(editor).getMenu().findItem(R.id.action_upload).isVisible());
        toolbar(editor).getMenu().performIdentifierAction(R.id.action_upload, 0);
        idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(nameDialog.getWindow().getDecorView(), views);
        // A random suffix makes the name unique, so the count query below matches only this
        // upload.
        final String name = "h16 upload " + UUID.randomUUID();
        // The name dialog's text field is found by type, by walking the whole window.
        for (View v : views) {
            if (v instanceof EditText) {
                ((EditText) v).setText(name);
            }
        }
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ParseQuery<PFCollage> uploaded = ParseQuery.getQuery(PFCollage.class).whereEqualTo("collageName", name);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls the backend until exactly one challenge with this name exists.
                return uploaded.count() == 1;
            }
        });
        PFCollage collage = uploaded.getFirst();
        // The upload must carry the template's pack 102 first, the signed-up user as author, the
        // Android upload flag, and non-empty fuzel and preview files.
        assertEquals(102, collage.getPackageIds().get(0).intValue());
        assertEquals(user.getObjectId(), collage.getParseUser("collageAuthor").getObjectId());
        assertTrue(collage.getBoolean("isAndroidUploaded"));
        assertTrue(collage.getParseFile("collageFuzel").getData().length > 0);
        assertTrue(collage.getParseFile("collagePreview").getData().length > 0);
    }

    // ---------- the user's steps ----------

    /** Home, its "check out challenge" button once the current challenge is shown, the browser. */
    static ChallengeBrowserActivity openFromHome() throws Exception {
        // Home is started as the launcher would start it. The button is then clicked on every poll
        // until it starts an intent carrying a challengeID.
        final MainActivity home = start(MainActivity.class, AppTests.launcher());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                home.findViewById(R.id.btn_check_out_challenge).performClick();
                Intent next = shadowOf(home).peekNextStartedActivity();
                // An intent without a challengeID is popped from the queue, so the next peek sees
                // a later intent instead of the same stale one.
                if (next != null && next.getStringExtra("challengeID") == null) {
                    shadowOf(home).getNextStartedActivity();
                }
                return next != null && next.getStringExtra("challengeID") != null;
            }
        });
        // The store home loads, which the challenges' packs are looked up in
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StoreManager store = StoreManager.getInstance();
                // Waits until the store is not loading and its packages include 102, since the
                // challenges' packs are looked up there.
                return !store.loading && store.packages != null && store.getPackageById(102) != null;
            }
        });
        return follow(home, ChallengeBrowserActivity.class);
    }

    /** The current challenge's page, its play button, the challenge canvas ready. */
    static ChallengeCanvasFragment play(ChallengeBrowserActivity browser) throws Exception {
        // Waits for the page's title to name the current challenge before pressing play.
        waitFor(pageShown(browser));
        browser.findViewById(R.id.btn_play).performClick();
        ChallengeCanvasActivity activity = follow(browser, ChallengeCanvasActivity.class);
        // The canvas is the fragment tagged CanvasFragment; it is ready once it has a tool
        // controller and the toolbar holds the progress pie.
        final ChallengeCanvasFragment canvas = (ChallengeCanvasFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CanvasFragment");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Toolbar bar = toolbar(canvas.getActivity());
                return canvas.getToolController() != null && bar != null && bar.findViewById(R.id.progressPie) != null;
            }
        });
        return canvas;
    }

    /** The current challenge's page, its use-as-template button, the template canvas ready. */
    static EditCanvasActivity openTemplate(ChallengeBrowserActivity browser) throws Exception {
        // Works like play, but goes through use-as-template; the template canvas is ready once it
        // has a fuzel view and a tool controller.
        waitFor(pageShown(browser));
        browser.findViewById(R.id.btn_use_template).performClick();
        EditCanvasActivity editor = follow(browser, EditCanvasActivity.class);
        final TemplateCanvasFragment canvas = (TemplateCanvasFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("CanvasFragment");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return canvas.getFuzelView() != null && canvas.getToolController() != null;
            }
        });
        return editor;
    }

    /**
     * Polls the browser's title for "Party Collage". A title view that does not exist yet counts
     * as the page not being shown.
     */
    static Callable<Boolean> pageShown(final Activity browser) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView title = (TextView) browser.findViewById(R.id.title);
                return title != null && "Party Collage".equals(title.getText().toString());
            }
        };
    }

    /** The sticker tool, the pack's page, its "Try it" button; the download service runs it. */
    static void tryPack(FragmentActivity canvas, final int packId) throws Exception {
        RecyclerView tools = (RecyclerView) ((ViewGroup) canvas.findViewById(R.id.bottom_bar))
                .findViewById(R.id.recycler_view);
        // Index 1 in the tool list opens the fragment tagged asset-browser.
        tools.getChildAt(1).performClick();
        idle();
        final Fragment browser = canvas.getSupportFragmentManager().findFragmentByTag("asset-browser");
        final BaseUnboughtPackageFragment[] page = new BaseUnboughtPackageFragment[1];
        // Scans the browser's child fragments on each poll for a resumed unbought-pack page whose
        // package data has loaded; if several match, the last one found is kept.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : browser.getChildFragmentManager().getFragments()) {
                    if (f instanceof BaseUnboughtPackageFragment && f.isResumed()
                            && ((BaseUnboughtPackageFragment) f).packageData != null) {
                        page[0] = (BaseUnboughtPackageFragment) f;
                    }
                }
                return page[0] != null;
            }
        });
        assertEquals(packId, page[0].packageData.getPackageId());
        // The click goes to the hoverlay view inside the purchase button.
        page[0].getView().findViewById(R.id.btn_purchase).findViewById(R.id.hoverlay).performClick();
        // The download is handed to the background service (task 0); other tasks it gets are skipped
        Intent download = AppTests.waitForService(next -> next.getIntExtra("task-type", -1) == 0);
        assertEquals(FuzelBackgroundService.class.getName(), download.getComponent().getClassName());
        assertEquals(packId, download.getIntExtra("package-id", -1));
        // The service is built from the queued intent and given a start command by hand, which
        // runs the download inside the test.
        Robolectric.buildService(FuzelBackgroundService.class, download).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AssetPackage pack = AssetRepository.findPackage(packId);
                return pack.getState() == 2;
            }
        });
        // Back leaves the asset browser before the next step.
        canvas.onBackPressed();
        idle();
    }

    /** Adds the original's stickers at the positions given, where it has them, in the order given. */
    static void placeStickers(ChallengeCanvasFragment canvas, int... positions) {
        // The original collage comes from the canvas fragment's model-fuzel argument. Each
        // position indexes its objects, and the object there must be a Sticker or the cast throws.
        CollageTemplate model = (CollageTemplate) canvas.getArguments().getSerializable("model-fuzel");
        for (int i : positions) {
            Sticker sticker = ((Sticker) model.objects.get(i)).copySticker();
            // The pdf path is filled from the repository's asset for the sticker's assetId before
            // the sticker is added.
            sticker.pdfPath = AssetRepository.getInstance().getStickerAsset(sticker.assetId).getPdfPath();
            canvas.getToolController().addSticker(sticker);
        }
        idle();
    }

    /**
     * The pie's parent in the toolbar is the view that takes the click, which opens the complete
     * or progress dialog; idle lets that dialog show.
     */
    static void complete(ChallengeCanvasFragment canvas) {
        ((View) toolbar(canvas.getActivity()).findViewById(R.id.progressPie).getParent()).performClick();
        idle();
    }

    /**
     * Fails with the tag as the message when no fragment carries it; the cast assumes the tagged
     * fragment is a DialogFragment.
     */
    static DialogFragment dialog(ChallengeCanvasFragment canvas, String tag) {
        DialogFragment dialog = (DialogFragment) canvas.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /**
     * Requires the fragment to be resumed, not just added.
     */
    static Callable<Boolean> dialogShown(final ChallengeCanvasFragment canvas, final String tag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = canvas.getFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed();
            }
        };
    }

    static void press(DialogFragment dialog, int id) {
        // Looks the id up in the dialog's window, clicks it, and idles so whatever the click
        // starts has run.
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the first toolbar in pre-order whose menu has items, skipping toolbars with empty
     * menus. It returns null when none exists yet, which play's wait treats as not ready.
     */
    static Toolbar toolbar(Activity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        for (View v : found) {
            if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) {
                return (Toolbar) v;
            }
        }
        return null;
    }

    /**
     * Adds each view before its children, depth first, so out lists the views in pre-order.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ---------- the host ----------

    /** The screen that {@code from} starts next (waiting for it), built from its intent. */
    static <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
        // Waits until from has started some activity, then starts type from the intent that
        // AppTests.next gives for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return start(type, AppTests.next(from, type));
    }
}
